/*
 * Lists the current investor's transaction accounts through InvestorListActivity with the
 * GET_TXN_GW service: the investor name over the gateway, client code and status.
 */
package com.fenvora.finnsys.activity;

import android.widget.TextView;

import com.fenvora.finnsys.common.URLConstants;

import org.json.JSONObject;

/**
 * The current investor's transaction accounts (opened with viewOnly true: rows are only shown).
 */
public class SelectInvestorActivity extends InvestorListActivity {

    @Override
    protected String getService() {
        return URLConstants.GET_TXN_GW;
    }

    @Override
    protected String getScreenTitle() {
        return "Transaction Accounts";
    }

    @Override
    protected void bindRow(JSONObject row, TextView tvTitle, TextView tvDetail) {
        tvTitle.setText(row.optString("invname"));
        // For example, gateway "BSE", client_code "C1" and status "Active" read "BSE C1 | Active".
        tvDetail.setText(row.optString("gateway") + " " + row.optString("client_code") + " | " + row.optString("status"));
    }
}
