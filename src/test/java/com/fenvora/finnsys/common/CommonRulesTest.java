/*
 * Checks the app's shared helpers under Robolectric on the AppHarness base: money and date
 * formatting, PAN and ARN input checks, text and colour lookups, paid-plan gates, session storage,
 * navigation intents and bottom-tab highlighting. Most tests call static helpers directly and
 * compare exact strings. The screen tests start an activity, act on its views, then read back the
 * toast, the started intents or the logged server requests. Tests that depend on stored values
 * save them through the harness before calling the code under test.
 */
package com.fenvora.finnsys.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvora.finnsys.AppHarness;
import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.AdminArnActivity;
import com.fenvora.finnsys.activity.AdminHomeActivity;
import com.fenvora.finnsys.activity.PremiumFeatureActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shared rules the jobs rest on: formats, patterns, lookups, plan checks, session, dates, tabs. */
public class CommonRulesTest extends AppHarness {

    /**
     * Values under 100000 keep grouped digits with two decimals. From 100000 the value is shown in
     * lakhs with a Lacs suffix, and from 10000000 in crores with Crores, so 250000 gives 2.50 Lacs
     * and 15000000 gives 1.50 Crores. The boundary values themselves already take the larger unit.
     */
    @Test
    public void currencySuffixSwitchesAtOneLakhAndOneCrore() {
        assertEquals("99,999.00", Utility.currencySuffixFormat(99999.0));
        assertEquals("1.00 Lacs", Utility.currencySuffixFormat(100000.0));
        assertEquals("2.50 Lacs", Utility.currencySuffixFormat(250000.0));
        assertEquals("1.00 Crores", Utility.currencySuffixFormat(10000000.0));
        assertEquals("1.50 Crores", Utility.currencySuffixFormat(15000000.0));
    }

    /**
     * A null amount prints as a plain 0 in both formats. Grouping is Indian style, three digits
     * and then pairs: 12345678.9 rounds to 12345679, which groups as 1,23,45,679, and 1234.6
     * rounds up to 1,235.
     */
    @Test
    public void currencyFormatsShowNullAsZeroAndGroupLakhs() {
        assertEquals("0", Utility.currencyFormat((Double) null));
        assertEquals("0", Utility.currencyFormatWithoutDecimal(null));
        assertEquals("1,235", Utility.currencyFormatWithoutDecimal(1234.6));
        assertEquals("1,23,45,679", Utility.currencyFormatWithoutDecimal(12345678.9));
        assertEquals("10,00,000.00", Utility.currencyFormat(1000000.0));
    }

    /**
     * Non-empty address, city and state parts are joined with a comma and a space, and the PIN
     * follows after a dash. The four-digit 4030 is left out entirely. A PIN with no other parts
     * stands alone, without the dash.
     */
    @Test
    public void advisorAddressSkipsEmptyPartsAndShortPin() throws Exception {
        assertEquals("Shop 4, Nagpur - 440001", address("Shop 4", "Nagpur", "", "440001"));
        assertEquals("Goa", address("", "", "Goa", "4030"));
        assertEquals("403001", address("", "", "", "403001"));
    }

    /**
     * The whole string must match five capitals, four digits and one capital. Each rejected case
     * breaks exactly one rule: lower case, only four letters, a digit in the last place, or an
     * eleventh character.
     */
    @Test
    public void panNeedsFiveCapitalsFourDigitsAndACapital() {
        assertTrue(Utility.isValidPanNumber("ABCDE1234F"));
        assertFalse(Utility.isValidPanNumber("abcde1234f"));
        assertFalse(Utility.isValidPanNumber("ABCD1234F"));
        assertFalse(Utility.isValidPanNumber("ABCDE12345"));
        assertFalse(Utility.isValidPanNumber("ABCDE1234FG"));
    }

    /**
     * An ARN containing letters makes the proceed tap show the toast and log no getArnInfo.php
     * request, so validation runs before any network call.
     */
    @Test
    public void arnWithLettersIsRejectedBeforeAnyCall() {
        AdminArnActivity arn = start(AdminArnActivity.class);
        ((EditText) arn.findViewById(R.id.arn_num)).setText("ARN-12345");
        click(arn.findViewById(com.fenvora.finnboard.R.id.rlProceed));
        assertEquals("Please enter a valid ARN to proceed further.", toast());
        assertTrue(server.requests("getArnInfo.php").isEmpty());
    }

    /**
     * The suffix follows the last digit, so 22 gives nd. The exceptions are 11, 12 and 13, which
     * all take th.
     */
    @Test
    public void daySuffixTreatsElevenToThirteenAsTh() {
        assertEquals("st", Utility.getDayNumberSuffix(1));
        assertEquals("nd", Utility.getDayNumberSuffix(22));
        assertEquals("rd", Utility.getDayNumberSuffix(3));
        assertEquals("th", Utility.getDayNumberSuffix(4));
        assertEquals("th", Utility.getDayNumberSuffix(11));
        assertEquals("th", Utility.getDayNumberSuffix(12));
        assertEquals("th", Utility.getDayNumberSuffix(13));
    }

    /**
     * Letters after a space, a dot or an apostrophe are raised and all others are lowered, so
     * MR.SHARMA becomes Mr.Sharma. Empty input stays empty, and null comes back as null.
     */
    @Test
    public void capitalizeRaisesFirstLetterAfterSpaceDotOrApostrophe() {
        assertEquals("Mary O'Neil Jr.", Utility.capitalizeString("mary o'neil jr."));
        assertEquals("Mr.Sharma", Utility.capitalizeString("MR.SHARMA"));
        assertEquals("", Utility.capitalizeString(""));
        assertNull(Utility.capitalizeString(null));
    }

    /**
     * Profile names match regardless of case. A name with no colour of its own, here Not Computed,
     * falls back to the black colour resource.
     */
    @Test
    public void riskProfileColourIgnoresCaseAndFallsBackToBlack() {
        assertEquals(Color.parseColor("#55B134"), Utility.getUserRiskProfileColor(app, "conservative"));
        assertEquals(Color.parseColor("#E83224"), Utility.getUserRiskProfileColor(app, "Very Aggressive"));
        assertEquals(app.getColor(R.color.black), Utility.getUserRiskProfileColor(app, "Not Computed"));
    }

    /**
     * HO resolves to whatever advisor_name is saved in the session rather than to a fixed label.
     * RM resolves to a fixed title, and an unknown code gives an empty string.
     */
    @Test
    public void agentTypeHeadOfficeIsTheAdvisorName() {
        save("advisor_name", "Northstar Wealth Advisors");
        assertEquals("Northstar Wealth Advisors", Utility.getAgentType(app, "HO"));
        assertEquals("Relationship Manager", Utility.getAgentType(app, "RM"));
        assertEquals("", Utility.getAgentType(app, "XX"));
    }

    /**
     * With both plan flags saved as 0, each gate returns false and starts the plan screen named
     * after its feature; the basic gate also passes backEnabled as false. getNextStartedActivity
     * consumes one intent per call, so the final null shows that neither gate starts anything once
     * the plans are unlocked.
     */
    @Test
    public void unpaidPlansOpenThePlanScreenAndPaidOnesPass() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        save("admin_pro", "0");
        save("admin_basic", "0");
        assertFalse(Utility.isPremiumEnabled(caller));
        Intent premium = shadowOf(caller).getNextStartedActivity();
        assertEquals(PremiumFeatureActivity.class.getName(), premium.getComponent().getClassName());
        assertEquals("Admin App - Advanced Features", premium.getStringExtra("featureName"));
        assertFalse(Utility.isBasicEnabled(caller));
        Intent basic = shadowOf(caller).getNextStartedActivity();
        assertEquals("Admin App - Basic Features", basic.getStringExtra("featureName"));
        assertFalse(basic.getBooleanExtra("backEnabled", true));

        unlockPlans();
        assertTrue(Utility.isPremiumEnabled(caller));
        assertTrue(Utility.isBasicEnabled(caller));
        assertNull(shadowOf(caller).getNextStartedActivity());
    }

    /**
     * A missing firebase_token reads as the literal NOT_FOUND, not as an empty string or null.
     */
    @Test
    public void firebaseTokenMissingIsNotFound() {
        assertEquals("NOT_FOUND", Utility.getFirebaseToken(app));
        save("firebase_token", "tok-1");
        assertEquals("tok-1", Utility.getFirebaseToken(app));
    }

    /**
     * After logout, arn and agent_id read as empty strings. The ARN screen is started with exactly
     * NEW_TASK and CLEAR_TASK. Android needs NEW_TASK to launch from the application context, and
     * CLEAR_TASK empties the existing task.
     */
    @Test
    public void logoutClearsSessionAndRestartsAtArnScreen() {
        signIn();
        Utility.logout(app);
        assertEquals("", session("arn"));
        assertEquals("", session("agent_id"));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(AdminArnActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
    }

    /**
     * The screen key travels as the home_selected_screen extra. The intent uses the same two task
     * flags as logout.
     */
    @Test
    public void goToHomeCarriesTheScreenToSelect() {
        Utility.goToHome(app, "admin_home_clients");
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(AdminHomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("admin_home_clients", next.getStringExtra("home_selected_screen"));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
    }

    /**
     * A missing key reads as an empty string, but a missing string set reads as null. A key saved
     * with an empty value still counts as present, so hasKey differs from an emptiness check; only
     * removeKey makes the key absent.
     */
    @Test
    public void sessionMissingKeyIsEmptyAndRemovedKeyIsGone() {
        assertEquals("", SessionUtil.getValueForKey(app, "groupId"));
        assertNull(SessionUtil.getStringSet(app, "lead_id_read_list"));
        save("groupId", "");
        assertTrue(SessionUtil.hasKey(app, "groupId"));
        SessionUtil.removeKey(app, "groupId");
        assertFalse(SessionUtil.hasKey(app, "groupId"));
    }

    /**
     * The input text is parsed with the first pattern and printed with the second; 5 March 2024 is
     * a Tuesday and 31 December 2025 a Wednesday. getDate takes a zero-based month, so 0 means
     * January and prints as 31-01-2025.
     */
    @Test
    public void datesConvertAsTheScreensShowThem() {
        assertEquals("Tue 05 Mar 2024", DateUtils.changeDateFormat("05-Mar-2024", "dd-MMM-yyyy", "E dd MMM yyyy"));
        assertEquals("Wed, 31 Dec 2025", DateUtils.changeDateFormat("31/12/2025", "dd/MM/yyyy", "EEE, dd MMM yyyy"));
        long picked = DateUtils.getDate(2025, 0, 31).getTimeInMillis();
        assertEquals("31-01-2025", DateUtils.getFormattedDate(picked, "dd-MM-yyyy"));
    }

    /**
     * 31/02/2025 is refused rather than rolled into March, and text that does not fit the pattern
     * gives null. changeDateFormat returns text it cannot parse, such as N/A, unchanged.
     */
    @Test
    public void invalidDateTextIsRejectedAndKeptAsIs() {
        assertFalse(DateUtils.isValidDate("31/02/2025", "dd/MM/yyyy"));
        assertNull(DateUtils.getDateFromString("2025-12-31", "dd/MM/yyyy"));
        assertEquals("N/A", DateUtils.changeDateFormat("N/A", "dd-MMM-yyyy", "EEE, dd MMM yyyy"));
    }

    /**
     * The dashboard tab starts selected. Tapping Clients moves the black label and the selected
     * icon to it and puts the dashboard back to color_999 text and its plain icon.
     */
    @Test
    public void bottomMenuPaintsOnlyTheSelectedTab() {
        signIn();
        unlockPlans();
        Activity home = start(AdminHomeActivity.class);
        assertTab(home, R.id.llDashboard, true, R.drawable.ic_dashboard_selected);
        click(home.findViewById(R.id.llClients));
        assertTab(home, R.id.llClients, true, R.drawable.ic_client_selected);
        assertTab(home, R.id.llDashboard, false, R.drawable.ic_dashboard);
    }

    /**
     * Each tab layout holds its icon as child 0 and its label as child 1. The icon is identified
     * by the drawable resource it was created from, and the label must be black when selected and
     * color_999 otherwise.
     */
    private void assertTab(Activity home, int id, boolean selected, int icon) {
        LinearLayout tab = home.findViewById(id);
        int colour = home.getColor(selected ? R.color.black : R.color.color_999);
        assertEquals(colour, ((TextView) tab.getChildAt(1)).getCurrentTextColor());
        assertEquals(icon, shadowOf(((ImageView) tab.getChildAt(0)).getDrawable()).getCreatedFromResId());
    }

    /**
     * Builds the advisor JSON with the exact keys the formatter reads: Address, City, State and
     * PINcode.
     */
    private static String address(String address, String city, String state, String pin) throws Exception {
        return Utility.formatAdvisorAddress(new JSONObject().put("Address", address).put("City", city)
                .put("State", state).put("PINcode", pin));
    }
}
