/*
 * Renders an account screen for the investor or group currently selected in the session, and lets
 * the user switch that selection from a drop-down list. init reads stored session values to fill
 * the goal and cart counts, the three status steps, the risk profile and the list of selectable
 * users. Picking a row writes the new selection into session keys (currentInvestorId,
 * individualPortfolioView, current_selected_user, selected_investor_color). It then redraws the
 * header and list, requests the current value, XIRR and home data, collapses the list and
 * re-applies updateUI. onFragmentVisible re-runs the home request, which saves counts, account and
 * risk values back into the session before refreshing the matching views. Tile clicks open other
 * activities, while the two report cards first fetch a download link and then open
 * DownloadDocumentActivity with it.
 */
package com.fenvora.finnsys.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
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
import com.fenvora.finnsys.activity.AdminNotificationActivity;
import com.fenvora.finnsys.activity.AssetAllocationActivity;
import com.fenvora.finnsys.activity.CartActivity;
import com.fenvora.finnsys.activity.DownloadDocumentActivity;
import com.fenvora.finnsys.activity.EditProfileActivity;
import com.fenvora.finnsys.activity.GoalsActivity;
import com.fenvora.finnsys.activity.LatestTransactionsActivity;
import com.fenvora.finnsys.activity.LeadDetailsActivity;
import com.fenvora.finnsys.activity.MyInvestmentsActivity;
import com.fenvora.finnsys.activity.MySipActivity;
import com.fenvora.finnsys.activity.SelectInvestorActivity;
import com.fenvora.finnsys.activity.SupportActivity;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Acts as the click listener for every tile wired in init, and through IFragmentVisibleListener
 * exposes onFragmentVisible as the entry point that refreshes data from the home service.
 */
public class AdminAccountFragment extends Fragment implements View.OnClickListener, IFragmentVisibleListener {

    private TextView               tvGroupHeadName;
    private TextView               tvAdvisorName;
    private ImageView              imgGroupHead;
    private View                   llChangeUser;
    private RecyclerView           rvUserList;
    /**
     * Row labels for the user picker. Index 0 is the group head, indexes 1 to n are the secondary
     * investors in their stored JSON order, and a trailing "All Members" row exists only when a
     * groupId is stored. The row click handler relies on this layout, because it maps position p
     * (p > 0) to secondaryInvestors index p - 1.
     */
    private ArrayList<String>      userList;
    private TextView               tvRiskProfile;
    private TextView               tvAppStatus;
    private TextView               tvGoalCount;
    private TextView               tvCartCount;
    private int                    selectedRadioIndex = 0;
    /**
     * In-memory copy of the session flag "individualPortfolioView". It is false only after the
     * "All Members" row is picked, and it is compared before writing so the session is rewritten
     * only when the view mode or investor actually changes.
     */
    private boolean                individualPortfolioView = true;
    /**
     * Boxed Long, but every comparison in this class is against a primitive long, so Java unboxes
     * it and the comparison is numeric rather than by reference.
     */
    private Long                   currentInvestorId;

    public static AdminAccountFragment newInstance() {
        return new AdminAccountFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the view and the framework adds it to
        // the container itself.
        View  view = inflater.inflate(R.layout.fragment_admin_account, container, false);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init runs here rather than in onCreateView because it looks up every widget through
        // getView(), which only returns the inflated view once onCreateView has returned.
        init();
    }

    /**
     * Looks up widgets, fills them from session values, builds the user list and adapter, and
     * wires click listeners. Every later method assumes the fields assigned here are non-null, so
     * init must finish before any click, adapter bind or network callback touches them.
     */
    private void init() {
        tvGroupHeadName = getView().findViewById(R.id.tvGroupHeadName);
        tvAdvisorName = getView().findViewById(com.fenvora.finnboard.R.id.tvAdvisor);
        imgGroupHead = getView().findViewById(R.id.imgGroupHead);
        tvRiskProfile = getView().findViewById(R.id.tvRiskProfile);
        tvAppStatus = getView().findViewById(R.id.tvAppStatus);

        tvAdvisorName.setText(SessionUtil.getValueForKey(getActivity(), "advisor_name"));

        tvGoalCount = getView().findViewById(R.id.tvGoalCount);
        tvCartCount = getView().findViewById(R.id.tvCartCount);

        // A missing count key shows "0" instead of an empty label. callHomeService later
        // overwrites both keys with server values.
        if(SessionUtil.hasKey(getActivity(), "goalCount")) {
            tvGoalCount.setText(SessionUtil.getValueForKey(getActivity(), "goalCount"));
        } else {
            tvGoalCount.setText("0");
        }
        if(SessionUtil.hasKey(getActivity(), "cartCount")) {
            tvCartCount.setText(SessionUtil.getValueForKey(getActivity(), "cartCount"));
        } else {
            tvCartCount.setText("0");
        }

        getView().findViewById(R.id.rlInvestments).setOnClickListener(this);
        getView().findViewById(R.id.rlFolio).setOnClickListener(this);
        getView().findViewById(R.id.rlSip).setOnClickListener(this);
        getView().findViewById(R.id.rlLatestTransactions).setOnClickListener(this);
        getView().findViewById(R.id.rlTransactionAccounts).setOnClickListener(this);
        getView().findViewById(R.id.rlInbox).setOnClickListener(this);
        getView().findViewById(R.id.rlSupport).setOnClickListener(this);
        getView().findViewById(R.id.rlAddEvent).setOnClickListener(this);
        getView().findViewById(R.id.cvGoals).setOnClickListener(this);
        getView().findViewById(R.id.cvCart).setOnClickListener(this);
        llChangeUser = getView().findViewById(R.id.llChangeUser);
        llChangeUser.setOnClickListener(this);

        // Caches the stored view mode so the row click handler can detect a switch between group
        // view and individual view.
        individualPortfolioView = Utility.isIndividualPorfolioView(getActivity());
        // Seeds currentInvestorId with the logged-in investorId when it is empty, so the value
        // parsed just below has a number to work with. Long.parseLong throws NumberFormatException
        // on an empty or non-numeric string.
        if(TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "currentInvestorId"))) {
            SessionUtil.saveValueForKey(getActivity(),"currentInvestorId", SessionUtil.getValueForKey(getActivity(), "investorId"));
        }
        currentInvestorId = Long.parseLong(Utility.getCurrentInvestorId(getActivity()));

        rvUserList = getView().findViewById(R.id.rvUserList);
        // The picker is a plain vertical list. Its visibility is toggled by the llChangeUser
        // branch of onClick.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        rvUserList.setLayoutManager(layoutManager);
        // The adapter reads the userList field each time it is asked for a count or a row, and
        // createUserList assigns that field just below.
        UsersAdapter adapter = new UsersAdapter();
        rvUserList.setAdapter(adapter);

        createUserList();

        tvGoalCount.setText(SessionUtil.hasKey(getActivity(), "goalCount") ? SessionUtil.getValueForKey(getActivity(), "goalCount") : "0");
        tvCartCount.setText(SessionUtil.hasKey(getActivity(), "cartCount") ? SessionUtil.getValueForKey(getActivity(), "cartCount") : "0");
        // These three calls only read session keys and set widget state, so they are safe to run
        // once here. They run again later after the home service or a user switch changes those
        // keys.
        setInvestStatus();
        setRiskProfile();
        updateUI();

        // equalsIgnoreCase is called on the value returned for "has_app", so that lookup must
        // yield a non-null string for this line to pass.
        if(SessionUtil.getValueForKey(getActivity(), "has_app").equalsIgnoreCase("true")) {
          tvAppStatus.setText("App User");
          tvAppStatus.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.app_blue));
        } else {
            tvAppStatus.setText("DOWNLOAD APP");
            tvAppStatus.setTextColor(ContextCompat.getColor(getActivity(), R.color.app_blue));
            tvAppStatus.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.bg_app_blue_stroke_rounded_corners));
        }

        tvAppStatus.setVisibility(View.GONE);

        getView().findViewById(R.id.cvCapitalSummary).setOnClickListener(this);
        getView().findViewById(R.id.cvTaxationSheet).setOnClickListener(this);
    }

    /**
     * Rebuilds userList from session keys. For example, investorName "A", a non-empty groupId and
     * secondaryInvestors [{"invname":"B"},{"invname":"C"}] give ["A (Group Head)", "B", "C", "All
     * Members"]. Without a groupId the result is ["A", "B", "C"].
     */
    private void createUserList() {
        userList = new ArrayList<>();
        String groupHeadName = SessionUtil.getValueForKey(getActivity(), "investorName");
        if(SessionUtil.hasKey(getActivity(), "groupId") && !TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "groupId"))) {
            // The suffix becomes part of the label, so it is also stored in current_selected_user
            // when this row is picked, and later tick and header matches compare against the
            // suffixed text.
            groupHeadName = groupHeadName + " (Group Head)";
        }
        userList.add(groupHeadName);
        if(SessionUtil.hasKey(getActivity(), "secondaryInvestors") && !TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "secondaryInvestors"))) {
            try {
                // If parsing fails partway, the JSONException is only logged and the names already
                // added stay in the list. The positions of those names then still line up with
                // their JSON indexes.
                JSONArray secondaryInvestors = new JSONArray(SessionUtil.getValueForKey(getActivity(), "secondaryInvestors"));
                for(int i = 0; i < secondaryInvestors.length(); i++) {
                    userList.add(secondaryInvestors.getJSONObject(i).getString("invname"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(SessionUtil.hasKey(getActivity(), "groupId") && !TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "groupId"))) {
            userList.add("All Members");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the selected user on every resume, so a selection saved while another screen
        // was in front is shown when the user returns.
        tvGroupHeadName.setText(SessionUtil.getValueForKey(getActivity(), "current_selected_user"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlInvestments: {
                Intent intent = new Intent(getActivity(), AssetAllocationActivity.class);
                // Only this tile passes the selected user's label along. The other tiles start
                // their activity with no extras apart from "viewOnly".
                intent.putExtra("investorName", SessionUtil.getValueForKey(getActivity(), "current_selected_user"));
                startActivity(intent);
                break;
            }
            case R.id.rlFolio: {
                Intent intent = new Intent(getActivity(), MyInvestmentsActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.rlSip: {
                Intent intent = new Intent(getActivity(), MySipActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.rlLatestTransactions: {
                Intent intent = new Intent(getActivity(), LatestTransactionsActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.rlTransactionAccounts: {
                Intent intent = new Intent(getActivity(), SelectInvestorActivity.class);
                // The extra tells SelectInvestorActivity to open in view-only mode.
                intent.putExtra("viewOnly", true);
                startActivity(intent);
                break;
            }
            case R.id.rlInbox: {
                Intent intent = new Intent(getActivity(), AdminNotificationActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.rlSupport: {
                Intent intent = new Intent(getActivity(), SupportActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.rlAddEvent: {
                Intent intent = new Intent(getActivity(), LeadDetailsActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.cvGoals: {
                Intent intent = new Intent(getActivity(), GoalsActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.cvCart: {
                Intent intent = new Intent(getActivity(), CartActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.llChangeUser: {

                // A size of 1 means there is no groupId and no secondary investor, so the list
                // would only repeat the current user. A dialog is shown instead and the list stays
                // closed.
                if(userList.size() == 1) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
                            .setMessage("Oops - you have no members added in your group. Ask your advisor to add members in your Group, if you need")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    dialog.show();
                    break;
                }
                // Toggles the picker open or closed and flips the arrow icon to match (180 degrees
                // when open). A row click calls this same listener through callOnClick to close
                // the list again after a pick.
                if(rvUserList.getVisibility() == View.VISIBLE) {
                    rvUserList.setVisibility(View.GONE);
                    getView().findViewById(R.id.imgChangeUser).setRotation(0f);
                    llChangeUser.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
                } else {
                    rvUserList.setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.imgChangeUser).setRotation(180f);
                    llChangeUser.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.dividerColor));
                }
                break;
            }
            case R.id.cvCapitalSummary:
            // Both report cards share one request, and the clicked view id tells getDownloadLink
            // which report to ask for.
            case R.id.cvTaxationSheet: {
                getDownloadLink(v.getId());
                break;
            }
        }
    }

    /**
     * Asks the server for a report link using the admin credentials stored in the session. It
     * requests "capital", or "tax" with the device's current calendar year, scoped to the current
     * investor in individual view or to the groupId in group view. Only a reply whose code is 1
     * opens DownloadDocumentActivity, and any other code closes the progress dialog without a
     * message.
     */
    private void getDownloadLink(final int id) {
        Map<String, Object> map = new HashMap<>();
        map.put("log", SessionUtil.getValueForKey(getActivity(), "admin_username"));
        map.put("pwd", SessionUtil.getValueForKey(getActivity(), "admin_password"));
        if(id == R.id.cvCapitalSummary) {
            map.put("repname", "capital");
        } else {
            map.put("repname", "tax");
            map.put("year", Calendar.getInstance().get(Calendar.YEAR));
        }
        if(Utility.isIndividualPorfolioView(getActivity())) {
            map.put("investor_id", Utility.getCurrentInvestorId(getActivity()));
        } else {
            map.put("group_id", SessionUtil.getValueForKey(getActivity(), "groupId"));
        }
        // Every one of the three callbacks dismisses this dialog, so it closes whether the request
        // succeeds, returns an error or fails.
        Utility.showProgressDialog(getActivity());
        RestClient.getPDFDownloadLink(getActivity(), map,
                new GenericCallBackWrapper<>(getActivity(), new GenericResponseInterface<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        Utility.dismissProgressDialog();
                        if (response.body() != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.body().toString());
                                // optInt with a default of 0 means a reply without a "code" field
                                // is treated as not successful, rather than throwing.
                                if (jsonObject.optInt("code", 0) == 1) {
                                    Intent intent = new Intent(getActivity(), DownloadDocumentActivity.class);
                                    if(id == R.id.cvCapitalSummary) {
                                        intent.putExtra("activity_title", "Share Capital Summary");
                                        // optString with a default of "" means a missing "result"
                                        // still opens the activity, just with an empty link.
                                        intent.putExtra("download_link", jsonObject.optString("result", ""));
                                        startActivity(intent);
                                    } else {
                                        intent.putExtra("activity_title", "Share Taxation Sheet");
                                        intent.putExtra("download_link", jsonObject.optString("result", ""));
                                        startActivity(intent);
                                    }
                                }
                            } catch (Exception e) {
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
                        // Checked before getString because Fragment.getString throws
                        // IllegalStateException once the fragment is no longer attached.
                        if (!isAdded()) return;
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    }
                })
        );
    }

    /**
     * Draws the three onboarding steps (KYC, account, invest) in one of three states. If
     * is_account_added is "true", all three steps get a green background and a tick, and both
     * dividers are shown. Otherwise, a kyc_stat of SUBMITTED or OK (case-insensitive) marks only
     * KYC as done. Any other kyc_stat marks all three as not done.
     */
    private void setInvestStatus() {
        if(SessionUtil.getValueForKey(getActivity(), "is_account_added").equalsIgnoreCase("true")){
            getView().findViewById(R.id.imgKYC).setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.bg_btn_green_rouded_corners));
            getView().findViewById(R.id.imgAccount).setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.bg_btn_green_rouded_corners));
            getView().findViewById(R.id.imgInvest).setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.bg_btn_green_rouded_corners));
            ((ImageView) getView().findViewById(R.id.imgAccountStatus)).setImageResource(R.drawable.ic_tick);
            ((ImageView) getView().findViewById(R.id.imgInvestStatus)).setImageResource(R.drawable.ic_tick);
            ((ImageView) getView().findViewById(R.id.imgKYCStatus)).setImageResource(R.drawable.ic_tick);
            getView().findViewById(R.id.tvDividerKyc).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.tvDividerAccount).setVisibility(View.VISIBLE);
        } else {
            if(SessionUtil.getValueForKey(getActivity(), "kyc_stat").equalsIgnoreCase("SUBMITTED")
                    || SessionUtil.getValueForKey(getActivity(), "kyc_stat").equalsIgnoreCase("OK")) {
                getView().findViewById(R.id.imgKYC).setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.bg_btn_green_rouded_corners));
                getView().findViewById(R.id.imgAccount).setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.bg_btn_grey_rounded_corners));
                getView().findViewById(R.id.imgInvest).setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.bg_btn_grey_rounded_corners));
                ((ImageView) getView().findViewById(R.id.imgAccountStatus)).setImageResource(R.drawable.ic_cross_new);
                ((ImageView) getView().findViewById(R.id.imgInvestStatus)).setImageResource(R.drawable.ic_cross_new);
                ((ImageView) getView().findViewById(R.id.imgKYCStatus)).setImageResource(R.drawable.ic_tick);
                // In this branch only the account divider is hidden. The KYC divider keeps
                // whatever visibility it already had.
                getView().findViewById(R.id.tvDividerAccount).setVisibility(View.INVISIBLE);
            } else {
                getView().findViewById(R.id.imgKYC).setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.bg_btn_grey_rounded_corners));
                getView().findViewById(R.id.imgAccount).setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.bg_btn_grey_rounded_corners));
                getView().findViewById(R.id.imgInvest).setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.bg_btn_grey_rounded_corners));
                ((ImageView) getView().findViewById(R.id.imgAccountStatus)).setImageResource(R.drawable.ic_cross_new);
                ((ImageView) getView().findViewById(R.id.imgInvestStatus)).setImageResource(R.drawable.ic_cross_new);
                ((ImageView) getView().findViewById(R.id.imgKYCStatus)).setImageResource(R.drawable.ic_cross_new);
                getView().findViewById(R.id.tvDividerKyc).setVisibility(View.INVISIBLE);
                getView().findViewById(R.id.tvDividerAccount).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Resets the label to "Not Computed" in black, then maps risk_id values 1 to 4 to their names.
     * Any other non-empty id keeps the text "Not Computed" but still takes its colour from
     * Utility.getUserRiskProfileColor. It runs from init and again after callHomeService stores a
     * fresh risk_id.
     */
    private void setRiskProfile() {
        tvRiskProfile.setText("Not Computed");
        tvRiskProfile.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
        if(!TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "risk_id"))) {
            switch (SessionUtil.getValueForKey(getActivity(), "risk_id")) {
                case "1":
                    tvRiskProfile.setText("Conservative");
                    break;
                case "2":
                    tvRiskProfile.setText("Moderate");
                    break;
                case "3":
                    tvRiskProfile.setText("Aggressive");
                    break;
                case "4":
                    tvRiskProfile.setText("Very Aggressive");
                    break;
            }
            // The colour is looked up from the label text just set, so it must run after the
            // switch.
            tvRiskProfile.setTextColor(Utility.getUserRiskProfileColor(getActivity(), tvRiskProfile.getText().toString()));
        }
    }

    /**
     * Applies the colour saved for the selected investor to the header name, the tint of the
     * avatar icon and the 1dp border of its background. An empty colour key falls back to the
     * default used for the primary investor.
     */
    private void setInvestorDetails() {
        String existingGroupColor = SessionUtil.getValueForKey(getActivity(), "selected_investor_color");
        if(TextUtils.isEmpty(existingGroupColor)) {
            existingGroupColor = "#0C4FDC";
        }
        tvGroupHeadName.setTextColor(Color.parseColor(existingGroupColor));
        imgGroupHead.setColorFilter(Color.parseColor(existingGroupColor));
        // The cast sits inside the try because the background may not be a GradientDrawable, or
        // may be null. The resulting ClassCastException or NullPointerException is caught and
        // logged, leaving only the border unchanged.
        try {
            GradientDrawable drawable = (GradientDrawable) imgGroupHead.getBackground();
            drawable.setStroke(Utility.dp2px(getActivity(), 1), Color.parseColor(existingGroupColor));
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the profit-and-loss service and sums the "currval" of every entry in "results",
     * stored as a string under current_value. For example, "1,200.50" and "300" have their commas
     * removed and sum to 1500.5, saved as "1500.5". A single unreadable entry throws before the
     * save, so the previous stored value is kept.
     */
    private void getCurrentValue() {
        Map<String, Object> map = new HashMap<>();
        if(SessionUtil.hasKey(getActivity(), "username")) {
            map.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
        }
        if(SessionUtil.hasKey(getActivity(), "password")) {
            map.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
        }
        map.put("svc", "pandl");
        map.put("tojson", 1);
        map.put("retperc", 0);
        // Individual view sends the current investor id as invid, while group view sends the
        // groupId instead, matching the scope chosen by the row click handler.
        if(Utility.isIndividualPorfolioView(getActivity())) {
            map.put("invid", Utility.getCurrentInvestorId(getActivity()));
        } else {
            map.put("group_id", SessionUtil.getValueForKey(getActivity(), "groupId"));
        }
        Utility.showProgressDialog(getActivity());
        RestClient.callService(getActivity(), map,
                new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        Utility.dismissProgressDialog();
                        if (response.body() != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.body().toString());
                                // getInt throws JSONException when "code" is missing. The outer
                                // catch logs that and nothing is saved.
                                if (jsonObject.getInt("code") == 1) {
                                    try {
                                        JSONArray schemeArray = jsonObject.getJSONArray("results");
                                        double totalInvestmentValue = 0;
                                        for(int i = 0; i < schemeArray.length(); i++) {
                                            totalInvestmentValue = totalInvestmentValue + Double.parseDouble(schemeArray.getJSONObject(i).getString("currval").replaceAll(",",""));
                                        }
                                        // The reply can arrive after the fragment has detached,
                                        // when getActivity() returns null and there would be no
                                        // context for saving to the session.
                                        if(getActivity() != null) {
                                            SessionUtil.saveValueForKey(getActivity(), "current_value", "" + totalInvestmentValue);
                                        }
                                    } catch (JSONException | NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        Utility.dismissProgressDialog();
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onResponseError() {
                        Utility.dismissProgressDialog();
                    }
                })
        );
    }

    /**
     * Requests the XIRR for the current scope, with no progress dialog. A reply with code 1 stores
     * "xirr" unless it equals "0", so a missing field, read by optString as "", is still stored.
     * Failures and error replies are ignored and leave the stored value as it was.
     */
    private void fetchXIRR() {
        Map<String, Object> map = new HashMap<>();
        if(SessionUtil.hasKey(getActivity(), "username")) {
            map.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
        }
        if(SessionUtil.hasKey(getActivity(), "password")) {
            map.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
        }
        map.put("svc", "xirr");
        map.put("constyp", "1");
        if(Utility.isIndividualPorfolioView(getActivity())) {
            map.put("invid", Utility.getCurrentInvestorId(getActivity()));
        } else {
            map.put("group_id", SessionUtil.getValueForKey(getActivity(), "groupId"));
        }
        RestClient.callService(getActivity(), map,
                new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        if (response.body() != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.body().toString());
                                if (jsonObject.getInt("code") == 1) {
                                    if(!jsonObject.optString("xirr").equalsIgnoreCase("0")) {
                                        if(getActivity() != null) {
                                            SessionUtil.saveValueForKey(getActivity(), "xirr", jsonObject.optString("xirr"));
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                    }

                    @Override
                    public void onResponseError() {
                    }
                })
        );
    }

    @Override
    public void onFragmentVisible() {
        // Every visibility callback triggers a fresh home request, so counts, account status and
        // risk are reloaded each time the screen is shown.
        callHomeService();
    }

    /**
     * Runs only when a network connection is available, and otherwise does nothing. Unlike the
     * other requests it always sends the current investor id as invid, even in group view, along
     * with fixed device fields and the id from Utility.getFirebaseToken.
     */
    private void callHomeService() {
        if(NetworkUtil.isConnectedToInternet(getActivity())) {
            Map<String, Object> map = new HashMap<>();
            if(SessionUtil.hasKey(getActivity(), "username")) {
                map.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
            }
            if(SessionUtil.hasKey(getActivity(), "password")) {
                map.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
            }
            map.put("svc", "home");
            map.put("dtyp", "A");
            map.put("dver", "1.1.9");
            map.put("dbn", 11);
            map.put("did", Utility.getFirebaseToken(getActivity()));
            map.put("invid", Utility.getCurrentInvestorId(getActivity()));
            RestClient.callService(getActivity(), map,
                    new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
                        @Override
                        public void onResponse(Call<String> call, Response<String> response) {
                            // The fragment may have detached before the reply arrives. The rest of
                            // the callback needs an activity for session writes and a view for
                            // widget updates, so it returns early.
                            if(getActivity() == null) {
                                return;
                            }
                            if (response.body() != null) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response.body().toString());
                                    if (jsonObject.getInt("code") == 1) {
                                        // The video KYC flag is rewritten on every successful
                                        // reply, to "true" only when the server field is the
                                        // string "true".
                                        if(jsonObject.has("hasvideokyc_android") && jsonObject.getString("hasvideokyc_android").equalsIgnoreCase("true")) {
                                            SessionUtil.saveValueForKey(getActivity(), "is_video_kyc_applicable", "true");
                                        } else {
                                            SessionUtil.saveValueForKey(getActivity(), "is_video_kyc_applicable", "false");
                                        }
                                        // The gateway named by session key GWNAME decides which
                                        // server list counts as proof of an account, inv_iin_list
                                        // for that gateway and inv_code_list for any other. Only a
                                        // non-empty list sets is_account_added to "true". An empty
                                        // or missing list leaves the stored flag as it was, so the
                                        // flag is never cleared here.
                                        if("NSE".equalsIgnoreCase(SessionUtil.getValueForKey(getActivity(), "GWNAME"))) {
                                            if(!jsonObject.has("inv_iin_list") || jsonObject.optJSONArray("inv_iin_list") == null || jsonObject.optJSONArray("inv_iin_list").length() <= 0) {
                                            } else {
                                                SessionUtil.saveValueForKey(getActivity(), "is_account_added", "true");
                                            }
                                        } else {
                                            if(!jsonObject.has("inv_code_list") || jsonObject.optJSONArray("inv_code_list") == null || jsonObject.getJSONArray("inv_code_list").length() <= 0) {
                                            } else {
                                                SessionUtil.saveValueForKey(getActivity(), "is_account_added", "true");
                                            }
                                        }
                                        // getString throws JSONException when "goal" or "cart" is
                                        // missing. That jumps to the catch, so the risk values
                                        // below are then not refreshed either.
                                        SessionUtil.saveValueForKey(getActivity(), "goalCount", jsonObject.getString("goal"));
                                        SessionUtil.saveValueForKey(getActivity(), "cartCount", jsonObject.getString("cart"));
                                        // The goals card is made visible when the count is not "0"
                                        // but is never hidden here, so it stays visible until the
                                        // view is recreated.
                                        if(!jsonObject.optString("goal").equalsIgnoreCase("0")) {
                                            getView().findViewById(R.id.cvGoals).setVisibility(View.VISIBLE);
                                            tvGoalCount.setText(jsonObject.optString("goal"));
                                        }
                                        if(!jsonObject.optString("cart").equalsIgnoreCase("0")) {
                                            tvCartCount.setText(jsonObject.optString("cart"));
                                        } else {
                                            tvCartCount.setText("0");
                                        }

                                        // The risk values are saved before setRiskProfile runs,
                                        // because that method reads risk_id from the session
                                        // rather than from this reply.
                                        SessionUtil.saveValueForKey(getActivity(), "risk_name", jsonObject.optString("risk_name", ""));
                                        SessionUtil.saveValueForKey(getActivity(), "risk_id", jsonObject.optString("risk_id", ""));
                                        setRiskProfile();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<String> call, Throwable t) {
                        }

                        @Override
                        public void onResponseError() {
                        }
                    })
            );
        }
    }

    /**
     * Hides the goal and cart counts, account status, status steps and risk row while "All
     * Members" is selected, and shows them for a single investor. The edit-profile listener is
     * replaced on each call, so the last call decides whether a tap opens EditProfileActivity or
     * shows the "Action not allowed" dialog.
     */
    private void updateUI() {
        if(SessionUtil.getValueForKey(getActivity(), "current_selected_user")
                .equalsIgnoreCase("All Members")) {
            getView().findViewById(R.id.llGoalCartCount).setVisibility(View.GONE);
            getView().findViewById(R.id.tvAccountStatus).setVisibility(View.GONE);
            getView().findViewById(R.id.rlStatus).setVisibility(View.GONE);
            getView().findViewById(R.id.llRisk).setVisibility(View.GONE);
            getView().findViewById(R.id.llEditProfile).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtil.showDialog(getActivity(), "Action not allowed",
                            "You are trying to view the profile for complete group. Please select individual investor to view.");
                }
            });
        } else {
            getView().findViewById(R.id.llGoalCartCount).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.tvAccountStatus).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.rlStatus).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.llRisk).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.llEditProfile).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), EditProfileActivity.class));
                }
            });
        }
    }

    /**
     * Lists one row per userList entry. A tap on a row stores that user as the session selection
     * and refreshes the fragment around it.
     */
    private class UsersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int HEADER_VIEW = 0;
        private static final int ITEM_VIEW = 1;

        @Override
        public int getItemCount() {
            // Reads the fragment's userList field directly, so reassigning that field, as
            // createUserList does, changes what the adapter reports.
            return userList.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view;
            // Both layouts must contain the ids userName, rlMain, imgTick and vwDivider, since
            // UserViewHolder looks up all four.
            if(Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_user, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_item_user_list, parent, false);
            }
            return new UserViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder1, final int position) {
            final UserViewHolder holder = (UserViewHolder) holder1;
            holder.userName.setText(userList.get(position));
            // The tick goes on rows whose label matches current_selected_user, ignoring case. That
            // saved value includes the " (Group Head)" suffix, so the same suffixed label is
            // matched here.
            if (userList.get(position).equalsIgnoreCase(SessionUtil.getValueForKey(getActivity(), "current_selected_user"))) {
                holder.imgTick.setVisibility(View.VISIBLE);
            } else {
                holder.imgTick.setVisibility(View.GONE);
            }
            // The listener captures the position from this bind. notifyDataSetChanged in the
            // handler rebinds every row, so the captured positions stay current.
            holder.rlMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedRadioIndex = position;
                    // Picking "All Members" only switches to group view. currentInvestorId keeps
                    // its old value, and the request methods send groupId while
                    // individualPortfolioView is false.
                    if(userList.get(position).equals("All Members")) {
                        if(individualPortfolioView) {
                            individualPortfolioView = false;
                            SessionUtil.saveValueForKey(getActivity(), "individualPortfolioView", Boolean.toString(individualPortfolioView));
                        }
                    } else {
                        // Position 0 is always the group head, whose id is the logged-in
                        // investorId. The ids are written only when leaving group view or
                        // switching to a different investor.
                        if(position == 0) {
                            if(!individualPortfolioView || (currentInvestorId != Long.parseLong(SessionUtil.getValueForKey(getActivity(), "investorId")))) {
                                individualPortfolioView = true;
                                currentInvestorId = Long.parseLong(SessionUtil.getValueForKey(getActivity(), "investorId"));
                                SessionUtil.saveValueForKey(getActivity(), "individualPortfolioView", Boolean.toString(individualPortfolioView));
                                SessionUtil.saveValueForKey(getActivity(), "currentInvestorId", currentInvestorId.toString());
                            }
                        } else {
                            try {
                                // Row p maps to secondaryInvestors index p - 1. For example, in
                                // ["A (Group Head)", "B", "All Members"], tapping B (position 1)
                                // reads index 0 and its "invid". A JSONException skips the id
                                // update, but the label below is still saved.
                                JSONObject investorObject = new JSONArray(SessionUtil.getValueForKey(getActivity(), "secondaryInvestors")).getJSONObject(position - 1);
                                if(!individualPortfolioView || (currentInvestorId != investorObject.getLong("invid"))) {
                                    individualPortfolioView = true;
                                    currentInvestorId = investorObject.getLong("invid");
                                    SessionUtil.saveValueForKey(getActivity(), "individualPortfolioView", Boolean.toString(individualPortfolioView));
                                    SessionUtil.saveValueForKey(getActivity(), "currentInvestorId", currentInvestorId.toString());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // From here the order matters. The label and colour are saved first, because
                    // setInvestorDetails, the rebind, both value requests, updateUI and
                    // callHomeService all read the new selection from the session.
                    SessionUtil.saveValueForKey(getActivity(), "current_selected_user", userList.get(position));
                    tvGroupHeadName.setText(SessionUtil.getValueForKey(getActivity(), "current_selected_user"));
                    // Position 0 passes -1 to Utility.getSelectedColor. The check that follows
                    // replaces the colour with the default whenever the resulting view shows the
                    // primary investor.
                    String color = Utility.getSelectedColor(getActivity(), position - 1);
                    // The primary investor always keeps the default colour
                    if(individualPortfolioView && currentInvestorId == Long.parseLong(SessionUtil.getValueForKey(getActivity(), "investorId"))) {
                        color = "#0C4FDC";
                    }
                    // Saved before setInvestorDetails, which reads this key to tint the header.
                    SessionUtil.saveValueForKey(getActivity(), "selected_investor_color", color);
                    setInvestorDetails();
                    notifyDataSetChanged();
                    getCurrentValue();
                    fetchXIRR();
                    // The list is open whenever a row can be tapped, so this call takes the
                    // collapse path in onClick, hiding the list and resetting the arrow.
                    llChangeUser.callOnClick();
                    updateUI();
                    callHomeService();
                }
            });
            // The last row hides its divider so the list ends without a trailing line.
            if(position == userList.size() - 1) {
                holder.vwDivider.setVisibility(View.GONE);
            } else {
                holder.vwDivider.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Each position gets its own view type, so RecyclerView reuses a holder only for the
            // same position.
            return position;
        }

        /**
         * Holds the four views that onBindViewHolder updates, looked up once per inflated row.
         */
        private class UserViewHolder extends RecyclerView.ViewHolder {

            private TextView userName;
            private RelativeLayout rlMain;
            private ImageView imgTick;
            private View vwDivider;

            private UserViewHolder(View view) {
                super(view);
                userName = view.findViewById(R.id.userName);
                rlMain = view.findViewById(R.id.rlMain);
                imgTick = view.findViewById(R.id.imgTick);
                vwDivider = view.findViewById(R.id.vwDivider);
            }
        }
    }
}
