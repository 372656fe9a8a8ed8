/*
 * Lists the current investor's transactions through InvestorListActivity with the GET_TRANSACTIONS
 * service, each as the scheme name over its date, type and amount.
 */
package com.fenvora.finnsys.activity;

import android.widget.TextView;

import com.fenvora.finnsys.common.URLConstants;
import com.fenvora.finnsys.common.Utility;

import org.json.JSONObject;

/**
 * The current investor's transactions, newest first as the server sends them.
 */
public class LatestTransactionsActivity extends InvestorListActivity {

    @Override
    protected String getService() {
        return URLConstants.GET_TRANSACTIONS;
    }

    @Override
    protected String getScreenTitle() {
        return "Latest Transactions";
    }

    @Override
    protected void bindRow(JSONObject row, TextView tvTitle, TextView tvDetail) {
        tvTitle.setText(row.optString("scheme_name"));
        // For example, txn_type "Redemption" and amount 1200 give the txn_date text, then " |
        // Redemption | ₹ " and 1200 as currencyFormat renders it.
        tvDetail.setText(row.optString("txn_date") + " | " + row.optString("txn_type")
                + " | ₹ " + Utility.currencyFormat(row.optDouble("amount")));
    }
}
