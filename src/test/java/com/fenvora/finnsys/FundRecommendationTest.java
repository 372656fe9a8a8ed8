/*
 * Covers the recommended-fund categories, the per-category scheme list, and the scheme search used
 * to add schemes to a category. Tests read the category counts, filter the list and remove rows,
 * and check the category, scheme and toggle state sent in togglerecom requests. They pick the AMC,
 * asset-type and sub-category dropdowns with helpers shared from BroadcastTest and check the
 * parameters of the master.scheme.php request. Other tests cover a search with nothing picked, a
 * search with no matching schemes, unreachable master data, and the NFO search that needs no AMC.
 */
package com.fenvora.finnsys;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvora.finnsys.activity.AdminSearchActivity;
import com.fenvora.finnsys.activity.MoreActivity;
import com.fenvora.finnsys.activity.RecommendedFundSchemeListActivity;
import com.fenvora.finnsys.api.RestClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import static com.fenvora.finnsys.BroadcastTest.next;
import static com.fenvora.finnsys.BroadcastTest.pick;
import static com.fenvora.finnsys.BroadcastTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FundRecommendationTest extends AppHarness {

    /**
     * The proceed button's id comes from the com.fenvora.finnboard R class, not this package's R.
     */
    private static final int PROCEED = com.fenvora.finnboard.R.id.rlProceed;

    @Test
    public void categoriesShowCountsAndTheListFiltersAndRemoves() throws InterruptedException {
        signIn();
        unlockPlans();
        // The contained_fragment extra makes the screen open on the recommended-funds categories.
        Activity more = start(MoreActivity.class, new Intent().putExtra("contained_fragment", "fragment_recommended_funds"));
        await(() -> text(more, R.id.tvAggressiveGrowthCount).equals("2"));
        // The six counts are joined into one string so they are checked in one assertion, in
        // screen order.
        assertEquals("2 2 2 3 2 2", String.join(" ", text(more, R.id.tvSavingsAccountCount), text(more, R.id.tvBankFDCount),
                text(more, R.id.tvTaxSavingsCount), text(more, R.id.tvLongTermWealthCount),
                text(more, R.id.tvMonthlyIncomeCount), text(more, R.id.tvAggressiveGrowthCount)));

        click(more.findViewById(R.id.cvTaxSavings));
        Activity list = follow(more);
        assertEquals("For Tax Savings", list.getTitle().toString());
        RecyclerView schemes = list.findViewById(R.id.rvSchemes);
        await(() -> schemes.getAdapter().getItemCount() == 2);
        // Both screens fetch on creation and again on resume; all four replies are in before the list is touched.
        await(() -> server.requests("master.fundrecom").size() == 4);
        awaitReply();
        TextView filter = list.findViewById(R.id.name_filter);
        // The filter narrows the adapter at once, with no request, and clearing it restores both
        // rows.
        filter.setText("harbor");
        assertEquals(1, schemes.getAdapter().getItemCount());
        assertEquals("Harborlight Tax Saver Fund - Growth", text(row(schemes, 0), R.id.tvSchemeName));
        filter.setText("");

        // Removing the first row sends togglerecom with toggle_stat 0 and leaves the other scheme
        // as the only row.
        click(row(schemes, 0).findViewById(R.id.imgDelete));
        await(() -> schemes.getAdapter().getItemCount() == 1);
        Map<String, String> sent = last("togglerecom");
        assertEquals("3 207 0", sent.get("catg_id") + " " + sent.get("schm_id") + " " + sent.get("toggle_stat"));
        assertEquals("Harborlight Tax Saver Fund - Growth", text(row(schemes, 0), R.id.tvSchemeName));
    }

    @Test
    public void schemeAddedThroughSearchShowsOnTheList() {
        signIn();
        unlockPlans();
        // This category id is the catg_id sent when a scheme is selected later in the test.
        Intent intent = new Intent(app, RecommendedFundSchemeListActivity.class).putExtra("category_id", "1");
        ActivityController<RecommendedFundSchemeListActivity> list =
                Robolectric.buildActivity(RecommendedFundSchemeListActivity.class, intent).setup();
        RecyclerView schemes = list.get().findViewById(R.id.rvSchemes);
        await(() -> schemes.getAdapter().getItemCount() == 2);

        shadowOf(list.get()).clickMenuItem(R.id.action_add);
        Activity search = next(list.get()).get();
        await(() -> search.findViewById(R.id.page_container).getVisibility() == View.VISIBLE);
        // Positions are indexes into each dropdown's list; sub-category index 1 is "Short
        // Duration", which is sent as sub_asset_id 5.
        pick(search, R.id.amc_dropdown, 2);
        pick(search, R.id.asset_dropdown, 1);
        pick(search, R.id.fund_sub_category_dropdown, 1);
        assertEquals("Short Duration", text(search, R.id.fund_sub_category));
        click(search.findViewById(PROCEED));

        Activity results = awaitNext(search);
        RecyclerView found = results.findViewById(R.id.schemes_recycler);
        await(() -> found.getAdapter() != null);
        assertEquals("5", last("master.scheme.php").get("sub_asset_id"));
        View only = row(found, 0);
        assertEquals("Cedar Short Duration Fund - Growth", text(only, R.id.scheme_name));
        assertEquals("SELECT", text(only, R.id.tvProceed));
        click(only.findViewById(R.id.rlProceed));
        // Selecting the scheme turns its label to SELECTED once togglerecom, with toggle_stat 1,
        // has been answered.
        await(() -> "SELECTED".equals(text(row(found, 0), R.id.tvProceed)));
        Map<String, String> sent = last("togglerecom");
        assertEquals("1 208 1", sent.get("catg_id") + " " + sent.get("schm_id") + " " + sent.get("toggle_stat"));

        // Pausing and resuming the list makes it fetch again, so the scheme just added appears as
        // the third row.
        list.pause().resume();
        await(() -> schemes.getAdapter().getItemCount() == 3);
        assertEquals("Cedar Short Duration Fund - Growth", text(row(schemes, 2), R.id.tvSchemeName));
    }

    @Test
    public void searchNeedsAnAmcAndAnAssetTypeFirst() {
        signIn();
        Activity search = searchScreen().get();
        // Proceeding with no AMC shows a toast and starts nothing; the sub-category dropdown also
        // refuses until an asset type is picked.
        click(search.findViewById(PROCEED));
        assertEquals("Please select an AMC/ Fund House", toast());
        assertNull(shadowOf(search).getNextStartedActivity());
        click(search.findViewById(R.id.fund_sub_category_dropdown));
        assertEquals("Please select an Asset Type.", toast());
    }

    @Test
    public void newAssetTypeDropsTheSubCategory() {
        signIn();
        Activity search = searchScreen().get();
        pick(search, R.id.amc_dropdown, 0);
        pick(search, R.id.asset_dropdown, 0);
        pick(search, R.id.fund_sub_category_dropdown, 2);
        // Picking a new asset type after a sub-category clears that sub-category, so the request
        // has asset_type_id 2 and no sub_asset_id.
        pick(search, R.id.asset_dropdown, 1);
        click(search.findViewById(PROCEED));
        awaitNext(search);
        Map<String, String> sent = last("master.scheme.php");
        assertEquals("2", sent.get("asset_type_id"));
        assertFalse(sent.containsKey("sub_asset_id"));
    }

    @Test
    public void noMatchingSchemesShowsNoSchemesAndBackClosesTheSearch() {
        signIn();
        ActivityController<AdminSearchActivity> search = searchScreen();
        pick(search.get(), R.id.amc_dropdown, 0);
        pick(search.get(), R.id.asset_dropdown, 2);
        click(search.get().findViewById(PROCEED));
        Activity results = awaitNext(search.get());
        // With no matching schemes, the no-schemes view replaces the hidden list.
        await(() -> results.findViewById(R.id.no_schemes).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, results.findViewById(R.id.schemes_recycler).getVisibility());

        results.onBackPressed();
        // After going back from the results, resuming the search screen finds it finishing.
        search.pause().resume();
        assertTrue(search.get().isFinishing());
    }

    @Test
    public void failedMastersCloseTheSearchWithAnError() {
        signIn();
        // Points the vendor origin at a local address where the test expects nothing to answer, so
        // loading the master data fails, the screen finishes and the generic error is toasted.
        System.setProperty(RestClient.VENDOR_ORIGIN_PROPERTY, "http://127.0.0.1:1/");
        Activity search = start(AdminSearchActivity.class);
        await(search::isFinishing);
        assertEquals(app.getString(R.string.generic_error), toast());
    }

    @Test
    public void nfoSearchNeedsNoAmcAndAsksForNfoSchemes() {
        signIn();
        // In the NFO search no AMC is needed: proceeding with only an asset type sends nfo=1 and
        // no amc_id.
        Activity search = start(AdminSearchActivity.class, new Intent().putExtra("invest_in_nfo", true));
        await(() -> search.findViewById(R.id.page_container).getVisibility() == View.VISIBLE);
        pick(search, R.id.asset_dropdown, 0);
        click(search.findViewById(PROCEED));
        awaitNext(search);
        Map<String, String> sent = last("master.scheme.php");
        assertEquals("1", sent.get("nfo"));
        assertFalse(sent.containsKey("amc_id"));
    }

    private ActivityController<AdminSearchActivity> searchScreen() {
        ActivityController<AdminSearchActivity> search = Robolectric.buildActivity(AdminSearchActivity.class,
                new Intent(app, AdminSearchActivity.class)).setup();
        // Returns only once the page container shows, so dropdown picks happen on a loaded page.
        await(() -> search.get().findViewById(R.id.page_container).getVisibility() == View.VISIBLE);
        return search;
    }

    private Map<String, String> last(String svc) {
        // Unlike the ClientTest helper of the same name, this one first waits for at least one
        // request, then returns the newest.
        await(() -> !server.requests(svc).isEmpty());
        return server.requests(svc).get(server.requests(svc).size() - 1);
    }
}
