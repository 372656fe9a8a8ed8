/*
 * Shows one lead's details from a JSON string passed as the "lead_details" extra, lets the user
 * call the lead's mobile number, and keeps a list of notes in session storage. onCreate sets up
 * the toolbar and calls init. init binds the views, parses the extra, fills the text fields and
 * status tiles, loads the saved note list with Gson and attaches the adapter. onClick either
 * places a call, asking for CALL_PHONE with request code 16 first if needed, or opens and saves
 * the note form. The adapter renders and deletes from the same eventList field, and every change
 * rewrites the whole list under one session key.
 */
package com.fenvora.finnsys.activity;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.DateUtils;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.EventModel;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LeadDetailsActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView tvInvestor, tvAddedOn, tvRiskProfile, tvPan, tvName, tvEmail, tvPhone, tvGoalCount, tvSaveEvent;
    private ImageView imgKYCStatus, imgAccountStatus, imgCartStatus;
    private EditText etEventName;
    private TextView etEventDate;
    private TextView etDescription;
    private RelativeLayout rlEvent, rlSaveEvent, rlProceed;
    private LinearLayout llKYC, llAccount, llCart;
    /**
     * Stays null when the extra is missing, empty or not valid JSON; in that case init skips all
     * field filling and the views keep their layout defaults.
     */
    private JSONObject leadDetailsObject;
    /**
     * Taken with optString and no default, so an absent "mobile" key yields an empty string, which
     * both dial paths treat as "not available".
     */
    private String mobileNumber;
    /**
     * Shared by the save handler, the adapter and the delete listener; null until a stored list is
     * loaded or the first note is saved.
     */
    private List<EventModel> eventList;
    private EventsAdapter eventsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lead_details);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));
        if (getIntent() != null) {
            getSupportActionBar().setTitle("Leads");
            getSupportActionBar().setSubtitle("Till Date");
        }
        init();
    }

    /**
     * The toolbar's up arrow acts as the back button; other items go to the default handling.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Views must be bound before the lead data is applied and before the adapter is attached,
     * because both write into these fields.
     */
    private void init() {
        tvInvestor = findViewById(R.id.tvInvestor);
        tvAddedOn = findViewById(R.id.tvAddedOn);
        tvRiskProfile = findViewById(R.id.tvRiskProfile);
        llKYC = findViewById(R.id.llKYC);
        llCart = findViewById(R.id.llCart);
        llAccount = findViewById(R.id.llAccount);
        tvPan = findViewById(R.id.tvPAN);
        tvName = findViewById(R.id.tvName);
        tvEmail = findViewById(com.fenvora.finnboard.R.id.tvEmail);
        tvPhone = findViewById(R.id.tvPhone);
        tvGoalCount = findViewById(R.id.tvGoalCount);
        etEventName = findViewById(R.id.etEventName);
        etEventDate = findViewById(R.id.etEventDate);
        etDescription = findViewById(R.id.etDescription);
        rlSaveEvent = findViewById(R.id.rlSaveEvent);
        rlProceed = findViewById(com.fenvora.finnboard.R.id.rlProceed);
        imgKYCStatus = findViewById(R.id.imgKYCStatus);
        imgAccountStatus = findViewById(R.id.imgAccountStatus);
        imgCartStatus = findViewById(R.id.imgCartStatus);
        rlEvent = findViewById(R.id.rlEvent);
        tvSaveEvent = findViewById(R.id.tvSaveEvent);
        rlSaveEvent.setOnClickListener(this);
        rlProceed.setOnClickListener(this);
        TextInputLayout inputEventDate = findViewById(R.id.inputEventDate);
        // Wires the date field to a picker dialog so the user can only set a date through the
        // picker.
        setDatePicker(inputEventDate);

        try {
            // The emptiness check keeps a null or empty extra from reaching the JSONObject
            // constructor and throwing.
            if (getIntent() != null && !TextUtils.isEmpty(getIntent().getStringExtra("lead_details"))) {
                leadDetailsObject = new JSONObject(getIntent().getStringExtra("lead_details"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (leadDetailsObject != null) {
            mobileNumber = leadDetailsObject.optString("mobile");
            tvInvestor.setText(leadDetailsObject.optString("investor_name", "-"));
            tvAddedOn.setText(leadDetailsObject.optString("date_added", "-"));
            // An empty or missing risk name shows "Not Available". The colour is chosen from the
            // displayed text, so the fallback text is also coloured.
            if (!TextUtils.isEmpty(leadDetailsObject.optString("risk_name", ""))) {
                tvRiskProfile.setText(leadDetailsObject.optString("risk_name", "Not Available"));
            } else {
                tvRiskProfile.setText("Not Available");
            }
            tvRiskProfile.setTextColor(Utility.getUserRiskProfileColor(this, tvRiskProfile.getText().toString()));
            tvPan.setText(leadDetailsObject.optString("pan", "-"));
            tvName.setText(leadDetailsObject.optString("investor_name", "-"));
            tvEmail.setText(leadDetailsObject.optString("email", "-"));
            tvPhone.setText(leadDetailsObject.optString("mobile", "-"));
            tvGoalCount.setText(leadDetailsObject.optString("tot_goals", "0"));
            // Any non-empty "kyc" value shows the green check, even "0" or "N"; only an empty or
            // absent value shows the grey cross.
            if (TextUtils.isEmpty(leadDetailsObject.optString("kyc", ""))) {
                llKYC.setBackgroundColor(ContextCompat.getColor(this, R.color.color_999));
                imgKYCStatus.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_lead_cross));
            } else {
                llKYC.setBackgroundColor(ContextCompat.getColor(this, R.color.color_23BC26));
                imgKYCStatus.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_lead_check));
            }
            // Unlike KYC, these counts are compared with the string "0": absent or "0" gives the
            // grey cross, while "3" gives the check. "00" also gives the check, because it does
            // not equal "0".
            if (leadDetailsObject.optString("tot_txn_ac", "0").equalsIgnoreCase("0")) {
                llAccount.setBackgroundColor(ContextCompat.getColor(this, R.color.color_999));
                imgAccountStatus.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_lead_cross));
            } else {
                llAccount.setBackgroundColor(ContextCompat.getColor(this, R.color.color_23BC26));
                imgAccountStatus.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_lead_check));
            }
            if (leadDetailsObject.optString("tot_cart", "0").equalsIgnoreCase("0")) {
                llCart.setBackgroundColor(ContextCompat.getColor(this, R.color.color_999));
                imgCartStatus.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_lead_cross));
            } else {
                llCart.setBackgroundColor(ContextCompat.getColor(this, R.color.color_23BC26));
                imgCartStatus.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_lead_check));
            }
        }
        // The anonymous TypeToken subclass keeps the generic List<EventModel> type, so Gson can
        // build EventModel objects instead of generic maps.
        Type listType = new TypeToken<List<EventModel>>() {
        }.getType();
        // The key is "event_list" plus the current investor id, so notes are grouped by that id
        // and not by the lead shown. When nothing is stored, eventList may come back null;
        // getItemCount and the save path both handle that.
        eventList = new Gson().fromJson(SessionUtil.getValueForKey(LeadDetailsActivity.this, "event_list" + Utility.getCurrentInvestorId(LeadDetailsActivity.this)), listType);
        RecyclerView rvCreatedevents = findViewById(R.id.rvCreatedEvents);
        rvCreatedevents.setLayoutManager(new LinearLayoutManager(this));
        eventsAdapter = new EventsAdapter();
        rvCreatedevents.setAdapter(eventsAdapter);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case com.fenvora.finnboard.R.id.rlProceed:
                // Without the permission no call is placed here. The request uses code 16, and
                // onRequestPermissionsResult places the call once the permission is granted.
                if (Utility.hasPermission(LeadDetailsActivity.this, Manifest.permission.CALL_PHONE)) {
                    if (!TextUtils.isEmpty(mobileNumber)) {
                        Intent dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobileNumber));
                        startActivity(dialIntent);
                    } else {
                        DialogUtil.showDialog(this, "", "Contact Number not available");
                    }
                } else {
                    ActivityCompat.requestPermissions(LeadDetailsActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 16);
                }
                break;
            case R.id.rlSaveEvent:
                // The button works in two steps. When the form is hidden, a tap only reveals it.
                // When it is visible, a tap validates the three fields in order (task, date,
                // description), and the first empty one stops the save with a toast.
                if (rlEvent.getVisibility() == View.VISIBLE) {
                    if (TextUtils.isEmpty(etEventName.getText().toString())) {
                        Toast.makeText(LeadDetailsActivity.this, "Task is required.", Toast.LENGTH_LONG).show();
                    } else if (TextUtils.isEmpty(etEventDate.getText().toString())) {
                        Toast.makeText(LeadDetailsActivity.this, "Date is required.", Toast.LENGTH_LONG).show();
                    } else if (TextUtils.isEmpty(etDescription.getText().toString())) {
                        Toast.makeText(LeadDetailsActivity.this, "Description is required.", Toast.LENGTH_LONG).show();
                    } else {
                        // Created lazily for the first note when no stored list was loaded.
                        if (eventList == null) {
                            eventList = new ArrayList<>();
                        }
                        EventModel eventModel = new EventModel();
                        eventModel.setEventName(etEventName.getText().toString());
                        eventModel.setEventDate(etEventDate.getText().toString());
                        eventModel.setEventDescription(etDescription.getText().toString());
                        eventList.add(eventModel);
                        // The whole list is serialized again and overwrites the key; nothing is
                        // appended in storage.
                        SessionUtil.saveValueForKey(LeadDetailsActivity.this, "event_list" + Utility.getCurrentInvestorId(LeadDetailsActivity.this), new Gson().toJson(eventList));
                        eventsAdapter.notifyDataSetChanged();
                        etEventName.setText("");
                        etEventDate.setText("");
                        etDescription.setText("");
                        // The form is cleared and hidden, and the label is reset, so the next tap
                        // opens a fresh form.
                        rlEvent.setVisibility(View.GONE);
                        tvSaveEvent.setText("NOTES");
                    }
                } else {
                    rlEvent.setVisibility(View.VISIBLE);
                    tvSaveEvent.setText("CREATE NOTE");
                }
                break;
        }
    }

    /**
     * Sets up a date-only input. TYPE_NULL stops the soft keyboard, so text comes only from the
     * dialog, written in VideoKYCActivity.dateFormat.
     */
    private void setDatePicker(TextInputLayout inputLayout) {
        inputLayout.getEditText().setInputType(InputType.TYPE_NULL);
        Calendar calendar = Calendar.getInstance();
        // If the field already holds a date in that format, the picker starts there; otherwise, or
        // if parsing fails, it starts at today.
        if (!TextUtils.isEmpty(inputLayout.getEditText().getText().toString())) {
            Date date = DateUtils.getDateFromString(inputLayout.getEditText().getText().toString(), VideoKYCActivity.dateFormat);
            if (date != null) {
                calendar.setTimeInMillis(date.getTime());
            }
        }
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }

        // The dialog is built once with the starting date. The picker's zero-based month is passed
        // unchanged to DateUtils.getDate, and the chosen date is formatted back into the field.
        final DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                Calendar chosen = DateUtils.getDate(year, month, day);
                inputLayout.getEditText().setText(DateUtils.getFormattedDate(chosen.getTimeInMillis(), VideoKYCActivity.dateFormat));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        // Both a click and gaining focus open the dialog, so the first tap, which may only move
        // focus, also shows the picker.
        inputLayout.getEditText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                datePickerDialog.show();
            }
        });
        inputLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    datePickerDialog.show();
                }
            }
        });
    }

    /**
     * Reads the activity's eventList directly, so it has no list of its own and reflects every add
     * or delete made elsewhere.
     */
    private class EventsAdapter extends RecyclerView.Adapter<EventsAdapter.EventViewHolder> {
        @Override
        public int getItemCount() {
            // A null list counts as zero rows.
            return eventList != null ? eventList.size() : 0;
        }

        @Override
        public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_created_event, parent, false);
            return new EventViewHolder(view);
        }

        @Override
        public void onBindViewHolder(EventViewHolder holder, int position) {
            // Each row shows the three stored strings as they were typed.
            EventModel eventModel = eventList.get(position);
            holder.tvEventName.setText(eventModel.getEventName());
            holder.tvEventDate.setText(eventModel.getEventDate());
            holder.tvEventDescription.setText(eventModel.getEventDescription());
            // The delete listener keeps the position from bind time. After removal, the list is
            // saved again under the same key, and notifyDataSetChanged rebinds every row so the
            // remaining rows get their new positions. For example, deleting row 0 of three makes
            // the old row 1 bind as position 0.
            holder.imgDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    eventList.remove(position);
                    SessionUtil.saveValueForKey(LeadDetailsActivity.this, "event_list" + Utility.getCurrentInvestorId(LeadDetailsActivity.this), new Gson().toJson(eventList));
                    eventsAdapter.notifyDataSetChanged();
                }
            });
        }

        /**
         * Caches the row's three text views and delete icon, so binding does not look them up
         * again.
         */
        public class EventViewHolder extends RecyclerView.ViewHolder {
            private TextView tvEventName, tvEventDate, tvEventDescription;
            private ImageView imgDelete;

            public EventViewHolder(View itemView) {
                super(itemView);
                tvEventName = itemView.findViewById(R.id.tvEventName);
                tvEventDate = itemView.findViewById(R.id.tvEventDate);
                tvEventDescription = itemView.findViewById(R.id.tvEventDescription);
                imgDelete = itemView.findViewById(com.fenvora.finnboard.R.id.imgDelete);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 16:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!TextUtils.isEmpty(mobileNumber)) {
                        Intent dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobileNumber));
                        startActivity(dialIntent);
                    } else {
                        DialogUtil.showDialog(this, "", "Contact Number not available");
                    }
                }
        }
    }
}
