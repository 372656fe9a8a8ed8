/*
 * Hosts AlertsFragment under a date line that starts on today. Tapping the line opens a
 * DatePickerDialog seeded from selectedDate; the chosen date becomes the new selectedDate, redraws
 * the line in the display format and goes to the fragment through setNewDate as a dd-MM-yyyy
 * string.
 */
package com.fenvora.finnsys.activity;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.DateUtils;
import com.fenvora.finnsys.fragment.AlertsFragment;

import java.util.Calendar;

/**
 * Hosts AlertsFragment; tapping the date line picks the date whose alerts are shown.
 */
public class AlertsActivity extends BaseActivity {
    /**
     * Format of the string handed to AlertsFragment.setNewDate: two-digit day, two-digit month,
     * four-digit year, joined by dashes.
     */
    public static String alertsDateFormat = "dd-MM-yyyy";
    /**
     * Format for tvSelectedDate: abbreviated weekday, then day, abbreviated month and year.
     */
    public static String alertsDisplayDateFormat = "EEE, dd MMM yyyy";

    private AlertsFragment alertsFragment;
    private TextView tvSelectedDate;
    /**
     * Starts at the current time, so the line and the picker open on today until a date is chosen.
     */
    private Calendar selectedDate = Calendar.getInstance();

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_alerts;
    }

    @Override
    public void init() {
        setTitle("Alerts");
        alertsFragment = AlertsFragment.newInstance();
        // replace leaves this one fragment in the container; the reference is kept so onDateSet
        // can call setNewDate on it.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, alertsFragment)
                .commit();

        tvSelectedDate = findViewById(R.id.tvSelectedDate);
        tvSelectedDate.setText(DateUtils.getFormattedDate(selectedDate.getTimeInMillis(), alertsDisplayDateFormat));
        tvSelectedDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
    }

    private void showDatePicker() {
        // The picker is seeded with Calendar.MONTH, which is zero-based as DatePickerDialog
        // expects, and hands back a zero-based month in the same way.
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                selectedDate = DateUtils.getDate(year, month, day);
                tvSelectedDate.setText(DateUtils.getFormattedDate(selectedDate.getTimeInMillis(), alertsDisplayDateFormat));
                alertsFragment.setNewDate(DateUtils.getFormattedDate(selectedDate.getTimeInMillis(), alertsDateFormat));
            }
        }, selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH)).show();
    }
}
