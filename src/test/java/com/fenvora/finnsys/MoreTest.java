/*
 * Robolectric tests for the More tab of the admin home and the screens it opens: profile, plan,
 * network tiers, notifications, share, academy, chat and the premium gate. The home field holds
 * the current home activity. tapMore starts home on the More tab, and tapRow and clickRow find a
 * row in its options list by its label, so any test that uses them must set home first. rowAt
 * scrolls a row into view before returning its view, because only bound rows have view holders.
 * The later tests cover an unpaid plan, profile validation, and replies that reach a screen after
 * it has been destroyed.
 */
package com.fenvora.finnsys;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvora.finnsys.activity.AdminHomeActivity;
import com.fenvora.finnsys.activity.AlertDetailsActivity;
import com.fenvora.finnsys.activity.MoreActivity;
import com.fenvora.finnsys.activity.NetworkDetailsActivity;
import com.fenvora.finnsys.activity.NetworkListActivity;
import com.fenvora.finnsys.activity.PremiumFeatureActivity;
import com.fenvora.finnsys.activity.ReportsActivity;
import com.fenvora.finnsys.activity.SendNotificationActivity;
import com.fenvora.finnsys.activity.ShareAppActivity;
import com.fenvora.finnsys.activity.WebViewActivity;
import com.google.android.material.textfield.TextInputLayout;
import com.zoho.livechat.android.ZohoLiveChat;
import com.zoho.salesiqembed.ZohoSalesIQ;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class MoreTest extends AppHarness {

    /**
     * Set by tapMore or directly by a test, and read by clickRow to find the options list.
     */
    private Activity home;

    @Test
    public void profileLoadsAndSavesTheAdvisorsDetails() {
        signIn();
        Activity profile = tapMore("Profile");
        await(() -> "Northstar Wealth Advisors".equals(field(profile, R.id.inputCompanyName).getText().toString()));
        assertEquals("Pune", field(profile, R.id.inputCity).getText().toString());
        field(profile, R.id.inputCity).setText("Mumbai");
        click(profile.findViewById(R.id.rlProceed));
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Profile Updated Successfully", message.getText().toString());
        // Index 1 is the save; index 0 went out when the profile loaded.
        Map<String, String> sent = server.requests("updateagent").get(1);
        assertEquals("1", sent.get("todo"));
        assertEquals("Mumbai", sent.get("city"));
        Activity again = start(MoreActivity.class, new Intent().putExtra("contained_fragment", "fragment_admin_profile"));
        await(() -> "Mumbai".equals(field(again, R.id.inputCity).getText().toString()));
    }

    /**
     * My Plan lists seven plans, and Basic has no proceed button. Asking for the advance plan
     * emails support with that feature name and replaces the list with a success card titled
     * Request Submitted.
     */
    @Test
    public void myPlanListsPlansFromTheArnFlagsAndAsksToActivateOne() {
        signIn();
        unlockPlans();
        home = start(AdminHomeActivity.class);
        // The plan screen needs the plan details in the session, so the test waits until home has
        // saved them.
        await(() -> !session("plan_details").isEmpty());
        click(home.findViewById(R.id.imgPlan));
        Activity plan = awaitNext(home);
        assertEquals("My Plan", plan.getTitle().toString());
        RecyclerView rv = plan.findViewById(R.id.rvMyPlan);
        assertEquals(7, rv.getAdapter().getItemCount());
        View basic = rowAt(rv, 0), advance = rowAt(rv, 1);
        assertEquals("Basic Plan", text(basic, R.id.tvPlanHeader));
        assertEquals(View.GONE, basic.findViewById(R.id.rlProceed).getVisibility());
        assertEquals("Admin App - Advance Features", text(advance, R.id.tvPlanHeader));
        click(advance.findViewById(R.id.rlProceed));
        await(() -> plan.findViewById(R.id.cvSuccess).getVisibility() == View.VISIBLE);
        assertEquals("Request Submitted", plan.getTitle().toString());
        assertEquals(View.GONE, rv.getVisibility());
        assertEquals("Admin App - Advance Features", server.requests("sendemailtosupport").get(0).get("feature_name"));
    }

    /**
     * Five tiers are listed. Expanding tier 2 shows a regional type with count 2, which opens a
     * list titled with that count and then one agent's details. That agent's AUM and SIP cards
     * open reports that send its id, 102, in aum and adminsipstp.
     */
    @Test
    public void networkTiersLeadToAnAgentAndItsReports() {
        signIn();
        unlockPlans();
        Activity network = tapMore("Network Heirarchy");
        RecyclerView tiers = network.findViewById(R.id.rvNetworkHeirarchy);
        await(() -> tiers.getAdapter().getItemCount() == 5);
        View tier2 = rowAt(tiers, 1);
        assertEquals("TIER 2", text(tier2, R.id.tvAuthLevel));
        click(tier2.findViewById(R.id.rlItem));
        View regional = rowAt(tier2.findViewById(R.id.rvTierDetails), 0);
        assertEquals("Regional Office", text(regional, R.id.tvAgentType));
        assertEquals("2", text(regional, R.id.tvAgentTypeCount));
        click(regional.findViewById(R.id.rlAgentType));
        Activity list = awaitNext(network);
        assertTrue(list instanceof NetworkListActivity);
        await(() -> "Regional Office (2)".equals(list.getTitle().toString()));
        View north = rowAt(list.findViewById(R.id.rvNetworkList), 0);
        assertEquals("North Regional Office", text(north, R.id.tvUserName));
        click(north.findViewById(R.id.rlItem));
        Activity agent = follow(list);
        assertTrue(agent instanceof NetworkDetailsActivity);
        assertEquals("E100102", text(agent, R.id.tvEuin));
        assertEquals("Delhi", text(agent, R.id.tvCity));
        click(agent.findViewById(R.id.cvAUMSummary));
        Activity aum = follow(agent);
        assertTrue(aum instanceof ReportsActivity);
        await(() -> aum.findViewById(R.id.cvData).getVisibility() == View.VISIBLE && server.requests("aum").size() == 1);
        assertEquals("102", server.requests("aum").get(0).get("agent_id"));
        click(agent.findViewById(R.id.cvActiveSIP));
        follow(agent);
        await(() -> server.requests("adminsipstp").size() == 1);
        assertEquals("102", server.requests("adminsipstp").get(0).get("agent_id"));
    }

    /**
     * inv_id is sent as the text "null" for a notification to all clients, and the title and
     * message go as typed.
     */
    @Test
    public void sendNotificationsGoesToAllClients() {
        signIn();
        unlockPlans();
        Activity send = tapMore("Send Notifications");
        assertTrue(send instanceof SendNotificationActivity);
        ((EditText) send.findViewById(R.id.etTitle)).setText("Markets update");
        ((EditText) send.findViewById(R.id.etBody)).setText("Our office is closed on Friday.");
        click(send.findViewById(R.id.rlProceed));
        await(() -> send.findViewById(R.id.cvSuccess).getVisibility() == View.VISIBLE);
        assertEquals("Sent Successfully", send.getTitle().toString());
        Map<String, String> sent = server.requests("broadcastnotification").get(0);
        assertEquals("null", sent.get("inv_id"));
        assertEquals("Markets update", sent.get("title"));
        assertEquals("Our office is closed on Friday.", sent.get("msg"));
    }

    @Test
    public void shareAppOffersTheStoreLinksThroughAChooser() {
        signIn();
        unlockPlans();
        home = start(AdminHomeActivity.class);
        await(() -> !session("plan_details").isEmpty());
        // Loading home sets the plan flags back to "0", so they are unlocked again before the
        // gated Share row is tapped.
        unlockPlans();
        click(home.findViewById(R.id.llMore));
        Activity share = tapRow("Share App");
        assertTrue(share instanceof ShareAppActivity);
        assertEquals("Fundconnect", text(share, R.id.tvAndroidAppName));
        click(share.findViewById(R.id.rlProceed));
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a plain-text ACTION_SEND intent whose text carries the app name and
        // the store link.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Click on the link below to download the app :\n\nFundconnect on Android and Apple store\n"
                + "https://fundconnect.example/northstar", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * The academy row opens the web view on the help portal's home page.
     */
    @Test
    public void academyLoadsItsPage() {
        signIn();
        unlockPlans();
        Activity web = tapMore("Finnsys Academy");
        assertTrue(web instanceof WebViewActivity);
        WebView view = web.findViewById(R.id.webView);
        assertEquals("https://help.vendor.example/portal/en/home", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void chatOnlineNamesTheAdvisorAndOpens() {
        signIn();
        unlockPlans();
        // Name and email are cleared first so the assertions can pass only if the tap sets them,
        // and the shown count must rise by exactly one.
        ZohoSalesIQ.Visitor.setName(null);
        ZohoSalesIQ.Visitor.setEmail(null);
        int shown = ZohoLiveChat.Chat.getShownCount();
        home = start(AdminHomeActivity.class, new Intent().putExtra("home_selected_screen", "admin_home_more"));
        clickRow("Chat Online");
        assertEquals("Northstar Wealth Advisors", ZohoSalesIQ.Visitor.getName());
        assertEquals("support@northstar-wealth.example", ZohoSalesIQ.Visitor.getEmail());
        assertEquals(shown + 1, ZohoLiveChat.Chat.getShownCount());
    }

    /**
     * With admin_pro "0", Share App opens the premium screen, whose proceed requests activation
     * and emails support with the plan name in the subject. Tapping the gift on a birthday alert
     * opens a screen titled Coming Soon with no proceed button.
     */
    @Test
    public void unpaidPlanAsksForActivationAndTheGiftIsComingSoon() {
        signIn();
        save("admin_pro", "0");
        Activity premium = tapMore("Share App");
        assertTrue(premium instanceof PremiumFeatureActivity);
        assertEquals("Premium Feature", premium.getTitle().toString());
        click(premium.findViewById(R.id.rlProceed));
        await(() -> "Request Submitted".equals(premium.getTitle().toString()));
        assertEquals("Admin App - Advanced Features", server.requests("sendemailtosupport").get(0).get("feature_name"));
        assertEquals("Plan activation request: Admin App - Advanced Features", server.outbox().get(0).get("subject"));

        Activity alerts = start(AlertDetailsActivity.class, new Intent().putExtra("alert_id", "1")
                .putExtra("alert_name", "Birthdays & Marriage Anniversaries").putExtra("selected_date", "22-11-2026"));
        RecyclerView rv = alerts.findViewById(R.id.rvAlertDetails);
        await(() -> rv.getAdapter().getItemCount() == 2);
        click(rowAt(rv, 0).findViewById(R.id.tvGift));
        Activity gift = follow(alerts);
        assertEquals("Coming Soon", gift.getTitle().toString());
        assertEquals(View.GONE, gift.findViewById(R.id.rlProceed).getVisibility());
    }

    /**
     * On an unpaid plan every row except Profile starts PremiumFeatureActivity, and Profile opens
     * MoreActivity. The row label is the assert message, so a failure names the row.
     */
    @Test
    public void unpaidPlanGatesEveryMoreRowButProfile() {
        signIn();
        save("admin_pro", "0");
        home = start(AdminHomeActivity.class, new Intent().putExtra("home_selected_screen", "admin_home_more"));
        for (String row : new String[]{"My Plan", "Network Heirarchy", "Fund Recommendations", "Send Notifications",
                "Share App", "Finnsys Academy", "Chat Online", "Profile"}) {
            clickRow(row);
            Intent next = shadowOf(home).getNextStartedActivity();
            Class<?> expected = row.equals("Profile") ? MoreActivity.class : PremiumFeatureActivity.class;
            assertEquals(row, expected.getName(), next.getComponent().getClassName());
        }
    }

    /**
     * An empty company name and a malformed email each show a toast and send nothing, so the
     * single updateagent request is the profile load.
     */
    @Test
    public void profileRefusesAnEmptyFieldAndABadEmail() {
        signIn();
        Activity profile = start(MoreActivity.class, new Intent().putExtra("contained_fragment", "fragment_admin_profile"));
        await(() -> !field(profile, R.id.inputEmail).getText().toString().isEmpty());
        field(profile, R.id.inputCompanyName).setText("");
        click(profile.findViewById(R.id.rlProceed));
        assertEquals("Company Name is required.", toast());
        field(profile, R.id.inputCompanyName).setText("Northstar Wealth Advisors");
        field(profile, R.id.inputEmail).setText("support@northstar");
        click(profile.findViewById(R.id.rlProceed));
        assertEquals("Please enter a valid email address.", toast());
        assertEquals(1, server.requests("updateagent").size());
    }

    /**
     * Each screen is destroyed before its reply arrives, and the second plan request goes out
     * after server.stop, so it fails. The test passes if the late replies and failures raise
     * nothing.
     */
    @Test
    public void repliesReachingAProfilePlanOrNetworkScreenAfterItHasGoneAreDropped() {
        signIn();
        leave(more("fragment_admin_profile"));
        ActivityController<MoreActivity> plan = more("fragment_my_plan").visible();
        rowAt(plan.get().findViewById(R.id.rvMyPlan), 1).findViewById(R.id.rlProceed).performClick();
        leave(plan);
        server.stop();
        plan = more("fragment_my_plan").visible();
        rowAt(plan.get().findViewById(R.id.rvMyPlan), 1).findViewById(R.id.rlProceed).performClick();
        leave(plan);
        leave(more("fragment_network_heirarchy"));
    }

    /**
     * After another fragment replaces the tiers and back brings them back, the list holds five
     * tiers again rather than new rows added to the old ones.
     */
    @Test
    public void networkTiersAreListedOnceAfterComingBackToThem() {
        signIn();
        AppCompatActivity network = (AppCompatActivity) start(MoreActivity.class,
                new Intent().putExtra("contained_fragment", "fragment_network_heirarchy"));
        RecyclerView tiers = network.findViewById(R.id.rvNetworkHeirarchy);
        await(() -> tiers.getAdapter().getItemCount() == 5);
        network.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new Fragment()).addToBackStack(null).commit();
        idle();
        network.onBackPressed();
        idle();
        // The progress dialog closing means the reply for the returned tiers screen has been
        // handled.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(5, ((RecyclerView) network.findViewById(R.id.rvNetworkHeirarchy)).getAdapter().getItemCount());
    }

    /** A More screen, created and resumed without letting any reply in yet. */
    private ActivityController<MoreActivity> more(String fragment) {
        // The extra names the fragment that MoreActivity hosts.
        return Robolectric.buildActivity(MoreActivity.class,
                new Intent(app, MoreActivity.class).putExtra("contained_fragment", fragment)).create().start().resume();
    }

    /** Leaves the screen, then lets its reply in: the reply's callback closes the progress dialog. */
    private static void leave(ActivityController<?> screen) {
        screen.pause().stop().destroy();
        // Returns only once the destroyed screen's callback has closed its progress dialog.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The More tab of the home, then the row, and the screen it opens. */
    private Activity tapMore(String label) {
        home = start(AdminHomeActivity.class, new Intent().putExtra("home_selected_screen", "admin_home_more"));
        return tapRow(label);
    }

    private Activity tapRow(String label) {
        clickRow(label);
        return awaitNext(home);
    }

    private void clickRow(String label) {
        RecyclerView rv = home.findViewById(R.id.rvOptions);
        // Every adapter position is scrolled into view in turn, so rows below the visible area are
        // found as well; the test fails if no label matches.
        for (int k = 0; k < rv.getAdapter().getItemCount(); k++) {
            View row = rowAt(rv, k);
            if (label.equals(text(row, R.id.tvOption))) {
                click(row.findViewById(R.id.rlItem));
                return;
            }
        }
        fail("no row " + label);
    }

    private static EditText field(Activity activity, int id) {
        // These ids belong to TextInputLayouts, and the inner EditText holds the text.
        return ((TextInputLayout) activity.findViewById(id)).getEditText();
    }

    private static View rowAt(RecyclerView rv, int position) {
        // Scrolling and then idling 100 ms binds the row, so the holder lookup finds it.
        rv.scrollToPosition(position);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }
}
