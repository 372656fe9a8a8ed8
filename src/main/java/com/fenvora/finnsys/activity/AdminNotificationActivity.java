/*
 * Lists the user's notifications in a RecyclerView. onCreate picks the layout from the Config
 * flags, sets up the toolbar and an adapter over an empty array, then calls fetchNotifications
 * once. That call sends the "notiflist" request with any stored credentials. Code 1 replaces
 * notificationArray with "results" and refreshes the adapter; code 0 shows the empty message. The
 * adapter reads notificationArray directly, so that field is the only data the list draws from.
 * The add menu item opens SendNotificationActivity for the current investor.
 */
package com.fenvora.finnsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.ColorConfig;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DateUtils;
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

public class AdminNotificationActivity extends AppCompatActivity {

    /**
     * Starts as an empty array so getItemCount returns 0 before the response arrives. A later
     * response replaces it rather than appending to it.
     */
    private JSONArray notificationArray;
    private NotificationAdapter notificationAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom layouts are used only when both flags are false; the adapter applies the same
        // condition to its item layout.
        if (!Config.IS_COMMON && !Config.IS_CUSTOM_WITH_COMMON_UI) {
            setContentView(R.layout.custom_activity_notification);
        } else {
            setContentView(R.layout.activity_notification);
        }

        getSupportActionBar().setTitle("Notifications");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));

        RecyclerView notificationRecycler = findViewById(R.id.notification_recycler);
        notificationRecycler.setHasFixedSize(true);
        notificationRecycler.setLayoutManager(new LinearLayoutManager(this));
        notificationArray = new JSONArray();
        notificationAdapter = new NotificationAdapter();
        notificationRecycler.setAdapter(notificationAdapter);

        // Fetching happens only in onCreate. Notifications sent from SendNotificationActivity
        // therefore show up only when this activity is created again.
        fetchNotifications();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_add) {
            Intent intent = new Intent(this, SendNotificationActivity.class);
            // The current investor id is passed as "inv_id" for the send screen.
            intent.putExtra("inv_id", Utility.getCurrentInvestorId(this));
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add, menu);
        return true;
    }

    private void fetchNotifications() {
        if (NetworkUtil.isConnectedToInternet(this)) {
            Map<String, Object> requestBody = new HashMap<>();
            // Credentials are added only when the session has them; otherwise the request goes
            // without "log" or "pwd".
            if (SessionUtil.hasKey(this, "username"))
                requestBody.put("log", SessionUtil.getValueForKey(this, "username"));
            if (SessionUtil.hasKey(this, "password"))
                requestBody.put("pwd", SessionUtil.getValueForKey(this, "password"));
            requestBody.put("svc", "notiflist");
            RestClient.callService(this, requestBody, new GenericCallBackWrapper(this, new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    // A null body is ignored, so the progress indicator stays visible.
                    if (response.body() != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.body().toString());
                            // A code other than 0 or 1 shows neither the list nor the empty
                            // message, though the progress indicator is still hidden.
                            if (jsonObject.getInt("code") == 0) {
                                findViewById(R.id.no_notifications).setVisibility(View.VISIBLE);
                            } else if (jsonObject.getInt("code") == 1) {
                                findViewById(R.id.notification_recycler).setVisibility(View.VISIBLE);
                                // Replacing the field before notifyDataSetChanged makes the
                                // adapter's count and bindings read the new array.
                                notificationArray = jsonObject.getJSONArray("results");
                                notificationAdapter.notifyDataSetChanged();
                            }
                            // Reached only when parsing succeeds. A JSONException thrown earlier
                            // leaves the progress indicator showing.
                            findViewById(R.id.notification_progress).setVisibility(View.GONE);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    // On a network failure the user sees only a toast; the list and the progress
                    // view stay as they were.
                    Toast.makeText(AdminNotificationActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onResponseError() {

                }
            }));
        } else {
            // With no connection nothing is requested, and the list stays empty with the progress
            // indicator showing.
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * An inner class, so it reads the activity's current notificationArray on every count and
     * bind.
     */
    private class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {

        @Override
        public int getItemCount() {
            return notificationArray.length();
        }

        @Override
        public NotificationViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = null;
            // Item layouts follow the same flag test as the activity layout: common items when
            // either flag is set, custom items otherwise.
            if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
                view = LayoutInflater.from(viewGroup.getContext()).
                        inflate(R.layout.item_notification, viewGroup, false);
            } else {
                view = LayoutInflater.from(viewGroup.getContext()).
                        inflate(R.layout.custom_item_notification, viewGroup, false);
            }

            return new NotificationViewHolder(view);
        }

        @Override
        public void onBindViewHolder(NotificationViewHolder notificationViewHolder, int i) {
            try {
                JSONObject jsonObject = notificationArray.getJSONObject(i);
                // An "isread" of 0 marks an unread item. Unread items end with the primary colour
                // title and a darker body. Read items get a black title, a grey body and, in the
                // custom UI, a grey icon.
                if (jsonObject.getInt("isread") == 0) {
                    notificationViewHolder.title.setTextColor(ContextCompat.getColor(AdminNotificationActivity.this, R.color.color_999));
                    if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
                        notificationViewHolder.icon.setImageResource(R.drawable.ic_inbox);
                    } else {
                        notificationViewHolder.icon.setImageResource(R.drawable.custom_ic_notification);
                    }

                    notificationViewHolder.title.setTextColor(ContextCompat.getColor(AdminNotificationActivity.this, ColorConfig.PRIMARY_COLOR));
                    notificationViewHolder.body.setTextColor(ContextCompat.getColor(AdminNotificationActivity.this, R.color.color_404040));
                } else {
                    notificationViewHolder.title.setTextColor(ContextCompat.getColor(AdminNotificationActivity.this, R.color.black));
                    if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
                        notificationViewHolder.icon.setImageResource(R.drawable.ic_inbox);
                    } else {
                        notificationViewHolder.icon.setImageResource(R.drawable.custom_ic_notification_grey);
                    }

                    notificationViewHolder.body.setTextColor(ContextCompat.getColor(AdminNotificationActivity.this, R.color.color_999));
                }

                // Consecutive items with the same "senton" share one date header, shown only on
                // the first of them. The comparison ignores case and depends on the server's
                // order. A valid "dd-MMM-yyyy" value is shown as "E dd MMM yyyy", which adds the
                // weekday. The header is made visible again each time because recycled holders may
                // have it hidden.
                if (DateUtils.isValidDate(jsonObject.optString("senton"), "dd-MMM-yyyy")) {
                    notificationViewHolder.tvDate.setVisibility(View.VISIBLE);
                    if (i == 0) {
                        notificationViewHolder.tvDate.setText(DateUtils.changeDateFormat(jsonObject.optString("senton"), "dd-MMM-yyyy", "E dd MMM yyyy"));
                    } else {
                        JSONObject previousObject = notificationArray.getJSONObject(i - 1);
                        if (!jsonObject.optString("senton").equalsIgnoreCase(previousObject.optString("senton"))) {
                            notificationViewHolder.tvDate.setText(DateUtils.changeDateFormat(jsonObject.optString("senton"), "dd-MMM-yyyy", "E dd MMM yyyy"));
                        } else {
                            notificationViewHolder.tvDate.setVisibility(View.GONE);
                        }
                    }
                } else {
                    notificationViewHolder.tvDate.setVisibility(View.GONE);
                }

                // The title is always the app name; the body comes from the item, and the time
                // view shows the raw "senton" text.
                notificationViewHolder.title.setText(R.string.app_name);
                notificationViewHolder.body.setText(jsonObject.optString("body"));
                notificationViewHolder.tvTime.setText(jsonObject.optString("senton"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Caches the row's views once per holder. The date view's id comes from the
         * com.fenvora.finnboard R class.
         */
        public class NotificationViewHolder extends RecyclerView.ViewHolder {
            protected TextView title;
            protected TextView body;
            protected ImageView icon;
            private TextView tvDate, tvTime;

            public NotificationViewHolder(View itemView) {
                super(itemView);
                this.title = itemView.findViewById(R.id.notification_title);
                this.body = itemView.findViewById(R.id.notification_body);
                this.icon = itemView.findViewById(R.id.imgView);
                this.tvDate = itemView.findViewById(com.fenvora.finnboard.R.id.tvDate);
                this.tvTime = itemView.findViewById(R.id.tvTime);
            }
        }
    }

}
