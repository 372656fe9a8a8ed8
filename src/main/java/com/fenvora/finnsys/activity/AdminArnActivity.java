/*
 * Takes an ARN typed by an administrator, checks that it is digits with at most one decimal part,
 * and sends it to the server through RestClient.callWrapper. When the reply parses as JSON, the
 * ARN is stored in the session under two keys and AdminConfirmArnActivity opens with the reply as
 * its "json" extra. A separate underlined text link opens ImportanceOfAdvisorActivity.
 */
package com.fenvora.finnsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class AdminArnActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_arn);

        // The proceed button is the only entry into the lookup flow; getARNInfo does validation,
        // the connectivity check and the request in that order.
        findViewById(com.fenvora.finnboard.R.id.rlProceed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getARNInfo();
            }
        });

        TextView tvNoAdvisorDetails = findViewById(R.id.tvNoAdvisorDetails);
        // The underline span covers the whole current text, from index 0 to its length, so the
        // entire label looks like a link.
        SpannableString spanString = new SpannableString(tvNoAdvisorDetails.getText().toString());
        UnderlineSpan underlineSpan = new UnderlineSpan();
        spanString.setSpan(underlineSpan, 0, tvNoAdvisorDetails.getText().toString().length(), 0);
        tvNoAdvisorDetails.setText(spanString);
        tvNoAdvisorDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(AdminArnActivity.this, ImportanceOfAdvisorActivity.class));
            }
        });
    }


    /**
     * A null from getARN means validation already showed its toast, so nothing else happens; the
     * progress dialog opened below is closed in each of the three callbacks.
     */
    private void getARNInfo() {

        final String arnData = getARN();
        if (arnData != null) {
            if (NetworkUtil.isConnectedToInternet(this)) {

                Utility.showProgressDialog(this);

                RestClient.callWrapper(arnData, new GenericCallBackWrapper<String>(this, new GenericResponseInterface<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        Utility.dismissProgressDialog();
                        // With an empty body the dialog closes but no message or navigation
                        // follows; a body that is not JSON is only printed.
                        if (response.body() != null) {
                            try {
                                final JSONObject jsonObject = new JSONObject(response.body());

                                // The ARN is saved only after the reply parses, so the session
                                // keeps its previous ARN when the server answers with something
                                // else.
                                SessionUtil.saveValueForKey(AdminArnActivity.this, "arn", arnData);
                                SessionUtil.saveValueForKey(AdminArnActivity.this, "actual_arn", arnData);
                                Intent intent = new Intent(AdminArnActivity.this, AdminConfirmArnActivity.class);
                                intent.putExtra("json", jsonObject.toString());
                                startActivity(intent);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }

                    @Override
                    public void onResponseError() {
                        Utility.dismissProgressDialog();
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        Utility.dismissProgressDialog();
                        Toast.makeText(AdminArnActivity.this, getString(R.string.generic_error),
                                Toast.LENGTH_LONG).show();
                    }
                }));
            } else {
                Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns the raw text, untrimmed, so the value sent and stored is exactly what was typed.
     */
    private String getARN() {
        EditText etARN = findViewById(R.id.arn_num);
        String arn = etARN.getText().toString();
        if (isValidARN(arn)) {
            return arn;
        } else {
            Toast.makeText(this, "Please enter a valid ARN to proceed further.", Toast.LENGTH_LONG).show();
            return null;
        }
    }

    private boolean isValidARN(String arn) {
        // The regex must match the whole string: "12345" and "123.45" pass, while "", " 123",
        // "12a", ".5" and "1.2.3" fail.
        if (arn != null && !TextUtils.isEmpty(arn.trim()) && arn.matches("\\d+(?:\\.\\d+)?")) {
            return true;
        }
        return false;
    }

}
