/*
 * Shared base for the Robolectric tests: one StoreStandIn per process, a session reset before each
 * test, and helpers that drive the app's screens by hand. Robolectric records the Intents an
 * activity starts without launching them, so startApp and started read the recorded Intent and
 * build the next activity themselves. waitFor turns the main looper until a network reply has
 * arrived and been handled, and the other helpers build on it.
 */
package com.lorvilia.mobikul;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lorvilia.mobikul.helper.ApplicationSingleton;
import com.lorvilia.mobikul.ui.activity.BaseActivity;
import com.lorvilia.mobikul.ui.activity.MainActivity;
import com.lorvilia.mobikul.ui.activity.SplashScreenActivity;
import com.lorvilia.standin.StoreStandIn;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the store stand-in once, in this process, and points the app at it (the "store.port"
 * setting is read when the app's constants load), then lets tests run the app as a phone does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Port 0 lets the system pick a free port, and port() then gives the one actually in use,
     * which the static block below publishes.
     */
    protected static final StoreStandIn STAND_IN = StoreStandIn.start(0);

    static {
        // The field above is initialised first because it appears earlier in the class, so the
        // port is already known here. A system property is process-wide, so every test class that
        // extends this one sees the same value.
        System.setProperty("store.port", String.valueOf(STAND_IN.port()));
    }

    @Before
    public void freshSession() {
        // Each test starts with the session id on the ApplicationSingleton instance reset, so a
        // session left by the previous test is not reused.
        ApplicationSingleton.getInstance().setSessionId("");
    }

    /** Runs the main looper until the condition holds, as Volley's replies arrive through it. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is 30 seconds of real time; once it passes, the assertion fails with "timed
        // out" instead of looping forever.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep gives Volley's network threads time to produce a reply between
                // idles of the main looper.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for an alert that is not a progress dialog, as the screens show a reply. */
    public static AlertDialog replyDialog() {
        // ProgressDialog is itself an AlertDialog, so it is excluded here to skip the spinner
        // shown while a request runs.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The launcher, then the home screen it opens once the catalog has loaded. */
    public static MainActivity startApp() {
        return startApp(new Intent(RuntimeEnvironment.getApplication(), SplashScreenActivity.class));
    }

    public static MainActivity startApp(Intent launch) {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        // The splash screen only records the Intent of the screen it opens, and the loop runs
        // until that Intent exists.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent home = shadowOf(splash).getNextStartedActivity();
        // That Intent is used to build and set up the home screen by hand, and the single idle
        // after it runs whatever its creation posted.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    public static void logIn(String customerId, String email, String name) {
        // Writes the login flags and customer fields straight into the app's customer preferences,
        // with no request to the store.
        BaseActivity.mCustomerDataSharedEditor.putBoolean("isLoggedIn", true).putString("customerId", customerId)
                .putString("customerEmail", email).putString("customerName", name).apply();
    }

    /** The text of the TextView with this id in an activity or a view. */
    public static String text(Object in, int id) {
        View view = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        // Throws ClassCastException if the id names a view that is not a TextView, and
        // NullPointerException if no view has that id.
        return ((TextView) view).getText().toString();
    }

    public static <T extends Activity> T started(Activity from, Class<T> type) {
        // getNextStartedActivity removes the Intent it returns, so consecutive calls walk through
        // the started screens in order; the assertion fails if nothing was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("nothing started", intent != null);
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
