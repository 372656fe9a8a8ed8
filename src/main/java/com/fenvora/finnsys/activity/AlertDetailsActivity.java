/*
 * Shows the entries of one alert type, optionally for a chosen date, and lets the user mail all
 * listed investors or call one of them. onCreate reads the alert_name and selected_date extras,
 * then init wires the list and the proceed button and calls getAlertDetails. getAlertDetails posts
 * getalerts to the admin service with the stored admin credentials and fills jsonAlertDetails,
 * which the adapter renders. The alert_id extra decides both the request and which view groups
 * each row shows. The proceed button's text doubles as a sent flag: the fetch and postAlerts both
 * set it to Email Sent, and the click listener offers no sending while it reads so.
 */
package com.fenvora.finnsys.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Group;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.DateUtils;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.IDialogCallback;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Keeps the fetched rows and the last tapped phone number in fields, so the network callbacks, the
 * adapter and the permission callback all work on the same state.
 */
public class AlertDetailsActivity extends AppCompatActivity {

    private RecyclerView rvAlertDetails;
    /**
     * Details array of the first result from getalerts. It stays null until a response brings
     * results, and getItemCount reports 0 rows while it is null; postAlerts reads it to build the
     * investor id list.
     */
    private JSONArray jsonAlertDetails;

    private AlertDetailsAdapter alertDetailsAdapter;
    /**
     * Set by a row's call tap just before showCallDialog, and read again in
     * onRequestPermissionsResult when the call had to wait for permission, so it holds whichever
     * row was tapped last.
     */
    private String mobileNumber;
    /**
     * Raw selected_date extra in AlertsActivity.alertsDateFormat; null when the extra is absent,
     * which makes getAlertDetails skip the date fields.
     */
    private String selectedDate;
    /**
     * Proceed button, kept hidden until getAlertDetails sees a details array and greyed once mail
     * counts as sent.
     */
    private RelativeLayout rlProceed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alert_details);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));

        if (getIntent() != null) {
            getSupportActionBar().setTitle(getIntent().getStringExtra("alert_name"));
        }

        if (getIntent() != null && getIntent().hasExtra("selected_date")) {
            selectedDate = getIntent().getStringExtra("selected_date");
            // The subtitle shows the date converted to alertsDisplayDateFormat, while selectedDate
            // itself keeps the request format for both API calls.
            getSupportActionBar().setSubtitle(DateUtils.changeDateFormat(selectedDate, AlertsActivity.alertsDateFormat, AlertsActivity.alertsDisplayDateFormat));
        }


        // init runs after selectedDate is set because getAlertDetails, started from init, reads it
        // for the request.
        init();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow behaves exactly like the back key.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void init() {

        rvAlertDetails = findViewById(R.id.rvAlertDetails);
        rlProceed = findViewById(com.fenvora.finnboard.R.id.rlProceed);

        LinearLayoutManager layoutManager = new LinearLayoutManager(AlertDetailsActivity.this);
        rvAlertDetails.setLayoutManager(layoutManager);

        // The adapter is attached before the fetch starts, so the later notifyDataSetChanged has a
        // list to refresh; until then it reports zero rows.
        alertDetailsAdapter = new AlertDetailsAdapter();
        rvAlertDetails.setAdapter(alertDetailsAdapter);

        getAlertDetails();

        // The fetch is asynchronous, so this label is set first and a later response may still
        // replace it with Email Sent. Only alert id 1 gets this label.
        if (getIntent().getStringExtra("alert_id").equals("1")) {
            ((TextView)findViewById(R.id.tvProceed)).setText("Send EGreetings to all");
        }

        rlProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's own text is the sent flag: a tap does nothing while it reads Email
                // Sent, compared ignoring case.
                String label = ((TextView)findViewById(R.id.tvProceed)).getText().toString();

                if (!label.equalsIgnoreCase("Email Sent")) {
                    DialogUtil.dialogOKWithCallbackCancellable(
                            AlertDetailsActivity.this,
                            "",
                            "Are you sure you want to send email to all",
                            new IDialogCallback() {
                                @Override
                                public void dialogResponse(String response, String message) {
                                    // postAlerts runs whenever DialogUtil invokes this callback;
                                    // the response and message arguments are not examined here.
                                    postAlerts();
                                }
                            }
                    );
                }

            }
        });

    }

    /**
     * Loads the rows for the alert id and optional date through the getalerts service, then
     * updates the list and the proceed button. A progress dialog is shown before the call and
     * dismissed in each of the three callbacks. When offline, no request is made and only a short
     * toast appears.
     */
    private void getAlertDetails() {

        if (NetworkUtil.isConnectedToInternet(AlertDetailsActivity.this)) {

            Utility.showProgressDialog(AlertDetailsActivity.this);

            Map<String, Object> map = new HashMap<>();
            // The credentials come from the stored session under admin_username and
            // admin_password; postAlerts sends the same log, pwd and tojson set with a different
            // svc.
            map.put("log", SessionUtil.getValueForKey(AlertDetailsActivity.this, "admin_username"));
            map.put("pwd", SessionUtil.getValueForKey(AlertDetailsActivity.this, "admin_password"));
            map.put("svc", "getalerts");
            map.put("tojson", "1");
            map.put("alert_id", getIntent().getStringExtra("alert_id"));

            try {
                // The date is split on dashes, and its first, second and third parts become fr_dd,
                // fr_mm and fr_yy in that order. With only two parts, index 2 throws and the catch
                // logs it. The request still goes out with fr_dd and fr_mm but no fr_yy, because
                // the puts before it already ran.
                if (!TextUtils.isEmpty(selectedDate)) {
                    map.put("fr_dd", selectedDate.split("-")[0]);
                    map.put("fr_mm", selectedDate.split("-")[1]);
                    map.put("fr_yy", selectedDate.split("-")[2]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            RestClient.callAdminService(AlertDetailsActivity.this, map, new GenericCallBackWrapper(AlertDetailsActivity.this, new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    Utility.dismissProgressDialog();

                    if (response.body() != null) {
                        try {
                            // getInt throws JSONException when code is missing or not a number,
                            // which lands in the catch below and leaves the list unchanged. A code
                            // other than 1 or 0 shows nothing.
                            JSONObject jsonObject = new JSONObject(response.body().toString());

                            if (jsonObject.getInt("code") == 1) {

                                // Only the first element of results is used. An absent or empty
                                // array leaves jsonAlertDetails as it was, though the adapter is
                                // still notified.
                                JSONArray jsonResults = jsonObject.optJSONArray("results");
                                if (jsonResults != null && jsonResults.length() > 0) {
                                    // last_sent_on is parsed with the same format as the selected
                                    // date; when parsing yields null, the sent check is skipped
                                    // and the button keeps its state.
                                    Date date = DateUtils.getDateFromString(jsonResults.optJSONObject(0).optString("last_sent_on"), AlertsActivity.alertsDateFormat);
                                    if (date != null) {
                                        Calendar calendar = Calendar.getInstance();
                                        calendar.setTimeInMillis(date.getTime());

                                        // Adding one calendar day and comparing with now marks
                                        // mail as sent when the last send was under a day ago. For
                                        // example, a send 10 hours ago gives a time 14 hours
                                        // ahead, so the button greys out. A send 30 hours ago
                                        // gives a time 6 hours in the past, so it stays active.
                                        calendar.add(Calendar.DATE, 1);

                                        if (calendar.getTimeInMillis() > Calendar.getInstance().getTimeInMillis()) {
                                            rlProceed.setBackground(ContextCompat.getDrawable(AlertDetailsActivity.this, R.drawable.bg_btn_grey_rounded_corners));
                                            ((TextView) findViewById(R.id.tvProceed)).setText("Email Sent");
                                        }
                                    }
                                    // The proceed button is made visible only here, when the first
                                    // result came back with its details.
                                    if (jsonResults.optJSONObject(0).optJSONArray("details") != null)
                                        rlProceed.setVisibility(View.VISIBLE);

                                    // This is assigned after the visibility check, and the notify
                                    // below redraws with it. A first result without details sets
                                    // the field to null and the list to zero rows.
                                    jsonAlertDetails = jsonResults.optJSONObject(0).optJSONArray("details");
                                }

                                alertDetailsAdapter.notifyDataSetChanged();

                            } else if (jsonObject.getInt("code") == 0) {
                                // Code 0 gets the generic error message, and the body's other
                                // fields are ignored.
                                Toast.makeText(AlertDetailsActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onResponseError() {
                    // Unlike onFailure, this path shows no toast.
                    Utility.dismissProgressDialog();
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Toast.makeText(AlertDetailsActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    Utility.dismissProgressDialog();
                }
            }));

        } else
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks before placing a call to mobileNumber. With CALL_PHONE already granted, it starts the
     * call directly, or shows a notice when the number is empty. Otherwise it requests the
     * permission with code 16, and onRequestPermissionsResult finishes the same steps.
     * setCancelable(false) means only the two buttons close the dialog.
     */
    private void showCallDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Call " + mobileNumber)
                .setCancelable(false)
                .setPositiveButton("Call", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        if (Utility.hasPermission(AlertDetailsActivity.this, Manifest.permission.CALL_PHONE)) {

                            if (!TextUtils.isEmpty(mobileNumber)) {
                                // ACTION_CALL dials at once without a dialer screen, which is why
                                // CALL_PHONE is checked first.
                                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobileNumber));
                                startActivity(intent);
                            } else {
                                DialogUtil.showDialog(AlertDetailsActivity.this, "", "Contact Number not available");
                            }

                        } else {
                            // Request code 16 is the only one onRequestPermissionsResult handles;
                            // mobileNumber stays in the field until the answer comes back.
                            ActivityCompat.requestPermissions(AlertDetailsActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 16);
                        }


                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        // Showing is skipped while the activity is finishing, since a dialog window needs a live
        // activity.
        if (!isFinishing()) {
            alert.show();

            // AlertDialog creates its buttons only when shown, so getButton is called after show
            // to recolour them.
            Button positiveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));


            Button negativeButton = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
            negativeButton.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }
    }

    /**
     * Asks the admin service, via postalerts, to mail every listed investor for this alert and
     * date. On code 1 it switches the proceed button to its grey Email Sent state, which the click
     * listener then treats as done. Like getAlertDetails, it shows progress first and closes it in
     * every callback.
     */
    private void postAlerts() {

        if (NetworkUtil.isConnectedToInternet(AlertDetailsActivity.this)) {

            Utility.showProgressDialog(AlertDetailsActivity.this);

            Map<String, Object> map = new HashMap<>();
            map.put("log", SessionUtil.getValueForKey(AlertDetailsActivity.this, "admin_username"));
            map.put("pwd", SessionUtil.getValueForKey(AlertDetailsActivity.this, "admin_password"));
            map.put("svc", "postalerts");
            map.put("tojson", "1");
            // Here the alert id travels as rem and the date as the unsplit selectedDate in fr_dt,
            // unlike the fr_dd, fr_mm and fr_yy fields of getAlertDetails.
            map.put("rem", getIntent().getStringExtra("alert_id"));
            map.put("start_bulkmailer", "1");
            map.put("fr_dt", selectedDate);

            // Builds a comma-separated list of investor_id values in row order, so ids 7, 9 and 12
            // give 7,9,12. optString yields an empty string for a missing id. An empty first id
            // therefore leaves ids empty, and the next id starts the list.
            String ids = "";
            for (int i = 0; i < jsonAlertDetails.length(); i++) {
                if (TextUtils.isEmpty(ids)) {
                    ids = jsonAlertDetails.optJSONObject(i).optString("investor_id");
                } else {
                    ids = ids + "," + jsonAlertDetails.optJSONObject(i).optString("investor_id");
                }
            }
            map.put("ids", ids);

            RestClient.callAdminService(AlertDetailsActivity.this, map, new GenericCallBackWrapper(AlertDetailsActivity.this, new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    Utility.dismissProgressDialog();

                    if (response.body() != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.body().toString());

                            if (jsonObject.getInt("code") == 1) {
                                Toast.makeText(AlertDetailsActivity.this, "Email Sent Successfully", Toast.LENGTH_LONG).show();
                                // Greying and relabelling here make later taps on the button do
                                // nothing, the same state the fetch sets for a recent send.
                                rlProceed.setBackground(ContextCompat.getDrawable(AlertDetailsActivity.this, R.drawable.bg_btn_grey_rounded_corners));
                                ((TextView)findViewById(R.id.tvProceed)).setText("Email Sent");

                            } else if (jsonObject.getInt("code") == 0) {
                                Toast.makeText(AlertDetailsActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                            }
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
                    Toast.makeText(AlertDetailsActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    Utility.dismissProgressDialog();
                }
            }));

        } else
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Denial leaves nothing to do: no call is placed and no message is shown, so the user has
        // to tap call again.
        switch (requestCode) {
            case 16:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {


                    // Repeats the positive-button steps with the number saved before the request,
                    // since the dialog is gone by the time permission is granted.
                    if (!TextUtils.isEmpty(mobileNumber)) {
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobileNumber));
                        startActivity(intent);
                    } else {
                        DialogUtil.showDialog(AlertDetailsActivity.this, "", "Contact Number not available");
                    }

                }
        }
    }

    /**
     * Renders the jsonAlertDetails rows. The fields each row shows depend only on the alert_id
     * extra, so every row in one screen takes the same branch.
     */
    private class AlertDetailsAdapter extends RecyclerView.Adapter<AlertDetailsAdapter.AlertDetailsViewHolder> {

        @Override
        public int getItemCount() {
            if (jsonAlertDetails != null)
                return jsonAlertDetails.length();
            else
                return 0;
        }

        @NonNull
        @Override
        public AlertDetailsAdapter.AlertDetailsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Rows are inflated without attaching (false), so RecyclerView adds them itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_alert_details, parent, false);
            return new AlertDetailsAdapter.AlertDetailsViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull AlertDetailsAdapter.AlertDetailsViewHolder holder, int position) {

            // optJSONObject returns null for an entry that is not an object, and such a row keeps
            // whatever an earlier bind put in the holder.
            final JSONObject jsonObject = jsonAlertDetails.optJSONObject(position);

            if (jsonObject != null) {

                // Every group, the divider and the gift link are hidden first because holders are
                // reused; the switch then shows only the groups for this alert id.
                holder.groupBirthday.setVisibility(View.GONE);
                holder.groupFolioProductCompany.setVisibility(View.GONE);
                holder.groupMaturingProducts.setVisibility(View.GONE);
                holder.groupInstallment.setVisibility(View.GONE);
                holder.groupCustomized.setVisibility(View.GONE);
                holder.groupTransaction.setVisibility(View.GONE);
                holder.groupPortfolioReview.setVisibility(View.GONE);

                holder.tvInvestor.setText(jsonObject.optString("investor"));
                // ic_event is the default icon, which alert id 1 replaces below.
                holder.imgItem.setImageDrawable(ContextCompat.getDrawable(AlertDetailsActivity.this, R.drawable.ic_event));

                holder.vwDivider.setVisibility(View.GONE);
                holder.tvGift.setVisibility(View.GONE);

                // Ids 1 to 6 each select a field set. Any other id shows no detail group and only
                // resets the folio label.
                switch (getIntent().getStringExtra("alert_id")) {
                    case "1":
                        holder.groupBirthday.setVisibility(View.VISIBLE);

                        holder.tvBirthdayLabel.setText(jsonObject.optString("event", ""));
                        holder.tvBirthday.setText(jsonObject.optString("event date", ""));

                        // Only an event text of Birthday, ignoring case, gets the birthday icon.
                        // Every other event, including an empty one, gets the anniversary icon.
                        if (holder.tvBirthdayLabel.getText().toString().equalsIgnoreCase("Birthday")) {
                            holder.imgItem.setImageDrawable(ContextCompat.getDrawable(AlertDetailsActivity.this, R.drawable.ic_birthday));
                        } else {
                            holder.imgItem.setImageDrawable(ContextCompat.getDrawable(AlertDetailsActivity.this, R.drawable.ic_anniversary));
                        }

                        // The gift link and its divider appear only on id 1 rows, though every row
                        // gets the gift click listener below.
                        holder.vwDivider.setVisibility(View.VISIBLE);
                        holder.tvGift.setVisibility(View.VISIBLE);

                        break;
                    case "2":
                        holder.groupFolioProductCompany.setVisibility(View.VISIBLE);
                        holder.groupMaturingProducts.setVisibility(View.VISIBLE);

                        holder.tvFolioPolicyNo.setText(jsonObject.optString("folio_no", ""));
                        holder.tvProduct.setText(jsonObject.optString("product", ""));
                        holder.tvCompany.setText(jsonObject.optString("company", ""));
                        holder.tvMaturityDate.setText(jsonObject.optString("maturity date", ""));
                        break;
                    case "3":
                        holder.groupFolioProductCompany.setVisibility(View.VISIBLE);
                        holder.groupInstallment.setVisibility(View.VISIBLE);

                        holder.tvFolioPolicyNo.setText(jsonObject.optString("folio_no", ""));
                        holder.tvProduct.setText(jsonObject.optString("product", ""));
                        holder.tvCompany.setText(jsonObject.optString("company", ""));

                        holder.tvProductType.setText(jsonObject.optString("product type", ""));
                        holder.tvDueDate.setText(jsonObject.optString("due date", ""));
                        holder.tvAmountDue.setText(jsonObject.optString("amount due", ""));

                        break;
                    case "4":

                        holder.groupCustomized.setVisibility(View.VISIBLE);

                        holder.tvEvent.setText(jsonObject.optString("event", ""));
                        holder.tvEventDate.setText(jsonObject.optString("event date", ""));
                        holder.tvEventDescription.setText(jsonObject.optString("event description", ""));

                        break;
                    case "5":

                        holder.groupFolioProductCompany.setVisibility(View.VISIBLE);
                        holder.groupTransaction.setVisibility(View.VISIBLE);

                        // Only id 5 and the default branch write tvFolioLabel; ids 2 and 3 keep
                        // the label text from the layout.
                        holder.tvFolioLabel.setText("Folio Number");

                        holder.tvTransactionDate.setText(jsonObject.optString("txn_date", ""));
                        holder.tvFolioPolicyNo.setText(jsonObject.optString("folio_no", ""));
                        holder.tvProduct.setText(jsonObject.optString("product", ""));
                        holder.tvCompany.setText(jsonObject.optString("company", ""));

                        holder.tvTransactionType.setText(jsonObject.optString("txn_type", ""));

                        holder.tvTransactionAmount.setText(jsonObject.optString("txn_amount", ""));
                        holder.tvTransactionUnits.setText(jsonObject.optString("txn_units", ""));

                        break;
                    case "6":

                        holder.groupPortfolioReview.setVisibility(View.VISIBLE);
                        holder.tvReviewDueDate.setText(jsonObject.optString("review due date", ""));

                        break;
                    default:
                        holder.tvFolioLabel.setText("Folio / Policy No.");
                        break;
                }

                // A gift tap opens PremiumFeatureActivity with is_gift_flow set to 1, whatever row
                // it came from.
                holder.tvGift.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(AlertDetailsActivity.this, PremiumFeatureActivity.class);
                        intent.putExtra("is_gift_flow", "1");
                        startActivity(intent);
                    }
                });

                // jsonObject is captured per bind, so a tap stores this row's mobile in the
                // activity field and opens the call dialog, which reads it from there.
                holder.tvCall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mobileNumber = jsonObject.optString("mobile");
                        showCallDialog();
                    }
                });

            }
        }

        /**
         * Looks up each row view once, when the holder is created, so onBindViewHolder can toggle
         * groups and set texts without searching again.
         */
        public class AlertDetailsViewHolder extends RecyclerView.ViewHolder {

            private ImageView imgItem;
            private Group groupBirthday;
            private Group groupFolioProductCompany;
            private Group groupMaturingProducts;
            private Group groupInstallment;
            private Group groupCustomized;
            private Group groupTransaction;

            private TextView tvBirthday;
            private TextView tvTransactionDate;
            private TextView tvFolioPolicyNo;
            private TextView tvFolioLabel;
            private TextView tvProduct;
            private TextView tvCompany;

            private TextView tvMaturityDate;

            private TextView tvProductType;
            private TextView tvDueDate;
            private TextView tvAmountDue;

            private TextView tvEvent;
            private TextView tvEventDate;
            private TextView tvEventDescription;

            private TextView tvTransactionType;
            private TextView tvTransactionAmount;
            private TextView tvTransactionUnits;

            private TextView tvCall;
            private TextView tvGift;

            private RelativeLayout rlItem;
            private TextView tvInvestor;

            private LinearLayout llBirthday;
            private TextView tvBirthdayLabel;
            private View vwDivider;
            /**
             * Typed as View, which is enough since onBindViewHolder only changes its visibility.
             */
            private View groupPortfolioReview;
            private TextView tvReviewDueDate;

            public AlertDetailsViewHolder(@NonNull View itemView) {
                super(itemView);

                groupBirthday = itemView.findViewById(R.id.groupBirthday);
                groupFolioProductCompany = itemView.findViewById(R.id.groupFolioProductCompany);
                groupMaturingProducts = itemView.findViewById(R.id.groupMaturingProducts);
                groupInstallment = itemView.findViewById(R.id.groupInstallment);
                groupCustomized = itemView.findViewById(R.id.groupCustomized);
                groupTransaction = itemView.findViewById(R.id.groupTransaction);

                tvBirthday = itemView.findViewById(R.id.tvBirthday);

                tvTransactionDate = itemView.findViewById(R.id.tvTransactionDate);
                tvFolioPolicyNo = itemView.findViewById(R.id.tvFolioPolicyNo);
                tvFolioLabel = itemView.findViewById(R.id.tvFolioLabel);
                tvProduct = itemView.findViewById(R.id.tvProduct);
                tvCompany = itemView.findViewById(R.id.tvCompany);

                tvMaturityDate = itemView.findViewById(R.id.tvMaturityDate);

                tvProductType = itemView.findViewById(R.id.tvProductType);

                tvDueDate = itemView.findViewById(R.id.tvDueDate);
                tvAmountDue = itemView.findViewById(R.id.tvAmountDue);

                tvEvent = itemView.findViewById(R.id.tvEvent);
                tvEventDate = itemView.findViewById(R.id.tvEventDate);
                tvEventDescription = itemView.findViewById(R.id.tvEventDescription);

                tvTransactionType = itemView.findViewById(R.id.tvTransactionType);
                tvTransactionAmount = itemView.findViewById(R.id.tvTransactionAmount);
                tvTransactionUnits = itemView.findViewById(R.id.tvTransactionUnits);

                tvCall = itemView.findViewById(R.id.tvCall);
                tvGift = itemView.findViewById(R.id.tvGift);

                // rlItem and imgItem, like rlProceed in init, resolve their ids through
                // com.fenvora.finnboard.R rather than this package's R class.
                rlItem = itemView.findViewById(com.fenvora.finnboard.R.id.rlItem);
                tvInvestor = itemView.findViewById(R.id.tvInvestor);

                llBirthday = itemView.findViewById(R.id.llBirthday);
                tvBirthdayLabel = itemView.findViewById(R.id.tvBirthdayLabel);
                imgItem = itemView.findViewById(com.fenvora.finnboard.R.id.imgItem);

                vwDivider = itemView.findViewById(R.id.vwDivider);

                groupPortfolioReview = itemView.findViewById(R.id.groupPortfolioReview);
                tvReviewDueDate = itemView.findViewById(R.id.tvReviewDueDate);
            }
        }


    }
}
