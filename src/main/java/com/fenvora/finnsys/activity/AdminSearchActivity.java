/*
 * Builds a scheme search screen that fetches three master lists in parallel and filters them. The
 * user then picks an AMC, an asset type, a sub category and a product type through list dialogs,
 * and the picks are sent to AdminSearchResultsActivity as intent extras. getMasters runs from
 * onCreate, and setupDropDown only runs after all three responses have been stored, so the
 * dropdown click handlers never read the arrays before they are filled. The dialog listeners and
 * the proceed button share the selection fields, where -1 or null means nothing has been chosen.
 * onResume closes the screen when a session flag says the results screen or the broadcast flow has
 * finished.
 */
package com.fenvora.finnsys.activity;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.fragment.ListDialogFragment;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdminSearchActivity extends AppCompatActivity {

    /**
     * Selected ids use -1 for "not chosen". The proceed handler adds an extra only for ids other
     * than -1, and picking a different asset resets the sub asset id back to -1.
     */
    private int                 selectedAssetId             = -1;
    private int                 selectedSubAssetTypeId      = -1;
    private int                 selectedAmcId               = -1;

    /**
     * The icon views' GradientDrawable backgrounds get a green stroke (color_23BC26) once their
     * filter is picked. The fund icon goes back to color_999 when its pick is cleared.
     */
    private ImageView           imgAMC;
    private ImageView           imgAsset;
    private ImageView           imgFund;
    private ImageView           imgProduct;

    /**
     * getMasters fills these on an io thread. If any response code is not 0, they stay null on
     * first load, and the subscriber treats that as a failure.
     */
    private JSONArray           amcArray;
    private JSONArray           assetTypeArray;
    private JSONArray           subAssetTypeArray;
    /**
     * Rebuilt each time the sub category dialog opens, so a dialog index points into this filtered
     * subset and not into the full subAssetTypeArray.
     */
    private JSONArray           currentSubAssetTypeArray;
    /**
     * Holds "G" or "D" from the product type dialog, or null if the user never opened it.
     */
    private String              selectedProductType;
    /**
     * Set only from a true invest_in_nfo extra in onCreate. It removes the AMC requirement on
     * proceed.
     */
    private boolean             isInvestingInNFO            = false;
    /**
     * Handle to the zipped master request. onDestroy disposes it so no result or error is
     * delivered to a destroyed activity.
     */
    private Disposable          mastersRequest;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The custom layout is used only when both Config flags are false; any other combination
        // gets the common layout.
        if (!Config.IS_COMMON && !Config.IS_CUSTOM_WITH_COMMON_UI) {
            setContentView(R.layout.custom_activity_search);
        } else {
            setContentView(R.layout.activity_search);
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Find Scheme");
        // The support action bar exists here because the toolbar was installed just above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(
                ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));

        imgAMC = findViewById(R.id.imgAMC);
        imgAsset = findViewById(R.id.imgAsset);
        imgFund = findViewById(R.id.imgFund);
        imgProduct = findViewById(R.id.imgProduct);

        // Resetting the flag to "0" keeps onResume, which finishes the screen on "1", from firing
        // on this screen's first resume.
        SessionUtil.saveValueForKey(this, "back_pressed_from_results", "0");

        // The click handler is set before the masters load. It reads whatever selections exist at
        // the moment of the tap.
        findViewById(com.fenvora.finnboard.R.id.rlProceed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The AMC is the only mandatory pick outside the NFO flow; the other filters are
                // optional.
                if (selectedAmcId == -1 && !isInvestingInNFO) {
                    Toast.makeText(AdminSearchActivity.this, "Please select an AMC/ Fund House",
                            Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(AdminSearchActivity.this,
                            AdminSearchResultsActivity.class);
                    // These four extras are copied from the launching intent as they are. Any that
                    // are missing are forwarded as null values.
                    intent.putExtra("recommendation_category_selected", getIntent()
                            .getStringExtra("recommendation_category_selected"));
                    intent.putStringArrayListExtra("current_selected_schemes", getIntent()
                            .getStringArrayListExtra("current_selected_schemes"));
                    intent.putExtra("is_broadcast_flow", getIntent()
                            .getStringExtra("is_broadcast_flow"));
                    intent.putExtra("post_id", getIntent().getStringExtra("post_id"));

                    // Only chosen filters become extras. For example, with AMC 12 picked, no asset
                    // and NFO off, the intent carries amcId 12 and no assetTypeId, subAssetId,
                    // productType or invest_in_nfo.
                    if (selectedAmcId != -1) {
                        intent.putExtra("amcId", selectedAmcId);
                    }
                    if (isInvestingInNFO) {
                        intent.putExtra("invest_in_nfo", true);
                    }
                    if (selectedAssetId != -1) {
                        intent.putExtra("assetTypeId", selectedAssetId);
                    }
                    if (selectedSubAssetTypeId != -1) {
                        intent.putExtra("subAssetId", selectedSubAssetTypeId);
                    }
                    if (selectedProductType != null) {
                        intent.putExtra("productType", selectedProductType);
                    }
                    startActivity(intent);
                }
            }
        });

        // An invest_in_nfo extra set to false is treated like no extra at all. Only true hides the
        // three dropdowns and switches on the NFO flow.
        if (getIntent() != null && getIntent().hasExtra("invest_in_nfo")) {
            if (getIntent().getBooleanExtra("invest_in_nfo", false)) {
                findViewById(R.id.amc_dropdown).setVisibility(View.GONE);
                findViewById(R.id.fund_sub_category_dropdown).setVisibility(View.GONE);
                findViewById(R.id.product_type_dropdown).setVisibility(View.GONE);
                isInvestingInNFO = true;
            }
        }


        // Started last so the NFO flag and the views are already set when the responses arrive.
        getMasters();

    }



    @Override
    protected void onDestroy() {
        // Dispose before super.onDestroy so a late response cannot call setupDropDown or finish on
        // this activity.
        if (mastersRequest != null) mastersRequest.dispose();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's home arrow behaves exactly like the back button.
                onBackPressed();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void getMasters() {
        // When offline, only a toast is shown. setupDropDown never runs, so the dropdowns get no
        // click handlers and there is no retry.
        if (NetworkUtil.isConnectedToInternet(this)) {
            List masterRequests = new ArrayList<>();
            // The position in this list decides how the zip function reads each response: index 0
            // as AMC, index 1 as asset types and index 2 as sub asset types.
            masterRequests.add(RestClient.getMasters(1));
            masterRequests.add(RestClient.getMasters(2));
            masterRequests.add(RestClient.getMasters(3));

            // zip emits once all three requests have each produced a value. If any request errors,
            // the error consumer runs instead. The function returns a placeholder object and hands
            // the parsed data over through the fields.
            mastersRequest = Observable.zip(masterRequests, new Function<Object[], Object>() {
                @Override
                public Object apply(Object[] objects) throws Exception {
                    // Each response is cast to String and parsed as JSON. A failed cast, a parse
                    // error or a missing "code" key throws, which sends control to the error
                    // consumer.
                    JSONObject amcResponse = new JSONObject((String) objects[0]);
                    JSONObject assetTypeResponse = new JSONObject((String) objects[1]);
                    JSONObject subAssetTypeResponse = new JSONObject((String) objects[2]);


                    // All three codes must be 0. Otherwise no field is assigned, and on a first
                    // load the subscriber's null check then shows the generic error.
                    if ((amcResponse.getInt("code") == 0) && (assetTypeResponse.getInt("code") == 0)
                            && (subAssetTypeResponse.getInt("code") == 0)) {
                        // Asset types are dropped by exact, case-sensitive name match. For
                        // example, "Precious Metal" is removed but "precious metal" would be kept.
                        Set blockedAssets = new HashSet<String>();
                        blockedAssets.add("Currency");
                        blockedAssets.add("Others - Commodities");
                        blockedAssets.add("Precious Metal");

                        assetTypeArray = new JSONArray();

                        for (int i = 0; i < assetTypeResponse.getJSONArray("result").length(); i++) {
                            JSONObject assetTypeObject = assetTypeResponse.getJSONArray("result")
                                    .getJSONObject(i);
                            if (!blockedAssets.contains(assetTypeObject.getString("ASSET_TYPE_NAME"))) {
                                assetTypeArray.put(assetTypeObject);
                            }
                        }

                        amcArray = new JSONArray();
                        for (int i = 0; i < amcResponse.getJSONArray("result").length(); i++) {
                            JSONObject amcObject = amcResponse.getJSONArray("result")
                                    .getJSONObject(i);
                            // The AMC name is compared case-insensitively, so "bse / nse" is also
                            // removed.
                            if (!"BSE / NSE".equalsIgnoreCase(amcObject.getString("AMC_NAME"))) {
                                amcArray.put(amcObject);
                            }
                        }


                        // The sub asset list is stored unfiltered. It is narrowed to the chosen
                        // asset type each time the sub category dialog opens.
                        subAssetTypeArray = subAssetTypeResponse.getJSONArray("result");
                    }

                    return new Object();
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Object>() {
                        @Override
                        public void accept(Object o) throws Exception {
                            // A null array here means the code check failed. This is not a network
                            // error, which would have gone to the second consumer.
                            if (amcArray != null && assetTypeArray != null && subAssetTypeArray != null) {
                                setupDropDown();
                            } else {
                                Toast.makeText(AdminSearchActivity.this,
                                        getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                                // Closes the screen, because the dropdowns cannot work without the
                                // master lists.
                                AdminSearchActivity.this.finish();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            Toast.makeText(AdminSearchActivity.this,
                                    getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                            // Any exception in the requests or in the zip function ends up here
                            // and closes the screen.
                            AdminSearchActivity.this.finish();
                        }
                    });
        } else {
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    private void setupDropDown() {
        findViewById(R.id.asset_dropdown).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAssetSelectionDialog();
            }
        });

        findViewById(R.id.fund_sub_category_dropdown).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sub category list is filtered by selectedAssetId, so it has nothing to show
                // until an asset is picked.
                if (selectedAssetId != -1) {
                    showSubAssetCategorySelectionDialog();
                } else {
                    Toast.makeText(AdminSearchActivity.this, "Please select an Asset Type.",
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        findViewById(R.id.product_type_dropdown).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProductTypeSelectionDialog();
            }
        });

        findViewById(R.id.amc_dropdown).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAmcSelectionDialog();
            }
        });

        // Prefill runs after the arrays are set, because it looks up the intent ids in them.
        prefillIfNeeded();

        // The form and the proceed button are shown only once the data is ready, and the progress
        // bar is hidden.
        findViewById(R.id.page_container).setVisibility(View.VISIBLE);
        findViewById(com.fenvora.finnboard.R.id.rlProceed).setVisibility(View.VISIBLE);
        findViewById(R.id.progress_bar).setVisibility(View.GONE);
    }

    private void prefillIfNeeded() {
        // A matching assetId extra fixes the asset: its name is shown, and hiding the dropdown and
        // caret stops the user from changing it. The subCategoryId extra is only read inside this
        // branch.
        if (getIntent().hasExtra("assetId")) {
            // If the extra is present, the default of 0 is never used, because hasExtra was
            // checked first.
            int id = getIntent().getIntExtra("assetId", 0);
            try {
                for (int i = 0; i < assetTypeArray.length(); i++) {
                    if (id == assetTypeArray.getJSONObject(i).getInt("ASSET_TYPE_ID")) {
                        selectedAssetId = id;
                        ((TextView) findViewById(R.id.asset)).setText(
                                assetTypeArray.getJSONObject(i).getString("ASSET_TYPE_NAME"));
                        findViewById(R.id.asset_dropdown).setVisibility(View.GONE);
                        findViewById(R.id.asset_caret).setVisibility(View.GONE);
                        break;
                    }
                }
                if (getIntent().hasExtra("subCategoryId")) {
                    id = getIntent().getIntExtra("subCategoryId", 0);
                    // Searches the full sub asset list by SUB_ASSET_ID and locks that dropdown in
                    // the same way on a match.
                    for (int i = 0; i < subAssetTypeArray.length(); i++) {
                        if (id == subAssetTypeArray.getJSONObject(i).getInt("SUB_ASSET_ID")) {
                            selectedSubAssetTypeId = id;
                            ((TextView) findViewById(R.id.fund_sub_category)).setText(
                                    subAssetTypeArray.getJSONObject(i).getString(
                                            "SUB_ASSET_NAME"));
                            findViewById(R.id.fund_sub_category_dropdown).setVisibility(
                                    View.GONE);
                            findViewById(R.id.fund_sub_category_caret).setVisibility(View.GONE);
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void showAssetSelectionDialog() {
        ArrayList<String> list = new ArrayList<>();
        // The dialog index chosen is used directly as an index into assetTypeArray, which relies
        // on list entries keeping the array's order.
        for (int i = 0; i < assetTypeArray.length(); i++) {
            try {
                list.add(assetTypeArray.getJSONObject(i).getString("ASSET_TYPE_NAME"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        ListDialogFragment listDialogFragment = ListDialogFragment
                .newInstance("Asset Classification", "Please select Asset Classification", list);
        listDialogFragment.setListDialogListener(new ListDialogFragment.ListDialogListener() {
            @Override
            public void onItemSelected(int index) {
                try {
                    // Picking the asset that is already selected does nothing and keeps the sub
                    // category. For example, if asset 3 with sub category 17 is chosen and asset 5
                    // is then picked, the sub category id becomes -1, its text is cleared and its
                    // tick is hidden.
                    if (selectedAssetId != assetTypeArray.getJSONObject(index).getInt("ASSET_TYPE_ID")) {
                        selectedAssetId = assetTypeArray.getJSONObject(index).getInt("ASSET_TYPE_ID");
                        ((TextView) findViewById(R.id.asset)).setText(
                                assetTypeArray.getJSONObject(index).getString("ASSET_TYPE_NAME"));


                        // The sub category is reset because its options belong to the old asset
                        // type.
                        selectedSubAssetTypeId = -1;
                        ((TextView) findViewById(R.id.fund_sub_category)).setText("");
                        ((TextView) findViewById(R.id.fund_sub_category)).setHint(
                                "Select Fund Sub Category (Optional)");


                        ((GradientDrawable) imgAsset.getBackground()).setStroke(2, ContextCompat
                                .getColor(AdminSearchActivity.this, R.color.color_23BC26));
                        // The asset gets a green stroke and a visible tick to show it has been
                        // picked.
                        findViewById(R.id.imgTickAsset).setVisibility(View.VISIBLE);


                        // The fund icon's tick is hidden and its stroke goes back to grey, to
                        // match the cleared sub category.
                        findViewById(R.id.imgTickFund).setVisibility(View.GONE);
                        ((GradientDrawable) imgFund.getBackground()).setStroke(2, ContextCompat
                                .getColor(AdminSearchActivity.this, R.color.color_999));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        listDialogFragment.show(getFragmentManager(), "ListDialog");
    }

    private void showSubAssetCategorySelectionDialog() {
        // Keeps the sub assets whose ASSET_TYPE_ID equals the chosen asset, except "Stocks /
        // Shares" (compared case-insensitively). Each kept entry is added to both the list and
        // this array, so their indexes line up.
        currentSubAssetTypeArray = new JSONArray();
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < subAssetTypeArray.length(); i++) {
            try {
                JSONObject object = subAssetTypeArray.getJSONObject(i);
                if (object.getInt("ASSET_TYPE_ID") == selectedAssetId && !"Stocks / Shares"
                        .equalsIgnoreCase(
                                object.getString("SUB_ASSET_NAME"))) {
                    list.add(object.getString("SUB_ASSET_NAME"));
                    // Added in the same step as its name, so dialog index i selects the same entry
                    // here.
                    currentSubAssetTypeArray.put(subAssetTypeArray.get(i));
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        ListDialogFragment listDialogFragment = ListDialogFragment
                .newInstance("Fund Sub Category", "Please select Fund Sub Category", list);
        listDialogFragment.setListDialogListener(new ListDialogFragment.ListDialogListener() {
            @Override
            public void onItemSelected(int index) {
                try {
                    // Reads from the filtered array, because the dialog index refers to the
                    // filtered list.
                    selectedSubAssetTypeId = currentSubAssetTypeArray.getJSONObject(index)
                            .getInt("SUB_ASSET_ID");
                    ((TextView) findViewById(R.id.fund_sub_category)).setText(
                            currentSubAssetTypeArray.getJSONObject(index).getString(
                                    "SUB_ASSET_NAME"));

                    ((GradientDrawable) imgFund.getBackground()).setStroke(2, ContextCompat
                            .getColor(AdminSearchActivity.this, R.color.color_23BC26));
                    findViewById(R.id.imgTickFund).setVisibility(View.VISIBLE);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        listDialogFragment.show(getFragmentManager(), "ListDialog");
    }

    /**
     * The product type is a fixed two-item list. Index 0 maps to "G", and any other index maps to
     * "D".
     */
    private void showProductTypeSelectionDialog() {
        final ArrayList<String> list = new ArrayList<>();
        list.add("Growth");
        list.add("Dividend");

        ListDialogFragment listDialogFragment = ListDialogFragment
                .newInstance("Product Type", "Please select Product Type", list);
        listDialogFragment.setListDialogListener(new ListDialogFragment.ListDialogListener() {
            @Override
            public void onItemSelected(int index) {
                if (index == 0) {
                    selectedProductType = "G";
                } else {
                    selectedProductType = "D";
                }
                ((TextView) findViewById(R.id.product_type)).setText(list.get(index));

                ((GradientDrawable) imgProduct.getBackground()).setStroke(2, ContextCompat
                        .getColor(AdminSearchActivity.this, R.color.color_23BC26));
                findViewById(R.id.imgTickProduct).setVisibility(View.VISIBLE);
            }
        });
        listDialogFragment.show(getFragmentManager(), "ListDialog");
    }

    private void showAmcSelectionDialog() {
        ArrayList<String> list = new ArrayList<>();
        // AMC names keep amcArray's order, so the dialog index indexes amcArray directly.
        for (int i = 0; i < amcArray.length(); i++) {
            try {
                list.add(amcArray.getJSONObject(i).getString("AMC_NAME"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        ListDialogFragment listDialogFragment = ListDialogFragment
                .newInstance("AMC/Fund House", "Please select AMC/Fund House", list);
        listDialogFragment.setListDialogListener(new ListDialogFragment.ListDialogListener() {
            @Override
            public void onItemSelected(int index) {
                try {
                    ((GradientDrawable) imgAMC.getBackground()).setStroke(2, ContextCompat
                            .getColor(AdminSearchActivity.this, R.color.color_23BC26));
                    findViewById(R.id.imgTickAMC).setVisibility(View.VISIBLE);

                    // A new pick replaces any earlier AMC. Since nothing else depends on it, no
                    // other selection is reset.
                    selectedAmcId = amcArray.getJSONObject(index).getInt("AMC_ID");
                    ((TextView) findViewById(R.id.amc)).setText(
                            amcArray.getJSONObject(index).getString("AMC_NAME"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        listDialogFragment.show(getFragmentManager(), "ListDialog");
    }


    @Override
    protected void onResume() {
        super.onResume();

        // In a broadcast flow, the screen closes as soon as the session marks that flow as
        // finished.
        if (getIntent() != null && getIntent().hasExtra("is_broadcast_flow")) {
            if ("1".equals(SessionUtil.getValueForKey(this, "is_broadcast_flow_finished"))) {
                finish();
            }
        }

        // A "1" flag is reset to "0" before finishing, so it closes only this one screen and not
        // the next one that checks it.
        if (!TextUtils.isEmpty(SessionUtil.getValueForKey(this, "back_pressed_from_results"))
                && SessionUtil.getValueForKey(this, "back_pressed_from_results").equals("1")) {
            SessionUtil.saveValueForKey(this, "back_pressed_from_results", "0");
            finish();
        }
    }

}
