/*
 * Shows the admin dashboard. It has the advisor name and ARN from the session, three counts
 * (leads, evaluations due, alerts), a card of recent transaction imports, and cards that open
 * detail screens. Once the view exists, init binds views and listeners. If Utility.isBasicEnabled
 * allows it, init runs home(), and a successful home() reply chains getRecentTransactions().
 * getArnInfo() runs on every init and only writes plan and app settings into the session. The
 * recent-transaction adapter reads the recentTransactions field directly instead of taking data,
 * so that field must be filled before the adapter is attached.
 */
package com.fenvora.finnsys.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.AlertDetailsActivity;
import com.fenvora.finnsys.activity.AlertsActivity;
import com.fenvora.finnsys.activity.AumDetailsActivity;
import com.fenvora.finnsys.activity.LeadsActivity;
import com.fenvora.finnsys.activity.MoreActivity;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class AdminDashboardFragment extends Fragment implements View.OnClickListener, IFragmentVisibleListener {

    /**
     * Count views are filled only by a successful home() reply; until then they keep whatever the
     * layout gives them.
     */
    private TextView tvAdvisorName, tvLeadsCount, tvAlertsCount, tvEvaluationsDueCount, tvARN;
    private CardView cvRecentTransactions;
    private RecyclerView rvRecentTransactions;
    private RecentTransactionAdapter recentTransactionAdapter;

    /**
     * Latest txnimportstatus results, shared with RecentTransactionAdapter. It stays null until
     * that call succeeds, and the adapter reports zero items while it is null.
     */
    private JSONArray recentTransactions;

    public static AdminDashboardFragment newInstance() {
        return new AdminDashboardFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_admin_dashboard, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init uses getView(), which returns the inflated view only from this point on, so init
        // cannot run from onCreateView.
        init();
    }

    private void init() {
        tvAdvisorName = getView().findViewById(com.fenvora.finnboard.R.id.tvAdvisorName);
        tvAdvisorName.setText(SessionUtil.getValueForKey(getActivity(), "advisor_name"));
        tvLeadsCount = getView().findViewById(R.id.tvLeadsCount);
        tvAlertsCount = getView().findViewById(R.id.tvAlertsCount);
        tvEvaluationsDueCount = getView().findViewById(R.id.tvEvaluationsDueCount);
        tvARN = getView().findViewById(R.id.tvARN);
        cvRecentTransactions = getView().findViewById(R.id.cvRecentTransactions);
        rvRecentTransactions = getView().findViewById(R.id.rvRecentTransactions);
        // The list gets a vertical LinearLayoutManager here, but no adapter is attached until
        // getRecentTransactions gets a non-empty result.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        rvRecentTransactions.setLayoutManager(linearLayoutManager);
        rvRecentTransactions.setHasFixedSize(true);

        // All four dashboard cards share this fragment as their listener; onClick tells them apart
        // by view id.
        getView().findViewById(R.id.cvLeads).setOnClickListener(this);
        getView().findViewById(R.id.cvEvaluationsDue).setOnClickListener(this);
        getView().findViewById(R.id.cvAlerts).setOnClickListener(this);
        getView().findViewById(R.id.cvARN).setOnClickListener(this);

        // Counts and the transaction card are requested only when the basic feature is enabled;
        // otherwise no admin service call is made from here.
        if (Utility.isBasicEnabled(getActivity())) {
            home();
        }

        // Runs whether or not the basic feature is enabled; its reply only updates session values,
        // not any view on this screen.
        getArnInfo();

        // The session "arn" value may hold a JSON array. With one entry the ARN itself is shown,
        // and three entries show "Multiple [3]". An empty array leaves the text unchanged, and a
        // value that is not a JSON array is shown as the raw string by the catch.
        try {
            JSONArray arnArray = new JSONArray(SessionUtil.getValueForKey(getActivity(), "arn"));
            if (arnArray.length() == 1) {
                tvARN.setText(arnArray.get(0).toString());
            } else if (arnArray.length() > 1) {
                tvARN.setText("Multiple ["+arnArray.length()+"]");
            }
        } catch (Exception e) {tvARN.setText(SessionUtil.getValueForKey(getActivity(), "arn"));}

        // The plan image opens MoreActivity, which is told through the "contained_fragment" extra
        // which screen to host.
        getView().findViewById(R.id.imgPlan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myPlanDetailsIntent = new Intent(getActivity(), MoreActivity.class);
                myPlanDetailsIntent.putExtra("contained_fragment", "fragment_my_plan");
                startActivity(myPlanDetailsIntent);
            }
        });
    }

    /**
     * Fetches plan and app settings keyed by the session's "actual_arn" value and copies selected
     * fields of the first result row into the session for other screens to read.
     */
    private void getArnInfo() {
        RestClient.callWrapper(SessionUtil.getValueForKey(getActivity(), "actual_arn"), new GenericCallBackWrapper<>(getActivity(),
                new GenericResponseInterface<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        if (response.body() != null) {
                            try {
                                String responseString = response.body().toString();
                                JSONObject responseObject = new JSONObject(responseString);
                                // Comparing with optString accepts a code sent either as the
                                // number 1 or the string "1". A missing code falls back to "-1"
                                // and is skipped.
                                if (responseObject.optString("code", "-1").equals("1") && responseObject.has("result")) {
                                    // Only the first result row is used. An empty array makes
                                    // getJSONObject throw JSONException, which is caught below, so
                                    // nothing is saved.
                                    JSONObject dataObject = responseObject.optJSONArray("result").getJSONObject(0);
                                    SessionUtil.saveValueForKey(getActivity(), "GWNAME", dataObject.optString("TXN_GW_NAME"));
                                    SessionUtil.saveValueForKey(getActivity(), "admin_basic", dataObject.optString("ADMIN_BASIC"));
                                    SessionUtil.saveValueForKey(getActivity(), "admin_pro", dataObject.optString("ADMIN_PRO"));
                                    SessionUtil.saveValueForKey(getActivity(), "app_url_and", dataObject.optString("APP_URL_AND"));
                                    SessionUtil.saveValueForKey(getActivity(), "app_url_ios", dataObject.optString("APP_URL_IOS"));
                                    SessionUtil.saveValueForKey(getActivity(), "fund_connect_url", dataObject.optString("FC_URL"));
                                    SessionUtil.saveValueForKey(getActivity(), "has_android_app", dataObject.optString("WL_AND"));
                                    SessionUtil.saveValueForKey(getActivity(), "has_ios_app", dataObject.optString("WL_IOS"));
                                    SessionUtil.saveValueForKey(getActivity(), "android_app_name", dataObject.optString("WL_AND_APP_NAME"));
                                    SessionUtil.saveValueForKey(getActivity(), "ios_app_name", dataObject.optString("WL_IOS_APP_NAME"));
                                    // The whole first row is also kept as JSON text, so fields not
                                    // copied above stay available under plan_details.
                                    SessionUtil.saveValueForKey(getActivity(), "plan_details", dataObject.toString());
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

                    }
                }));
    }

    /**
     * This method is called to fetch leads data and call recent transaction data method
     */
    private void home() {
        // When offline, the user gets a toast and no request or progress dialog is started.
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Utility.showProgressDialog(getActivity());
            Map<String, Object> mapParam = new HashMap<>();
            // The admin service takes the stored admin login and password as plain map fields with
            // each request, and "svc" selects the operation.
            mapParam.put("log", SessionUtil.getValueForKey(getActivity(), "admin_username"));
            mapParam.put("pwd", SessionUtil.getValueForKey(getActivity(), "admin_password"));
            mapParam.put("svc", "home");
            RestClient.callAdminService(getActivity(), mapParam, new GenericCallBackWrapper(getActivity(),
                    new GenericResponseInterface<String>() {
                        @Override
                        public void onResponse(Call<String> call, Response<String> response) {
                            // The dialog is dismissed before any checks, so it closes even when
                            // the body is null or the fragment has lost its activity.
                            Utility.dismissProgressDialog();
                            // getActivity() is null once the fragment is detached; the check keeps
                            // getString and Toast from running without an attached activity.
                            if (response.body() != null && getActivity() != null) {
                                try {
                                    String responseString = response.body().toString();
                                    JSONObject responseObject = new JSONObject(responseString);
                                    // getInt throws JSONException if "code" is missing or not
                                    // numeric; that is caught and only logged. Codes other than 1
                                    // and 0 are ignored silently.
                                    if (responseObject.getInt("code") == 1) {
                                        // The transaction request is started before the counts are
                                        // filled and runs independently, so the card can appear
                                        // before or after the counts.
                                        getRecentTransactions();
                                        JSONObject contentObject = responseObject.optJSONObject("results");
                                        if (contentObject != null) {
                                            // Missing count keys show as empty text rather than a
                                            // placeholder.
                                            tvLeadsCount.setText(contentObject.optString("tot_leads", ""));
                                            tvEvaluationsDueCount.setText(contentObject.optString("tot_eval", ""));
                                            tvAlertsCount.setText(contentObject.optString("tot_alerts", ""));
                                        }
                                    } else if (responseObject.getInt("code") == 0) {
                                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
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
                            // A reply arriving after the fragment is detached is dropped here,
                            // because getString needs an attached fragment.
                            if (!isAdded()) return;
                            Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                            Utility.dismissProgressDialog();
                        }
                    }));
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * This method is called to fetch recent transactions data and show it in cards
     */
    private void getRecentTransactions() {
        // Reached only from home()'s success path. It opens no progress dialog of its own, so the
        // card simply appears when data arrives.
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Map<String, Object> mapParam = new HashMap<>();
            mapParam.put("log", SessionUtil.getValueForKey(getActivity(), "admin_username"));
            mapParam.put("pwd", SessionUtil.getValueForKey(getActivity(), "admin_password"));
            // "txnimportstatus" returns per-registration import totals that the adapter rows
            // display.
            mapParam.put("svc", "txnimportstatus");
            RestClient.callAdminService(getActivity(), mapParam, new GenericCallBackWrapper(getActivity(),
                    new GenericResponseInterface<String>() {
                        @Override
                        public void onResponse(Call<String> call, Response<String> response) {
                            // Views and the activity may already be gone when this reply arrives,
                            // so a detached fragment ignores it.
                            if (!isAdded()) return;
                            if (response.body() != null) {
                                try {
                                    String responseString = response.body().toString();
                                    JSONObject responseObject = new JSONObject(responseString);
                                    if (responseObject.getInt("code") == 1) {
                                        recentTransactions = responseObject.optJSONArray("results");
                                        // A missing or empty results array leaves the card at its
                                        // layout visibility and attaches no adapter.
                                        if (recentTransactions != null && recentTransactions.length() > 0) {
                                            cvRecentTransactions.setVisibility(View.VISIBLE);
                                            // A fresh adapter is built on each success. It reads
                                            // recentTransactions directly, which is why the field
                                            // is assigned above first.
                                            recentTransactionAdapter = new RecentTransactionAdapter();
                                            rvRecentTransactions.setAdapter(recentTransactionAdapter);
                                            recentTransactionAdapter.notifyDataSetChanged();
                                        }
                                    } else if (responseObject.getInt("code") == 0) {
                                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onResponseError() {

                        }

                        @Override
                        public void onFailure(Call<String> call, Throwable t) {
                            if (!isAdded()) return;
                            // Network failures show a generic toast; onResponseError does nothing
                            // for this call.
                            Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        }
                    }));
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * This method is called when cardview on clicked
     */
    @Override
    public void onClick(View view) {
        // Each dashboard card maps to one screen; any other id falls through to default and does
        // nothing.
        switch (view.getId()) {
            case R.id.cvLeads: {
                startActivity(new Intent(getActivity(), LeadsActivity.class));
                break;
            }
            case R.id.cvEvaluationsDue: {
                // The evaluations card reuses the alert details screen, passing fixed alert id "6"
                // and the name "Portfolio Review" instead of going through the alerts list.
                Intent evalIntent = new Intent(getActivity(), AlertDetailsActivity.class);
                evalIntent.putExtra("alert_id", "6");
                evalIntent.putExtra("alert_name", "Portfolio Review");
                startActivity(evalIntent);
                break;
            }
            case R.id.cvAlerts: {
                startActivity(new Intent(getActivity(), AlertsActivity.class));
                break;
            }
            case R.id.cvARN:
                startActivity(new Intent(getActivity(), AumDetailsActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    public void onFragmentVisible() {

    }

    /**
     * This class is adapter for recent transactions data display in cards
     */
    private class RecentTransactionAdapter extends RecyclerView.Adapter<RecentTransactionAdapter.RecentTransactionViewHolder> {

        @Override
        public int getItemCount() {
            // Guarding null lets the adapter be queried safely before any results have arrived.
            if (recentTransactions != null) {
                return recentTransactions.length();
            } else {
                return 0;
            }
        }

        /**
         * This method is called when viewholder on created
         */
        @Override
        public RecentTransactionViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View myView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_recent_transactions, viewGroup, false);
            return new RecentTransactionViewHolder(myView);
        }

        /**
         * This method is called when viewholder on bind
         */
        @Override
        public void onBindViewHolder(@NonNull RecentTransactionViewHolder recentTransactionViewHolder, int i) {
            // optJSONObject returns null for an element that is not an object. The row is then
            // left unbound and keeps any text from a recycled holder.
            JSONObject jsonObject = recentTransactions.optJSONObject(i);
            if (jsonObject != null) {
                // Each field falls back to "-" when its key is absent, so a partial row still
                // shows placeholders.
                recentTransactionViewHolder.tvName.setText(jsonObject.optString("reg", "-"));
                recentTransactionViewHolder.tvDate.setText(jsonObject.optString("add_dt", "-"));
                recentTransactionViewHolder.tvImportedCount.setText(jsonObject.optString("tot_imp", "-"));
                recentTransactionViewHolder.tvPendingCount.setText(jsonObject.optString("tot_pen", "-"));
            }
        }

        /**
         * This class is viewholder for adapter
         */
        public class RecentTransactionViewHolder extends RecyclerView.ViewHolder {
            private TextView tvName, tvDate, tvImportedCount, tvPendingCount;

            /**
             * View lookups happen once per holder so that binding only sets text.
             */
            public RecentTransactionViewHolder(@NonNull View itemView) {
                super(itemView);
                tvName = itemView.findViewById(R.id.tvName);
                tvDate = itemView.findViewById(com.fenvora.finnboard.R.id.tvDate);
                tvImportedCount = itemView.findViewById(R.id.tvImportedCount);
                tvPendingCount = itemView.findViewById(R.id.tvPendingCount);
            }
        }
    }

}
