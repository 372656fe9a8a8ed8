/*
 * Fills a scheme detail screen entirely from intent extras. Picasso loads the AMC logo from the
 * URL that Utility builds from amcId, and the text extras go into their views. The change row is
 * shown only when that extra exists, and the risk label gets a color for its level.
 */
package com.fenvora.finnsys.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.Utility;
import com.squareup.picasso.Picasso;

/**
 * Shows the scheme its caller passes in the extras.
 */
public class SchemeDetailActivity extends BaseActivity {

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_scheme_detail;
    }

    @Override
    public void init() {
        setTitle("Scheme Details");
        // Picasso loads the image in the background and sets it on imgAmc when it arrives; the
        // rest of init() does not wait for it.
        Picasso.with(this).load(Utility.getImageUrl(getIntent().getStringExtra("amcId"))).into((ImageView) findViewById(R.id.imgAmc));
        ((TextView) findViewById(R.id.tvSchemeName)).setText(getIntent().getStringExtra("schemeName"));
        ((TextView) findViewById(R.id.tvAssetType)).setText(getIntent().getStringExtra("assetType"));
        ((TextView) findViewById(R.id.tvSchemeType)).setText(getIntent().getStringExtra("schemeType"));
        ((TextView) findViewById(R.id.tvNav)).setText(getIntent().getStringExtra("nav"));
        ((TextView) findViewById(R.id.tvNavDate)).setText(getIntent().getStringExtra("navDate"));
        ((TextView) findViewById(R.id.tvSid)).setText(getIntent().getStringExtra("sid"));
        // The callers leave "change" out when the scheme has none.
        if (getIntent().hasExtra("change")) {
            ((TextView) findViewById(R.id.tvChange)).setText(getIntent().getStringExtra("change"));
            // This is the only place that sets llChange's visibility.
            findViewById(R.id.llChange).setVisibility(View.VISIBLE);
        }

        // riskName is shown as passed in, even when it matches none of the levels below.
        String riskProfile = getIntent().getStringExtra("riskName");
        TextView tvRiskName = findViewById(R.id.tvRiskName);
        tvRiskName.setText(riskProfile);
        // Comparing from the literal means a null riskName matches no level, and "High" or "HIGH"
        // still match; each of the five levels has its own color resource, and any other text
        // keeps the view's default color.
        if ("low".equalsIgnoreCase(riskProfile)) {
            tvRiskName.setTextColor(getResources().getColor(R.color.color_008C45));
        } else if ("moderately low".equalsIgnoreCase(riskProfile)) {
            tvRiskName.setTextColor(getResources().getColor(R.color.ADBD1B));
        } else if ("moderate".equalsIgnoreCase(riskProfile)) {
            tvRiskName.setTextColor(getResources().getColor(R.color.F0C600));
        } else if ("moderately high".equalsIgnoreCase(riskProfile)) {
            tvRiskName.setTextColor(getResources().getColor(R.color.FF9600));
        } else if ("high".equalsIgnoreCase(riskProfile)) {
            tvRiskName.setTextColor(getResources().getColor(R.color.FF000B));
        }
    }
}
