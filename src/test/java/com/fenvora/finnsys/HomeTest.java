/*
 * Robolectric tests that drive the admin home screen and the screens its cards open (AUM details,
 * leads, alerts and alert details). They check what those screens show against the test server's
 * replies and check the requests the app sends. Each test signs in through the shared harness,
 * starts an activity, clicks views, and waits with await for the asynchronous replies before
 * asserting. Values that follow the server's date-based data are fetched from the server itself
 * through stub, so the test and the app read the same reply. The later tests pin down edge rules:
 * empty alert kinds, the end of paging, repeated sends, the call permission, and replies that
 * arrive after a screen has been destroyed.
 */
package com.fenvora.finnsys;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvora.finnsys.activity.AccountActivity;
import com.fenvora.finnsys.activity.AdminHomeActivity;
import com.fenvora.finnsys.activity.AlertDetailsActivity;
import com.fenvora.finnsys.activity.AlertsActivity;
import com.fenvora.finnsys.activity.AumDetailsActivity;
import com.fenvora.finnsys.activity.LeadsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// A phone tall enough to show the four alert kinds at once
@Config(qualifiers = "h800dp")
public class HomeTest extends AppHarness {

    /**
     * Starting with the More extra must show that tab first. Each later tab click must leave
     * exactly one screen visible, since shownScreen fails on two, and must turn that tab's label,
     * its second child, black.
     */
    @Test
    public void eachTabShowsItsScreenAndTheExtraPicksTheFirst() {
        signIn();
        unlockPlans();
        Activity home = start(AdminHomeActivity.class, new Intent().putExtra("home_selected_screen", "admin_home_more"));
        assertEquals(R.id.more_fragment, shownScreen(home));
        int[][] tabs = {{R.id.llReports, R.id.reports_fragment}, {R.id.llDashboard, R.id.dashboard_fragment},
                {R.id.llClients, R.id.clients_fragment}, {R.id.llBroadcast, R.id.broadcast_fragment}, {R.id.llMore, R.id.more_fragment}};
        for (int[] tab : tabs) {
            click(home.findViewById(tab[0]));
            assertEquals(tab[1], shownScreen(home));
            TextView label = (TextView) ((ViewGroup) home.findViewById(tab[0])).getChildAt(1);
            assertEquals(home.getColor(R.color.black), label.getCurrentTextColor());
        }
        // Five children after visiting every tab means each tab screen is added once and
        // afterwards only shown or hidden, not added again on each click.
        assertEquals(5, ((ViewGroup) home.findViewById(R.id.fragment_container)).getChildCount());
    }

    /**
     * Counts that follow the date come from the server's own reply, while the fixed advisor
     * details and lead count are written as literals.
     */
    @Test
    public void dashboardShowsCountsAndImportsAndRefreshesPlanFlags() throws Exception {
        Activity home = dashboard();
        JSONObject counts = stub("home").getJSONObject("results");
        assertEquals("Northstar Wealth Advisors", text(home, R.id.tvAdvisorName));
        assertEquals(ARN, text(home, R.id.tvARN));
        assertEquals("55", text(home, R.id.tvLeadsCount));
        assertEquals(counts.getString("tot_eval"), text(home, R.id.tvEvaluationsDueCount));
        assertEquals(counts.getString("tot_alerts"), text(home, R.id.tvAlertsCount));
        RecyclerView imports = home.findViewById(R.id.rvRecentTransactions);
        // The import list fills from a separate reply, so the test waits for bound rows before
        // reading its adapter.
        await(() -> imports.getChildCount() > 0);
        assertEquals(View.VISIBLE, home.findViewById(R.id.cvRecentTransactions).getVisibility());
        JSONArray rows = stub("txnimportstatus").getJSONArray("results");
        assertEquals(rows.length(), imports.getAdapter().getItemCount());
        assertEquals(rows.getJSONObject(0).getString("reg"), text(imports.getChildAt(0), R.id.tvName));
        // Once the dashboard has loaded, both plan flags in the session read "0" whatever
        // unlockPlans set before, and the plan details hold the advisor's name.
        assertEquals("0", session("admin_pro"));
        assertEquals("0", session("admin_basic"));
        assertTrue(session("plan_details").contains("Northstar Wealth Advisors"));
    }

    @Test
    public void arnCardShowsAumSipStpAndClients() throws Exception {
        Activity aum = open(R.id.cvARN);
        assertTrue(aum instanceof AumDetailsActivity);
        // AUM, SIP and client figures arrive in separate replies, so all three must be non-empty
        // before any of them is compared.
        await(() -> !text(aum, R.id.tvAUM).isEmpty() && !text(aum, R.id.tvSipCount).isEmpty() && !text(aum, R.id.tvClients).isEmpty());
        JSONObject sipStp = stub("adminsipstp").getJSONObject("results");
        assertEquals("Northstar Wealth Advisors", text(aum, R.id.tvInvestor));
        // The AUM total is shown formatted in lacs, not as the raw figure.
        assertEquals("30.20 Lacs", text(aum, R.id.tvAUM));
        assertEquals(sipStp.getJSONObject("sip").getString("txn"), text(aum, R.id.tvSipCount));
        assertEquals(sipStp.getJSONObject("stp").getString("txn"), text(aum, R.id.tvStpCount));
        assertFalse(text(aum, R.id.tvSipAmount).isEmpty() || text(aum, R.id.tvStpAmount).isEmpty());
        assertEquals("62", text(aum, R.id.tvClients));
        assertEquals("9", text(aum, R.id.tvTxnId));
    }

    /**
     * Leads load 50 to a page. Scrolling to row 49 asks for page 2, which holds 5 rows here, so
     * the count reaches 55.
     */
    @Test
    public void leadsPageOnScrollSwipeRemovesAndTapOpensTheAccount() {
        Activity leads = open(R.id.cvLeads);
        assertTrue(leads instanceof LeadsActivity);
        RecyclerView rv = leads.findViewById(R.id.rvLeads);
        await(() -> rv.getAdapter().getItemCount() == 50);
        assertEquals("Aarav Bhatt", text(rv.getChildAt(0), R.id.tvInvestor));
        rv.scrollToPosition(49);
        await(() -> rv.getAdapter().getItemCount() == 55);
        // Index 1 is the second list request, and its pgno must be "2".
        assertEquals("2", server.requests("getinvestorlist").get(1).get("pgno"));

        // settle lets the scroll lay out the first row, so its view holder exists before the
        // swipe.
        rv.scrollToPosition(0);
        settle();
        swipeLeft(rv, rv.findViewHolderForAdapterPosition(0).itemView);
        await(() -> rv.getAdapter().getItemCount() == 54);
        // Swiping the first row away sends its investor id to removeleads and drops the count from
        // 55 to 54, which moves the next lead up to position 0.
        assertEquals("1008", server.requests("removeleads").get(0).get("investor_id"));
        settle();
        assertEquals("Diya Bhatt", text(rv.findViewHolderForAdapterPosition(0).itemView, R.id.tvInvestor));

        // Plans are unlocked before the tap so the account screen opens; the session's investorId
        // then holds the tapped lead's id.
        unlockPlans();
        click(rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rlItem));
        Activity account = awaitNext(leads);
        assertTrue(account instanceof AccountActivity);
        assertEquals("1009", session("investorId"));
    }

    /**
     * With no active network, the page-end scroll toasts the connection error and hides the
     * load-more spinner. Restoring the saved network info then lets the same scroll load page 2.
     */
    @Test
    public void offlinePageEndHidesTheSpinnerAndAFailedSwipePutsTheRowBack() {
        signIn();
        Activity leads = start(LeadsActivity.class);
        RecyclerView rv = leads.findViewById(R.id.rvLeads);
        await(() -> rv.getAdapter().getItemCount() == 50);
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        rv.scrollToPosition(49);
        settle();
        assertEquals(app.getString(R.string.internet_connection_error), toast());
        assertEquals(View.GONE, leads.findViewById(R.id.loadMoreProgress).getVisibility());
        shadowOf(network).setActiveNetworkInfo(online);
        // Scrolling back a little first makes the next jump to row 49 a fresh scroll, so the end
        // of the list is reached again.
        rv.scrollBy(0, -10);
        rv.scrollToPosition(49);
        await(() -> rv.getAdapter().getItemCount() == 55);

        // Nothing listens on port 1 of the loopback, so the remove call fails and the app toasts
        // the generic error.
        save("COMPANY_WEBSITE", "http://127.0.0.1:1");
        rv.scrollToPosition(0);
        settle();
        swipeLeft(rv, rv.findViewHolderForAdapterPosition(0).itemView);
        await(() -> app.getString(R.string.generic_error).equals(toast()));
        // A further second of idling and a full draw pass let the swiped row settle. Afterwards
        // its translation must be back at zero and the same lead must still be first.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        rv.draw(new Canvas(Bitmap.createBitmap(rv.getWidth(), rv.getHeight(), Bitmap.Config.ARGB_8888)));
        View first = rv.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(0f, first.getTranslationX(), 0f);
        assertEquals("Aarav Bhatt", text(first, R.id.tvInvestor));
    }

    /**
     * Picking a date asks for the alerts again; the four kinds then show counts 0, 1, 1 and 2 in
     * list order.
     */
    @Test
    public void alertsForThePickedDateOpenTheirRecipientsToEmailAndCall() {
        Activity alerts = open(R.id.cvAlerts);
        assertTrue(alerts instanceof AlertsActivity);
        RecyclerView rv = pickJan20(alerts);
        assertEquals("Tue, 20 Jan 2026", text(alerts, R.id.tvSelectedDate));
        assertEquals("[0, 1, 1, 2]", counts(rv));
        // Index 1 is the request made after the pick, and its month is sent as two digits with a
        // leading zero.
        assertEquals("01", server.requests("getalerts").get(1).get("fr_mm"));
        // Row 1, the kind with one alert, opens a details list of that single maturing product
        // with its company and maturity date.
        click(rv.getChildAt(1).findViewById(R.id.rlAlert));
        RecyclerView maturing = awaitNext(alerts).findViewById(R.id.rvAlertDetails);
        await(() -> maturing.getChildCount() == 1);
        assertEquals("Cedar Short Duration Fund - Growth", text(maturing.getChildAt(0), R.id.tvProduct));
        assertEquals("Cedar Mutual Fund", text(maturing.getChildAt(0), R.id.tvCompany));
        assertEquals("10-Feb-2026", text(maturing.getChildAt(0), R.id.tvMaturityDate));
        // Row 3 holds two recipients, and its title becomes the details screen's action bar title.
        assertEquals("Customized Alerts", text(rv.getChildAt(3), R.id.tvTitle));
        click(rv.getChildAt(3).findViewById(R.id.rlAlert));
        Activity details = awaitNext(alerts);
        assertTrue(details instanceof AlertDetailsActivity);
        RecyclerView people = details.findViewById(R.id.rvAlertDetails);
        await(() -> people.getChildCount() == 2);
        assertEquals("Customized Alerts", ((AlertDetailsActivity) details).getSupportActionBar().getTitle().toString());
        assertEquals("Arjun Mehra", text(people.getChildAt(0), R.id.tvInvestor));
        assertEquals("Insurance premium review", text(people.getChildAt(0), R.id.tvEvent));

        // Proceed asks for confirmation first. After OK the button reads Email Sent, the post
        // carries the date as day-month-year with dashes, and the outbox holds one mail per
        // recipient, two here.
        click(details.findViewById(R.id.rlProceed));
        pressOk();
        await(() -> text(details, R.id.tvProceed).equals("Email Sent"));
        assertEquals("20-01-2026", server.requests("postalerts").get(0).get("fr_dt"));
        assertEquals("arjun.mehra@mail.example", server.outbox().get(0).get("to"));
        assertEquals(2, server.outbox().size());

        // With CALL_PHONE already granted, OK on the call dialog starts ACTION_CALL at once, with
        // the recipient's number as a tel: URI.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        click(people.getChildAt(0).findViewById(R.id.tvCall));
        pressOk();
        Intent call = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:9810000001", call.getData().toString());
    }

    /**
     * The evaluations card opens alert details titled Portfolio Review, whose first getalerts
     * request carries alert_id 6. The list must then have as many rows as the dashboard's due
     * count.
     */
    @Test
    public void evaluationsCardListsThePortfolioReviewsDue() {
        Activity home = dashboard();
        click(home.findViewById(R.id.cvEvaluationsDue));
        Activity details = awaitNext(home);
        assertTrue(details instanceof AlertDetailsActivity);
        assertEquals("Portfolio Review", ((AlertDetailsActivity) details).getSupportActionBar().getTitle().toString());
        assertEquals("6", server.requests("getalerts").get(0).get("alert_id"));
        RecyclerView people = details.findViewById(R.id.rvAlertDetails);
        int due = Integer.parseInt(text(home, R.id.tvEvaluationsDueCount));
        await(() -> people.getChildCount() == due);
        assertFalse(text(people.getChildAt(0), R.id.tvReviewDueDate).isEmpty());
    }

    // ---- rules the jobs rest on

    @Test
    public void alertKindWithNoAlertsHasNoArrowAndOpensNothing() {
        // A kind with count 0 hides its arrow but keeps a title wider than half the row and the
        // same height as a row that has alerts. Tapping it starts no activity.
        signIn();
        Activity alerts = start(AlertsActivity.class);
        RecyclerView rv = pickJan20(alerts);
        View none = rv.getChildAt(0);
        assertEquals("0", text(none, R.id.tvAlertCount));
        assertEquals(View.GONE, none.findViewById(R.id.imgArrow).getVisibility());
        // The row keeps its title and its height without the arrow
        assertTrue(none.findViewById(R.id.tvTitle).getWidth() > none.getWidth() / 2);
        assertEquals(rv.getChildAt(1).getHeight(), none.getHeight());
        assertEquals(View.VISIBLE, rv.getChildAt(1).findViewById(R.id.imgArrow).getVisibility());
        click(none.findViewById(R.id.rlAlert));
        assertNull(shadowOf(alerts).getNextStartedActivity());
    }

    /**
     * A page shorter than 50 ends paging: scrolling to the last of the 55 rows makes no third list
     * request and leaves the spinner hidden.
     */
    @Test
    public void leadPagingStopsAfterAShortPage() {
        signIn();
        Activity leads = start(LeadsActivity.class);
        RecyclerView rv = leads.findViewById(R.id.rvLeads);
        await(() -> rv.getAdapter().getItemCount() == 50);
        rv.scrollToPosition(49);
        await(() -> rv.getAdapter().getItemCount() == 55);
        rv.scrollToPosition(54);
        settle();
        assertEquals(2, server.requests("getinvestorlist").size());
        assertEquals(View.GONE, leads.findViewById(R.id.loadMoreProgress).getVisibility());
    }

    /**
     * A second screen opened for the same alert and date shows Email Sent from the start. Its
     * Proceed opens no new dialog, so the latest dialog stays the same one, and no second post
     * goes out.
     */
    @Test
    public void alertSentTodayShowsEmailSentAndDoesNotSendAgain() {
        signIn();
        Intent intent = new Intent().putExtra("alert_id", "4").putExtra("alert_name", "Customized Alerts")
                .putExtra("selected_date", "20-01-2026");
        Activity first = start(AlertDetailsActivity.class, new Intent(intent));
        await(() -> ((RecyclerView) first.findViewById(R.id.rvAlertDetails)).getChildCount() == 2);
        click(first.findViewById(R.id.rlProceed));
        pressOk();
        await(() -> server.requests("postalerts").size() == 1 && text(first, R.id.tvProceed).equals("Email Sent"));

        Activity again = start(AlertDetailsActivity.class, new Intent(intent));
        await(() -> text(again, R.id.tvProceed).equals("Email Sent"));
        Dialog shown = ShadowDialog.getLatestDialog();
        click(again.findViewById(R.id.rlProceed));
        assertEquals(shown, ShadowDialog.getLatestDialog());
        assertEquals(1, server.requests("postalerts").size());
    }

    /**
     * Without CALL_PHONE, OK starts a permission request for that single permission instead of a
     * call. Handing the activity a granted result with request code 16 then starts ACTION_CALL.
     */
    @Test
    public void callWithoutPermissionAsksFirstThenCalls() {
        signIn();
        Activity details = start(AlertDetailsActivity.class, new Intent().putExtra("alert_id", "4")
                .putExtra("alert_name", "Customized Alerts").putExtra("selected_date", "20-01-2026"));
        RecyclerView people = details.findViewById(R.id.rvAlertDetails);
        await(() -> people.getChildCount() == 2);
        click(people.getChildAt(0).findViewById(R.id.tvCall));
        pressOk();
        Intent ask = shadowOf(details).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.getAction());
        assertEquals(Manifest.permission.CALL_PHONE, ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        details.onRequestPermissionsResult(16, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_CALL, shadowOf(details).getNextStartedActivity().getAction());
    }

    /**
     * Three times, a screen is destroyed while its call is held open, and then the port is closed
     * so the call fails. The test passes if those late failures raise nothing.
     */
    @Test
    public void dashboardAndAlertsLeftWhileACallIsOutIgnoreItsFailure() throws Exception {
        signIn();
        unlockPlans();
        // The counts call fails after the dashboard has gone
        ServerSocket held = holdCalls();
        ActivityController<AdminHomeActivity> first = Robolectric.buildActivity(AdminHomeActivity.class).setup();
        await(() -> session("admin_pro").equals("0"));
        leaveThenFail(first, held);

        // The counts come back (their call went out before the port was switched), then the
        // imports call fails after the dashboard has gone
        unlockPlans();
        save("COMPANY_WEBSITE", server.origin());
        ActivityController<AdminHomeActivity> again = Robolectric.buildActivity(AdminHomeActivity.class).create().start().resume();
        // The port is switched only after resume, so the counts call has already gone to the live
        // server and only the later calls hang.
        held = holdCalls();
        await(() -> !text(again.get(), R.id.tvLeadsCount).isEmpty() && session("admin_pro").equals("0"));
        leaveThenFail(again, held);

        // The alerts call fails after the alerts screen has gone
        held = holdCalls();
        leaveThenFail(Robolectric.buildActivity(AlertsActivity.class).setup(), held);
    }

    // ---- helpers

    /** Points the company's calls at a port that holds each one open until it is closed. */
    private ServerSocket holdCalls() throws IOException {
        // Port 0 lets the system choose a free port. The socket never accepts, so each call waits
        // without a reply until the socket is closed.
        ServerSocket held = new ServerSocket(0);
        save("COMPANY_WEBSITE", "http://127.0.0.1:" + held.getLocalPort());
        return held;
    }

    /** Leaves the screen, then closes the port so the held calls fail, and runs their replies as they come. */
    private static void leaveThenFail(ActivityController<?> screen, ServerSocket held) throws Exception {
        // The screen is destroyed before the failure so that the reply meets a screen that has
        // gone.
        screen.pause().stop().destroy();
        idle();
        held.close();
        // Fifty rounds of 20 ms give the failing calls about one second of real time. Idling the
        // main looper after each round lets their callbacks run there.
        for (int k = 0; k < 50; k++) {
            Thread.sleep(20);
            idle();
        }
    }

    private Activity dashboard() {
        signIn();
        unlockPlans();
        Activity home = start(AdminHomeActivity.class);
        // Waiting for both the lead count and the plan flag reset means the steps that follow see
        // a fully loaded dashboard.
        await(() -> !text(home, R.id.tvLeadsCount).isEmpty() && session("admin_pro").equals("0"));
        return home;
    }

    /**
     * Opens a loaded dashboard, taps the given card and returns the activity it starts.
     */
    private Activity open(int card) {
        Activity home = dashboard();
        click(home.findViewById(card));
        return awaitNext(home);
    }

    /** The one tab screen shown; the others are hidden. */
    private static int shownScreen(Activity home) {
        ViewGroup container = home.findViewById(R.id.fragment_container);
        // shown stays NO_ID if no child is visible, and the assert inside the loop fails on a
        // second visible child.
        int shown = View.NO_ID;
        for (int k = 0; k < container.getChildCount(); k++) {
            if (container.getChildAt(k).getVisibility() == View.VISIBLE) {
                assertEquals(View.NO_ID, shown);
                shown = container.getChildAt(k).getId();
            }
        }
        return shown;
    }

    /** Picks 20-01-2026 in the date line and waits for its counts. */
    private RecyclerView pickJan20(Activity alerts) {
        RecyclerView rv = alerts.findViewById(R.id.rvAlerts);
        // The first load must fill all four kinds before the picker is used.
        await(() -> rv.getChildCount() == 4);
        click(alerts.findViewById(R.id.tvSelectedDate));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month argument is zero-based, so 0 is January.
        picker.updateDate(2026, 0, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting on the counts rather than a redraw makes sure the reply for the picked date has
        // arrived.
        await(() -> counts(rv).equals("[0, 1, 1, 2]"));
        return rv;
    }

    /** The positive button of the dialog on screen. */
    private static void pressOk() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog may be either the AndroidX or the framework AlertDialog, and both expose
        // their positive button through getButton.
        click(dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /**
     * Joins each row's count the way Arrays.toString does, giving for example "[0, 1, 1, 2]" for
     * four rows.
     */
    private static String counts(RecyclerView rv) {
        String[] shown = new String[rv.getChildCount()];
        for (int k = 0; k < shown.length; k++) {
            shown[k] = text(rv.getChildAt(k), R.id.tvAlertCount);
        }
        return java.util.Arrays.toString(shown);
    }

    private static void settle() {
        // 100 ms of main looper time lets pending layout and scroll work run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** A finger dragged from the row's right edge past its middle, as the swipe-to-delete expects. */
    private static void swipeLeft(RecyclerView rv, View row) {
        // The touch lands on the row's vertical middle, 5 px in from the list's right edge.
        float y = row.getTop() + row.getHeight() / 2f;
        float x = rv.getWidth() - 5;
        long t = android.os.SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, 100 ms apart, each shift the finger a further W/12 to the left. For a width
        // of 1200 it goes from 1195 to 195, a 1000 px drag past the middle, and lifts at 1100 ms;
        // two seconds of idling then run the swipe animation.
        for (int k = 1; k <= 10; k++) {
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 100, MotionEvent.ACTION_MOVE, x - k * rv.getWidth() / 12f, y, 0));
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x - 10 * rv.getWidth() / 12f, y, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The stub's own reply to an admin call, for counts that follow today's date. */
    private JSONObject stub(String svc) throws Exception {
        // The form mirrors the admin login with only svc changed, so the reply is what the app
        // itself receives for that service.
        String form = "log=admin&pwd=admin123&agent_id=101&svc=" + svc;
        HttpURLConnection c = (HttpURLConnection) new URL(server.origin() + "/finnsys/app/admin.service.asp").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // The whole body is read as UTF-8 and parsed as one JSON object.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
