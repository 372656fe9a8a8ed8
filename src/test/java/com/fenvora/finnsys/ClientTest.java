/*
 * Exercises the adviser's Clients tab and the client account screen opened from it, against the
 * harness server. Most tests go through clientsTab, search and openClient, then click tiles or
 * buttons, follow each started screen and assert on its views. They also check the per-service
 * requests the server recorded, the mails in its outbox and the stored session. The search waits
 * 500 ms after typing, so search() advances the main looper by that much, while tile(), inbox()
 * and rows() wait or idle before reading lists. Some tests destroy a screen while its request is
 * pending and pass only if the late reply causes no failure.
 */
package com.fenvora.finnsys;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvora.finnsys.activity.AccountActivity;
import com.fenvora.finnsys.activity.AdminHomeActivity;
import com.fenvora.finnsys.activity.DownloadDocumentActivity;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Clients tab and a client's account (J11-J15). */
public class ClientTest extends AppHarness {

    private static final String ARJUN = "Arjun Mehra";

    @Test
    public void searchListsMatchingClientsFromThreeLettersAndClearsBelow() {
        Activity home = clientsTab();
        search(home, "meh");
        await(() -> count(home, R.id.rvClients) == 3);
        assertEquals(Arrays.asList(ARJUN, "Kavya Mehra", "Rohan Mehra"), rows(home, R.id.rvClients, R.id.tvUserName));
        assertEquals("meh", server.requests("getinvestorlist").get(0).get("investor_name"));
        // Two letters are below the minimum, so the list is emptied and read right after the
        // pause, with no reply to wait for.
        search(home, "me");
        assertEquals(0, count(home, R.id.rvClients));
    }

    @Test
    public void aReplyForTextNoLongerInTheSearchFieldIsDropped() throws Exception {
        Activity home = clientsTab();
        search(home, "meh");
        ((EditText) home.findViewById(R.id.etSearch)).setText("me");
        // The count is read only after the pending reply has been let through, so a reply that was
        // wrongly applied would show up.
        awaitReply();
        assertEquals(0, count(home, R.id.rvClients));
    }

    @Test
    public void leavingTheClientsTabMidSearchDropsTheSearchAndItsReply() throws Exception {
        signIn();
        ActivityController<AdminHomeActivity> tab = clientsTabController();
        ((EditText) tab.get().findViewById(R.id.etSearch)).setText("meh");
        // The tab is destroyed before the 500 ms pause ends; idling the full pause afterwards
        // proves no request went out.
        tab.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(server.requests("getinvestorlist").isEmpty());

        // Here the request is sent before the tab is destroyed; the test passes if its reply,
        // arriving after destruction, throws nothing.
        tab = clientsTabController();
        search(tab.get(), "meh");
        tab.pause().stop().destroy();
        await(() -> server.requests("getinvestorlist").size() == 1);
        awaitReply();
    }

    @Test
    public void accountShowsTheClientAndSwitchesToAFamilyMember() {
        Activity account = openClient(clientsTab(), "arjun", ARJUN);
        assertTrue(account instanceof AccountActivity);
        assertEquals(ARJUN, text(account, R.id.tvGroupHeadName));
        assertEquals("Aggressive", text(account, R.id.tvRiskProfile));
        // "+++" means all three status steps show a tick, as decoded by steps().
        assertEquals("+++", steps(account));
        assertEquals("2", text(account, R.id.tvGoalCount));
        assertEquals("1", text(account, R.id.tvCartCount));

        click(account.findViewById(R.id.llChangeUser));
        // The switcher lists the group head with a suffix, each member, and an "All Members" entry
        // last.
        assertEquals(Arrays.asList(ARJUN + " (Group Head)", "Kavya Mehra", "Rohan Mehra", "All Members"),
                rows(account, R.id.rvUserList, R.id.userName));
        click(row(account, R.id.rvUserList, R.id.userName, "Kavya Mehra"));
        await(() -> "Moderate".equals(text(account, R.id.tvRiskProfile)));
        assertEquals("Kavya Mehra", text(account, R.id.tvGroupHeadName));
        assertEquals("0", text(account, R.id.tvCartCount));
        // After the switch, the latest pandl, xirr and home requests must all carry the picked
        // member's id; the service name is the assertion message.
        for (String svc : new String[]{"pandl", "xirr", "home"}) {
            assertEquals(svc, "1002", last(svc).get("invid"));
        }
    }

    @Test
    public void accountTilesShowThatClientsData() {
        Activity account = openClient(clientsTab(), "arjun", ARJUN);
        // The goals card shows once the account's home call has refreshed the counts
        await(() -> account.findViewById(R.id.cvGoals).getVisibility() == View.VISIBLE);

        // Each tile opens its own list screen; tile() returns once that screen's spinner is
        // hidden.
        Activity list = tile(account, R.id.rlInvestments);
        assertEquals(Arrays.asList("Debt", "Equity"), rows(list, R.id.rvInvestorList, R.id.tvRowTitle));
        list = tile(account, R.id.rlFolio);
        assertEquals(Arrays.asList("Northwind Bluechip Fund - Growth", "Bluebay Liquid Fund - Growth", "Cedar Tax Saver Fund - Growth"),
                rows(list, R.id.rvInvestorList, R.id.tvRowTitle));
        assertEquals(6, count(tile(account, R.id.rlSip), R.id.rvInvestorList));
        list = tile(account, R.id.rlLatestTransactions);
        // count() reads the adapter, so all 44 rows are counted, while rows() only sees laid-out
        // children, which is enough for the first row's detail.
        assertEquals(44, count(list, R.id.rvInvestorList));
        assertTrue(rows(list, R.id.rvInvestorList, R.id.tvRowDetail).get(0).startsWith("15-Dec-2026 | SIP"));
        list = tile(account, R.id.rlTransactionAccounts);
        assertEquals(Arrays.asList("BSE NS1001 | Active"), rows(list, R.id.rvInvestorList, R.id.tvRowDetail));
        assertEquals(Arrays.asList("Retirement", "Child Education"), rows(tile(account, R.id.cvGoals), R.id.rvInvestorList, R.id.tvRowTitle));
        assertEquals(Arrays.asList("Northwind Liquid Fund - Growth"),
                rows(tile(account, R.id.cvCart), R.id.rvInvestorList, R.id.tvRowTitle));

        click(account.findViewById(R.id.rlSupport));
        Activity support = follow(account);
        type(support, R.id.inputSubject, "Nominee change");
        type(support, R.id.inputMessage, "Please call me about my nominee.");
        click(support.findViewById(R.id.rlProceed));
        // The sent mail lands in the server outbox; its body must end with a signature line naming
        // the client.
        await(() -> !server.outbox().isEmpty());
        Map<String, String> mail = server.outbox().get(0);
        assertEquals("support@northstar-wealth.example", mail.get("to"));
        assertTrue(mail.get("body").endsWith("-- " + ARJUN));
    }

    @Test
    public void editedProfileIsSavedForTheClient() {
        Activity home = clientsTab();
        Activity account = openClient(home, "sunil", "Sunil Iyer");
        click(account.findViewById(R.id.llEditProfile));
        Activity edit = follow(account);
        // An address with no "@" part is rejected with a toast before any save.
        type(edit, R.id.inputEmail, "sunil");
        click(edit.findViewById(R.id.rlProceed));
        assertEquals("Please enter a valid email address.", toast());
        type(edit, R.id.inputName, "Sunil R Iyer");
        type(edit, R.id.inputEmail, "sunil.r.iyer@mail.example");
        click(edit.findViewById(R.id.rlProceed));
        await(edit::isFinishing);
        assertEquals("Profile updated successfully.", toast());
        // Saving also updates the selected user's name in the session.
        assertEquals("Sunil R Iyer", session("current_selected_user"));
        // Searching again from the still-open tab shows the server now lists the client under the
        // new name.
        search(home, "sunil r");
        await(() -> rows(home, R.id.rvClients, R.id.tvUserName).equals(Arrays.asList("Sunil R Iyer")));
    }

    @Test
    public void notesWithAPickedDateAreKeptPerClient() {
        Activity account = openClient(clientsTab(), "arjun", ARJUN);
        click(account.findViewById(R.id.rlAddEvent));
        Activity notes = follow(account);
        // Saving with no task shows the required-task toast.
        click(notes.findViewById(R.id.rlSaveEvent));
        click(notes.findViewById(R.id.rlSaveEvent));
        assertEquals("Task is required.", toast());
        ((EditText) notes.findViewById(R.id.etEventName)).setText("Review SIP amount");
        click(notes.findViewById(R.id.etEventDate));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months start at zero, so month 0 is January and the field reads
        // 15-01-2027.
        picker.updateDate(2027, 0, 15);
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("15-01-2027", text(notes, R.id.etEventDate));
        ((TextView) notes.findViewById(R.id.etDescription)).setText("Raise it by Rs 1,000 a month.");
        click(notes.findViewById(R.id.rlSaveEvent));
        assertEquals(Arrays.asList("15-01-2027"), rows(notes, R.id.rvCreatedEvents, R.id.tvEventDate));
        notes.finish();

        // Reopening the notes screen shows the saved note, while another member's notes screen is
        // empty, so notes are kept per client.
        click(account.findViewById(R.id.rlAddEvent));
        assertEquals(Arrays.asList("Review SIP amount"), rows(follow(account), R.id.rvCreatedEvents, R.id.tvEventName));
        click(account.findViewById(R.id.llChangeUser));
        click(row(account, R.id.rvUserList, R.id.userName, "Kavya Mehra"));
        click(account.findViewById(R.id.rlAddEvent));
        assertEquals(0, count(follow(account), R.id.rvCreatedEvents));

        click(account.findViewById(R.id.llChangeUser));
        click(row(account, R.id.rvUserList, R.id.userName, ARJUN + " (Group Head)"));
        click(account.findViewById(R.id.rlAddEvent));
        Activity kept = follow(account);
        // Deletes the group head's note through the first row's delete icon; reopening then shows
        // none.
        click(((RecyclerView) kept.findViewById(R.id.rvCreatedEvents)).getChildAt(0).findViewById(R.id.imgDelete));
        kept.finish();
        click(account.findViewById(R.id.rlAddEvent));
        assertEquals(0, count(follow(account), R.id.rvCreatedEvents));
    }

    @Test
    public void capitalSummaryDownloadsThePdfAndSharesItToWhatsapp() throws Exception {
        // Storage permissions are granted up front so the download is not blocked on a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // FileProvider keeps its roots in a static cache, which may hold an earlier test's folders
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so it is reached by reflection and emptied before the
        // download builds its file URI.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        Activity account = openClient(clientsTab(), "arjun", ARJUN);
        click(account.findViewById(R.id.cvCapitalSummary));
        DownloadDocumentActivity doc = (DownloadDocumentActivity) awaitNext(account);
        assertEquals("Share Capital Summary", doc.getTitle());
        // An earlier download is replaced, not added to
        Files.write(doc.getFile().toPath(), "an earlier download".getBytes(StandardCharsets.US_ASCII));
        click(doc.findViewById(R.id.rlProceed));
        await(() -> doc.findViewById(R.id.rlShare).getVisibility() == View.VISIBLE);
        assertEquals("Download Complete", text(doc, R.id.tvStatus));
        String pdf = new String(Files.readAllBytes(doc.getFile().toPath()), StandardCharsets.US_ASCII);
        // The file now starts with a PDF header and holds the title and investor text, so the
        // earlier bytes were overwritten.
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("(Capital Summary)") && pdf.contains("(Investor: " + ARJUN + ")"));

        click(doc.findViewById(R.id.rlShare));
        // With no com.whatsapp package installed, sharing only shows this dialog.
        assertEquals("Whatsapp is not installed on your phone", dialogMessage());
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // Registering a PackageInfo with that package name in the shadow package manager lets the
        // second share start an ACTION_SEND intent aimed at it.
        shadowOf(app.getPackageManager()).installPackage(whatsapp);
        click(doc.findViewById(R.id.rlShare));
        Intent share = shadowOf(doc).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.whatsapp", share.getPackage());
        assertEquals("application/pdf", share.getType());
    }

    @Test
    public void inboxListsNotificationsByDateAndSendsANewOne() {
        Activity account = openClient(clientsTab(), "arjun", ARJUN);
        // inbox() waits until the list holds exactly three notifications.
        Activity inbox = inbox(account, 3);
        assertEquals("Your SIP of Rs 5,000 in Northwind Bluechip Fund was processed.", rows(inbox, R.id.notification_recycler, R.id.notification_body).get(0));
        // One date heading per day, newest first
        assertEquals(Arrays.asList("Wed 02 Dec 2026", "Wed 18 Nov 2026"), rows(inbox, R.id.notification_recycler, R.id.tvDate));

        // The add menu item opens the send screen, which checks the title first and then the
        // details.
        shadowOf(inbox).clickMenuItem(R.id.action_add);
        Activity send = follow(inbox);
        click(send.findViewById(R.id.rlProceed));
        assertEquals("Title is required.", toast());
        ((EditText) send.findViewById(R.id.etTitle)).setText("Review due");
        click(send.findViewById(R.id.rlProceed));
        assertEquals("Details are required.", toast());
        ((EditText) send.findViewById(R.id.etBody)).setText("Let us meet to review your plan.");
        click(send.findViewById(R.id.rlProceed));
        await(() -> send.findViewById(R.id.cvSuccess).getVisibility() == View.VISIBLE);
        assertEquals("Sent Successfully", send.getTitle());
        // The broadcast is addressed to the open client's investor id.
        assertEquals("1001", last("broadcastnotification").get("inv_id"));
        // Reopening the inbox waits for a fourth notification, and the new one is listed first.
        assertEquals("Let us meet to review your plan.", rows(inbox(account, 4), R.id.notification_recycler, R.id.notification_body).get(0));
    }

    // ---- rules the jobs rest on

    @Test
    public void allMembersViewHidesPersonalSectionsRefusesEditAndReportsForTheFamily() {
        // Choosing "All Members" makes the account send a second home request. Later pandl and
        // myinvestments requests carry the group id, and the folio tile lists the whole family's
        // rows.
        Activity account = openClient(clientsTab(), "nisha", "Nisha Verma");
        click(account.findViewById(R.id.llChangeUser));
        click(row(account, R.id.rvUserList, R.id.userName, "All Members"));
        await(() -> server.requests("home").size() == 2);
        assertEquals("502", last("pandl").get("group_id"));
        // The tiles show the whole family
        assertEquals(5, count(tile(account, R.id.rlFolio), R.id.rvInvestorList));
        assertEquals("502", last("myinvestments").get("group_id"));
        // These four personal sections are hidden while the whole group is shown.
        for (int id : new int[]{R.id.llGoalCartCount, R.id.tvAccountStatus, R.id.rlStatus, R.id.llRisk}) {
            assertEquals(View.GONE, account.findViewById(id).getVisibility());
        }
        // Edit profile is refused with a dialog, and no screen is started.
        click(account.findViewById(R.id.llEditProfile));
        assertEquals("You are trying to view the profile for complete group. Please select individual investor to view.", dialogMessage());
        assertNull(shadowOf(account).peekNextStartedActivity());

        // The capital summary still opens, with a download link built from the group id.
        click(account.findViewById(R.id.cvCapitalSummary));
        await(() -> shadowOf(account).peekNextStartedActivity() != null);
        assertTrue(shadowOf(account).getNextStartedActivity().getStringExtra("download_link").contains("group_id=502"));
    }

    @Test
    public void statusStepsFollowKycAndALoneClientHasNoMembersToSwitch() {
        Activity home = clientsTab();
        // "+--" means only the KYC step is ticked, and "---" means none are.
        assertEquals("+--", steps(openClient(home, "rohan", "Rohan Mehra")));
        Activity meera = openClient(home, "meera", "Meera Pillai");
        assertEquals("---", steps(meera));
        assertEquals("Not Computed", text(meera, R.id.tvRiskProfile));
        // A client with no family members gets a dialog instead of a member list, and the list
        // stays hidden.
        click(meera.findViewById(R.id.llChangeUser));
        assertTrue(dialogMessage().startsWith("Oops - you have no members added in your group."));
        assertEquals(View.GONE, meera.findViewById(R.id.rvUserList).getVisibility());
        Activity cart = tile(meera, R.id.cvCart);
        // An empty cart shows the no-data text instead of rows.
        assertEquals(View.VISIBLE, cart.findViewById(R.id.tvNoData).getVisibility());
        assertEquals("No records found.", text(cart, R.id.tvNoData));
    }

    @Test
    public void reportLinkFailingAfterTheAccountIsLeftIsIgnored() throws Exception {
        openClient(clientsTab(), "arjun", ARJUN);
        // The link call is held open on this port until the account has gone
        ServerSocket held = new ServerSocket(0);
        save("COMPANY_WEBSITE", "http://127.0.0.1:" + held.getLocalPort());
        // A fresh account screen is built after the address change so its capital-summary call
        // goes to the held port.
        ActivityController<AccountActivity> account = Robolectric.buildActivity(AccountActivity.class).setup();
        click(account.get().findViewById(R.id.cvCapitalSummary));
        account.pause().stop().destroy();
        idle();
        // Closing the socket only after destroy makes the call fail after the screen is gone; the
        // test passes if that failure throws nothing.
        held.close();
        awaitReply();
    }

    // ---- helpers

    private Activity clientsTab() {
        // Signs in and unlocks plans, then starts the home screen with the extra that selects the
        // clients tab.
        signIn();
        unlockPlans();
        Intent intent = new Intent();
        intent.putExtra("home_selected_screen", "admin_home_clients");
        return start(AdminHomeActivity.class, intent);
    }

    private ActivityController<AdminHomeActivity> clientsTabController() {
        // Returns the controller so tests can pause, stop and destroy the tab themselves; it does
        // no sign-in, so the caller signs in first.
        Intent intent = new Intent(app, AdminHomeActivity.class).putExtra("home_selected_screen", "admin_home_clients");
        ActivityController<AdminHomeActivity> tab = Robolectric.buildActivity(AdminHomeActivity.class, intent).setup();
        idle();
        return tab;
    }

    /** Types into the search field and lets the 500 ms pause pass. */
    private static void search(Activity home, String name) {
        ((EditText) home.findViewById(R.id.etSearch)).setText(name);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private Activity openClient(Activity home, String query, String name) {
        search(home, query);
        // The search reply arrives asynchronously, so the method waits for the name before
        // clicking its row and then returns the screen that was started.
        await(() -> rows(home, R.id.rvClients, R.id.tvUserName).contains(name));
        click(row(home, R.id.rvClients, R.id.tvUserName, name));
        return awaitNext(home);
    }

    /** Opens a list tile of the account and waits for its reply. */
    private Activity tile(Activity account, int tileId) {
        click(account.findViewById(tileId));
        Activity list = follow(account);
        // A list screen is read only after its spinner is hidden, which is the sign that its reply
        // has been applied.
        await(() -> list.findViewById(R.id.pbLoading).getVisibility() == View.GONE);
        return list;
    }

    private Activity inbox(Activity account, int size) {
        click(account.findViewById(R.id.rlInbox));
        Activity inbox = follow(account);
        await(() -> count(inbox, R.id.notification_recycler) == size);
        return inbox;
    }

    private Map<String, String> last(String svc) {
        List<Map<String, String>> requests = server.requests(svc);
        // Returns the most recent request for the service; with none recorded, get(-1) throws
        // IndexOutOfBoundsException.
        return requests.get(requests.size() - 1);
    }

    private static void type(Activity activity, int inputLayoutId, String value) {
        ((TextInputLayout) activity.findViewById(inputLayoutId)).getEditText().setText(value);
    }

    private static int count(Activity activity, int listId) {
        // Uses the adapter count, which includes rows that were never laid out, unlike rows().
        return ((RecyclerView) activity.findViewById(listId)).getAdapter().getItemCount();
    }

    /** Texts of the shown rows' visible views with this id, top to bottom. */
    private static List<String> rows(Activity activity, int listId, int textId) {
        // Idles first so that pending list updates are laid out before the children are read.
        idle();
        RecyclerView list = activity.findViewById(listId);
        List<String> texts = new ArrayList<>();
        for (int k = 0; k < list.getChildCount(); k++) {
            TextView view = list.getChildAt(k).findViewById(textId);
            // Children whose view with this id is hidden add nothing, so the result can be shorter
            // than the child count.
            if (view.getVisibility() == View.VISIBLE) {
                texts.add(view.getText().toString());
            }
        }
        return texts;
    }

    private static View row(Activity activity, int listId, int textId, String value) {
        RecyclerView list = activity.findViewById(listId);
        for (int k = 0; k < list.getChildCount(); k++) {
            if (text(list.getChildAt(k), textId).equals(value)) {
                return list.getChildAt(k);
            }
        }
        // Only laid-out children are searched; if none has this text, the test fails with the
        // value in the message.
        throw new AssertionError("no row " + value);
    }

    /** The KYC, account and invest steps: "+" a tick, "-" a cross. */
    private static String steps(Activity account) {
        StringBuilder steps = new StringBuilder();
        for (int id : new int[]{R.id.imgKYCStatus, R.id.imgAccountStatus, R.id.imgInvestStatus}) {
            // The shadow drawable records the resource it was made from; an icon that is neither
            // tick nor cross gives '?'.
            int icon = shadowOf(((ImageView) account.findViewById(id)).getDrawable()).getCreatedFromResId();
            steps.append(icon == R.drawable.ic_tick ? '+' : icon == R.drawable.ic_cross_new ? '-' : '?');
        }
        return steps.toString();
    }

    private static String dialogMessage() {
        // Reads the message view of the most recently shown dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
