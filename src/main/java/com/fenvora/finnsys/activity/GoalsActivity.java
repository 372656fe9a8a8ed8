/*
 * Lists the current investor's goals through InvestorListActivity with the MY_GOALS service, each
 * with its target amount and year and its current value.
 */
package com.fenvora.finnsys.activity;

import android.widget.TextView;

import com.fenvora.finnsys.common.URLConstants;
import com.fenvora.finnsys.common.Utility;

import org.json.JSONObject;

/**
 * The current investor's goals with target and current value.
 */
public class GoalsActivity extends InvestorListActivity {

    @Override
    protected String getService() {
        return URLConstants.MY_GOALS;
    }

    @Override
    protected String getScreenTitle() {
        return "Goals";
    }

    @Override
    protected void bindRow(JSONObject row, TextView tvTitle, TextView tvDetail) {
        tvTitle.setText(row.optString("goal_name"));
        // Two lines: for example, target_amt 1000000 and current_val 250000 show both numbers
        // through currencyFormat, and target_year appears between them as the server sends it.
        tvDetail.setText("Target ₹ " + Utility.currencyFormat(row.optDouble("target_amt")) + " by " + row.optString("target_year")
                + "\nCurrent ₹ " + Utility.currencyFormat(row.optDouble("current_val")));
    }
}
