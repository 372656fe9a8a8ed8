/*
 * Drives the family-member picker, which is opened with a two-member JSON list, a phone number and
 * an OTP, against the harness's local server. The first test picks the second row, checks that
 * only that row shows the tick and then proceeds. It then confirms that the login request carried
 * that member's id, that the session holds his details, and that the profile screen's home request
 * asks for him. The second test checks the toast shown when nothing is picked, and that a login
 * sent with the other OTP starts no screen and leaves the stored investor id empty.
 */
package com.fenvora.finnsys;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvora.finnsys.activity.AccountActivity;
import com.fenvora.finnsys.activity.ChooseUserActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChooseUserTest extends AppHarness {

    /**
     * Two members under "results": adapter position 0 is the first and position 1 the second,
     * which the first test picks.
     */
    private static final String FAMILY = "{\"results\":[{\"invid\":\"1004\",\"invname\":\"Nisha Verma\"},"
            + "{\"invid\":\"1005\",\"invname\":\"Vikram Verma\"}]}";

    @Before
    public void advisorConfirmed() {
        // Runs before each test so the screen's calls go to the test server, and so its header has
        // the adviser name that the first test reads back.
        save("COMPANY_WEBSITE", server.origin());
        save("advisor_name", "Northstar Wealth Advisors");
    }

    @Test
    public void pickedMemberOpensTheirProfileWithTheirSession() {
        ChooseUserActivity choose = open("123456");
        assertEquals("Northstar Wealth Advisors", text(choose, com.fenvora.finnboard.R.id.tvAdvisorName));
        RecyclerView list = choose.findViewById(R.id.userList);
        assertEquals("Vikram Verma", text(row(list, 1), R.id.userName));
        click(row(list, 1));
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.imgTick).getVisibility());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.imgTick).getVisibility());

        click(choose.findViewById(com.fenvora.finnboard.R.id.rlProceed));
        Activity profile = awaitNext(choose);
        assertTrue(profile instanceof AccountActivity);
        // Index 0 works because this is the only login request the test makes.
        assertEquals("1005", server.requests("master.login.asp").get(0).get("invid"));
        assertEquals("1005", session("investorId"));
        assertEquals("vikram.verma", session("username"));
        assertEquals("inv1005", session("password"));
        assertEquals("BCDPV6789N", session("pan"));
        assertEquals("9810000004", session("mobile"));
        assertEquals("Vikram Verma (Group Head)", text(profile, R.id.tvGroupHeadName));
        // The profile's home call asks for the picked member.
        await(() -> text(profile, R.id.tvRiskProfile).equals("Moderate"));
        assertEquals("1005", server.requests("home").get(0).get("invid"));
    }

    @Test
    public void noPickToastsAndARejectedOtpOpensNothing() {
        ChooseUserActivity choose = open("000000");
        click(choose.findViewById(com.fenvora.finnboard.R.id.rlProceed));
        assertEquals("Please select at least one user to proceed", toast());
        // Proceeding with no pick shows the toast and sends no login request at all.
        assertTrue(server.requests("master.login.asp").isEmpty());

        click(row(choose.findViewById(R.id.userList), 0));
        click(choose.findViewById(com.fenvora.finnboard.R.id.rlProceed));
        // The reply (code 0) only takes the progress dialog away.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("000000", server.requests("master.login.asp").get(0).get("otp"));
        assertNull(shadowOf(choose).peekNextStartedActivity());
        // An empty investor id shows the session was never filled from the reply.
        assertEquals("", session("investorId"));
    }

    /**
     * Builds the intent the picker reads: the member JSON under "userData", the phone, and the
     * OTP, which the login request passes through unchanged.
     */
    private ChooseUserActivity open(String otp) {
        Intent intent = new Intent();
        intent.putExtra("userData", FAMILY);
        intent.putExtra("phoneNumber", "9810000004");
        intent.putExtra("otp", otp);
        return start(ChooseUserActivity.class, intent);
    }

    private static View row(RecyclerView list, int position) {
        // A fixed measure and layout make the RecyclerView create view holders; without them
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
