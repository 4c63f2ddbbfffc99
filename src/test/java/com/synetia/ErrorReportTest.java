/*
 * Tests the error reporter, whose queue, backoff and pause state live in static fields shared by
 * every test in the process, so each test sets the fields it relies on before acting. Reports are
 * written as files in the app's crash_queue folder and drained to the test server. The tests check
 * that a failed login report arrives with its tag, message and device id. They also check that
 * sending pauses and retries, and that error dialogs close when their screen stops.
 */
package com.synetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.google.gson.JsonObject;

import com.synetia.activity.MainActivity;

import app.printer.ErrorReporter;
import app.ui.dialog.ErrorPresenter;

import java.io.File;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.pulsar.PulsarServer;

/** An error report is queued in files/crash_queue and sent to the server's POST /errors; error dialogs. */
@RunWith(RobolectricTestRunner.class)
public class ErrorReportTest {

    @Test
    public void failedLoginIsReportedToTheServer() throws Exception {
        // the reporter's process-wide state left by earlier tests
        ErrorReporter.recentSignatures.clear();
        ErrorReporter.lastSentTimes.clear();
        ErrorReporter.retryDelay = 0;
        ErrorReporter.drainScheduled = false;
        ErrorReporter.disabledUntil = 0;
        ErrorReporter.disabledReason = null;
        PulsarServer server = TestSupport.startServer("pulsar");
        // made at app start, once a process: this test's app has its own files folder
        File queue = new File(TestSupport.app().getFilesDir(), "crash_queue");
        queue.mkdirs();

        TestSupport.typeLogin("manager", "nope");
        // An empty folder together with a received report shows the file was sent and then
        // removed; the last report received is the one checked.
        TestSupport.waitUntil(() -> queue.list().length == 0 && !server.getErrorReports().isEmpty());
        JsonObject report = server.getErrorReports().get(server.getErrorReports().size() - 1);
        assertEquals("login", report.get("tag").getAsString());
        assertTrue(report.get("message").getAsString().endsWith("Wrong user name or password"));
        // The report's deviceId is the imei saved in the configuration preferences.
        assertEquals(LoginTest.prefs("pulsarmobileConfiguration").getString("imei", null), report.get("deviceId").getAsString());
        server.stop();
    }

    @Test
    public void missingConfigurationPausesSendingAndFailedSendsAreRetried() throws Exception {
        File queue = new File(TestSupport.app().getFilesDir(), "crash_queue");
        queue.mkdirs();
        ErrorReporter.enqueue(TestSupport.app(), "{\"type\":\"a\"}");
        ErrorReporter.enqueue(TestSupport.app(), "{\"type\":\"b\"}");
        ErrorReporter.sendBackoff = 300000;
        ErrorReporter.disabledUntil = 0;
        ErrorReporter.disabledReason = null;
        // Nothing is configured in this test's app, so the drain meets the missing configuration.
        // Starting from 300000, a single doubling gives 600000, whereas doubling once per file
        // would give 1200000.
        ErrorReporter.drainQueue(TestSupport.app());
        // the first file starts the pause; the second waits inside it instead of doubling it again
        assertEquals(600000, ErrorReporter.sendBackoff);

        // a configured server that can't be reached: the failed pass schedules its own retry
        TestSupport.startServer("pulsar").stop();
        ErrorReporter.disabledUntil = 0;
        ErrorReporter.disabledReason = null;
        ErrorReporter.retryDelay = 0;
        ErrorReporter.drainScheduled = false;
        ErrorReporter.scheduleDrain(TestSupport.app());
        // retryDelay moving from 0 to 30000 shows the failed pass set its own retry. The short
        // sleep gives any late change time to clear drainScheduled before it is checked.
        TestSupport.waitUntil(() -> ErrorReporter.retryDelay == 30000);
        Thread.sleep(300);
        assertTrue(ErrorReporter.drainScheduled);
        // Removes the files this test left in the queue.
        for (File f : queue.listFiles()) f.delete();
    }

    @Test
    public void errorDialogsCloseWhenTheirScreenStops() {
        PulsarServer server = TestSupport.startServer("pulsar");
        TestSupport.signIn("manager", "manager1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Two errors are shown back to back, and only the latest dialog is kept and checked.
        ErrorPresenter.forContext(main).showError("first");
        ErrorPresenter.forContext(main).showError("second");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog second = ShadowDialog.getLatestDialog();
        // Stopping the screen must dismiss the dialog it shows.
        controller.pause().stop();
        assertFalse(second.isShowing());

        controller.restart().resume();
        // After a restart, a dialog from reportError shows again and closes on the next stop, so
        // closing on stop repeats with each stop rather than happening only once.
        ErrorPresenter.reportError(main, "third", new IllegalStateException("third"), "test", new HashMap<>());
        Dialog third = ShadowDialog.getLatestDialog();
        assertTrue(third.isShowing());
        controller.pause().stop();
        assertFalse(third.isShowing());
        server.stop();
    }
}
