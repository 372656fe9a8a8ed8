/*
 * Lists the current investor's running SIPs and STPs through InvestorListActivity with the SIP_STP
 * service, each with its type, amount, frequency and next date.
 */
package com.fenvora.finnsys.activity;

import android.widget.TextView;

import com.fenvora.finnsys.common.URLConstants;
import com.fenvora.finnsys.common.Utility;

import org.json.JSONObject;

/**
 * The current investor's running SIPs and STPs.
 */
public class MySipActivity extends InvestorListActivity {

    @Override
    protected String getService() {
        return URLConstants.SIP_STP;
    }

    @Override
    protected String getScreenTitle() {
        return "SIP / STP";
    }

    @Override
    protected void bindRow(JSONObject row, TextView tvTitle, TextView tvDetail) {
        tvTitle.setText(row.optString("scheme_name"));
        // For example, type "SIP", amount 5000 and frequency "Monthly" read "SIP ₹ " plus the
        // formatted 5000, " Monthly", then " | Next on " and next_date.
        tvDetail.setText(row.optString("type") + " ₹ " + Utility.currencyFormat(row.optDouble("amount"))
                + " " + row.optString("frequency") + " | Next on " + row.optString("next_date"));
    }
}
