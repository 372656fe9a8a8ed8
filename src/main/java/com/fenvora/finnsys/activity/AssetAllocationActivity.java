/*
 * Lists the current investor's value by asset type, using InvestorListActivity's fetch with the
 * PORTFOLIO service, and adds the investorName intent extra as the action bar subtitle.
 */
package com.fenvora.finnsys.activity;

import android.widget.TextView;

import com.fenvora.finnsys.common.URLConstants;
import com.fenvora.finnsys.common.Utility;

import org.json.JSONObject;

/**
 * The current investor's value by asset type, with the investorName extra as subtitle.
 */
public class AssetAllocationActivity extends InvestorListActivity {

    @Override
    public void init() {
        // super.init() sets the title and starts the fetch; the subtitle is set after that.
        super.init();
        getSupportActionBar().setSubtitle(getIntent().getStringExtra("investorName"));
    }

    @Override
    protected String getService() {
        return URLConstants.PORTFOLIO;
    }

    @Override
    protected String getScreenTitle() {
        return "Asset Allocation";
    }

    @Override
    protected void bindRow(JSONObject row, TextView tvTitle, TextView tvDetail) {
        tvTitle.setText(row.optString("asset_type"));
        // perc is shown as the server sends it, not recomputed; for example, perc "42.1" ends the
        // detail text with "(42.1%)".
        tvDetail.setText("₹ " + Utility.currencyFormat(row.optDouble("currval")) + " (" + row.optString("perc") + "%)");
    }
}
