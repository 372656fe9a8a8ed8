package com.fenvora.finnsys.activity;

import com.fenvora.finnsys.R;

/**
 * Tells the user where to find the advisor's ARN.
 */
public class ImportanceOfAdvisorActivity extends BaseActivity {

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_importance_of_advisor;
    }

    @Override
    public void init() {
        setTitle("Your Advisor");
    }
}
