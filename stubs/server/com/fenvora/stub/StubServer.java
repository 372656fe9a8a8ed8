package com.fenvora.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.MonthDay;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * STAND-IN for the vendor's servers (ARN lookup, scheme and master lists) and the distributor
 * company's servers (admin and investor services, PDF export), which cannot be had here.
 * One small HTTP server on this machine's loopback address answers every call the app makes,
 * computing each reply from its data file (stubs/server/data.json) and the request, and keeps
 * what the app changes (toggles, removed leads, edits, sent emails and notifications) in memory
 * while it runs. The advisor's paid plans always answer unpaid ("0"): that purchase check stays.
 */
public final class StubServer {

    private static final String DATA_FILE = "stubs/server/data.json";
    private static final String APP = "/finnsys/app/";
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.ENGLISH);
    private static final DateTimeFormatter ALERT_DAY = DateTimeFormatter.ofPattern("dd-MM-yyyy", Locale.ENGLISH);
    private static final DateTimeFormatter MONTH = new DateTimeFormatterBuilder().parseCaseInsensitive()
            .appendPattern("MMM").toFormatter(Locale.ENGLISH);
    private static final String[] PAID_PLANS = {"ADMIN_BASIC", "ADMIN_PRO", "TXN_GW_ACTIVE", "WL_AND", "WL_IOS", "V_KYC_FC", "AUTO_UPLOAD"};
    private static final String[] ALERTS = {"", "Birthday and anniversary wishes", "Maturing products",
            "Installment due", "Reminder", "Transaction update", "Portfolio review due"};
    private static final int[] POST_COLOURS = {0x999999, 0x6895F7, 0xE16E38, 0x9E7E59, 0x9859A2};

    private final JsonObject data;
    private final HttpServer http;
    private final String origin;
    private final Map<String, List<Map<String, String>>> log = new HashMap<>();
    private final List<Map<String, String>> outbox = new ArrayList<>();
    // alert id + "|" + alert date -> the day its emails went out
    private final Map<String, String> alertsSent = new HashMap<>();

    private StubServer() throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(DATA_FILE), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
        origin = "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort();
    }

    /** Loads the data file and serves on a free port. */
    public static StubServer start() throws IOException {
        return new StubServer();
    }

    /** Serves until the process is stopped; prints the origin. */
    public static void main(String[] args) throws IOException {
        System.out.println(start().origin());
    }

    /** "http://127.0.0.1:PORT", no trailing slash. */
    public String origin() {
        return origin;
    }

    public void stop() {
        http.stop(0);
    }

    /** Form fields of every request with this svc (or, for the other calls, the path's last segment), in order. */
    public synchronized List<Map<String, String>> requests(String svc) {
        return new ArrayList<>(log.getOrDefault(svc, new ArrayList<>()));
    }

    /** Emails sent so far: to, subject, body, time. */
    public synchronized List<Map<String, String>> outbox() {
        return new ArrayList<>(outbox);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            boolean get = "GET".equals(exchange.getRequestMethod());
            Map<String, String> f = form(get ? exchange.getRequestURI().getRawQuery()
                    : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body;
            String type = "application/json; charset=utf-8";
            synchronized (this) {
                String name = path.substring(path.lastIndexOf('/') + 1);
                log.computeIfAbsent(name.endsWith("service.asp") ? f.getOrDefault("svc", "") : name, k -> new ArrayList<>()).add(f);
                if (get && path.equals(APP + "report.pdf")) {
                    body = report(f);
                    type = "application/pdf";
                } else if (get && path.startsWith("/img/")) {
                    body = thumbnail(path);
                    type = "image/png";
                } else {
                    JsonObject reply = reply(path, f);
                    body = reply == null ? null : reply.toString().getBytes(StandardCharsets.UTF_8);
                }
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } finally {
            exchange.close();
        }
    }

    private JsonObject reply(String path, Map<String, String> f) {
        switch (path) {
            case "/wrapper/getArnInfo.php":
                return arnInfo(f.get("arn"));
            case "/mftools/json/api.master.php":
                return obj("code", 0, "result", master(f.get("type"), f.get("asset_type")));
            case APP + "api.master.php":
                return obj("responsecode", 1, "result", master(f.get("type"), f.get("asset_type")));
            case "/master.scheme.php":
                return obj("code", 0, "result", schemes(f));
            case APP + "admin.service.asp":
                return admin(f);
            case APP + "master.service.asp":
                return investorService(f);
            case APP + "master.login.asp":
                return login(f);
            case APP + "api.pdf.php":
                return pdfLink(f);
            default:
                return null;
        }
    }

    // ---- vendor calls

    private JsonObject arnInfo(String arn) {
        JsonObject advisor = data.getAsJsonObject("advisor");
        JsonArray result = new JsonArray();
        if (!s(advisor, "arn").equals(arn)) {
            return obj("code", 0, "msg", "No advisor found for this ARN.", "result", result);
        }
        JsonObject r = advisor.deepCopy();
        r.remove("arn");
        r.addProperty("url", origin);
        // A purchase check: the stand-in always answers unpaid
        for (String plan : PAID_PLANS) {
            r.addProperty(plan, "0");
        }
        result.add(r);
        return obj("code", 1, "result", result);
    }

    private JsonArray master(String type, String assetType) {
        JsonArray out = new JsonArray();
        String table = "1".equals(type) ? "amcs" : "2".equals(type) ? "asset_types" : "3".equals(type) ? "sub_assets" : null;
        if (table != null) {
            for (JsonObject o : all(table)) {
                if (blank(assetType) || s(o, "ASSET_TYPE_ID").equals(assetType)) out.add(o);
            }
        }
        return out;
    }

    private JsonArray schemes(Map<String, String> f) {
        String[][] filters = {{"amc_id", "AMC_ID"}, {"asset_type_id", "ASSET_TYPE_ID"}, {"sub_asset_id", "SUB_ASSET_ID"},
                {"gr_div", "GR_DIV"}, {"nfo", "NFO"}};
        List<String> sids = blank(f.get("sid")) ? null : Arrays.asList(f.get("sid").replaceAll("[\"\\s]", "").split(","));
        JsonArray out = new JsonArray();
        for (JsonObject scheme : all("schemes")) {
            boolean match = sids == null || sids.contains(s(scheme, "SCHM_ID"));
            for (String[] filter : filters) {
                match &= blank(f.get(filter[0])) || s(scheme, filter[1]).equals(f.get(filter[0]));
            }
            if (match) out.add(scheme);
        }
        return out;
    }

    // ---- admin service

    private JsonObject admin(Map<String, String> f) {
        String svc = f.getOrDefault("svc", "");
        JsonObject user = adminUser(f);
        if (svc.equals("login")) {
            return user == null ? msg(0, "Invalid user name or password.")
                    : obj("code", 1, "agent_id", s(user, "agent_id"), "msg", "Login successful");
        }
        if (user == null) return msg(0, "Invalid credentials.");
        String me = s(user, "agent_id");
        Set<String> agents = subtree(blank(f.get("agent_id")) ? me : f.get("agent_id"));
        LocalDate today = LocalDate.now();
        switch (svc) {
            case "home": {
                int alerts = 0;
                for (String id : new String[]{"1", "2", "3", "4"}) alerts += alertRows(id, today).size();
                int leads = 0;
                for (JsonObject i : all("investors")) if (i.get("is_lead").getAsBoolean()) leads++;
                return obj("code", 1, "results", obj("tot_leads", leads, "tot_eval", alertRows("6", today).size(), "tot_alerts", alerts));
            }
            case "txnimportstatus":
                return obj("code", 1, "results", importStatus());
            case "getalerts":
                return alerts(f);
            case "postalerts":
                return postAlerts(f);
            case "aum":
                return aum(f.get("sort"), agents);
            case "adminsipstp":
                return sipStp(agents, today);
            case "txnacstatus": {
                int total = 0, withAccount = 0;
                for (JsonObject i : all("investors")) {
                    if (!agents.contains(s(i, "agent_id"))) continue;
                    total++;
                    if (i.getAsJsonArray("txn_accounts").size() > 0) withAccount++;
                }
                return obj("code", 1, "results", obj("total_inv_count", total, "total_inv_with_txn_acs", withAccount));
            }
            case "getinvestorlist":
                return investorList(f);
            case "removeleads": {
                JsonArray investors = data.getAsJsonArray("investors");
                for (int k = 0; k < investors.size(); k++) {
                    JsonObject i = investors.get(k).getAsJsonObject();
                    if (s(i, "investor_id").equals(f.get("investor_id")) && i.get("is_lead").getAsBoolean()) {
                        investors.remove(k);
                        return msg(1, "Lead removed.");
                    }
                }
                return msg(0, "No records found.");
            }
            case "master.newsandarticles": {
                JsonArray posts = new JsonArray();
                for (JsonObject p : all("posts")) {
                    JsonObject post = p.deepCopy();
                    post.addProperty("thumbnail", origin + "/img/post" + s(p, "post_id") + ".png");
                    post.addProperty("scheme_name", s(find("schemes", "SCHM_ID", s(p, "scheme_id")), "SCHEME_NAME"));
                    posts.add(post);
                }
                return obj("code", 1, "posts", posts);
            }
            case "togglenewsarticles":
            case "schm.newsarticles":
            case "broadcastarticle":
                return post(svc, f);
            case "broadcastnotification":
                return notify(f, today);
            case "master.fundrecom":
                return recommendations(f);
            case "togglerecom": {
                JsonArray ids = data.getAsJsonObject("recommendations").getAsJsonArray(f.getOrDefault("catg_id", ""));
                JsonObject scheme = find("schemes", "SCHM_ID", f.get("schm_id"));
                if (ids == null || scheme == null) return msg(0, "No records found.");
                for (int k = ids.size() - 1; k >= 0; k--) {
                    if (ids.get(k).getAsString().equals(f.get("schm_id"))) ids.remove(k);
                }
                if ("1".equals(f.get("toggle_stat"))) ids.add(scheme.get("SCHM_ID"));
                return msg(1, "Recommendation updated.");
            }
            case "getnetwork":
                return network(f, subtree(me));
            case "getagentlist": {
                JsonArray list = new JsonArray();
                Set<String> mine = subtree(me);
                for (JsonObject a : all("agents")) {
                    if (mine.contains(s(a, "agent_id")) && !s(a, "agent_id").equals(me)) {
                        list.add(obj("agent_name", s(a, "agent_name"), "agent_id", s(a, "agent_id")));
                    }
                }
                return obj("code", 1, "agentlist", list);
            }
            case "salesmobilisation":
                return sales(f, agents);
            case "riskprofiles": {
                JsonArray results = new JsonArray();
                for (JsonObject profile : all("risk_profiles")) {
                    JsonObject r = profile.deepCopy();
                    r.addProperty("tot", count("investors", "risk_id", s(profile, "risk_id")));
                    results.add(r);
                }
                results.add(obj("risk_name", "Not Done", "tot", count("investors", "risk_id", "")));
                return obj("code", 1, "results", results);
            }
            case "updateagent": {
                JsonObject agent = find("agents", "agent_id", blank(f.get("agent_id")) ? me : f.get("agent_id"));
                if (agent == null) return msg(0, "No records found.");
                if (!"1".equals(f.get("todo"))) return obj("code", 1, "details", list(agent));
                for (String k : new String[]{"agent_name", "contact_person", "add1", "add2", "city", "state", "pincode", "mobile", "email"}) {
                    if (f.containsKey(k)) agent.addProperty(k, f.get(k));
                }
                return msg(1, "Profile updated successfully.");
            }
            case "sendemailtosupport":
                mail("support", "Plan activation request: " + f.get("feature_name"),
                        "ARN " + s(data.getAsJsonObject("advisor"), "arn") + " asks to activate " + f.get("feature_name") + ".");
                return msg(1, "Your request has been submitted.");
            default:
                return msg(0, "Unknown service");
        }
    }

    private JsonArray importStatus() {
        Map<String, JsonObject> registrars = new TreeMap<>();
        for (JsonObject t : all("transactions")) {
            JsonObject r = registrars.computeIfAbsent(s(scheme(t), "REGISTRAR"),
                    reg -> obj("reg", reg, "add_dt", s(t, "txn_date"), "tot_imp", 0, "tot_pen", 0));
            String key = t.has("pending") ? "tot_pen" : "tot_imp";
            r.addProperty(key, r.get(key).getAsInt() + 1);
            if (date(s(t, "txn_date")).isAfter(date(s(r, "add_dt")))) r.addProperty("add_dt", s(t, "txn_date"));
        }
        return list(registrars.values().toArray(new JsonObject[0]));
    }

    private JsonObject alerts(Map<String, String> f) {
        LocalDate day = f.containsKey("fr_dd") ? LocalDate.of(Integer.parseInt(f.get("fr_yy")),
                Integer.parseInt(f.get("fr_mm")), Integer.parseInt(f.get("fr_dd"))) : LocalDate.now();
        JsonArray results = new JsonArray();
        for (String id : f.containsKey("alert_id") ? new String[]{f.get("alert_id")} : new String[]{"1", "2", "3", "4"}) {
            List<JsonObject> rows = alertRows(id, day);
            results.add(obj("alert_id", id, "tot", rows.size(), "last_sent_on",
                    alertsSent.getOrDefault(id + "|" + day.format(ALERT_DAY), ""), "details", list(rows.toArray(new JsonObject[0]))));
        }
        return obj("code", 1, "results", results);
    }

    // The people an alert of this kind names on this day
    private List<JsonObject> alertRows(String id, LocalDate day) {
        List<JsonObject> rows = new ArrayList<>();
        switch (id) {
            case "1":
                for (JsonObject i : all("investors")) {
                    for (String[] event : new String[][]{{"Birthday", "dob"}, {"Anniversary", "anniversary"}}) {
                        if (!s(i, event[1]).isEmpty() && MonthDay.from(date(s(i, event[1]))).equals(MonthDay.from(day))) {
                            rows.add(row(i, "event", event[0], "event date", day.format(DAY)));
                        }
                    }
                }
                break;
            case "2":
            case "3":
                for (JsonObject sip : all("sips")) {
                    LocalDate end = date(s(sip, "end"));
                    boolean maturing = id.equals("2") && !end.isBefore(day) && !end.isAfter(day.plusDays(30));
                    if (!maturing && !(id.equals("3") && isDue(sip, day))) continue;
                    JsonObject r = row(investor(s(sip, "investor_id")), "folio_no", folio(sip), "product", s(scheme(sip), "SCHEME_NAME"),
                            "company", s(scheme(sip), "AMC_NAME"), "product type", s(sip, "type"));
                    if (maturing) {
                        r.addProperty("maturity date", s(sip, "end"));
                    } else {
                        r.addProperty("due date", day.format(DAY));
                        r.addProperty("amount due", money(d(sip, "amount")));
                    }
                    rows.add(r);
                }
                break;
            case "4":
                for (JsonObject a : all("custom_alerts")) {
                    if (date(s(a, "date")).equals(day)) {
                        rows.add(row(investor(s(a, "investor_id")), "event", s(a, "event"), "event date", s(a, "date"),
                                "event description", s(a, "description")));
                    }
                }
                break;
            case "5":
                for (JsonObject t : all("transactions")) {
                    if (date(s(t, "txn_date")).equals(day)) {
                        rows.add(row(investor(s(t, "investor_id")), "txn_date", s(t, "txn_date"), "folio_no", folio(t),
                                "product", s(scheme(t), "SCHEME_NAME"), "company", s(scheme(t), "AMC_NAME"), "txn_type", s(t, "txn_type"),
                                "txn_amount", money(d(t, "amount")), "txn_units", s(t, "units")));
                    }
                }
                break;
            case "6":
                for (JsonObject i : all("investors")) {
                    if (!s(i, "review_due").isEmpty() && !date(s(i, "review_due")).isAfter(day)) {
                        rows.add(row(i, "review due date", s(i, "review_due")));
                    }
                }
                break;
            default:
                break;
        }
        rows.removeIf(r -> r == null);
        return rows;
    }

    private JsonObject row(JsonObject investor, Object... fields) {
        if (investor == null) return null;
        JsonObject r = obj(fields);
        r.addProperty("investor", s(investor, "investor_name"));
        r.add("investor_id", investor.get("investor_id"));
        r.addProperty("mobile", s(investor, "mobile"));
        return r;
    }

    // An installment falls on its day of the month, or on the month's last day when that is earlier
    private static boolean isDue(JsonObject sip, LocalDate day) {
        return !day.isBefore(date(s(sip, "start"))) && !day.isAfter(date(s(sip, "end")))
                && day.getDayOfMonth() == Math.min(sip.get("day").getAsInt(), day.lengthOfMonth());
    }

    private JsonObject postAlerts(Map<String, String> f) {
        String id = f.getOrDefault("rem", "");
        LocalDate day = blank(f.get("fr_dt")) ? LocalDate.now() : LocalDate.parse(f.get("fr_dt"), ALERT_DAY);
        if (!id.matches("[1-6]")) return msg(0, "No records found.");
        int sent = 0;
        for (String investorId : f.getOrDefault("ids", "").split(",")) {
            JsonObject i = investor(investorId.trim());
            if (i == null) continue;
            mail(s(i, "email"), ALERTS[Integer.parseInt(id)], "Dear " + s(i, "investor_name") + ", a note from "
                    + s(data.getAsJsonObject("advisor"), "Company") + " for " + day.format(DAY) + ".");
            sent++;
        }
        if (sent == 0) return msg(0, "No investors to send to.");
        alertsSent.put(id + "|" + day.format(ALERT_DAY), LocalDate.now().format(ALERT_DAY));
        return msg(1, "Email Sent Successfully");
    }

    private JsonObject aum(String sort, Set<String> agents) {
        Map<String, Double> sums = new HashMap<>();
        double total = 0;
        for (JsonObject h : all("holdings")) {
            JsonObject i = investor(s(h, "investor_id"));
            if (i == null || !agents.contains(s(i, "agent_id"))) continue;
            JsonObject scheme = scheme(h);
            String item;
            switch (sort == null ? "C" : sort) {
                case "T": item = s(scheme, "SCHEME_TYPE"); break;
                case "A": item = s(scheme, "AMC_NAME"); break;
                case "I": item = s(i, "investor_name"); break;
                case "B": item = s(find("agents", "agent_id", s(i, "agent_id")), "agent_name"); break;
                default: item = s(scheme, "ASSET_TYPE"); break;
            }
            sums.merge(item, currentValue(h), Double::sum);
            total += currentValue(h);
        }
        if (sums.isEmpty()) return msg(0, "No records found.");
        JsonArray results = new JsonArray();
        sums.entrySet().stream().sorted(Map.Entry.<String, Double>comparingByValue().reversed())
                .forEach(e -> results.add(obj("item", e.getKey(), "aum", round(e.getValue()))));
        return obj("code", 1, "tot_aum", round(total), "results", results);
    }

    // SIPs and STPs running in the current month
    private JsonObject sipStp(Set<String> agents, LocalDate today) {
        LocalDate first = today.withDayOfMonth(1), last = today.withDayOfMonth(today.lengthOfMonth());
        int[] count = new int[2];
        double[] amount = new double[2];
        for (JsonObject sip : all("sips")) {
            JsonObject i = investor(s(sip, "investor_id"));
            if (i == null || !agents.contains(s(i, "agent_id")) || date(s(sip, "start")).isAfter(last)
                    || date(s(sip, "end")).isBefore(first)) continue;
            int k = s(sip, "type").equals("STP") ? 1 : 0;
            count[k]++;
            amount[k] += d(sip, "amount");
        }
        if (count[0] + count[1] == 0) return msg(0, "No records found.");
        return obj("code", 1, "results", obj("sip", obj("txn", count[0], "amt", amount[0]), "stp", obj("txn", count[1], "amt", amount[1]),
                "st_dt", first.format(DAY), "en_dt", last.format(DAY)));
    }

    private JsonObject investorList(Map<String, String> f) {
        String name = f.get("investor_name");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject i : all("investors")) {
            if (name != null && !s(i, "investor_name").toLowerCase(Locale.ROOT).contains(name.trim().toLowerCase(Locale.ROOT))) continue;
            if (f.containsKey("investor_id") && !s(i, "investor_id").equals(f.get("investor_id"))) continue;
            if ("1".equals(f.get("leads_only")) && !i.get("is_lead").getAsBoolean()) continue;
            JsonObject r = new JsonObject();
            for (String k : new String[]{"investor_id", "investor_name", "login", "pass", "email", "mobile", "pan", "dob", "kyc",
                    "has_app", "add_dt", "risk_id"}) {
                r.add(k, i.get(k));
            }
            String id = s(i, "investor_id");
            r.addProperty("date_added", s(i, "add_dt"));
            r.addProperty("risk_name", s(find("risk_profiles", "risk_id", s(i, "risk_id")), "risk_name"));
            r.addProperty("tot_txn_ac", i.getAsJsonArray("txn_accounts").size());
            r.addProperty("tot_goals", count("goals", "investor_id", id));
            r.addProperty("tot_cart", count("cart", "investor_id", id));
            found.add(r);
        }
        if ("1".equals(f.get("leads_only"))) {
            int page = blank(f.get("pgno")) ? 1 : Integer.parseInt(f.get("pgno"));
            found = found.subList(Math.min((page - 1) * 50, found.size()), Math.min(page * 50, found.size()));
        }
        return obj("code", 1, "investorlist", list(found.toArray(new JsonObject[0])));
    }

    private JsonObject post(String svc, Map<String, String> f) {
        JsonObject post = find("posts", "post_id", f.get("post_id"));
        if (post == null) return msg(0, "No records found.");
        if (svc.equals("togglenewsarticles")) {
            post.addProperty("TOGGLE_STAT", "1".equals(f.get("toggle_stat")) ? 1 : 0);
            return msg(1, "Post updated.");
        }
        if (svc.equals("schm.newsarticles")) {
            if (find("schemes", "SCHM_ID", f.get("scheme_id")) == null) return msg(0, "No records found.");
            post.addProperty("scheme_id", f.get("scheme_id"));
            return msg(1, "Scheme added to the post.");
        }
        int sent = 0;
        for (JsonObject i : all("investors")) {
            if (s(i, "email").isEmpty()) continue;
            mail(s(i, "email"), s(post, "title"), s(post, "notif_txt"));
            sent++;
        }
        return msg(1, "Email sent to " + sent + " investors.");
    }

    // inv_id "null" (or none) sends to every investor
    private JsonObject notify(Map<String, String> f, LocalDate today) {
        String to = f.getOrDefault("inv_id", "null");
        List<JsonObject> targets = new ArrayList<>();
        for (JsonObject i : all("investors")) {
            if (blank(to) || s(i, "investor_id").equals(to)) targets.add(i);
        }
        if (targets.isEmpty()) return msg(0, "No records found.");
        for (JsonObject i : targets) {
            data.getAsJsonArray("notifications").add(obj("investor_id", i.get("investor_id"), "senton", today.format(DAY),
                    "title", f.get("title"), "body", f.get("msg"), "isread", 0));
        }
        return msg(1, "Notification sent to " + targets.size() + " investors.");
    }

    private JsonObject recommendations(Map<String, String> f) {
        JsonObject categories = data.getAsJsonObject("recommendations");
        JsonArray recom = new JsonArray();
        if ("1".equals(f.get("counts_only"))) {
            for (String id : categories.keySet()) {
                recom.add(obj("CATG_ID", id, "TOT_REC", categories.getAsJsonArray(id).size()));
            }
            return obj("code", 1, "recom", recom);
        }
        JsonArray ids = categories.getAsJsonArray(f.getOrDefault("catg_id", ""));
        if (ids == null) return msg(0, "No records found.");
        for (JsonElement id : ids) {
            JsonObject scheme = find("schemes", "SCHM_ID", id.getAsString()).deepCopy();
            scheme.addProperty("TOGGLE_STAT", "1");
            recom.add(scheme);
        }
        return obj("code", 1, "recom", recom);
    }

    // Counts by level and type; details filtered by auth_level and agent_type when given
    private JsonObject network(Map<String, String> f, Set<String> mine) {
        JsonObject levels = new JsonObject();
        JsonArray details = new JsonArray();
        for (JsonObject a : all("agents")) {
            if (!mine.contains(s(a, "agent_id"))) continue;
            String level = s(a, "auth_level"), type = s(a, "agent_type");
            if (!levels.has(level)) levels.add(level, new JsonObject());
            JsonObject counts = levels.getAsJsonObject(level);
            counts.addProperty(type, counts.has(type) ? counts.get(type).getAsInt() + 1 : 1);
            if ((blank(f.get("auth_level")) || level.equals(f.get("auth_level")))
                    && (blank(f.get("agent_type")) || type.equals(f.get("agent_type")))) {
                details.add(a);
            }
        }
        return obj("code", 1, "auth_level", levels, "details", details);
    }

    // Purchases and redemptions in the date range, grouped by the distributor at tier grpon
    private JsonObject sales(Map<String, String> f, Set<String> agents) {
        LocalDate from = salesDate(f, "from"), till = salesDate(f, "till");
        int tier = blank(f.get("grpon")) ? 1 : Integer.parseInt(f.get("grpon"));
        String[][] filters = {{"amc_id", "AMC_ID"}, {"assetid", "ASSET_TYPE_ID"}, {"scheme_id", "SCHM_ID"}};
        List<String> kinds = Arrays.asList("Purchase", "SIP", "Redemption", "SWP");
        Map<String, double[]> groups = new LinkedHashMap<>();
        for (JsonObject t : all("transactions")) {
            LocalDate day = date(s(t, "txn_date"));
            JsonObject i = investor(s(t, "investor_id"));
            if (day.isBefore(from) || day.isAfter(till) || i == null || !agents.contains(s(i, "agent_id"))) continue;
            boolean match = true;
            for (String[] filter : filters) {
                match &= blank(f.get(filter[0])) || s(scheme(t), filter[1]).equals(f.get(filter[0]));
            }
            if (!match) continue;
            JsonObject agent = find("agents", "agent_id", s(i, "agent_id"));
            while (Integer.parseInt(s(agent, "auth_level")) > tier && !s(agent, "parent_id").isEmpty()) {
                agent = find("agents", "agent_id", s(agent, "parent_id"));
            }
            int kind = s(t, "txn_type").equals("STP") ? 1 : kinds.indexOf(s(t, "txn_type"));
            groups.computeIfAbsent(s(agent, "agent_id"), k -> new double[4])[kind] += d(t, "amount");
        }
        List<Map.Entry<String, double[]>> rows = new ArrayList<>(groups.entrySet());
        Comparator<Map.Entry<String, double[]>> byName = Comparator.comparing(e -> s(find("agents", "agent_id", e.getKey()), "agent_name"));
        switch (f.getOrDefault("sort", "2")) {
            case "3": rows.sort(Comparator.comparingDouble(e -> -(e.getValue()[0] + e.getValue()[1]))); break;
            case "4": rows.sort(Comparator.comparingDouble(e -> -(e.getValue()[2] + e.getValue()[3]))); break;
            case "5": rows.sort(Comparator.comparingDouble(e -> -(e.getValue()[0] + e.getValue()[1] - e.getValue()[2] - e.getValue()[3]))); break;
            default: rows.sort(byName); break;
        }
        JsonArray results = new JsonArray();
        for (Map.Entry<String, double[]> e : rows) {
            double[] v = e.getValue();
            results.add(obj("distributor", s(find("agents", "agent_id", e.getKey()), "agent_name"), "agent_id", e.getKey(),
                    "pur", obj("normal", v[0], "sip", v[1]), "red", obj("normal", v[2], "swp", v[3]), "net", v[0] + v[1] - v[2] - v[3]));
        }
        return obj("code", 1, "results", results);
    }

    private static LocalDate salesDate(Map<String, String> f, String end) {
        if (blank(f.get("searchyear" + end))) return LocalDate.now();
        String month = f.get("searchmonth" + end);
        return LocalDate.of(Integer.parseInt(f.get("searchyear" + end)),
                month.matches("\\d+") ? Integer.parseInt(month) : MONTH.parse(month).get(ChronoField.MONTH_OF_YEAR),
                Integer.parseInt(f.get("searchday" + end)));
    }

    // ---- investor service

    private JsonObject investorService(Map<String, String> f) {
        JsonObject me = null;
        for (JsonObject i : all("investors")) {
            if (s(i, "login").equals(f.get("log")) && s(i, "pass").equals(f.get("pwd"))) me = i;
        }
        if (me == null) return msg(0, "Invalid credentials.");
        // the signed-in investor's family; invid picks one member, group_id all of them
        List<JsonObject> family = new ArrayList<>(), who = new ArrayList<>();
        for (JsonObject i : all("investors")) {
            if (i == me || !s(me, "group_id").isEmpty() && s(i, "group_id").equals(s(me, "group_id"))) family.add(i);
        }
        for (JsonObject i : family) {
            if (f.containsKey("invid") ? s(i, "investor_id").equals(f.get("invid"))
                    : f.containsKey("group_id") ? s(i, "group_id").equals(f.get("group_id")) : i == me) who.add(i);
        }
        if (who.isEmpty()) return msg(0, "No records found.");
        JsonObject target = who.get(0);
        List<String> ids = new ArrayList<>();
        for (JsonObject i : who) ids.add(s(i, "investor_id"));
        JsonArray results = new JsonArray();
        switch (f.getOrDefault("svc", "")) {
            case "family": {
                JsonObject group = find("families", "group_id", s(me, "group_id"));
                if (group == null) return msg(0, "No records found.");
                for (JsonObject i : family) results.add(obj("invid", i.get("investor_id"), "invname", s(i, "investor_name")));
                return obj("code", 1, "results", results, "group_id", s(group, "group_id"), "group_name", s(group, "group_name"));
            }
            case "home": {
                JsonArray codes = new JsonArray(), iins = new JsonArray();
                for (JsonElement a : target.getAsJsonArray("txn_accounts")) {
                    (s(a.getAsJsonObject(), "gateway").equals("NSE") ? iins : codes).add(s(a.getAsJsonObject(), "client_code"));
                }
                return obj("code", 1, "hasvideokyc_android", "false", "inv_code_list", codes, "inv_iin_list", iins,
                        "goal", String.valueOf(count("goals", "investor_id", ids.get(0))),
                        "cart", String.valueOf(count("cart", "investor_id", ids.get(0))), "risk_id", s(target, "risk_id"),
                        "risk_name", s(find("risk_profiles", "risk_id", s(target, "risk_id")), "risk_name"));
            }
            case "xirr":
                return obj("code", 1, "xirr", String.format(Locale.ROOT, "%.2f", xirr(ids) * 100));
            case "pandl":
            case "myinvestments":
                for (JsonObject h : all("holdings")) {
                    if (!ids.contains(s(h, "investor_id"))) continue;
                    results.add(obj("scheme_name", s(scheme(h), "SCHEME_NAME"), "folio_no", s(h, "folio_no"), "units", s(h, "units"),
                            "invamt", money(d(h, "invamt")), "currval", money(currentValue(h)),
                            "gain", money(currentValue(h) - d(h, "invamt"))));
                }
                break;
            case "portfolio": {
                Map<String, Double> byAsset = new TreeMap<>();
                double total = 0;
                for (JsonObject h : all("holdings")) {
                    if (!ids.contains(s(h, "investor_id"))) continue;
                    byAsset.merge(s(scheme(h), "ASSET_TYPE"), currentValue(h), Double::sum);
                    total += currentValue(h);
                }
                for (Map.Entry<String, Double> e : byAsset.entrySet()) {
                    results.add(obj("asset_type", e.getKey(), "currval", money(e.getValue()),
                            "perc", String.format(Locale.ROOT, "%.1f", e.getValue() * 100 / total)));
                }
                break;
            }
            case "sipstp":
                for (JsonObject sip : all("sips")) {
                    if (!ids.contains(s(sip, "investor_id"))) continue;
                    LocalDate next = LocalDate.now();
                    while (!isDue(sip, next) && !next.isAfter(date(s(sip, "end")))) next = next.plusDays(1);
                    if (next.isAfter(date(s(sip, "end")))) continue;
                    results.add(obj("scheme_name", s(scheme(sip), "SCHEME_NAME"), "type", s(sip, "type"),
                            "amount", money(d(sip, "amount")), "frequency", s(sip, "frequency"), "next_date", next.format(DAY)));
                }
                break;
            case "gettxns":
                for (JsonObject t : all("transactions")) {
                    if (!ids.contains(s(t, "investor_id"))) continue;
                    results.add(obj("txn_date", s(t, "txn_date"), "scheme_name", s(scheme(t), "SCHEME_NAME"), "txn_type", s(t, "txn_type"),
                            "amount", money(d(t, "amount"))));
                }
                results = newestFirst(results, "txn_date");
                break;
            case "gettxngw":
                for (JsonObject i : who) {
                    for (JsonElement a : i.getAsJsonArray("txn_accounts")) {
                        JsonObject r = a.getAsJsonObject().deepCopy();
                        r.addProperty("invname", s(i, "investor_name"));
                        results.add(r);
                    }
                }
                break;
            case "mygoals":
                for (JsonObject g : all("goals")) {
                    if (ids.contains(s(g, "investor_id"))) {
                        results.add(obj("goal_name", s(g, "goal_name"), "target_amt", money(d(g, "target_amt")),
                                "target_year", s(g, "target_year"), "current_val", money(d(g, "current_val"))));
                    }
                }
                break;
            case "getcart":
                for (JsonObject c : all("cart")) {
                    if (ids.contains(s(c, "investor_id"))) {
                        results.add(obj("scheme_name", s(scheme(c), "SCHEME_NAME"), "txn_type", s(c, "txn_type"), "amount", money(d(c, "amount"))));
                    }
                }
                break;
            case "notiflist":
                for (JsonObject n : all("notifications")) {
                    if (ids.contains(s(n, "investor_id"))) results.add(n);
                }
                results = newestFirst(results, "senton");
                break;
            case "mailtoadmin":
                mail(s(data.getAsJsonObject("advisor"), "email"), f.get("subject"), f.get("msg") + "\n-- " + s(target, "investor_name"));
                return msg(1, "Your message has been sent to your advisor.");
            case "updateinvestor": {
                String[][] fields = {{"invname", "investor_name"}, {"invemail", "email"}, {"mobile", "mobile"}, {"pan", "pan"}, {"invdob", "dob"}};
                for (String[] field : fields) {
                    if (f.containsKey(field[0])) target.addProperty(field[1], f.get(field[0]));
                }
                return msg(1, "Profile updated successfully.");
            }
            default:
                return msg(0, "Unknown service");
        }
        return results.size() == 0 ? msg(0, "No records found.") : obj("code", 1, "results", results);
    }

    // The yearly rate that brings every purchase, redemption and today's value to nothing
    private double xirr(List<String> ids) {
        List<double[]> flows = new ArrayList<>();
        LocalDate today = LocalDate.now();
        for (JsonObject t : all("transactions")) {
            if (!ids.contains(s(t, "investor_id"))) continue;
            boolean in = Arrays.asList("Purchase", "SIP", "STP").contains(s(t, "txn_type"));
            flows.add(new double[]{(today.toEpochDay() - date(s(t, "txn_date")).toEpochDay()) / 365.0, in ? -d(t, "amount") : d(t, "amount")});
        }
        for (JsonObject h : all("holdings")) {
            if (ids.contains(s(h, "investor_id"))) flows.add(new double[]{0, currentValue(h)});
        }
        double low = -0.99, high = 10;
        for (int k = 0; k < 100 && flows.size() > 1; k++) {
            double rate = (low + high) / 2, value = 0;
            for (double[] flow : flows) value += flow[1] * Math.pow(1 + rate, flow[0]);
            if (value > 0) low = rate; else high = rate;
        }
        return flows.size() > 1 ? low : 0;
    }

    private JsonObject login(Map<String, String> f) {
        JsonObject i = investor(f.getOrDefault("invid", ""));
        if (i == null || !familyPhone(i, f.get("mob")) || !s(data, "otp").equals(f.get("otp"))) {
            return msg(0, "Invalid OTP or mobile number.");
        }
        return obj("code", 1, "results", list(obj("invid", s(i, "investor_id"), "usr", s(i, "login"), "pwd", s(i, "pass"),
                "kycstat", s(i, "kyc"), "invname", orDash(s(i, "investor_name")), "invemail", orDash(s(i, "email")),
                "invdob", s(i, "dob"), "invpan", orDash(s(i, "pan")))));
    }

    // A member signs in with his own phone or with that of anyone in his family
    private boolean familyPhone(JsonObject member, String mob) {
        for (JsonObject i : all("investors")) {
            if (s(i, "mobile").equals(mob) && (s(i, "investor_id").equals(s(member, "investor_id"))
                    || !s(member, "group_id").isEmpty() && s(i, "group_id").equals(s(member, "group_id")))) return true;
        }
        return false;
    }

    // ---- PDF export

    private JsonObject pdfLink(Map<String, String> f) {
        if (adminUser(f) == null) return msg(0, "Invalid credentials.");
        String report = f.getOrDefault("repname", "");
        if (!report.equals("capital") && !report.equals("tax")) return msg(0, "Unknown report.");
        if (reportInvestors(f).isEmpty()) return msg(0, "No records found.");
        String who = f.containsKey("investor_id") ? "investor_id=" + enc(f.get("investor_id")) : "group_id=" + enc(f.get("group_id"));
        return obj("code", 1, "result", origin + APP + "report.pdf?repname=" + report + "&" + who
                + (f.containsKey("year") ? "&year=" + enc(f.get("year")) : ""));
    }

    private List<JsonObject> reportInvestors(Map<String, String> f) {
        List<JsonObject> who = new ArrayList<>();
        for (JsonObject i : all("investors")) {
            if (f.containsKey("investor_id") ? s(i, "investor_id").equals(f.get("investor_id"))
                    : !blank(f.get("group_id")) && s(i, "group_id").equals(f.get("group_id"))) who.add(i);
        }
        return who;
    }

    private byte[] report(Map<String, String> f) {
        List<JsonObject> who = reportInvestors(f);
        if (who.isEmpty()) return null;
        List<String> ids = new ArrayList<>(), lines = new ArrayList<>();
        lines.add(s(data.getAsJsonObject("advisor"), "Company"));
        boolean tax = "tax".equals(f.get("repname"));
        String year = f.getOrDefault("year", String.valueOf(LocalDate.now().getYear()));
        lines.add(tax ? "Taxation Sheet " + year : "Capital Summary");
        lines.add(f.containsKey("investor_id") ? "Investor: " + s(who.get(0), "investor_name")
                : "Family: " + s(find("families", "group_id", f.get("group_id")), "group_name"));
        for (JsonObject i : who) {
            ids.add(s(i, "investor_id"));
            if (!f.containsKey("investor_id")) lines.add("    " + s(i, "investor_name"));
        }
        if (tax) {
            double bought = 0, sold = 0;
            for (JsonObject t : all("transactions")) {
                if (!ids.contains(s(t, "investor_id")) || !s(t, "txn_date").endsWith(year)) continue;
                if (Arrays.asList("Purchase", "SIP", "STP").contains(s(t, "txn_type"))) bought += d(t, "amount"); else sold += d(t, "amount");
            }
            lines.add(String.format(Locale.ROOT, "Purchases in %s: Rs %,.2f", year, bought));
            lines.add(String.format(Locale.ROOT, "Redemptions in %s: Rs %,.2f", year, sold));
        } else {
            double invested = 0, value = 0;
            for (JsonObject h : all("holdings")) {
                if (!ids.contains(s(h, "investor_id"))) continue;
                invested += d(h, "invamt");
                value += currentValue(h);
            }
            lines.add(String.format(Locale.ROOT, "Amount invested: Rs %,.2f", invested));
            lines.add(String.format(Locale.ROOT, "Current value: Rs %,.2f", value));
            lines.add(String.format(Locale.ROOT, "Gain: Rs %,.2f", value - invested));
        }
        lines.add("Generated on " + LocalDate.now().format(DAY));
        return pdf(lines);
    }

    // A one-page PDF 1.4 with one line of Helvetica text per entry
    private static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 18 TL 50 790 Td\n");
        for (String line : lines) {
            text.append('(').append(line.replaceAll("[^ -~]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)"))
                    .append(") Tj T*\n");
        }
        text.append("ET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int k = 0; k < objects.length; k++) {
            xref.append(String.format(Locale.ROOT, "%010d 00000 n \n", pdf.length()));
            pdf.append(k + 1).append(" 0 obj\n").append(objects[k]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    // A plain block in the colour of the post's type tag
    private byte[] thumbnail(String path) throws IOException {
        JsonObject post = find("posts", "post_id", path.replaceAll("\\D", ""));
        if (post == null) return null;
        BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        int colour = POST_COLOURS[Math.min(post.get("post_type_id").getAsInt(), 4)];
        for (int x = 0; x < 160; x++) {
            for (int y = 0; y < 90; y++) image.setRGB(x, y, colour);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- helpers

    private JsonObject adminUser(Map<String, String> f) {
        for (JsonObject u : all("admin_users")) {
            if (s(u, "log").equals(f.get("log")) && s(u, "pwd").equals(f.get("pwd"))) return u;
        }
        return null;
    }

    // The agent and everyone below it
    private Set<String> subtree(String agentId) {
        Set<String> ids = new LinkedHashSet<>();
        ids.add(agentId);
        for (int size = 0; size != ids.size(); ) {
            size = ids.size();
            for (JsonObject a : all("agents")) {
                if (ids.contains(s(a, "parent_id"))) ids.add(s(a, "agent_id"));
            }
        }
        return ids;
    }

    private List<JsonObject> all(String table) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray(table)) rows.add(e.getAsJsonObject());
        return rows;
    }

    private JsonObject find(String table, String key, String value) {
        for (JsonObject o : all(table)) {
            if (s(o, key).equals(value)) return o;
        }
        return null;
    }

    private int count(String table, String key, String value) {
        int n = 0;
        for (JsonObject o : all(table)) if (s(o, key).equals(value)) n++;
        return n;
    }

    private JsonObject investor(String id) {
        return find("investors", "investor_id", id);
    }

    private JsonObject scheme(JsonObject record) {
        return find("schemes", "SCHM_ID", s(record, "scheme_id"));
    }

    private String folio(JsonObject record) {
        for (JsonObject h : all("holdings")) {
            if (s(h, "investor_id").equals(s(record, "investor_id")) && s(h, "scheme_id").equals(s(record, "scheme_id"))) {
                return s(h, "folio_no");
            }
        }
        return "";
    }

    private double currentValue(JsonObject holding) {
        return d(holding, "units") * d(scheme(holding), "NAV");
    }

    private void mail(String to, String subject, String body) {
        Map<String, String> mail = new LinkedHashMap<>();
        mail.put("to", to);
        mail.put("subject", subject);
        mail.put("body", body);
        mail.put("time", LocalDateTime.now().toString());
        outbox.add(mail);
    }

    private static Map<String, String> form(String text) {
        Map<String, String> f = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return f;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            f.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return f;
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String s(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static double d(JsonObject o, String key) {
        return s(o, key).isEmpty() ? 0 : Double.parseDouble(s(o, key));
    }

    private static boolean blank(String value) {
        return value == null || value.isEmpty() || value.equals("null");
    }

    private static LocalDate date(String text) {
        return LocalDate.parse(text, DAY);
    }

    private static JsonArray newestFirst(JsonArray rows, String dateKey) {
        List<JsonElement> sorted = new ArrayList<>();
        rows.forEach(sorted::add);
        sorted.sort(Comparator.comparing((JsonElement row) -> date(s(row.getAsJsonObject(), dateKey))).reversed());
        JsonArray array = new JsonArray();
        sorted.forEach(array::add);
        return array;
    }

    private static String money(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static String orDash(String value) {
        return value.isEmpty() ? "-" : value;
    }

    private static JsonObject msg(int code, String msg) {
        return obj("code", code, "msg", msg);
    }

    private static JsonArray list(JsonObject... rows) {
        JsonArray array = new JsonArray();
        for (JsonObject row : rows) array.add(row);
        return array;
    }

    private static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int k = 0; k < keysAndValues.length; k += 2) {
            Object v = keysAndValues[k + 1];
            o.add((String) keysAndValues[k], v instanceof JsonElement ? (JsonElement) v : v == null ? JsonNull.INSTANCE
                    : v instanceof Number ? new JsonPrimitive((Number) v) : v instanceof Boolean ? new JsonPrimitive((Boolean) v)
                    : new JsonPrimitive(v.toString()));
        }
        return o;
    }
}
