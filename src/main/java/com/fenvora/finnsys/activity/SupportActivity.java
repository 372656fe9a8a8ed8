/*
 * Sends the current investor's message to the advisor. The proceed button requires a subject and a
 * message, then sendMessage() posts them with the stored credentials, invid and the MAIL_TO_ADMIN
 * svc. On a parsed reply the msg is shown whatever the code, and code 1 also clears both fields,
 * so a second tap fails the checks until new text is typed. The progress dialog closes on every
 * callback path.
 */
package com.fenvora.finnsys.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.URLConstants;
import com.fenvora.finnsys.common.Utility;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Sends the current investor's subject and message to the advisor ("mailtoadmin").
 */
public class SupportActivity extends BaseActivity {

    /**
     * Read through getEditText() at tap time for the checks and again in sendMessage for the
     * request.
     */
    private TextInputLayout inputSubject;
    private TextInputLayout inputMessage;

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_support;
    }

    @Override
    public void init() {
        setTitle("Support");
        inputSubject = findViewById(R.id.inputSubject);
        inputMessage = findViewById(R.id.inputMessage);
        findViewById(R.id.rlProceed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isEmpty checks the raw text without trimming, so a subject of spaces alone
                // passes and is sent.
                if (TextUtils.isEmpty(inputSubject.getEditText().getText())) {
                    Toast.makeText(SupportActivity.this, "Subject is required.", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(inputMessage.getEditText().getText())) {
                    Toast.makeText(SupportActivity.this, "Message is required.", Toast.LENGTH_SHORT).show();
                    return;
                }
                sendMessage();
            }
        });
    }

    private void sendMessage() {
        // When offline only a toast is shown; no dialog opens and the typed text stays.
        if (NetworkUtil.isConnectedToInternet(this)) {
            Map<String, Object> requestBody = new HashMap<>();
            requestBody.put("log", SessionUtil.getValueForKey(this, "username"));
            requestBody.put("pwd", SessionUtil.getValueForKey(this, "password"));
            requestBody.put("svc", URLConstants.MAIL_TO_ADMIN);
            requestBody.put("invid", Utility.getCurrentInvestorId(this));
            // Subject and message are sent exactly as typed, untrimmed.
            requestBody.put("subject", inputSubject.getEditText().getText().toString());
            requestBody.put("msg", inputMessage.getEditText().getText().toString());
            // The dialog opens just before the call, after the request map is built.
            Utility.showProgressDialog(this);
            RestClient.callService(this, requestBody, new GenericCallBackWrapper(this, new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    Utility.dismissProgressDialog();
                    if (response.body() != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.body().toString());
                            if (jsonObject.getInt("code") == 1) {
                                // Cleared only on code 1; any other code keeps the text so the
                                // user can send it again.
                                inputSubject.getEditText().setText("");
                                inputMessage.getEditText().setText("");
                            }
                            Toast.makeText(SupportActivity.this, jsonObject.optString("msg"), Toast.LENGTH_LONG).show();
                        } catch (JSONException e) {
                            // A body that is not JSON only logs: no toast appears and both fields
                            // keep their text.
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    Toast.makeText(SupportActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onResponseError() {
                    // Only the dialog closes; the fields keep their text.
                    Utility.dismissProgressDialog();
                }
            }));
        } else {
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }
}
