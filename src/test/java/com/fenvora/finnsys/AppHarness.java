package com.fenvora.finnsys;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stub server for each test, points the app at it, and drives screens the way a user
 * does: start, click, wait for the reply on the main looper, read the screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    protected static final String ARN = "12345";
    protected StubServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        System.setProperty(RestClient.VENDOR_ORIGIN_PROPERTY, server.origin() + "/");
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The session as the sign-in walk (ARN, confirm, admin login) leaves it. */
    protected void signIn() {
        save("arn", ARN);
        save("actual_arn", ARN);
        save("COMPANY_WEBSITE", server.origin());
        save("advisor_name", "Northstar Wealth Advisors");
        save("advisor_email", "support@northstar-wealth.example");
        save("admin_username", "admin");
        save("admin_password", "admin123");
        save("agent_id", "101");
    }

    /** Paid plans: set by the test itself, the stub always answers unpaid. */
    protected void unlockPlans() {
        save("admin_basic", "1");
        save("admin_pro", "1");
    }

    protected void save(String key, String value) {
        SessionUtil.saveValueForKey(app, key, value);
    }

    protected String session(String key) {
        return SessionUtil.getValueForKey(app, key);
    }

    protected <T extends Activity> T start(Class<T> activityClass) {
        return start(activityClass, new Intent(app, activityClass));
    }

    protected <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        intent.setClass(app, activityClass);
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        idle();
        return activity;
    }

    /** Waits until the activity has started another one, then starts that one as the system would. */
    protected Activity awaitNext(Activity from) {
        await(() -> shadowOf(from).peekNextStartedActivity() != null || shadowOf(app).peekNextStartedActivity() != null);
        return follow(from);
    }

    /** Starts the activity the given one started last, as the system would. */
    protected Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(app).getNextStartedActivity();
        }
        if (next == null) {
            fail("no activity was started");
        }
        try {
            return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run replies from the stub until the condition holds. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for the screen");
    }

    /** Runs the replies on their way as they come, for a second. */
    protected static void awaitReply() throws InterruptedException {
        for (int k = 0; k < 50; k++) {
            Thread.sleep(20);
            idle();
        }
    }

    protected static void click(View view) {
        view.performClick();
        idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
