/*
 * Robolectric tests of the admin broadcast tab and the article screen, run against the stub
 * server. Every test signs in first, and all but the failure test also unlock the paid plans. Each
 * test drives a flow by clicking, then checks both the screens and what the stub recorded: the
 * requests per service and the mail in its outbox. Helpers open the tab, open an article by row,
 * start the next activity while keeping its controller, lay out a RecyclerView so its rows can be
 * read, and tap items in picker dialogs.
 */
package com.fenvora.finnsys;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvora.finnsys.activity.AdminArticleDetailsActivity;
import com.fenvora.finnsys.activity.AdminHomeActivity;
import com.fenvora.finnsys.activity.RecommendedFundSchemeListActivity;
import com.fenvora.finnsys.activity.SchemeDetailActivity;
import com.fenvora.finnsys.activity.SendNotificationActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BroadcastTest extends AppHarness {

    @Test
    public void broadcastTabListsPostsAndSwitchTurnsOneOn() throws InterruptedException {
        signIn();
        unlockPlans();
        RecyclerView posts = posts(broadcastTab());
        // The tab fetches on view creation and again on resume: the switch is flipped once both
        // replies are in, so neither can lay the old state over it.
        await(() -> server.requests("master.newsandarticles").size() == 2);
        // Lets any reply still in flight run for about a second more before the rows are read.
        awaitReply();
        View third = row(posts, 2);
        assertEquals("Five habits of disciplined investors", text(third, R.id.tvTitle));
        assertEquals("Tips", text(third, R.id.tvPostType));
        assertEquals("INACTIVE", text(third, R.id.tvStatus));

        ((Switch) third.findViewById(R.id.switchBroadcast)).setChecked(true);
        // Flipping the switch sends post_id and toggle_stat; last waits for that request to
        // arrive.
        Map<String, String> sent = last("togglenewsarticles");
        assertEquals("3", sent.get("post_id"));
        assertEquals("1", sent.get("toggle_stat"));
        assertEquals("ACTIVE", text(row(posts, 2), R.id.tvStatus));
        // A freshly started tab fetches again, so this checks that the stub kept the new state,
        // not just the row in memory.
        assertEquals("ACTIVE", text(row(posts(broadcastTab()), 2), R.id.tvStatus));
    }

    @Test
    public void articleEmailsEveryoneAndPrefillsNotification() {
        signIn();
        unlockPlans();
        Activity article = openArticle(1).get();
        assertEquals("News", article.getTitle().toString());
        assertEquals("CHOOSE SCHEME LIST", text(article, R.id.tvHeader));

        // The email action asks first, and the next line confirms with OK.
        click(article.findViewById(R.id.rlSendEmail));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "Email Sent Successfully".equals(dialogMessage()));
        // The broadcast request carries brdcst_typ "E" for this action.
        assertEquals("E", last("broadcastarticle").get("brdcst_typ"));
        // The stub's outbox holds the mail it was asked to send; the first subject is the article
        // title.
        assertTrue(server.outbox().size() > 0);
        assertEquals("KYC rules made simpler for new investors", server.outbox().get(0).get("subject"));

        ((Switch) article.findViewById(R.id.switchBroadcast)).setChecked(false);
        assertEquals("0", last("togglenewsarticles").get("toggle_stat"));

        // This should open SendNotificationActivity with the article's title and body already
        // filled in.
        click(article.findViewById(R.id.rlSendNotification));
        Activity notify = follow(article);
        assertTrue(notify instanceof SendNotificationActivity);
        assertEquals("KYC rules made simpler for new investors", text(notify, R.id.etTitle));
        assertEquals("New investors can now complete KYC online in a few minutes.", text(notify, R.id.etBody));
    }

    @Test
    public void choosingASchemeLinksItToTheArticle() {
        signIn();
        unlockPlans();
        ActivityController<Activity> article = openArticle(1);
        // The proceed button's id comes from com.fenvora.finnboard.R, not this app's R.
        click(article.get().findViewById(com.fenvora.finnboard.R.id.rlProceed));
        ActivityController<Activity> search = next(article.get());
        assertEquals("1", search.get().getIntent().getStringExtra("is_broadcast_flow"));
        Activity s = search.get();
        // Picks are made only once the search page is visible.
        await(() -> s.findViewById(R.id.page_container).getVisibility() == View.VISIBLE);
        // Takes the first item of each picker; the chosen AMC and product type then show in their
        // fields.
        pick(s, R.id.amc_dropdown, 0);
        pick(s, R.id.asset_dropdown, 0);
        pick(s, R.id.product_type_dropdown, 0);
        assertEquals("Northwind Mutual Fund", text(s, R.id.amc));
        assertEquals("Growth", text(s, R.id.product_type));
        click(s.findViewById(com.fenvora.finnboard.R.id.rlProceed));

        // awaitNext polls until the search screen has started the results screen.
        Activity results = awaitNext(s);
        RecyclerView schemes = results.findViewById(R.id.schemes_recycler);
        // Rows are read only once an adapter is attached; two schemes are expected.
        await(() -> schemes.getAdapter() != null);
        assertEquals(2, schemes.getAdapter().getItemCount());
        ((TextView) results.findViewById(R.id.name_filter)).setText("midcap");
        String midcap = "Northwind Midcap Opportunities Fund - Growth";
        // The filter result may arrive after setText, so this waits for a single row with the
        // midcap name.
        await(() -> schemes.getAdapter().getItemCount() == 1 && midcap.equals(text(row(schemes, 0), R.id.scheme_name)));
        View only = row(schemes, 0);
        click(only.findViewById(R.id.rlProceed));

        // Choosing a scheme is expected to close the results screen.
        await(results::isFinishing);
        // Scheme 202 is linked to post 2, the article at row 1.
        assertEquals("202", last("schm.newsarticles").get("scheme_id"));
        assertEquals("2", last("schm.newsarticles").get("post_id"));
        // This session flag is set when the flow ends; the next steps check how the screens behind
        // react to it when resumed.
        assertEquals("1", session("is_broadcast_flow_finished"));
        // Resuming the search screen with the flag set is expected to make it finish itself.
        search.pause().resume();
        assertTrue(s.isFinishing());
        article.pause().resume();
        // Back on the article, the header shows the linked scheme's name.
        assertEquals(midcap, text(article.get(), R.id.tvHeader));
    }

    @Test
    public void linkedSchemeOpensItsDetails() {
        signIn();
        unlockPlans();
        // Row 4's article already has a linked scheme, so proceed opens its details instead of the
        // search.
        Activity article = openArticle(4).get();
        assertEquals("Cedar Tax Saver Fund - Growth", text(article, R.id.tvHeader));
        click(article.findViewById(com.fenvora.finnboard.R.id.rlProceed));
        Activity detail = awaitNext(article);
        assertTrue(detail instanceof SchemeDetailActivity);
        assertEquals("Cedar Tax Saver Fund - Growth", text(detail, R.id.tvSchemeName));
        assertEquals("207", text(detail, R.id.tvSid));
        assertEquals("ELSS", text(detail, R.id.tvSchemeType));
        assertEquals("Equity", text(detail, R.id.tvAssetType));
    }

    @Test
    public void articleInACategoryOpensThatCategorysFunds() {
        signIn();
        unlockPlans();
        // Row 0's article belongs to a category, and the header shows the category name in
        // capitals.
        Activity article = openArticle(0).get();
        assertEquals("FOR LONG TERM WEALTH", text(article, R.id.tvHeader));
        RecyclerView related = article.findViewById(R.id.rvRelatedArticles);
        assertEquals("Five habits of disciplined investors", text(row(related, 0), R.id.tvTitle));
        // A related article reloads in this same activity, so the title and related list change in
        // place.
        click(row(related, 0).findViewById(R.id.cvRelatedArticle));
        assertEquals("Tips", article.getTitle().toString());
        assertEquals("Why SIPs work in volatile markets", text(row(related, 0), R.id.tvTitle));
        click(article.findViewById(R.id.cvHeader));
        Activity list = follow(article);
        assertTrue(list instanceof RecommendedFundSchemeListActivity);
        assertEquals("For Long Term Wealth", list.getTitle().toString());
    }

    @Test
    public void aFailedFetchAfterLeavingTheBroadcastTabIsDropped() {
        signIn();
        // The stub is down before the screen starts, so every fetch fails.
        server.stop();
        Intent intent = new Intent(app, AdminHomeActivity.class).putExtra("home_selected_screen", "admin_home_broadcast");
        // The whole lifecycle runs at once, so the failed reply arrives after destroy.
        Robolectric.buildActivity(AdminHomeActivity.class, intent).create().start().resume().pause().stop().destroy();
        // Passes once the latest dialog is no longer showing after the late failure.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private Activity broadcastTab() {
        Intent intent = new Intent().putExtra("home_selected_screen", "admin_home_broadcast");
        return start(AdminHomeActivity.class, intent);
    }

    private static RecyclerView posts(Activity home) {
        RecyclerView posts = home.findViewById(R.id.rvNewsAndArticles);
        // Five is the number of posts the stub serves.
        await(() -> posts.getAdapter().getItemCount() == 5);
        return posts;
    }

    private ActivityController<Activity> openArticle(int position) {
        Activity home = broadcastTab();
        click(row(posts(home), position).findViewById(R.id.cvArticle));
        ActivityController<Activity> article = next(home);
        assertTrue(article.get() instanceof AdminArticleDetailsActivity);
        return article;
    }

    /** Starts the activity the given one opened, keeping its controller to resume it later. */
    @SuppressWarnings("unchecked")
    static ActivityController<Activity> next(Activity from) {
        // getNextStartedActivity removes the intent from the queue, so each started activity is
        // taken only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<Activity> c = Robolectric.buildActivity((Class<Activity>) cls, intent).setup();
            idle();
            return c;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private Map<String, String> last(String svc) {
        // Waits for at least one request to the service, then returns the fields of the latest
        // one.
        await(() -> !server.requests(svc).isEmpty());
        return server.requests(svc).get(server.requests(svc).size() - 1);
    }

    static View row(RecyclerView list, int position) {
        // Measuring and laying out at a fixed 1080 by 8000 size makes the layout manager bind rows
        // without a window. A row outside that height gives null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** Opens a picker and taps the item at index in its list dialog. */
    static void pick(Activity search, int dropdown, int index) {
        click(search.findViewById(dropdown));
        // The picker's dialog is the framework AlertDialog, unlike the androidx one used in the
        // email step.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        idle();
    }

    private static String dialogMessage() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Null when the latest dialog has no standard message view.
        return message == null ? null : message.getText().toString();
    }
}
