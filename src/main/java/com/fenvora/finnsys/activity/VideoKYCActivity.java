package com.fenvora.finnsys.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Nothing starts this screen here; LeadDetailsActivity writes its note dates in this format.
 */
public class VideoKYCActivity extends AppCompatActivity {
    public static final String dateFormat = "dd-MM-yyyy";
}
