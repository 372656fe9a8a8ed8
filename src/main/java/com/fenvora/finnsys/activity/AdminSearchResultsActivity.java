/*
 * Shows an admin a searchable list of fund schemes and lets them pick one, either to add it as a
 * recommended fund in a category or to attach it to a news post. onCreate sets the title from the
 * recommendation type, reads the ids already selected and wires a delayed name filter. It then
 * calls getSchemes, which fetches the list using filters taken from the intent extras. The full
 * list is kept in schemesArray and the list on screen in currentSchemesArray; the filter swaps
 * which one the adapter reads. Tapping a row's proceed button calls addSchemesToNewsAndArticles in
 * the broadcast flow and addRecommendedFund otherwise.
 */
package com.fenvora.finnsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class AdminSearchResultsActivity extends AppCompatActivity {
    /**
     * The array the adapter reads on every call: either schemesArray itself or a filtered copy
     * built by the name filter. It is only assigned on the UI thread.
     */
    private JSONArray currentSchemesArray;
    /**
     * The full scheme list from the last code-0 response of getSchemes. It is null until that
     * response arrives and filtering never changes it.
     */
    private JSONArray schemesArray;
    /**
     * Set once a filter of two or more characters has run, so that shortening the text later
     * restores the full list. Nothing sets it back to false.
     */
    private boolean isFiltered = false;
    private SchemeAdapter schemeAdapter;
    /**
     * Set in onCreate whenever the intent carries an invest_in_nfo extra, whatever its value.
     */
    private boolean investInNfo = false;
    /**
     * Boolean.parseBoolean gives true only for the stored text "true" in any case; a missing value
     * (null) or any other text gives false.
     */
    private boolean individualPortfolioView;
    /**
     * Ids of schemes already chosen, as SCHM_ID strings. Rows whose id is in this list show
     * SELECTED, and addRecommendedFund appends to it on success. It is not null after onCreate.
     */
    private List<String> receivedSchemesArray = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter makes the same Config check when it inflates row layouts, so the screen and
        // its rows always come from the same layout set.
        if (Config.IS_COMMON  || Config.IS_CUSTOM_WITH_COMMON_UI) {
            setContentView(R.layout.activity_search_results);
        } else {
            setContentView(R.layout.custom_activity_search_results);
        }

        // recommendation_type is a string extra from "1" to "5". Any other value, or no extra at
        // all, gives the "Available Schemes" title.
        if (getIntent() != null && getIntent().hasExtra("recommendation_type")) {
            switch (getIntent().getStringExtra("recommendation_type")) {
                case "1":
                    getSupportActionBar().setTitle("Better than Savings Account");
                    break;

                case "2":
                    getSupportActionBar().setTitle("Better than Bank FD's");
                    break;

                case "3":
                    getSupportActionBar().setTitle("For Tax Savings");
                    break;

                case "4":
                    getSupportActionBar().setTitle("For Long Term Wealth");
                    break;

                case "5":
                    getSupportActionBar().setTitle("For Monthly Income");
                    break;

                default:
                    getSupportActionBar().setTitle("Available Schemes");
                    break;
            }
        } else {
            getSupportActionBar().setTitle("Available Schemes");
        }

        if (getIntent() != null && getIntent().hasExtra("current_selected_schemes")) {
            receivedSchemesArray = getIntent().getStringArrayListExtra("current_selected_schemes");
        }

        // Covers the case where the extra is present but yields null, so later contains and add
        // calls need no null check.
        if (receivedSchemesArray == null) receivedSchemesArray = new ArrayList<>();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));

        individualPortfolioView = Boolean.parseBoolean(SessionUtil.getValueForKey(this, "individualPortfolioView"));

        EditText nameFilter = findViewById(R.id.name_filter);
        // The filter is delayed: each edit cancels the pending timer and schedules a new one 500
        // ms ahead, so only the text left after a 500 ms pause is matched. A cancelled Timer
        // cannot schedule again, which is why a fresh Timer is created on each edit.
        nameFilter.addTextChangedListener(new TextWatcher() {

            private final long DELAY = 500; // milliseconds
            private Timer timer = new java.util.Timer();

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) { }

            @Override
            public void afterTextChanged(final Editable s) {
                timer.cancel();
                timer = new java.util.Timer();
                timer.schedule(
                        new java.util.TimerTask() {
                            @Override
                            public void run() {
                                // This runs on the timer's background thread. Only text of two or
                                // more characters filters. For example, "eq" keeps every scheme
                                // whose name contains "eq" in any case, such as "Equity Fund". A
                                // single "e" changes nothing unless a filter was already active.
                                if (s.length() > 1) {
                                    final JSONArray filteredSchemes = new JSONArray();
                                    for (int i =0; i<schemesArray.length();i++) {
                                        try {
                                            JSONObject jsonObject = schemesArray.getJSONObject(i);
                                            // The match is a case-insensitive substring test. An
                                            // entry without SCHEME_NAME throws JSONException, is
                                            // logged and is left out of the filtered list.
                                            if (jsonObject.getString("SCHEME_NAME").toLowerCase().contains(s.toString().toLowerCase())) {
                                                filteredSchemes.put(jsonObject);
                                            }
                                        } catch (JSONException jsonException) {
                                            jsonException.printStackTrace();
                                        }
                                    }
                                    isFiltered = true;
                                    // The swap and the notify are posted to the UI thread because
                                    // RecyclerView must only be changed there. The filtered array
                                    // is fully built before it is handed over.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            currentSchemesArray = filteredSchemes;
                                            schemeAdapter.notifyDataSetChanged();
                                        }
                                    });
                                } else if (isFiltered) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            currentSchemesArray = schemesArray;
                                            schemeAdapter.notifyDataSetChanged();
                                        }
                                    });
                                    if (schemesArray.length()==0) {
                                        findViewById(R.id.schemes_recycler).setVisibility(View.GONE);
                                        findViewById(R.id.no_schemes).setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        },
                        DELAY
                );
            }
        });

        // Only the presence of the extra is checked, not its value; getSchemes makes the same
        // check to send nfo=1.
        if (getIntent() != null && getIntent().hasExtra("invest_in_nfo")) {
            investInNfo = true;
        }

        getSchemes();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_filter, menu);
        // Returning true makes the inflated filter menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The Up arrow goes through onBackPressed so that the back_pressed_from_results flag is
        // saved. The filter action only finishes the screen without that flag, then falls through
        // to the superclass call.
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.action_filter:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Written after super.onBackPressed has started finishing the activity, so the flag is in
        // the session by the time the next screen resumes.
        SessionUtil.saveValueForKey(AdminSearchResultsActivity.this, "back_pressed_from_results", "1");
    }

    /**
     * Builds the query from intent extras and fetches the scheme list. amcId is sent only when it
     * is non-zero, while assetTypeId, subAssetId, productType and scheme_ids are sent whenever
     * present, even with a value of 0. Without a connection it only shows a toast and makes no
     * request.
     */
    private void getSchemes() {
        if (NetworkUtil.isConnectedToInternet(this)) {
            Map<String, Object> params = new HashMap<>();
            params.put("gwname", SessionUtil.getValueForKey(this, "GWNAME"));
            if (getIntent().getIntExtra("amcId", 0) != 0) {
                params.put("amc_id", getIntent().getIntExtra("amcId", 0));
            }
            if (getIntent().hasExtra("assetTypeId")) {
                params.put("asset_type_id", getIntent().getIntExtra("assetTypeId", 0));
            }
            if (getIntent().hasExtra("subAssetId")) {
                params.put("sub_asset_id", getIntent().getIntExtra("subAssetId", 0));
            }
            if (getIntent().hasExtra("productType")) {
                params.put("gr_div", getIntent().getStringExtra("productType"));
            }
            if (getIntent().hasExtra("scheme_ids")) {
                // Strips the list brackets so the ids go out as plain text; for example "[12, 34]"
                // becomes "12, 34".
                params.put("sid", getIntent().getStringExtra("scheme_ids").replace("[","").replace("]",""));
            }
            if (getIntent() != null && getIntent().hasExtra("invest_in_nfo")) {
                params.put("nfo", "1");
            }
            // On code 0 with a non-empty result, the recycler and the filter box are set up and
            // shown. On code 0 with an empty result, or on code -1, no_schemes is shown instead.
            // The progress bar is hidden for any code, but not if parsing throws.
            RestClient.callFinnsysParent("master.scheme.php", params, new GenericCallBackWrapper<>(this, new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    if (response.body() != null) {
                        try {
                            String responseString = response.body().toString();
                            JSONObject responseObject = new JSONObject(responseString);
                            if(responseObject.getInt("code") == 0) { //Success
                                // Assigned for any code-0 reply, even an empty one, so the filter
                                // has a list to loop over once results exist.
                                schemesArray = responseObject.getJSONArray("result");
                                if (schemesArray.length() > 0) {
                                    currentSchemesArray = schemesArray;
                                    RecyclerView recyclerView = findViewById(R.id.schemes_recycler);
                                    recyclerView.setHasFixedSize(true);
                                    recyclerView.setLayoutManager(new LinearLayoutManager(AdminSearchResultsActivity.this));
                                    // The adapter is only created here, after currentSchemesArray
                                    // is set, so getItemCount never runs against a null array.
                                    // schemeAdapter stays null while the list is empty.
                                    schemeAdapter = new SchemeAdapter();
                                    recyclerView.setAdapter(schemeAdapter);
                                    recyclerView.setVisibility(View.VISIBLE);
                                    findViewById(R.id.name_filter_container).setVisibility(View.VISIBLE);
                                } else {
                                    findViewById(R.id.no_schemes).setVisibility(View.VISIBLE);
                                }
                            } else if (responseObject.getInt("code") == -1) {
                                findViewById(R.id.no_schemes).setVisibility(View.VISIBLE);
                            }
                            findViewById(R.id.progress_bar).setVisibility(View.GONE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // A response error closes the screen silently, while a network failure shows a
                // toast and then closes it.
                @Override
                public void onResponseError() {
                    finish();
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Toast.makeText(AdminSearchResultsActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    finish();
                }
            }));
        } else {
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetches a single scheme by id from the same endpoint as the list. It opens
     * SchemeDetailActivity with fields from the first result entry. An empty result shows a
     * generic error, and a non-zero code shows nothing.
     */
    private void getSchemeDetails(final String schemeId) {
        if (NetworkUtil.isConnectedToInternet(this)) {
            Map<String, Object> params = new HashMap<>();
            params.put("sid", schemeId);
            params.put("gwname", SessionUtil.getValueForKey(this, "GWNAME"));
            Utility.showProgressDialog(this);
            RestClient.callFinnsysParent("master.scheme.php", params, new GenericCallBackWrapper<>(this, new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    // The progress dialog is dismissed first in every callback, so it is closed
                    // whatever the outcome.
                    Utility.dismissProgressDialog();
                    if (response.body() != null && AdminSearchResultsActivity.this != null) {
                        try {
                            String responseString = response.body().toString();
                            JSONObject responseObject = new JSONObject(responseString);
                            if(responseObject.getInt("code") == 0) { //Success
                                JSONArray jsonArray = responseObject.getJSONArray("result");
                                if (jsonArray.length() > 0) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                                    Intent intent = new Intent(AdminSearchResultsActivity.this, SchemeDetailActivity.class);
                                    intent.putExtra("schemeName", jsonObject.optString("SCHEME_NAME"));
                                    intent.putExtra("amcId", jsonObject.optString("AMC_ID"));
                                    intent.putExtra("assetType", jsonObject.optString("ASSET_TYPE"));
                                    intent.putExtra("schemeType", jsonObject.optString("SCHEME_TYPE"));
                                    // The change extra is only added when CHANGE is not JSON null,
                                    // so in that case the extra is left out entirely.
                                    if (!jsonObject.isNull("CHANGE")) {
                                        intent.putExtra("change", jsonObject.optString("CHANGE"));
                                    }
                                    intent.putExtra("nav", jsonObject.optString("NAV"));
                                    intent.putExtra("navDate", jsonObject.optString("NAV_DATE"));
                                    intent.putExtra("riskName", jsonObject.optString("RISK_NAME"));
                                    // Passes on the id that was requested, not an id read from the
                                    // response.
                                    intent.putExtra("sid", schemeId);
                                    startActivity(intent);
                                } else {
                                    Toast.makeText(AdminSearchResultsActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onResponseError() {
                    Utility.dismissProgressDialog();
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    Toast.makeText(AdminSearchResultsActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                }
            }));
        } else {
            Utility.dismissProgressDialog();
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads currentSchemesArray on every call, so swapping that field and calling
     * notifyDataSetChanged is enough to change what the list shows.
     */
    private class SchemeAdapter extends RecyclerView.Adapter<AdminSearchResultsActivity.SchemeAdapter.SchemeViewHolder> {

        @Override
        public int getItemCount() {
            return currentSchemesArray.length();
        }

        @NonNull
        @Override
        public AdminSearchResultsActivity.SchemeAdapter.SchemeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            if (Config.IS_COMMON  || Config.IS_CUSTOM_WITH_COMMON_UI) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_scheme, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_item_scheme, parent, false);
            }
            return new AdminSearchResultsActivity.SchemeAdapter.SchemeViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull AdminSearchResultsActivity.SchemeAdapter.SchemeViewHolder holder, int position) {
            try {
                // If a row throws JSONException, for example when SCHEME_NAME is missing, the rest
                // of the binding for that row is skipped and the exception is logged.
                final JSONObject obj = currentSchemesArray.getJSONObject(position);

                holder.schemeName.setText(obj.getString("SCHEME_NAME"));

                // isNull is true for a missing key or a JSON null, and either shows "-". Otherwise
                // the value is shown with a percent sign; for example ONE_YEAR_RETURN 12.5 shows
                // as "12.5%".
                holder.tv3Months.setText(obj.isNull("NINTY_DAY_RETURN") ? "-" : obj.getString("NINTY_DAY_RETURN") + "%");
                holder.tv6Months.setText(obj.isNull("SIX_MONTHS_RETURN") ? "-" : obj.getString("SIX_MONTHS_RETURN") + "%");
                holder.tv1Year.setText(obj.isNull("ONE_YEAR_RETURN") ? "-" : obj.getString("ONE_YEAR_RETURN") + "%");
                holder.tv3Years.setText(obj.isNull("THREE_YEARS_RETURN") ? "-" : obj.getString("THREE_YEARS_RETURN") + "%");

                // This label shows asset type and scheme type joined by " : ". For example, Equity
                // and Growth give "Equity : Growth".
                holder.tv3YearReturnsLabel.setText(obj.optString("ASSET_TYPE") + " : " + obj.optString("SCHEME_TYPE"));
                // Falls back to "0" when NAV is missing.
                holder.nav.setText(obj.optString("NAV", "0"));

                // The AMC logo URL is built from AMC_ID by Utility.getImageUrl, and Picasso loads
                // it into the row image.
                Picasso.with(AdminSearchResultsActivity.this).load(Utility.getImageUrl(obj.optString("AMC_ID"))).into(holder.imgBank);

                String riskProfile = obj.optString("RISK_NAME");
                holder.riskCategory.setText(obj.optString("RISK_NAME"));
                // The colour is picked by a case-insensitive match against five risk names. Any
                // other value, including an empty one, is shown in black.
                if ("low".equalsIgnoreCase(riskProfile)) {
                    holder.riskCategory.setTextColor(getResources().getColor(R.color.color_008C45));
                } else if ("moderately low".equalsIgnoreCase(riskProfile)) {
                    holder.riskCategory.setTextColor(getResources().getColor(R.color.ADBD1B));
                } else if ("moderate".equalsIgnoreCase(riskProfile)) {
                    holder.riskCategory.setTextColor(getResources().getColor(R.color.F0C600));
                } else if ("moderately high".equalsIgnoreCase(riskProfile)) {
                    holder.riskCategory.setTextColor(getResources().getColor(R.color.FF9600));
                } else if ("high".equalsIgnoreCase(riskProfile)) {
                    holder.riskCategory.setTextColor(getResources().getColor(R.color.FF000B));
                } else {
                    holder.riskCategory.setTextColor(getResources().getColor(R.color.black));
                }

                // Hides the details block and arrow and centres the proceed text on every bind.
                // These rows are only used for picking a scheme here.
                holder.rlDetails.setVisibility(View.GONE);
                holder.ivArrowRight.setVisibility(View.GONE);
                holder.tvProceed.setTextSize(14);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.tvProceed.getLayoutParams();
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                holder.tvProceed.setLayoutParams(layoutParams);

                // Both branches set the colour and the text. A recycled holder that showed
                // SELECTED for another scheme is therefore reset to SELECT.
                if (receivedSchemesArray != null && receivedSchemesArray.contains(obj.optString("SCHM_ID"))) {
                    holder.rlProceed.setBackgroundColor(ContextCompat.getColor(AdminSearchResultsActivity.this, R.color.color_23BC26));
                    holder.tvProceed.setText("SELECTED");
                } else {
                    holder.rlProceed.setBackgroundColor(ContextCompat.getColor(AdminSearchResultsActivity.this, R.color.app_blue));
                    holder.tvProceed.setText("SELECT");
                }

                // The listener captures this bind's obj, so a tap always acts on the scheme last
                // bound to that holder.
                holder.rlProceed.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The broadcast flow is taken only when is_broadcast_flow is exactly "1".
                        // A missing or empty extra, or any other value, goes to
                        // addRecommendedFund.
                        if (getIntent() != null && !TextUtils.isEmpty(getIntent().getStringExtra("is_broadcast_flow")) && getIntent().getStringExtra("is_broadcast_flow").equals("1")) {
                            addSchemesToNewsAndArticles(obj.optString("SCHM_ID"), obj.optString("SCHEME_NAME"));
                        } else {
                            addRecommendedFund(obj.optString("SCHM_ID"));
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        /**
         * Caches one row's child views once, so binding does not repeat findViewById. The ids used
         * in onBindViewHolder must exist in both item_scheme and custom_item_scheme.
         */
        public class SchemeViewHolder extends RecyclerView.ViewHolder {

            private RelativeLayout rlProceed;
            private TextView tvProceed;
            protected TextView schemeName, riskCategory, nav;
            private TextView tv3Months, tv6Months, tv1Year, tv3Years;
            private TextView tv3YearReturnsLabel;
            private ImageView imgBank;
            private RelativeLayout rlDetails;
            private TextView tvRetunsLabel, tvNFOClosingDate;
            private LinearLayout llReturns, llNFOClosingDate;
            private View viewDivider;
            private ImageView ivArrowRight;

            public SchemeViewHolder(View itemView) {
                super(itemView);

                schemeName = itemView.findViewById(R.id.scheme_name);
                nav = itemView.findViewById(R.id.tvLatestNav);
                riskCategory = itemView.findViewById(R.id.tvRiskScore);
                rlProceed = itemView.findViewById(R.id.rlProceed);
                tvProceed = itemView.findViewById(R.id.tvProceed);
                tv3Months = itemView.findViewById(R.id.tv3Months);
                tv6Months = itemView.findViewById(R.id.tv6Months);
                tv1Year = itemView.findViewById(R.id.tv1Year);
                tv3Years = itemView.findViewById(R.id.tv3Years);
                tv3YearReturnsLabel = itemView.findViewById(R.id.tv3YearReturnsLabel);
                imgBank = itemView.findViewById(R.id.imgBank);
                tvRetunsLabel = itemView.findViewById(R.id.tvRetunsLabel);
                llReturns = itemView.findViewById(R.id.llReturns);
                tvNFOClosingDate = itemView.findViewById(R.id.tvNFOClosingDate);
                llNFOClosingDate = itemView.findViewById(R.id.llNFOClosingDate);
                rlDetails = itemView.findViewById(R.id.rlDetails);
                viewDivider = itemView.findViewById(R.id.viewDivider);
                ivArrowRight = itemView.findViewById(R.id.ivArrowRight);
            }
        }
    }

    /**
     * Asks the admin service (svc togglerecom, toggle_stat "1") to add the scheme to the category
     * passed in recommendation_category_selected. On code 1 the id is appended to
     * receivedSchemesArray and the list is redrawn, so the row turns SELECTED. Other codes change
     * nothing on screen.
     */
    private void addRecommendedFund(final String schemeId) {
        if (NetworkUtil.isConnectedToInternet(this)) {
            HashMap<String, Object> params = new HashMap<>();
            // The admin credentials come from the session and go with every admin service request.
            params.put("log", SessionUtil.getValueForKey(this, "admin_username"));
            params.put("pwd", SessionUtil.getValueForKey(this, "admin_password"));
            params.put("svc", "togglerecom");
            params.put("catg_id", getIntent().getStringExtra("recommendation_category_selected"));
            params.put("schm_id", schemeId);
            params.put("toggle_stat", "1");
            Utility.showProgressDialog(this);
            GenericCallBackWrapper genericCallBackWrapper = new GenericCallBackWrapper(this, new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    Utility.dismissProgressDialog();
                    if (response.body() != null) {
                        try {
                            JSONObject responseObject = new JSONObject(response.body().toString());
                            if (responseObject.getInt("code") == 1) { // Fund addition successful
                                // A row already marked SELECTED can still be tapped; a second
                                // success adds the same id again, and contains stays true either
                                // way.
                                receivedSchemesArray.add(schemeId);
                                schemeAdapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onResponseError() {
                    Utility.dismissProgressDialog();
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    Toast.makeText(AdminSearchResultsActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                }
            });
            RestClient.callAdminService(this, params, genericCallBackWrapper);
        } else {
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the admin service (svc schm.newsarticles) to attach the scheme to the post given in the
     * post_id extra. On code 1 it stores the scheme name and sets is_broadcast_flow_finished to
     * "1" in the session, then closes the screen. No result intent is set, so those session values
     * are the only output of this flow.
     */
    private void addSchemesToNewsAndArticles(final String schemeId, final String schemeName) {
        if (NetworkUtil.isConnectedToInternet(this)) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("log", SessionUtil.getValueForKey(this, "admin_username"));
            params.put("pwd", SessionUtil.getValueForKey(this, "admin_password"));
            params.put("svc", "schm.newsarticles");
            params.put("post_id", getIntent().getStringExtra("post_id"));
            params.put("scheme_id", schemeId);
            Utility.showProgressDialog(this);
            GenericCallBackWrapper genericCallBackWrapper = new GenericCallBackWrapper(this, new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    Utility.dismissProgressDialog();
                    if (response.body() != null) {
                        try {
                            JSONObject responseObject = new JSONObject(response.body().toString());
                            // Any code other than 1 leaves the screen open with no message, so the
                            // admin can pick again.
                            if (responseObject.getInt("code") == 1) {
                                SessionUtil.saveValueForKey(AdminSearchResultsActivity.this, "scheme_name", schemeName);
                                SessionUtil.saveValueForKey(AdminSearchResultsActivity.this, "is_broadcast_flow_finished", "1");
                                finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onResponseError() {
                    Utility.dismissProgressDialog();
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    Toast.makeText(AdminSearchResultsActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                }
            });
            RestClient.callAdminService(this, params, genericCallBackWrapper);
        } else {
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }
}
