/*
 * Shows the current investor's cart through InvestorListActivity with the GET_CART service, one
 * row per entry: the scheme name over the transaction type and amount.
 */
package com.fenvora.finnsys.activity;

import android.widget.TextView;

import com.fenvora.finnsys.common.URLConstants;
import com.fenvora.finnsys.common.Utility;

import org.json.JSONObject;

/**
 * The current investor's cart.
 */
public class CartActivity extends InvestorListActivity {

    @Override
    protected String getService() {
        return URLConstants.GET_CART;
    }

    @Override
    protected String getScreenTitle() {
        return "Cart";
    }

    @Override
    protected void bindRow(JSONObject row, TextView tvTitle, TextView tvDetail) {
        tvTitle.setText(row.optString("scheme_name"));
        // For example, txn_type "Purchase" with amount 5000 reads "Purchase | ₹ " followed by 5000
        // as currencyFormat renders it.
        tvDetail.setText(row.optString("txn_type") + " | ₹ " + Utility.currencyFormat(row.optDouble("amount")));
    }
}
