package com.fenvora.finnsys;

import android.app.Activity;
import android.widget.EditText;

import com.fenvora.finnsys.activity.AdminArnActivity;
import com.fenvora.finnsys.activity.AdminConfirmArnActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SignInTest extends AppHarness {

    @Test
    public void arnLookupShowsTheAdvisor() {
        AdminArnActivity arn = start(AdminArnActivity.class);
        ((EditText) arn.findViewById(R.id.arn_num)).setText(ARN);
        click(arn.findViewById(com.fenvora.finnboard.R.id.rlProceed));
        Activity confirm = awaitNext(arn);
        assertTrue(confirm instanceof AdminConfirmArnActivity);
        assertEquals("Northstar Wealth Advisors", text(confirm, R.id.company_name));
    }
}
