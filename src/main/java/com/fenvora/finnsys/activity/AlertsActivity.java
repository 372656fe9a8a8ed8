package com.fenvora.finnsys.activity;

import androidx.appcompat.app.AppCompatActivity;

// BOOTSTRAP PLACEHOLDER: replace with the real screen
public class AlertsActivity extends AppCompatActivity {
    public static String alertsDateFormat = "dd-MM-yyyy";
    public static String alertsDisplayDateFormat = "EEE, dd MMM yyyy";
}
