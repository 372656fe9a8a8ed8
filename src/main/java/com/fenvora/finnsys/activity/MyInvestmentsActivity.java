/*
 * Lists the current investor's holdings through InvestorListActivity with the MY_INVESTMENTS
 * service: the scheme name, then folio and units, then the invested and current amounts.
 */
package com.fenvora.finnsys.activity;

import android.widget.TextView;

import com.fenvora.finnsys.common.URLConstants;
import com.fenvora.finnsys.common.Utility;

import org.json.JSONObject;

/**
 * The current investor's schemes by folio, with units, amount invested and current value.
 */
public class MyInvestmentsActivity extends InvestorListActivity {

    @Override
    protected String getService() {
        return URLConstants.MY_INVESTMENTS;
    }

    @Override
    protected String getScreenTitle() {
        return "My Investments";
    }

    @Override
    protected void bindRow(JSONObject row, TextView tvTitle, TextView tvDetail) {
        tvTitle.setText(row.optString("scheme_name"));
        // units is shown as the server's string, so its decimals stay as sent, while invamt and
        // currval are parsed as doubles and go through currencyFormat.
        tvDetail.setText("Folio " + row.optString("folio_no") + " | Units " + row.optString("units")
                + "\nInvested ₹ " + Utility.currencyFormat(row.optDouble("invamt"))
                + " | Current ₹ " + Utility.currencyFormat(row.optDouble("currval")));
    }
}
