/*
 * Lets the user pick one investor from a list passed in by the previous screen, then completes
 * login for that investor. onCreate shows advisor details from session, parses the "userData"
 * extra's "results" array into userArray and lists it with UsersAdapter. Tapping a row stores its
 * index in selectedRadioIndex and redraws the list so only that row shows a tick. The proceed
 * button sends that row's invid, together with the phoneNumber and otp extras, to
 * RestClient.callLogin. A successful reply is written to session, and this screen is replaced by
 * AccountActivity.
 */
package com.fenvora.finnsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class ChooseUserActivity extends AppCompatActivity {

    private TextView tvAdvisorName, tvAddress, tvEmail, tvWebsite, tvMobile;
    /**
     * Parsed "results" array shared by the adapter and the proceed handler; it stays null if
     * parsing fails.
     */
    private JSONArray userArray;
    /**
     * -1 means no row chosen; only a row tap changes it, and both binding and proceed read it.
     */
    private int selectedRadioIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Config flags choose between two layouts, and both must contain every id looked up
        // below.
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI)
            setContentView(R.layout.activity_choose_user);
        else
            setContentView(R.layout.custom_activity_choose_user);

        // Some ids come from com.fenvora.finnboard.R rather than the app's R; they must still
        // exist in whichever layout was inflated, or the setText calls below fail.
        tvAdvisorName = findViewById(com.fenvora.finnboard.R.id.tvAdvisorName);
        tvAddress = findViewById(R.id.tvAddress);
        tvEmail = findViewById(com.fenvora.finnboard.R.id.tvEmail);
        tvWebsite = findViewById(R.id.tvWebsite);
        tvMobile = findViewById(com.fenvora.finnboard.R.id.tvMobile);

        tvAdvisorName.setText(SessionUtil.getValueForKey(ChooseUserActivity.this, "advisor_name"));
        tvAddress.setText(SessionUtil.getValueForKey(ChooseUserActivity.this, "advisor_address"));
        tvEmail.setText(SessionUtil.getValueForKey(ChooseUserActivity.this, "advisor_email"));
        tvWebsite.setText(SessionUtil.getValueForKey(ChooseUserActivity.this, "advisor_website"));
        tvMobile.setText(SessionUtil.getValueForKey(ChooseUserActivity.this, "advisor_mobile"));

        JSONObject jsonObject = null;

        try {
            // If the extra is not valid JSON, or has no "results" array, the exception is only
            // logged.
            jsonObject = new JSONObject(getIntent().getStringExtra("userData"));
            userArray = jsonObject.getJSONArray("results");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The list and proceed button are wired only when the extra parsed as an object; otherwise
        // the screen shows just the advisor details.
        if (jsonObject != null) {
            RecyclerView userList = findViewById(R.id.userList);
            userList.setHasFixedSize(true);
            userList.setLayoutManager(new LinearLayoutManager(ChooseUserActivity.this));
            userList.setAdapter(new UsersAdapter());

            findViewById(com.fenvora.finnboard.R.id.rlProceed).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With the third row tapped, selectedRadioIndex is 2, so the invid of
                    // userArray element 2 is sent.
                    if (selectedRadioIndex != -1) {
                        try {
                            String investorId = userArray.getJSONObject(selectedRadioIndex).getString("invid");
                            selectUser(investorId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(ChooseUserActivity.this, "Please select at least one user to proceed", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    private void selectUser(String investorId) {
        if (NetworkUtil.isConnectedToInternet(ChooseUserActivity.this)) {
            Utility.showProgressDialog(ChooseUserActivity.this);
            Map<String, Object> params = new HashMap<>();
            params.put("mob", getIntent().getStringExtra("phoneNumber"));
            params.put("otp", getIntent().getStringExtra("otp"));
            // The device fields are fixed literals apart from "did", which carries the Firebase
            // token from Utility.
            params.put("dtyp", "A");
            params.put("dver", "1.1.9");
            params.put("dbn", 11);
            params.put("did", Utility.getFirebaseToken(ChooseUserActivity.this));
            params.put("invid", investorId);
            RestClient.callLogin(this, params, new GenericCallBackWrapper<>(ChooseUserActivity.this, new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, @NonNull Response<String> response) {
                    if (response.body() != null) {
                        try {
                            String responseData = response.body().toString();
                            JSONObject jsonObject = new JSONObject(responseData);
                            if (jsonObject.getInt("code") == 1) {
                                // Only the first result is used. A missing invid, usr, pwd or
                                // kycstat throws partway, which keeps any keys already saved and
                                // skips navigation.
                                JSONObject resultObject = jsonObject.getJSONArray("results").getJSONObject(0);
                                SessionUtil.saveValueForKey(ChooseUserActivity.this, "individualPortfolioView", Boolean.toString(true));
                                SessionUtil.saveValueForKey(ChooseUserActivity.this, "investorId", resultObject.getString("invid"));
                                SessionUtil.saveValueForKey(ChooseUserActivity.this, "username", resultObject.getString("usr"));
                                SessionUtil.saveValueForKey(ChooseUserActivity.this, "password", resultObject.getString("pwd"));
                                SessionUtil.saveValueForKey(ChooseUserActivity.this, "kyc_stat", resultObject.getString("kycstat"));
                                // "-" marks an absent name; a real name is also saved with a
                                // suffix, e.g. "A" becomes "A (Group Head)" as the current
                                // selected user.
                                if (!"-".equalsIgnoreCase(resultObject.getString("invname"))){
                                    SessionUtil.saveValueForKey(ChooseUserActivity.this, "investorName", resultObject.getString("invname"));
                                    SessionUtil.saveValueForKey(ChooseUserActivity.this, "current_selected_user", resultObject.getString("invname") + " (Group Head)");
                                }
                                if (!"-".equalsIgnoreCase(resultObject.getString("invemail")))
                                    SessionUtil.saveValueForKey(ChooseUserActivity.this, "investorEmail", resultObject.getString("invemail"));
                                // invdob is saved only when it is non-blank after trimming, but
                                // getString still throws if the key is missing.
                                if (!TextUtils.isEmpty(resultObject.getString("invdob").trim()))
                                    SessionUtil.saveValueForKey(ChooseUserActivity.this, "investorDob", resultObject.getString("invdob"));
                                // optString lets a missing PAN pass without throwing; a blank or
                                // "-" PAN is not saved.
                                if (!TextUtils.isEmpty(resultObject.optString("invpan", "").trim()) && !resultObject.optString("invpan", "").equalsIgnoreCase("-"))
                                    SessionUtil.saveValueForKey(ChooseUserActivity.this, "pan", resultObject.getString("invpan"));
                                SessionUtil.saveValueForKey(ChooseUserActivity.this, "mobile", getIntent().getStringExtra("phoneNumber"));
                                Intent intent = new Intent(ChooseUserActivity.this, AccountActivity.class);
                                // "FROM" tells AccountActivity it was opened by the login flow,
                                // and finish removes this screen from the back stack.
                                intent.putExtra("FROM", "LOGIN_FLOW");
                                startActivity(intent);
                                finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Runs after every response, including parse errors and codes other than 1,
                    // which otherwise produce no message.
                    Utility.dismissProgressDialog();
                }

                @Override
                public void onResponseError() {
                    Utility.dismissProgressDialog();
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Toast.makeText(ChooseUserActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    Utility.dismissProgressDialog();
                }
            }));
        } else {
            Toast.makeText(ChooseUserActivity.this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    private class UsersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int HEADER_VIEW = 0;
        private static final int ITEM_VIEW = 1;

        @Override
        public int getItemCount() {
            // One row per result; getItemViewType returns ITEM_VIEW for every position, so every
            // row is bound as a UserViewHolder.
            return userArray.length();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v;
            if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI)
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_list, parent, false);
            else
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_item_user_list, parent, false);
            return new UserViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof UserViewHolder) {
                UserViewHolder userViewHolder = (UserViewHolder) holder;
                try {
                    JSONObject jsonObject = userArray.getJSONObject(position);
                    userViewHolder.userName.setText(jsonObject.getString("invname"));
                    // Both branches are needed because recycled rows keep their old tick
                    // visibility.
                    if (selectedRadioIndex == position)
                        userViewHolder.imgTick.setVisibility(View.VISIBLE);
                    else
                        userViewHolder.imgTick.setVisibility(View.GONE);

                    userViewHolder.rlMain.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Uses the position captured at bind time; notifyDataSetChanged
                            // rebinds every row, which clears the previous row's tick.
                            selectedRadioIndex = position;
                            notifyDataSetChanged();
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            return ITEM_VIEW;
        }

        public class HeaderViewHolder extends RecyclerView.ViewHolder {

            public HeaderViewHolder(@NonNull View itemView) {
                super(itemView);
            }
        }

        public class UserViewHolder extends RecyclerView.ViewHolder {
            private TextView userName;
            private RelativeLayout rlMain;
            private ImageView imgTick;

            public UserViewHolder(@NonNull View itemView) {
                super(itemView);
                userName = itemView.findViewById(R.id.userName);
                rlMain = itemView.findViewById(R.id.rlMain);
                imgTick = itemView.findViewById(R.id.imgTick);
            }
        }
    }
}
