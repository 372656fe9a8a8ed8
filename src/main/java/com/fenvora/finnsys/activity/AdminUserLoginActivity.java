/*
 * Signs an admin in: login() checks both fields and the network, then posts log, pwd and svc
 * through RestClient.callAdminService, and the anonymous callback handles the reply. A reply with
 * code 1 stores the typed user name and password and the reply's agent_id in SessionUtil, then
 * goes to home; any other code shows the reply's msg. The progress dialog opened before the call
 * is dismissed on each of the three callback paths.
 */
package com.fenvora.finnsys.activity;

import android.os.Bundle;
import android.text.TextUtils;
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
import com.fenvora.finnsys.common.URLConstants;
import com.fenvora.finnsys.common.Utility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The admin sign-in: on success it stores the admin's user name, password and agent id, and
 * opens the home.
 */
public class AdminUserLoginActivity extends AppCompatActivity {

    /**
     * Bound in onCreate and read only when the proceed button is tapped, so the values sent are
     * the ones present at that moment.
     */
    private EditText etUserName, etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_user_login);

        ((TextView) findViewById(R.id.tvCompanyName)).setText(SessionUtil.getValueForKey(this, "COMPANY_NAME"));
        etUserName = findViewById(R.id.etUserName);
        etPassword = findViewById(R.id.etPassword);

        findViewById(R.id.rlProceed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        // The user name is trimmed, so "  admin " is sent as "admin" and spaces alone count as
        // empty; the password is not trimmed, so its spaces are sent as typed.
        final String userName = etUserName.getText().toString().trim();
        final String password = etPassword.getText().toString();
        // Each failed check returns before the network test, so no dialog is shown and no request
        // goes out.
        if (TextUtils.isEmpty(userName)) {
            Toast.makeText(this, "Please enter your user name.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, "Please enter your password.", Toast.LENGTH_SHORT).show();
            return;
        }

        // When offline only a toast is shown and no dialog is opened, so there is nothing to
        // dismiss.
        if (NetworkUtil.isConnectedToInternet(this)) {

            Utility.showProgressDialog(this);

            Map<String, Object> mapParam = new HashMap<>();
            mapParam.put("log", userName);
            mapParam.put("pwd", password);
            mapParam.put("svc", URLConstants.LOGIN);

            // userName and password are final so the callback can capture them; the session later
            // gets these typed values, not anything the server echoes.
            RestClient.callAdminService(this, mapParam, new GenericCallBackWrapper<String>(this, new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    Utility.dismissProgressDialog();
                    if (response.body() != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.body());
                            // getInt throws JSONException when "code" is missing or not a number;
                            // that lands in the catch below, which only logs.
                            if (jsonObject.getInt("code") == 1) {
                                SessionUtil.saveValueForKey(AdminUserLoginActivity.this, "admin_username", userName);
                                SessionUtil.saveValueForKey(AdminUserLoginActivity.this, "admin_password", password);
                                // optString yields an empty string when agent_id is absent, so the
                                // login still succeeds and an empty id is stored.
                                SessionUtil.saveValueForKey(AdminUserLoginActivity.this, "agent_id", jsonObject.optString("agent_id"));
                                Utility.goToHome(AdminUserLoginActivity.this);
                            } else {
                                Toast.makeText(AdminUserLoginActivity.this, jsonObject.optString("msg"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            // A body that is not JSON closes the dialog but shows no message and
                            // keeps the user on this screen.
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onResponseError() {
                    // Closes only the dialog; this callback shows nothing of its own.
                    Utility.dismissProgressDialog();
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    Toast.makeText(AdminUserLoginActivity.this, getString(R.string.generic_error),
                            Toast.LENGTH_LONG).show();
                }
            }));
        } else {
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

}
