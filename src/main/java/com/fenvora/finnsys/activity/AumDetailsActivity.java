/*
 * Shows an advisor's AUM, SIP, STP and client figures by firing three separate admin-service
 * requests when the screen opens. init binds the labels and spinners, fills the investor name from
 * session, then starts getAUMDetails, getSIPSTP and getTxnAccountStatus one after another. Each
 * request builds its own parameter map from session values and posts it through
 * RestClient.callAdminService. On a reply whose "code" is 1, each handler hides only its own
 * spinners and fills only its own labels, so no reply depends on another. init must run after
 * setContentView, because every view lookup needs the inflated layout.
 */
package com.fenvora.finnsys.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class AumDetailsActivity extends AppCompatActivity {

    /**
     * Each figure label except tvInvestor has a matching spinner in the next field, and that
     * spinner is hidden only once the figure's value has been written.
     */
    private TextView tvInvestor, tvAUM, tvTxnId, tvClients, tvSipAmount, tvSipCount, tvStpAmount, tvStpCount;
    private ProgressBar progressAUM, progressTxnId, progressClients, progressSipAmount, progressSipCount, progressStpAmount, progressStpCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aum_details);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Turns on the up arrow; onOptionsItemSelected maps it to onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));
        init();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // android.R.id.home is the id the action bar gives the up arrow, so tapping it behaves
            // like the back key and closes this screen.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void init() {
        tvInvestor = findViewById(R.id.tvInvestor);
        tvAUM = findViewById(R.id.tvAUM);
        tvTxnId = findViewById(R.id.tvTxnId);
        tvClients = findViewById(R.id.tvClients);
        tvSipAmount = findViewById(R.id.tvSipAmount);
        tvSipCount = findViewById(R.id.tvSipCount);
        tvStpAmount = findViewById(R.id.tvStpAmount);
        tvStpCount = findViewById(R.id.tvStpCount);

        progressAUM = findViewById(R.id.progressAUM);
        progressTxnId = findViewById(R.id.progressTxnId);
        progressClients = findViewById(R.id.progressClients);
        progressSipAmount = findViewById(R.id.progressSipAmount);
        progressSipCount = findViewById(R.id.progressSipCount);
        progressStpAmount = findViewById(R.id.progressStpAmount);
        progressStpCount = findViewById(R.id.progressStpCount);

        // The investor name comes straight from session with no request, which is why it has no
        // spinner.
        tvInvestor.setText(SessionUtil.getValueForKey(AumDetailsActivity.this, "advisor_name"));

        // Each of the three calls checks connectivity on its own, so while offline the user gets
        // up to three toasts and every spinner stays visible.
        getAUMDetails();
        getSIPSTP();
        getTxnAccountStatus();
    }

    private void getAUMDetails() {
        // When offline no request is built at all, and progressAUM keeps spinning.
        if (NetworkUtil.isConnectedToInternet(AumDetailsActivity.this)) {
            Map<String, Object> params = new HashMap<>();
            params.put("log", SessionUtil.getValueForKey(AumDetailsActivity.this, "admin_username"));
            params.put("pwd", SessionUtil.getValueForKey(AumDetailsActivity.this, "admin_password"));
            // "svc" names the admin service to call; the other fixed values are sent exactly as
            // written.
            params.put("svc", "aum");
            params.put("tojson", "1");
            params.put("sort", "A");
            params.put("datasrc_id", "MI");
            params.put("agent_id", SessionUtil.getValueForKey(AumDetailsActivity.this, "agent_id"));

            RestClient.callAdminService(this, params, new GenericCallBackWrapper<>(AumDetailsActivity.this, new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, @NonNull Response<String> response) {
                    if (response.body() != null) {
                        try {
                            // A body that is not a JSON object throws JSONException, which is only
                            // logged, so the spinner stays visible with no message.
                            JSONObject jsonObject = new JSONObject(response.body().toString());
                            // getInt throws when "code" is missing, which lands in the same catch;
                            // codes other than 1 and 0 are ignored without any message.
                            if (jsonObject.getInt("code") == 1) {
                                progressAUM.setVisibility(View.GONE);
                                // optDouble returns 0 when tot_aum is missing or not numeric, so
                                // the label shows currencySuffixFormat(0) instead of failing.
                                tvAUM.setText(Utility.currencySuffixFormat(jsonObject.optDouble("tot_aum", 0)));

                            } else if (jsonObject.getInt("code") == 0) {
                                // On code 0 the spinner is left running beside the error toast.
                                Toast.makeText(AumDetailsActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Left empty, so an error reply changes nothing on screen and the spinner keeps
                // running.
                @Override
                public void onResponseError() {
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    // A transport failure shows the generic error but does not hide the spinner.
                    Toast.makeText(AumDetailsActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                }
            }));
        } else {
            Toast.makeText(AumDetailsActivity.this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }


    private void getSIPSTP() {
        if (NetworkUtil.isConnectedToInternet(AumDetailsActivity.this)) {
            Map<String, Object> params = new HashMap<>();
            params.put("log", SessionUtil.getValueForKey(AumDetailsActivity.this, "admin_username"));
            params.put("pwd", SessionUtil.getValueForKey(AumDetailsActivity.this, "admin_password"));
            params.put("svc", "adminsipstp");
            params.put("tojson", "1");
            params.put("agent_id", SessionUtil.getValueForKey(AumDetailsActivity.this, "agent_id"));

            RestClient.callAdminService(this, params, new GenericCallBackWrapper<>(AumDetailsActivity.this, new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, @NonNull Response<String> response) {
                    if (response.body() != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.body().toString());
                            if (jsonObject.getInt("code") == 1) {
                                // When "results" is absent, all four SIP/STP spinners stay visible
                                // and no message is shown.
                                JSONObject jsonObjectResult = jsonObject.optJSONObject("results");
                                if (jsonObjectResult != null) {
                                    // All four spinners are hidden as soon as results exists, even
                                    // if "sip" or "stp" is missing; a missing block leaves its
                                    // labels with their layout text.
                                    progressSipAmount.setVisibility(View.GONE);
                                    progressSipCount.setVisibility(View.GONE);
                                    progressStpAmount.setVisibility(View.GONE);
                                    progressStpCount.setVisibility(View.GONE);

                                    JSONObject jsonObjectSip = jsonObjectResult.optJSONObject("sip");
                                    if (jsonObjectSip != null) {
                                        // optString gives "" for a missing "txn", which blanks the
                                        // count label; a missing "amt" is formatted as 0.
                                        tvSipCount.setText(jsonObjectSip.optString("txn"));
                                        tvSipAmount.setText(Utility.currencySuffixFormat(jsonObjectSip.optDouble("amt", 0)));
                                    }

                                    // Handled exactly like the SIP block, writing to the STP
                                    // labels.
                                    JSONObject jsonObjectStp = jsonObjectResult.optJSONObject("stp");
                                    if (jsonObjectStp != null) {
                                        tvStpCount.setText(jsonObjectStp.optString("txn"));
                                        tvStpAmount.setText(Utility.currencySuffixFormat(jsonObjectStp.optDouble("amt", 0)));
                                    }
                                }
                            } else if (jsonObject.getInt("code") == 0) {
                                Toast.makeText(AumDetailsActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onResponseError() {
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Toast.makeText(AumDetailsActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                }
            }));
        } else {
            Toast.makeText(AumDetailsActivity.this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    private void getTxnAccountStatus() {
        if (NetworkUtil.isConnectedToInternet(AumDetailsActivity.this)) {
            Map<String, Object> params = new HashMap<>();
            params.put("log", SessionUtil.getValueForKey(AumDetailsActivity.this, "admin_username"));
            params.put("pwd", SessionUtil.getValueForKey(AumDetailsActivity.this, "admin_password"));
            // Reply supplies both the client count and the count of clients with a transaction
            // account, which is why two spinners are cleared together below.
            params.put("svc", "txnacstatus");
            params.put("tojson", "1");
            params.put("sort", "A");
            params.put("agent_id", SessionUtil.getValueForKey(AumDetailsActivity.this, "agent_id"));

            RestClient.callAdminService(this, params, new GenericCallBackWrapper<>(AumDetailsActivity.this, new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, @NonNull Response<String> response) {
                    if (response.body() != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.body().toString());
                            if (jsonObject.getInt("code") == 1) {
                                JSONObject jsonObjectResult = jsonObject.optJSONObject("results");
                                if (jsonObjectResult != null) {
                                    progressTxnId.setVisibility(View.GONE);
                                    progressClients.setVisibility(View.GONE);
                                    
                                    // "-" is shown when either key is missing, so a partial result
                                    // still clears both spinners.
                                    tvClients.setText(jsonObjectResult.optString("total_inv_count", "-"));
                                    tvTxnId.setText(jsonObjectResult.optString("total_inv_with_txn_acs", "-"));
                                }
                            } else if (jsonObject.getInt("code") == 0) {
                                Toast.makeText(AumDetailsActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onResponseError() {
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Toast.makeText(AumDetailsActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                }
            }));
        } else {
            Toast.makeText(AumDetailsActivity.this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }
}
