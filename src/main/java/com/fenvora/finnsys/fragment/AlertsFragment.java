/*
 * Lists alert categories with their counts for a chosen date, and opens a category's details on
 * tap. init attaches an empty adapter and fetches with getAlerts(). Each successful reply replaces
 * jsonAlerts and refreshes the adapter, which reads that field directly. setNewDate changes the
 * date: it stores the date string and fetches again. The date is split on dashes into the fr_dd,
 * fr_mm and fr_yy request fields and is also passed on to the details screen.
 */
package com.fenvora.finnsys.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.AlertDetailsActivity;
import com.fenvora.finnsys.activity.AlertsActivity;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.DateUtils;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class AlertsFragment extends Fragment {

    /**
     * Alert rows from the last successful reply, read directly by AlertsAdapter. While null, the
     * list shows no rows.
     */
    private JSONArray jsonAlerts;
    private AlertsAdapter alertsAdapter;
    private RecyclerView rvAlerts;
    /**
     * Dash-separated date for the request and the details screen. When it is empty, getAlerts
     * sends no date fields.
     */
    private String selectedDate = "";

    public static AlertsFragment newInstance() {
        return new AlertsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_alerts, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    private void init() {
        rvAlerts = getView().findViewById(R.id.rvAlerts);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        rvAlerts.setLayoutManager(linearLayoutManager);
        // The adapter is attached before any data exists, so the list starts empty and fills when
        // notifyDataSetChanged runs after the reply.
        alertsAdapter = new AlertsAdapter();
        rvAlerts.setAdapter(alertsAdapter);
        // getAlerts runs before selectedDate is assigned on the next line, so this first request
        // goes out with the empty initial value and no date fields. Only later calls use the
        // stored date.
        getAlerts();
        selectedDate = DateUtils.getFormattedDate(Calendar.getInstance().getTimeInMillis(), AlertsActivity.alertsDateFormat);
    }

    /**
     * This method is called to fetch alerts data based on seleceted filters(if any)
     */
    private void getAlerts() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Utility.showProgressDialog(getActivity());
            Map<String, Object> mapParam = new HashMap<>();
            mapParam.put("log", SessionUtil.getValueForKey(getActivity(), "admin_username"));
            mapParam.put("pwd", SessionUtil.getValueForKey(getActivity(), "admin_password"));
            mapParam.put("svc", "getalerts");
            mapParam.put("tojson", "1");

            try {
                // The three dash-separated parts map in order to fr_dd, fr_mm and fr_yy. A value
                // with fewer parts throws inside the try; the request is still sent with whatever
                // parts were already put.
                if (!TextUtils.isEmpty(selectedDate)) {
                    mapParam.put("fr_dd", selectedDate.split("-")[0]);
                    mapParam.put("fr_mm", selectedDate.split("-")[1]);
                    mapParam.put("fr_yy", selectedDate.split("-")[2]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            RestClient.callAdminService(getActivity(), mapParam, new GenericCallBackWrapper(getActivity(),
                    new GenericResponseInterface<String>() {
                        @Override
                        public void onResponse(Call<String> call, Response<String> response) {
                            // A reply after the fragment is detached is dropped before touching
                            // the dialog, views or getString.
                            if (!isAdded()) return;
                            Utility.dismissProgressDialog();
                            if (response.body() != null) {
                                try {
                                    String responseString = response.body().toString();
                                    JSONObject responseObject = new JSONObject(responseString);
                                    if (responseObject.getInt("code") == 1) {
                                        // optJSONArray gives null when "results" is missing, which
                                        // empties the list through getItemCount.
                                        jsonAlerts = responseObject.optJSONArray("results");
                                        alertsAdapter.notifyDataSetChanged();
                                    } else if (responseObject.getInt("code") == 0) {
                                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                                    }
                                } catch (JSONException e) {
                                    // Unlike the dashboard calls, a malformed reply here also
                                    // shows the generic error toast.
                                    e.printStackTrace();
                                    Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                                }
                            }
                        }

                        @Override
                        public void onResponseError() {
                            Utility.dismissProgressDialog();
                        }

                        @Override
                        public void onFailure(Call<String> call, Throwable t) {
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
     * This class is adapter for alerts data display in cards
     */
    private class AlertsAdapter extends RecyclerView.Adapter<AlertsAdapter.AlertViewHolder> {

        /**
         * This method is called when viewholder on created
         */
        @NonNull
        @Override
        public AlertViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_alert, viewGroup, false);
            return new AlertViewHolder(view);
        }

        /**
         * This method is called when viewholder on bind
         */
        @Override
        public void onBindViewHolder(@NonNull AlertViewHolder alertViewHolder, int i) {
            // Non-object entries are skipped, leaving a recycled holder's earlier content in
            // place.
            JSONObject jsonAlert = jsonAlerts.optJSONObject(i);
            if (jsonAlert != null) {
                int tot = jsonAlert.optInt("tot", 0);

                alertViewHolder.tvAlertCount.setText("" + tot);
                // A zero count is drawn with one color resource and any other count with another,
                // so empty categories stand out.
                if (tot == 0) {
                    alertViewHolder.tvAlertCount.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_999));
                } else {
                    alertViewHolder.tvAlertCount.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_23BC26));
                }

                // The arrow is shown only for rows that can be opened, matching the tap check
                // below.
                if (jsonAlert.optInt("tot", 0) != 0) {
                    alertViewHolder.imgArrow.setVisibility(View.VISIBLE);
                } else {
                    alertViewHolder.imgArrow.setVisibility(View.GONE);
                }

                // The listener is replaced on every bind and holds this row's jsonAlert. Taps on
                // rows with a zero count do nothing.
                alertViewHolder.rlAlert.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (jsonAlert.optInt("tot", 0) != 0) {
                            Intent intent = new Intent(getActivity(), AlertDetailsActivity.class);
                            intent.putExtra("alert_id", jsonAlert.optString("alert_id"));
                            // The title is read when the row is tapped, so it picks up the text
                            // set by the switch below even though the listener is registered
                            // first.
                            intent.putExtra("alert_name", alertViewHolder.tvTitle.getText().toString());
                            // The details screen gets the same date string used for this fetch, so
                            // its data lines up with the counts shown.
                            intent.putExtra("selected_date", selectedDate);
                            startActivity(intent);
                        }
                    }
                });
                // The row is made visible before the switch because holders are recycled, and an
                // earlier bind may have hidden this one in the default branch.
                alertViewHolder.rlAlert.setVisibility(View.VISIBLE);
                switch (jsonAlert.optString("alert_id")) {
                    case "1": {
                        alertViewHolder.tvTitle.setText("Birthdays & Marriage Anniversaries");
                        alertViewHolder.tvSubTitle.setText("Alerts on you approaching Birthdays & Marriage Anniversaries of Your Investor");
                        break;
                    }
                    case "2": {
                        alertViewHolder.tvTitle.setText("Maturing & Expiring Products");
                        alertViewHolder.tvSubTitle.setText("Alerts on you approaching Maturity of MF Schemes, Closing of SIP/STP & manually entered product maturity");
                        break;
                    }
                    case "3": {
                        alertViewHolder.tvTitle.setText("Installment & Premium Due");
                        alertViewHolder.tvSubTitle.setText("Alerts on you approaching installment of SIP/STP , Insurance Premiums & Recurring Deposits ");
                        break;
                    }
                    case "4": {
                        alertViewHolder.tvTitle.setText("Customized Alerts");
                        alertViewHolder.tvSubTitle.setText("Alerts on you approaching dates of the customized alerts of Investor");
                        break;
                    }
                    // Unknown alert ids hide the row, but the item still counts in getItemCount
                    // and keeps its position in the list.
                    default: {
                        alertViewHolder.rlAlert.setVisibility(View.GONE);
                        break;
                    }
                }
            }
        }

        /**
         * This class is viewholder for adapter
         */
        public class AlertViewHolder extends RecyclerView.ViewHolder {

            private TextView tvAlertCount, tvTitle, tvSubTitle;
            private RelativeLayout rlAlert;
            private ImageView imgArrow;

            public AlertViewHolder(@NonNull View itemView) {
                super(itemView);
                tvAlertCount = itemView.findViewById(R.id.tvAlertCount);
                tvTitle = itemView.findViewById(com.fenvora.finnboard.R.id.tvTitle);
                tvSubTitle = itemView.findViewById(R.id.tvSubTitle);
                rlAlert = itemView.findViewById(R.id.rlAlert);
                imgArrow = itemView.findViewById(R.id.imgArrow);
            }
        }

        @Override
        public int getItemCount() {
            // Guarding null lets the adapter be queried safely before any reply has arrived.
            if (jsonAlerts != null) {
                return jsonAlerts.length();
            } else {
                return 0;
            }
        }

        public class HeaderViewHolder extends RecyclerView.ViewHolder {

            TextView tvGroupHeadName, tvGroupHeadEmail, tvAdvisor;

            public HeaderViewHolder(@NonNull View itemView) {
                super(itemView);
                tvGroupHeadName = itemView.findViewById(R.id.tvGroupHeadName);
                tvGroupHeadEmail = itemView.findViewById(R.id.tvGroupHeadEmail);
                tvAdvisor = itemView.findViewById(com.fenvora.finnboard.R.id.tvAdvisor);
            }
        }

        public class RedeemedViewHolder extends RecyclerView.ViewHolder {

            TextView tvRedeemedTransactions;

            public RedeemedViewHolder(@NonNull View itemView) {
                super(itemView);
                tvRedeemedTransactions = itemView.findViewById(R.id.tvRedeemedTransactions);
            }
        }

    }

    /**
     * Takes a date in the same dash-separated order getAlerts splits into day, month and year. It
     * replaces the stored date and fetches again right away, so the list and the later detail taps
     * use the new date.
     */
    public void setNewDate(String selectedDate) {
        this.selectedDate = selectedDate;
        getAlerts();
    }

}
