package com.synetia;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.synetia.activity.AdminActivity;
import com.synetia.activity.LoginActivity;
import com.synetia.sb.R;

import app.reference.DataManager;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.pulsar.PulsarServer;

/** Shared steps of the job tests: the server stand-in, the Admin configuration, sign-in, waiting. */
public final class TestSupport {

    private TestSupport() {
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts a fresh Pulsar stand-in on a free loopback port and points the app at it through the
     * Admin screen (server type "synetia" at index 0, "pulsar" at 1). The process-wide cache that
     * outlives a Robolectric test is replaced first.
     */
    public static PulsarServer startServer(String serverType) {
        // DataManager.instance is a static field, so it outlives a test inside one JVM; replacing
        // it before AdminActivity is built keeps an earlier test's data out of this one.
        DataManager.instance = new DataManager();
        // Started before the Admin fields are filled, because the port it reports is only real
        // once it is listening.
        PulsarServer server = new PulsarServer(0);
        try {
            server.start();
        } catch (java.io.IOException e) {
            // A failed start, such as a port already taken, becomes an AssertionError so callers
            // need not declare IOException.
            throw new AssertionError(e);
        }
        // Any server type other than "synetia", null included, selects spinner index 1, so
        // startServer("pulsar") and startServer(null) both pick pulsar.
        AdminActivity admin = Robolectric.buildActivity(AdminActivity.class).setup().get();
        ((EditText) admin.findViewById(R.id.ipEditText)).setText("127.0.0.1");
        ((EditText) admin.findViewById(R.id.portEditText)).setText(String.valueOf(server.getListeningPort()));
        ((Spinner) admin.findViewById(R.id.serverSpinner)).setSelection("synetia".equals(serverType) ? 0 : 1);
        admin.findViewById(R.id.configureButton).performClick();
        return server;
    }

    /** Runs the main looper until the condition holds, letting background tasks finish. */
    public static void waitUntil(BooleanSupplier condition) {
        // Allows fifteen seconds of wall-clock time in all. The looper is idled before each check
        // so posted callbacks land first. The deadline is tested after the condition, so one that
        // becomes true on the last pass still passes. The 20 ms sleep lets background threads move
        // on between passes.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the activity to start another one and brings that one up. */
    public static Activity next(Activity from) {
        // Peeking leaves the intent queued; getNextStartedActivity then takes it off, so a second
        // next(from) waits for a further start rather than reopening the same screen.
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        try {
            // The intent must name its component; an implicit one has none and this throws
            // NullPointerException. Passing the intent on gives the new activity its extras.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Types the credentials on the login screen and presses Sign in. */
    public static LoginActivity typeLogin(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(app(), LoginActivity.class).putExtra("FROM_MENU", true)).setup().get();
        // Lets work the login screen posts while starting run before the fields are filled.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) login.findViewById(R.id.email)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        ((Button) login.findViewById(R.id.sign_in_button)).performClick();
        // The click only starts sign-in and nothing is awaited here, so the caller must wait for
        // the outcome, as signIn does through next.
        return login;
    }

    /** Signs in online and returns the screen that the login opens. */
    public static Activity signIn(String user, String password) {
        // If sign-in opens no other screen within 15 seconds, this fails with "timed out waiting".
        return next(typeLogin(user, password));
    }
}
