/*
 * Edits the current investor's profile. init() fills five fields from SessionUtil and wires the
 * proceed button, which checks the name and email before updateProfile() posts all five values
 * with the stored credentials and invid. On a parsed reply the msg is shown; with code 1 the sent
 * values are written back under the keys they were read from, plus current_selected_user, and the
 * screen closes. The progress dialog is dismissed on every callback path.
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
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Edits the investor's stored name, email, mobile, PAN and date of birth ("updateinvestor"). On
 * success the new values replace the session ones and the screen closes.
 */
public class EditProfileActivity extends BaseActivity {

    /**
     * Each layout is reached through getEditText(), which returns the EditText it wraps; reads and
     * writes all go through that call.
     */
    private TextInputLayout inputName;
    private TextInputLayout inputEmail;
    private TextInputLayout inputMobile;
    private TextInputLayout inputPan;
    private TextInputLayout inputDob;

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_edit_profile;
    }

    @Override
    public void init() {
        setTitle("Edit Profile");
        inputName = findViewById(R.id.inputName);
        inputEmail = findViewById(R.id.inputEmail);
        inputMobile = findViewById(R.id.inputMobile);
        inputPan = findViewById(R.id.inputPan);
        inputDob = findViewById(R.id.inputDob);

        // Prefilled from the same session keys that a successful update overwrites, so the next
        // visit shows the saved values.
        inputName.getEditText().setText(SessionUtil.getValueForKey(this, "investorName"));
        inputEmail.getEditText().setText(SessionUtil.getValueForKey(this, "investorEmail"));
        inputMobile.getEditText().setText(SessionUtil.getValueForKey(this, "mobile"));
        inputPan.getEditText().setText(SessionUtil.getValueForKey(this, "pan"));
        inputDob.getEditText().setText(SessionUtil.getValueForKey(this, "investorDob"));

        findViewById(R.id.rlProceed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the name and email are checked; mobile, PAN and date of birth are sent as
                // typed, and they may be empty.
                if (TextUtils.isEmpty(inputName.getEditText().getText())) {
                    Toast.makeText(EditProfileActivity.this, "Name is required.", Toast.LENGTH_SHORT).show();
                    return;
                }
                Pattern pattern = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
                if (!pattern.matcher(inputEmail.getEditText().getText()).matches()) {
                    Toast.makeText(EditProfileActivity.this, "Please enter a valid email address.", Toast.LENGTH_SHORT).show();
                    return;
                }
                updateProfile();
            }
        });
    }

    private void updateProfile() {
        if (NetworkUtil.isConnectedToInternet(this)) {
            // Read into finals before the call so the callback saves exactly what was sent, even
            // if the fields change while the request is running.
            final String name = inputName.getEditText().getText().toString();
            final String email = inputEmail.getEditText().getText().toString();
            final String mobile = inputMobile.getEditText().getText().toString();
            final String pan = inputPan.getEditText().getText().toString();
            final String dob = inputDob.getEditText().getText().toString();

            Map<String, Object> requestBody = new HashMap<>();
            // The investor credentials come from the "username" and "password" session keys, not
            // the admin_ keys that the admin sign-in writes.
            requestBody.put("log", SessionUtil.getValueForKey(this, "username"));
            requestBody.put("pwd", SessionUtil.getValueForKey(this, "password"));
            requestBody.put("svc", URLConstants.UPDATE_INVESTOR);
            requestBody.put("invid", Utility.getCurrentInvestorId(this));
            requestBody.put("invname", name);
            requestBody.put("invemail", email);
            requestBody.put("mobile", mobile);
            requestBody.put("pan", pan);
            requestBody.put("invdob", dob);
            Utility.showProgressDialog(this);
            RestClient.callService(this, requestBody, new GenericCallBackWrapper(this, new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    Utility.dismissProgressDialog();
                    if (response.body() != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.body().toString());
                            // The toast comes before the code check, so the server's msg appears
                            // on success and on failure.
                            Toast.makeText(EditProfileActivity.this, jsonObject.optString("msg"), Toast.LENGTH_LONG).show();
                            if (jsonObject.getInt("code") == 1) {
                                SessionUtil.saveValueForKey(EditProfileActivity.this, "investorName", name);
                                // current_selected_user is given the new name as well, which keeps
                                // it equal to investorName.
                                SessionUtil.saveValueForKey(EditProfileActivity.this, "current_selected_user", name);
                                SessionUtil.saveValueForKey(EditProfileActivity.this, "investorEmail", email);
                                SessionUtil.saveValueForKey(EditProfileActivity.this, "mobile", mobile);
                                SessionUtil.saveValueForKey(EditProfileActivity.this, "pan", pan);
                                SessionUtil.saveValueForKey(EditProfileActivity.this, "investorDob", dob);
                                // The screen closes only on code 1; on any other code the typed
                                // values stay for another try.
                                finish();
                            }
                        } catch (JSONException e) {
                            // A body that is not JSON, or one with no numeric code, only logs; the
                            // dialog is already closed and the screen stays open.
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    Toast.makeText(EditProfileActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onResponseError() {
                    Utility.dismissProgressDialog();
                }
            }));
        } else {
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }
}
