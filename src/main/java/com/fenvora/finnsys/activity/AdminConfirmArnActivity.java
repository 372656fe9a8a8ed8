/*
 * Shows the advisor details carried in the "json" intent extra and lets the user either accept
 * them or go back. A response code of 1 fills the screen from the first entry of "result". The
 * proceed button then copies the shown values into SessionUtil, opens AdminUserLoginActivity and
 * closes the task's activities beneath it. Any other code switches to a not-found state that shows
 * the stored "actual_arn". In both cases the "not your advisor" text is underlined and simply
 * finishes this screen.
 */
package com.fenvora.finnsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.SessionUtil;
import com.squareup.picasso.Picasso;

import java.text.MessageFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class AdminConfirmArnActivity extends AppCompatActivity {

    /**
     * Views are looked up once in onCreate. The proceed handler reads their text back, so the
     * saved advisor values are exactly what was displayed.
     */
    private TextView tvAdvisorName, tvAdvisorMobile, tvAdvisorWebsite, tvAdvisorEmail, tvAdvisorAddress, tvNotYourAdvisor, tvName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_confirm_arn);

        tvAdvisorName = findViewById(R.id.company_name);
        tvAdvisorAddress = findViewById(R.id.company_address);
        tvAdvisorEmail = findViewById(R.id.email_id);
        tvAdvisorWebsite = findViewById(R.id.website);
        tvAdvisorMobile = findViewById(R.id.mobile_num);
        tvName = findViewById(R.id.name);
        tvNotYourAdvisor = findViewById(R.id.tvNotYourAdvisor);

        try {
            // A malformed extra throws JSONException, which is caught at the end of onCreate. The
            // layout then stays unfilled and neither click handler is attached.
            JSONObject jsonObject = new JSONObject(getIntent().getStringExtra("json"));
            if (jsonObject.getInt("code") == 1) {
                // Only the first element of the "result" array is used; any further entries are
                // ignored.
                JSONObject result = jsonObject.optJSONArray("result").getJSONObject(0);
                // These are final locals so the proceed listener can save them later. Each
                // getString throws if its key is absent, which aborts the rest of the setup.
                final String companyWebsite = result.getString("url");
                final String logoURL = result.getString("logo_url");
                final String companyName = result.getString("Company");

                tvAdvisorName.setText(result.getString("Company"));
                // Builds one line in the form "Address, City, State - PINcode". Proceed later
                // saves this joined text as advisor_address.
                tvAdvisorAddress.setText(result.getString("Address") + ", " + result.getString("City") + ", " + result.getString("State") + " - " + result.getString("PINcode"));
                tvAdvisorMobile.setText(result.getString("mob"));
                tvAdvisorEmail.setText(result.getString("email"));
                ImageView imgAdvisorLogo = findViewById(R.id.imgAdvisorLogo);
                // "imageUrl" wins over "logo_url". When either is non-empty, the placeholder user
                // icon and tick are hidden and Picasso loads that URL into the logo view. When
                // both are empty, the placeholders stay.
                if (!TextUtils.isEmpty(result.optString("imageUrl"))) {
                    findViewById(R.id.imgUser).setVisibility(View.GONE);
                    imgAdvisorLogo.setVisibility(View.VISIBLE);
                    Picasso.with(this).load(result.optString("imageUrl")).into(imgAdvisorLogo);
                    findViewById(R.id.imgTick).setVisibility(View.GONE);
                } else if (!TextUtils.isEmpty(result.optString("logo_url"))){
                    imgAdvisorLogo.setVisibility(View.VISIBLE);
                    findViewById(R.id.imgUser).setVisibility(View.GONE);
                    Picasso.with(this).load(result.optString("logo_url")).into(imgAdvisorLogo);
                    findViewById(R.id.imgTick).setVisibility(View.GONE);
                }
                // An empty contact hides the whole name row instead of showing a blank label.
                if (TextUtils.isEmpty(result.getString("contact"))) {
                    findViewById(R.id.llName).setVisibility(View.GONE);
                } else {
                    tvName.setText(result.getString("contact"));
                }
                tvAdvisorWebsite.setText(companyWebsite);

                // The proceed button's id comes from the com.fenvora.finnboard R class, not this
                // package's R.
                findViewById(com.fenvora.finnboard.R.id.rlProceed).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SessionUtil.saveValueForKey(AdminConfirmArnActivity.this, "COMPANY_WEBSITE", companyWebsite);
                        SessionUtil.saveValueForKey(AdminConfirmArnActivity.this, "LOGO_URL", logoURL);
                        SessionUtil.saveValueForKey(AdminConfirmArnActivity.this, "COMPANY_NAME", companyName);
                        SessionUtil.saveValueForKey(AdminConfirmArnActivity.this, "advisor_name", tvAdvisorName.getText().toString());
                        SessionUtil.saveValueForKey(AdminConfirmArnActivity.this, "advisor_address", tvAdvisorAddress.getText().toString());
                        SessionUtil.saveValueForKey(AdminConfirmArnActivity.this, "advisor_email", tvAdvisorEmail.getText().toString());
                        SessionUtil.saveValueForKey(AdminConfirmArnActivity.this, "advisor_website", tvAdvisorWebsite.getText().toString());
                        SessionUtil.saveValueForKey(AdminConfirmArnActivity.this, "advisor_mobile", tvAdvisorMobile.getText().toString());

                        Intent intent = new Intent(AdminConfirmArnActivity.this, AdminUserLoginActivity.class);
                        startActivity(intent);
                        // finishAffinity also finishes the activities below this one in the task,
                        // so pressing back from the login screen does not return here.
                        ActivityCompat.finishAffinity(AdminConfirmArnActivity.this);
                    }
                });
                // These three values are saved as soon as the details are shown, not on proceed.
                // optString lets a missing key through without aborting.
                SessionUtil.saveValueForKey(this, "GWNAME", result.optString("TXN_GW_NAME"));
                SessionUtil.saveValueForKey(this, "admin_pro", result.optString("ADMIN_PRO"));
                SessionUtil.saveValueForKey(this, "app_url_and", result.optString("APP_URL_AND"));
            } else {
                ((TextView) findViewById(R.id.tvArnError)).setText(MessageFormat.format(getString(R.string.arn_error), SessionUtil.getValueForKey(this, "actual_arn")));
                findViewById(R.id.cvNotFound).setVisibility(View.VISIBLE);
                findViewById(R.id.clDetails).setVisibility(View.GONE);
                findViewById(R.id.imgUser).setVisibility(View.GONE);
                findViewById(R.id.imgTick).setVisibility(View.GONE);
                findViewById(com.fenvora.finnboard.R.id.rlProceed).setVisibility(View.GONE);
                findViewById(R.id.cvNoArn).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tvNotYourAdvisor)).setText("Try again with different details");
            }

            // This runs after both branches, so the underline also covers the replacement text set
            // in the error case. The span runs from 0 to the full text length.
            SpannableString content = new SpannableString(tvNotYourAdvisor.getText().toString());
            content.setSpan(new UnderlineSpan(), 0, tvNotYourAdvisor.getText().toString().length(), 0);
            tvNotYourAdvisor.setText(content);
            tvNotYourAdvisor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Finishing returns to whichever screen started this one, so the user can
                    // enter different details.
                    finish();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar home arrow behaves like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
