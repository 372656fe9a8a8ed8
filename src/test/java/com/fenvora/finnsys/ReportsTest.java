/*
 * Drives the report screens in Robolectric against the stub server of `AppHarness`. Each test
 * opens a report the way a user does, from the home's reports list, or starts `ReportsActivity`
 * with a `contained_fragment` extra. It then checks what the screen shows and, through
 * `server.requests`, the form fields each service received. `rowAt` must be used to reach list
 * rows, because a `RecyclerView` has no view holder for a position until it is scrolled to and
 * laid out. Figures that depend on today's date are read back from the stub with `stub` rather
 * than written into the test.
 */
package com.fenvora.finnsys;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvora.finnsys.activity.AdminHomeActivity;
import com.fenvora.finnsys.activity.ReportsActivity;
import com.fenvora.finnsys.common.PieHelper;
import com.fenvora.finnsys.common.PieView;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReportsTest extends AppHarness {

    @Test
    public void aumReportShowsEachTabSortedByAumWithPieAndTotal() throws Exception {
        ReportsActivity aum = openReport(0);
        RecyclerView rv = aum.findViewById(R.id.rvAssetWiseAum);
        // Four items are the header row at position 0 plus the three asset rows that `items` reads
        // from positions 1 to 3.
        await(() -> rv.getAdapter().getItemCount() == 4);
        assertEquals(Arrays.asList("Equity", "Debt", "Hybrid"), items(rv));
        View top = rowAt(rv, 0);
        assertEquals("AUM - ASSET WISE", text(top, R.id.tvAumAssetWise));
        // The header total uses lakh grouping, the same layout `rupees` builds: the last three
        // digits, then pairs.
        assertEquals("₹30,19,591", text(top, R.id.tvTotalAum));
        assertEquals(3, slices(top).size());
        // Each legend row's percent text must use the same colour as the fill of its circle, so
        // every row matches its pie slice.
        for (int k = 1; k <= 3; k++) {
            View row = rowAt(rv, k);
            assertEquals(((TextView) row.findViewById(R.id.tvPercent)).getCurrentTextColor(),
                    ((GradientDrawable) row.findViewById(R.id.imgCircle).getBackground()).getColor().getDefaultColor());
        }
        // The tab ids and the expected header words are paired by index, so both arrays must keep
        // the same order.
        int[] tabs = {R.id.tvSchemeType, R.id.tvAMC, R.id.tvRegistrar, R.id.tvDistributor};
        String[] titles = {"SCHEME", "AMC", "CLIENT", "AGENT"};
        for (int k = 0; k < tabs.length; k++) {
            click(aum.findViewById(tabs[k]));
            String title = "AUM - " + titles[k] + " WISE";
            // The header title changes only when that tab's reply has been shown, so this wait
            // stands in for waiting on the request.
            await(() -> title.equals(text(rowAt(rv, 0), R.id.tvAumAssetWise)));
        }
        List<String> sorts = new ArrayList<>();
        // Collects every `aum` request in order, giving the first load plus one per tab click.
        for (Map<String, String> request : server.requests("aum")) sorts.add(request.get("sort"));
        // Five sort values: the initial asset tab, then the four tabs in the order they were
        // clicked.
        assertEquals(Arrays.asList("C", "T", "A", "I", "B"), sorts);
        // After the last click the list holds the last tab's rows, ordered by AUM.
        assertEquals(Arrays.asList("Manoj Das", "Pooja Nair", "Ritu Sharma", "Harish Gupta"), items(rv));
        // In this tab the `tvPercent` field shows an amount in Lacs rather than a percentage.
        assertEquals("₹11.06 Lacs", text(rowAt(rv, 1), R.id.tvPercent));
    }

    @Test
    public void salesReportSendsTheRangeAndShowsTheSummary() {
        ReportsActivity sales = openReport(1);
        awaitSalesForm(sales);
        // `DatePicker` months are zero-based, so 0 is January and 11 is December.
        pickDate(sales, R.id.inputFromDate, 2026, 0, 1);
        pickDate(sales, R.id.inputEndDate, 2026, 11, 17);
        click(sales.findViewById(R.id.rlProceed));
        // The summary appears as a second fragment next to the form, at index 1.
        await(() -> sales.getSupportFragmentManager().getFragments().size() == 2);
        View summary = sales.getSupportFragmentManager().getFragments().get(1).requireView();
        // Dates are shown in the pattern `EEE, dd MMM yyyy`.
        assertEquals("Thu, 01 Jan 2026", text(summary, R.id.tvFromDate));
        assertEquals("Thu, 17 Dec 2026", text(summary, R.id.tvTillDate));
        assertEquals("Northstar Wealth Advisors", text(summary, R.id.tvAdvisor));
        assertEquals("₹3,00,000", text(summary, R.id.tvNormalPurchase));
        assertEquals("₹9,05,000", text(summary, R.id.tvSIPPurchase));
        assertEquals("₹1,15,000", text(summary, R.id.tvNormalRedemption));
        assertEquals("₹30,000", text(summary, R.id.tvRedemptionSWP));
        // Net sales is 3,00,000 + 9,05,000 − 1,15,000 − 30,000 = 10,60,000.
        assertEquals("₹10,60,000", text(summary, R.id.tvNetSales));
        Map<String, String> sent = server.requests("salesmobilisation").get(0);
        // The range travels as six separate fields: English month abbreviation, unpadded day and
        // year for each end, followed by the agent id 101.
        assertEquals("Jan 1 2026 Dec 17 2026 101", sent.get("searchmonthfrom") + " " + sent.get("searchdayfrom") + " "
                + sent.get("searchyearfrom") + " " + sent.get("searchmonthtill") + " " + sent.get("searchdaytill") + " "
                + sent.get("searchyeartill") + " " + sent.get("agent_id"));
    }

    @Test
    public void salesReportSendsEnglishMonthNamesWhateverTheDeviceLanguage() {
        ReportsActivity sales = openReport(1);
        awaitSalesForm(sales);
        // The JVM default locale is global, so it is switched only after the form has loaded and
        // is restored in `finally` so later tests are unaffected.
        Locale device = Locale.getDefault();
        Locale.setDefault(Locale.FRANCE);
        try {
            pickDate(sales, R.id.inputFromDate, 2026, 0, 1);
            pickDate(sales, R.id.inputEndDate, 2026, 11, 17);
            click(sales.findViewById(R.id.rlProceed));
            await(() -> server.requests("salesmobilisation").size() == 1);
            Map<String, String> sent = server.requests("salesmobilisation").get(0);
            // Under a French default the month fields must still be the English abbreviations.
            assertEquals("Jan Dec", sent.get("searchmonthfrom") + " " + sent.get("searchmonthtill"));
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void sipStpCountShowsTheCurrentMonthFromTheServer() throws Exception {
        Activity sip = openReport(2);
        // `llDuration` becomes visible once the reply has been rendered.
        await(() -> sip.findViewById(R.id.llDuration).getVisibility() == View.VISIBLE);
        // The stub's figures depend on today's date, so the expected values are taken from its own
        // reply.
        JSONObject results = stub("adminsipstp").getJSONObject("results");
        JSONObject sips = results.getJSONObject("sip"), stps = results.getJSONObject("stp");
        assertEquals(sips.getString("txn"), text(sip, R.id.tvSIPCount));
        assertEquals(rupees(sips.getDouble("amt")), text(sip, R.id.tvSIPAmount));
        assertEquals(stps.getString("txn"), text(sip, R.id.tvSTPCount));
        assertEquals(rupees(stps.getDouble("amt")), text(sip, R.id.tvSTPAmount));
        // The total is the SIP amount plus the STP amount, grouped by `rupees`.
        assertEquals(rupees(sips.getDouble("amt") + stps.getDouble("amt")), text(sip, R.id.tvTotalAmount));
        // The report starts on the first day of the current month, formatted in English.
        String first = LocalDate.now().withDayOfMonth(1).format(DateTimeFormatter.ofPattern("EEE, dd MMM yyyy", Locale.ENGLISH));
        assertEquals(first, text(sip, R.id.tvFromDate));
    }

    @Test
    public void riskProfileReportShowsProfilesPieAndTransactionAccounts() throws Exception {
        Activity risk = openReport(3);
        RecyclerView rv = risk.findViewById(R.id.rvRiskProfiles);
        // `tvWithTrxId` shows "-" until its own reply arrives, so the wait covers both the list
        // and that count.
        await(() -> rv.getAdapter().getItemCount() == 4 && !"-".equals(text(risk, R.id.tvWithTrxId)));
        // The four counts add up to 12 + 13 + 13 + 12 = 50, which is the figure shown as done.
        String[][] rows = {{"Conservative", "12"}, {"Moderate", "13"}, {"Aggressive", "13"}, {"Very Aggressive", "12"}};
        for (int k = 0; k < rows.length; k++) {
            assertEquals(rows[k][0], text(rowAt(rv, k), R.id.tvRiskName));
            assertEquals(rows[k][1], text(rowAt(rv, k), R.id.tvCount));
        }
        // 62 clients split into 50 with a risk profile and 12 without.
        assertEquals("62", text(risk, R.id.tvClientCount));
        assertEquals("50", text(risk, R.id.tvRiskProfileDone));
        assertEquals("12", text(risk, R.id.tvRiskProfileNotDone));
        assertEquals("9", text(risk, R.id.tvWithTrxId));
        assertEquals("62", text(risk, R.id.tvWithoutTrxId));
        List<PieHelper> pie = slices(risk.getWindow().getDecorView());
        // The pie gets five slices, one more than the list rows.
        assertEquals(5, pie.size());
        // The first slice is 12 of 62 clients, about 19.35 percent, compared within 0.01.
        assertEquals(12f / 62 * 100, pie.get(0).getPercent(), 0.01);
    }

    @Test
    public void aSwitchedBackAumTabReusesItsListWithoutARequest() {
        signIn();
        // Starts the report directly, skipping the home list and `unlockPlans`.
        ReportsActivity aum = start(ReportsActivity.class, new Intent().putExtra("contained_fragment", "fragment_aum_reports"));
        RecyclerView rv = aum.findViewById(R.id.rvAssetWiseAum);
        await(() -> rv.getAdapter().getItemCount() == 4);
        click(aum.findViewById(R.id.tvDistributor));
        // The distributor tab's reply holds five items.
        await(() -> rv.getAdapter().getItemCount() == 5);
        // No wait follows this click: the asset list must come back at once from what the tab
        // already holds.
        click(aum.findViewById(R.id.tvAsset));
        assertEquals(4, rv.getAdapter().getItemCount());
        assertEquals(Arrays.asList("Equity", "Debt", "Hybrid"), items(rv));
        // Only two `aum` requests were made: the first load and the distributor tab.
        assertEquals(2, server.requests("aum").size());
    }

    @Test
    public void reportsForAnAgentWithoutClientsShowNoData() {
        signIn();
        for (String report : new String[]{"fragment_aum_reports", "fragment_sip_stp_report"}) {
            // The `agent_id` extra of 999 selects an agent the stub has no clients for.
            Activity screen = start(ReportsActivity.class, new Intent().putExtra("contained_fragment", report).putExtra("agent_id", "999"));
            await(() -> screen.findViewById(R.id.tvNoData).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, screen.findViewById(R.id.cvData).getVisibility());
        }
        // The extra's agent id is the one sent to both services, not the signed-in agent's.
        assertEquals("999", server.requests("aum").get(0).get("agent_id"));
        assertEquals("999", server.requests("adminsipstp").get(0).get("agent_id"));
    }

    @Test
    public void salesFormRefusesReversedDatesAndAnAmcPickReloadsItsSchemes() {
        ReportsActivity sales = openReport(1);
        awaitSalesForm(sales);
        // A from date later than the till date is refused before any request is made.
        pickDate(sales, R.id.inputFromDate, 2026, 11, 17);
        pickDate(sales, R.id.inputEndDate, 2026, 0, 1);
        click(sales.findViewById(R.id.rlProceed));
        assertEquals("From date can not be greater than till date", toast());
        assertEquals(0, server.requests("salesmobilisation").size());

        // `pick` opens the AMC field's choice dialog.
        AlertDialog amcs = pick(sales, R.id.inputAMC);
        assertEquals("Northwind Mutual Fund", amcs.getListView().getItemAtPosition(1));
        shadowOf(amcs).clickOnItem(1);
        // The scheme list is ready once its request is made and the scheme spinner is hidden
        // again.
        await(() -> server.requests("master.scheme.php").size() == 1
                && sales.findViewById(R.id.progressScheme).getVisibility() == View.GONE);
        // The AMC chosen at position 1 is sent as `amc_id` 1.
        assertEquals("1", server.requests("master.scheme.php").get(0).get("amc_id"));
        ListView schemes = pick(sales, R.id.inputScheme).getListView();
        // The scheme dialog lists four entries after the reload.
        assertEquals(4, schemes.getCount());
        assertEquals("Northwind Bluechip Fund - Growth", schemes.getItemAtPosition(1));
        pickDate(sales, R.id.inputFromDate, 2026, 0, 1);
        pickDate(sales, R.id.inputEndDate, 2026, 11, 17);
        click(sales.findViewById(R.id.rlProceed));
        await(() -> server.requests("salesmobilisation").size() == 1);
        // The chosen AMC is also carried into the sales request.
        assertEquals("1", server.requests("salesmobilisation").get(0).get("amc_id"));
    }

    /** Reports tab of the home, then the report's row, as a user taps them. */
    private ReportsActivity openReport(int row) {
        signIn();
        unlockPlans();
        Activity home = start(AdminHomeActivity.class, new Intent().putExtra("home_selected_screen", "admin_home_reports"));
        RecyclerView rv = home.findViewById(R.id.rvReports);
        click(rowAt(rv, row).findViewById(R.id.clItem));
        return (ReportsActivity) awaitNext(home);
    }

    private void awaitSalesForm(Activity sales) {
        // All three defaults must be filled before the form is used, since a pick made earlier
        // could be overwritten when the defaults load.
        await(() -> "All AMC's".equals(input(sales, R.id.inputAMC).getText().toString())
                && "All Asset Type".equals(input(sales, R.id.inputAssetType).getText().toString())
                && "All Distributors under HO".equals(input(sales, R.id.inputDistributor).getText().toString()));
    }

    private static EditText input(Activity activity, int id) {
        // The ids name `TextInputLayout` wrappers; the clickable field is the `EditText` inside.
        return ((TextInputLayout) activity.findViewById(id)).getEditText();
    }

    private static AlertDialog pick(Activity activity, int id) {
        click(input(activity, id));
        // Returns the most recent alert dialog, so it must be read right after the click that
        // opens it.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void pickDate(Activity activity, int id, int year, int month, int day) {
        click(input(activity, id));
        // The date field opens a `DatePickerDialog`; its date is set, then confirmed with the
        // positive button.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private static View rowAt(RecyclerView rv, int position) {
        // Scrolls, then idles the main looper for 100 ms so a layout pass binds the row; without
        // this the view holder can be null.
        rv.scrollToPosition(position);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> items(RecyclerView rv) {
        List<String> items = new ArrayList<>();
        // Starts at 1 to skip the header row and reads each row's `tvReportType` label.
        for (int k = 1; k < rv.getAdapter().getItemCount(); k++) items.add(text(rowAt(rv, k), R.id.tvReportType));
        return items;
    }

    /** The slices the pie was given to draw. */
    @SuppressWarnings("unchecked")
    private static List<PieHelper> slices(View root) throws Exception {
        // `PieView` keeps its slices in a private field, read here by reflection.
        Field slices = PieView.class.getDeclaredField("slices");
        slices.setAccessible(true);
        return (List<PieHelper>) slices.get(root.findViewById(R.id.pie_view));
    }

    /** Rupees in lakh grouping: the last three digits, then pairs. */
    private static String rupees(double amount) {
        // `%.0f` rounds to whole rupees.
        StringBuilder grouped = new StringBuilder(String.format(Locale.ENGLISH, "%.0f", amount));
        // For example, 3019591 has 7 digits: a comma goes at index 4, giving 3019,591, then at
        // index 2, giving 30,19,591. Fewer than four digits get no comma.
        for (int comma = grouped.length() - 3; comma > 0; comma -= 2) grouped.insert(comma, ',');
        return "₹" + grouped;
    }

    /** The stub's own reply to the admin service, for figures that depend on today. */
    private JSONObject stub(String svc) throws Exception {
        // Posts straight to the stub's admin service at the same origin the app uses.
        HttpURLConnection c = (HttpURLConnection) new URL(server.origin() + "/finnsys/app/admin.service.asp").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // The form body carries the login, the service name and agent 101, the same fields the
            // app sends.
            out.write(("log=admin&pwd=admin123&tojson=1&agent_id=101&svc=" + svc).getBytes(StandardCharsets.UTF_8));
        }
        // Reads the whole reply and parses it as one JSON object.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
