package com.fenvora.finnsys.activity;

import androidx.appcompat.app.AppCompatActivity;

// BOOTSTRAP PLACEHOLDER: replace with the real screen
public class AssetAllocationActivity extends AppCompatActivity {
}
