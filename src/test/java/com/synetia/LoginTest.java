/*
 * Exercises the login screen end to end with Robolectric. The "server"/"configure" login opens the
 * Admin screen, which writes connection settings to the pulsarmobileConfiguration preferences, and
 * an online sign-in stores the user and an offline credential in local_credential. When the
 * payment app package is installed, offline sign-in and the launcher route to the pinpad screens.
 * The helpers install that package into the shadow package manager, read the next screen an
 * activity started, and open the app's private preferences. Each test runs in a fresh app, so
 * preferences start empty and a server must be started before any online login.
 */
package com.synetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.synetia.activity.AdminActivity;
import com.synetia.activity.DsmActivity;
import com.synetia.activity.LoginActivity;
import com.synetia.activity.MainActivity;
import com.synetia.activity.PinpadFunctionsActivity;
import com.synetia.activity.PinpadSalesActivity;
import com.synetia.plugin.data.domain.dvo.ConfigurationDto;
import com.synetia.sb.R;

import app.mobile.MobileApiFactory;
import app.reference.DataManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.pulsar.PulsarServer;

/** The Admin screen, offline-login reset, online, offline and Positive sign-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /** Makes the Positive payment app (com.brivaro.positive) installed on this test's device. */
    static void installPositive() {
        // Registers only the package name; nothing else about the package is set.
        PackageInfo positive = new PackageInfo();
        positive.packageName = "com.brivaro.positive";
        shadowOf(TestSupport.app().getPackageManager()).installPackage(positive);
    }

    /** Waits for the activity to start another screen and returns that screen's class name. */
    static String startedScreen(Activity from) {
        // peek waits without consuming the intent; get then removes it, so a later call sees the
        // next started screen.
        TestSupport.waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    static SharedPreferences prefs(String name) {
        return TestSupport.app().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void serverConfigureOpensAdminWhichSavesTheConfiguration() {
        // This name and password pair opens the Admin screen instead of signing in.
        LoginActivity login = TestSupport.typeLogin("server", "configure");
        AdminActivity admin = (AdminActivity) TestSupport.next(login);
        admin.ipEditText.setText("127.0.0.1");
        admin.portEditText.setText("8099");
        admin.serverSpinner.setSelection(0);
        admin.showBackButtonCheckBox.setChecked(false);
        admin.configureButton.performClick();
        // Configuring finishes only the Admin screen, and the login screen stays open.
        assertTrue(admin.isFinishing());
        assertFalse(login.isFinishing());
        SharedPreferences config = prefs("pulsarmobileConfiguration");
        assertEquals("127.0.0.1", config.getString("ip", null));
        assertEquals("8099", config.getString("port", null));
        // Spinner position 0 is saved as "synetia" and position 1 as "pulsar".
        assertEquals("synetia", config.getString("server", null));
        assertFalse(config.getBoolean("showBackButton", true));
        String imei = config.getString("imei", null);
        // The imei is generated as a UUID; fromString throws if it is not one, failing the test.
        UUID.fromString(imei);

        // opened again, it shows what was saved; saving again keeps the imei
        AdminActivity again = Robolectric.buildActivity(AdminActivity.class).setup().get();
        assertEquals("8099", again.portEditText.getText().toString());
        assertEquals("synetia", again.serverSpinner.getSelectedItem());
        again.serverSpinner.setSelection(1);
        again.configureButton.performClick();
        assertEquals("pulsar", config.getString("server", null));
        // Saving again keeps the first imei rather than making a new one, so the device id sent to
        // servers stays the same.
        assertEquals(imei, config.getString("imei", null));
    }

    @Test
    public void adminResetClearsTheOfflineLogin() {
        PulsarServer server = TestSupport.startServer("pulsar");
        TestSupport.signIn("manager", "manager1");
        // The online login wrote the username into local_credential, and the reset must empty that
        // store entirely.
        assertEquals("manager", prefs("local_credential").getString("username", null));
        AdminActivity admin = (AdminActivity) TestSupport.next(TestSupport.typeLogin("server", "configure"));
        admin.resetOfflineLoginButton.performClick();
        assertTrue(prefs("local_credential").getAll().isEmpty());
        assertEquals("Offline login reset", ShadowToast.getTextOfLatestToast());
        server.stop();
    }

    @Test
    public void onlineLoginStoresTheUserAndOpensMainOrDsm() {
        PulsarServer server = TestSupport.startServer("pulsar");
        Activity main = TestSupport.signIn("manager", "manager1");
        assertEquals(MainActivity.class, main.getClass());
        // Clerk code 1001 and user id 1 are the server's values for manager.
        assertEquals("1001", DataManager.instance.getEntityHolder().clerkCode);
        assertEquals(1L, prefs("pulsarmobileConfiguration").getLong("userId", 0));
        assertEquals("manager", prefs("local_credential").getString("username", null));
        // dynamicSale without priceChangeOnMobile opens the DSM screen
        assertEquals(DsmActivity.class.getName(), startedScreen(TestSupport.typeLogin("seller", "seller1")));
        server.stop();
    }

    @Test
    public void loginErrorsShowOnTheFields() {
        LoginActivity unconfigured = TestSupport.typeLogin("manager", "manager1");
        // With no server started, no address is configured, so the not-configured message appears
        // at once without waiting.
        assertEquals(unconfigured.getString(R.string.error_server_not_configured), unconfigured.passwordField.getError().toString());

        PulsarServer server = TestSupport.startServer("pulsar");
        LoginActivity wrong = TestSupport.typeLogin("manager", "nope");
        // A wrong password is checked by the server, so its answer arrives later, and the screen
        // stays open.
        TestSupport.waitUntil(() -> wrong.passwordField.getError() != null);
        assertEquals("Wrong user name or password", wrong.passwordField.getError().toString());
        assertFalse(wrong.isFinishing());

        // Empty input is rejected on both fields with the required-field message.
        LoginActivity empty = TestSupport.typeLogin("", "");
        String required = empty.getString(R.string.error_field_required);
        assertEquals(required, empty.emailField.getError().toString());
        assertEquals(required, empty.passwordField.getError().toString());
        server.stop();
    }

    @Test
    public void offlineLoginWithPositiveSavesThenChecksTheCredential() {
        installPositive();
        // With no server configured and the payment app installed, the first login for a user
        // saves that credential and opens the pinpad functions screen.
        assertEquals(PinpadFunctionsActivity.class.getName(), startedScreen(TestSupport.typeLogin("clerk", "pin1")));
        LoginActivity wrong = TestSupport.typeLogin("clerk", "pin2");
        // A different password for the saved user is refused on the field and starts no screen.
        assertEquals(wrong.getString(R.string.error_incorrect_password), wrong.passwordField.getError().toString());
        assertNull(shadowOf(wrong).getNextStartedActivity());
        assertEquals(PinpadFunctionsActivity.class.getName(), startedScreen(TestSupport.typeLogin("clerk", "pin1")));
    }

    @Test
    public void unreachableServerFallsBackToTheOfflineLogin() {
        PulsarServer server = TestSupport.startServer("pulsar");
        // The online login stores manager1 as the offline credential before the server stops.
        TestSupport.signIn("manager", "manager1");
        server.stop();
        installPositive();
        LoginActivity wrong = TestSupport.typeLogin("manager", "other");
        TestSupport.waitUntil(() -> wrong.passwordField.getError() != null);
        // With the server down, a wrong password shows the connection message rather than the
        // offline incorrect-password message.
        assertEquals("Can't reach till. Check connection.", wrong.passwordField.getError().toString());
        // The right password then signs in offline against the stored credential.
        assertEquals(PinpadFunctionsActivity.class.getName(), startedScreen(TestSupport.typeLogin("manager", "manager1")));
    }

    @Test
    public void positiveInstalledSendsTheLauncherToPinpadSales() {
        installPositive();
        Context app = TestSupport.app();
        // The launcher intent is the one the system uses to open the app, so the login screen sees
        // a home-screen launch.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertEquals(PinpadSalesActivity.class.getName(), startedScreen(login));
        // The login screen passes the launch on and closes itself.
        assertTrue(login.isFinishing());
    }

    @Test
    public void authorizedCallThatFailsIsNotResentWithoutItsHeader() throws Exception {
        // Starting and stopping the server writes a configuration, whose port is then pointed at
        // the dropping socket.
        TestSupport.startServer("pulsar").stop();
        List<String> authorizations = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port.
        try (ServerSocket dropping = new ServerSocket(0)) {
            ConfigurationDto conf = DataManager.instance.getConfigStore().loadConfiguration(TestSupport.app());
            conf.setPort(String.valueOf(dropping.getLocalPort()));
            DataManager.instance.getConfigStore().saveConfiguration(TestSupport.app(), conf);
            // reads each request's headers, then drops the connection without an answer
            new Thread(() -> {
                // The loop ends when accept throws, which happens once the try-with-resources
                // closes the ServerSocket.
                while (true) {
                    try (Socket s = dropping.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                        String auth = "none";
                        // Headers end at the first empty line. The last Authorization header seen
                        // is kept, or "none" when a request has none.
                        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                            if (line.startsWith("Authorization:")) auth = line;
                        }
                        authorizations.add(auth);
                    } catch (IOException closed) {
                        return;
                    }
                }
            }).start();
            try {
                // Every connection is dropped without a reply, so execute must throw IOException;
                // reaching fail() would mean the call succeeded.
                MobileApiFactory.createApi(TestSupport.app()).listProducts("milk", 1, "r1").execute();
                fail();
            } catch (IOException expected) {
            }
        }
        // At least one request arrived, and every attempt, retries included, carried the imei as
        // its bearer token.
        assertFalse(authorizations.isEmpty());
        for (String auth : authorizations) assertEquals("Authorization: Bearer " + prefs("pulsarmobileConfiguration").getString("imei", null), auth);
    }
}
