/*
 * Walks the sign-in path: ARN lookup, the confirm screen, user login, the home screen, and logout
 * from the More tab. Each step checks the screen, what the stub server received and what the
 * session holds. `lookUp`, `proceed` and `logIn` type into the fields and press proceed. Some view
 * ids come from `com.fenvora.finnboard.R` and others from this app's `R`, so the right class must
 * be used for each id.
 */
package com.fenvora.finnsys;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvora.finnsys.activity.AdminArnActivity;
import com.fenvora.finnsys.activity.AdminConfirmArnActivity;
import com.fenvora.finnsys.activity.AdminHomeActivity;
import com.fenvora.finnsys.activity.AdminUserLoginActivity;
import com.fenvora.finnsys.activity.ImportanceOfAdvisorActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends AppHarness {

    /**
     * The same message is shown for an empty ARN and for one that is not numeric.
     */
    private static final String NOT_VALID = "Please enter a valid ARN to proceed further.";

    @Test
    public void arnLookupShowsTheAdvisor() {
        Activity confirm = lookUp(ARN);
        assertTrue(confirm instanceof AdminConfirmArnActivity);
        assertEquals("Northstar Wealth Advisors", text(confirm, R.id.company_name));
        assertEquals("4th Floor, Lakeview Plaza, 21 Ring Road, Pune, Maharashtra - 411001",
                text(confirm, R.id.company_address));
        assertEquals("Rahul Deshmukh", text(confirm, R.id.name));
        assertEquals("9820012345", text(confirm, R.id.mobile_num));
        assertEquals("support@northstar-wealth.example", text(confirm, R.id.email_id));
        // The website shown is the stub's own origin.
        assertEquals(server.origin(), text(confirm, R.id.website));
    }

    @Test
    public void arnRuleRefusesEmptyOrNonNumericAndUnknownShowsNotFoundCard() {
        AdminArnActivity arn = start(AdminArnActivity.class);
        proceed(arn, "");
        assertEquals(NOT_VALID, toast());
        // Clears recorded toasts so the next check reads only the second attempt's toast.
        ShadowToast.reset();
        proceed(arn, "12a45");
        assertEquals(NOT_VALID, toast());
        // Neither refused input reached the server or opened a screen.
        assertTrue(server.requests("getArnInfo.php").isEmpty());
        assertNull(shadowOf(arn).peekNextStartedActivity());

        // The pattern lets a decimal through; the server does not know it.
        proceed(arn, "12.5");
        // Even an unknown ARN opens the confirm screen, which then shows the not-found card.
        Activity confirm = awaitNext(arn);
        assertEquals("12.5", server.requests("getArnInfo.php").get(0).get("arn"));
        assertEquals("We could not find an advisor with ARN 12.5.", text(confirm, R.id.tvArnError));
        assertEquals(View.VISIBLE, confirm.findViewById(R.id.cvNotFound).getVisibility());
        assertEquals(View.GONE, confirm.findViewById(R.id.clDetails).getVisibility());
        assertEquals(View.GONE, confirm.findViewById(com.fenvora.finnboard.R.id.rlProceed).getVisibility());
        assertEquals("Try again with different details", text(confirm, R.id.tvNotYourAdvisor));
    }

    @Test
    public void noAdvisorDetailsLinkOpensTheArnHelp() {
        AdminArnActivity arn = start(AdminArnActivity.class);
        click(arn.findViewById(R.id.tvNoAdvisorDetails));
        // `follow` moves on to the activity that was just started.
        Activity help = follow(arn);
        assertTrue(help instanceof ImportanceOfAdvisorActivity);
        assertEquals("Your Advisor", help.getTitle().toString());
        // `allText` gathers every text in the content tree, so the check does not depend on which
        // view holds the question.
        assertTrue(allText(help.findViewById(android.R.id.content)).contains("Where do I find my advisor's ARN?"));
    }

    @Test
    public void confirmAndLoginOpenHomeWithTheSessionLaterCallsUse() {
        Activity confirm = lookUp(ARN);
        // Proceeding on the confirm screen opens the login screen.
        click(confirm.findViewById(com.fenvora.finnboard.R.id.rlProceed));
        Activity login = follow(confirm);
        assertTrue(login instanceof AdminUserLoginActivity);
        assertEquals("Northstar Wealth Advisors", text(login, R.id.tvCompanyName));
        // Every later call goes to the website the confirm screen stored; the plan flag comes from the reply.
        assertEquals(server.origin(), session("COMPANY_WEBSITE"));
        assertEquals("0", session("admin_pro"));

        logIn(login, "admin", "admin123");
        Activity home = awaitNext(login);
        assertTrue(home instanceof AdminHomeActivity);
        // The login request carries the typed user name and password as `log` and `pwd`.
        Map<String, String> sent = server.requests("login").get(0);
        assertEquals("admin", sent.get("log"));
        assertEquals("admin123", sent.get("pwd"));
        // A successful login stores the credentials and agent 101 in the session.
        assertEquals("admin", session("admin_username"));
        assertEquals("admin123", session("admin_password"));
        assertEquals("101", session("agent_id"));
        assertEquals("Northstar Wealth Advisors", text(home, com.fenvora.finnboard.R.id.tvAdvisorName));
        assertEquals(ARN, text(home, R.id.tvARN));
    }

    @Test
    public void loginRefusesEmptyFieldsAndShowsTheServersMessageForWrongOnes() {
        // The login screen is started directly here, so the website the confirm screen would store
        // is saved by hand.
        save("COMPANY_WEBSITE", server.origin());
        AdminUserLoginActivity login = start(AdminUserLoginActivity.class);
        // A user name of only a space is refused like an empty one.
        logIn(login, " ", "admin123");
        assertEquals("Please enter your user name.", toast());
        logIn(login, "admin", "");
        assertEquals("Please enter your password.", toast());
        // None of the refused attempts sent a login request.
        assertTrue(server.requests("login").isEmpty());

        logIn(login, "admin", "wrong");
        // The server's message arrives asynchronously, hence the wait.
        await(() -> "Invalid user name or password.".equals(toast()));
        assertNull(shadowOf(login).peekNextStartedActivity());
        // A failed login leaves the session's agent id empty.
        assertEquals("", session("agent_id"));
    }

    @Test
    public void logoutFromMoreClearsTheSessionAndReturnsToArn() {
        signIn();
        Intent intent = new Intent();
        intent.putExtra("home_selected_screen", "admin_home_more");
        AdminHomeActivity home = start(AdminHomeActivity.class, intent);
        RecyclerView options = home.findViewById(R.id.rvOptions);
        // Logout is the last option. The list is scrolled and laid out in a tall 1080 × 4000 box
        // so that row gets a view holder.
        int last = options.getAdapter().getItemCount() - 1;
        options.scrollToPosition(last);
        options.measure(0, 0);
        options.layout(0, 0, 1080, 4000);
        View row = options.findViewHolderForAdapterPosition(last).itemView;
        assertEquals("Logout", text(row, R.id.tvOption));
        click(row);
        Intent next = shadowOf(home).peekNextStartedActivity();
        // `FLAG_ACTIVITY_CLEAR_TASK` removes the home screen from the back stack.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(follow(home) instanceof AdminArnActivity);
        // Logout clears the session values to empty strings.
        assertEquals("", session("admin_username"));
        assertEquals("", session("COMPANY_WEBSITE"));
    }

    private Activity lookUp(String arnNumber) {
        AdminArnActivity arn = start(AdminArnActivity.class);
        proceed(arn, arnNumber);
        return awaitNext(arn);
    }

    private static void proceed(Activity arn, String arnNumber) {
        ((EditText) arn.findViewById(R.id.arn_num)).setText(arnNumber);
        click(arn.findViewById(com.fenvora.finnboard.R.id.rlProceed));
    }

    private static void logIn(Activity login, String user, String password) {
        ((EditText) login.findViewById(R.id.etUserName)).setText(user);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        click(login.findViewById(R.id.rlProceed));
    }

    /**
     * Depth-first, each `TextView` contributes its text and a newline; a view that is neither a
     * `TextView` nor a `ViewGroup` adds nothing.
     */
    private static String allText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(allText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
