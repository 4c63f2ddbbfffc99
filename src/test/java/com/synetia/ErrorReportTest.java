package com.synetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import app.printer.ErrorReporter;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.pulsar.PulsarServer;

/** J31: an error report is queued in files/crash_queue and sent to the server's POST /errors. */
@RunWith(RobolectricTestRunner.class)
public class ErrorReportTest {

    @Test
    public void failedLoginIsReportedToTheServer() throws Exception {
        // the reporter's process-wide state left by earlier tests
        ErrorReporter.recentSignatures.clear();
        ErrorReporter.lastSentTimes.clear();
        ErrorReporter.retryDelay = 0;
        ErrorReporter.drainScheduled = false;
        PulsarServer server = TestSupport.startServer("pulsar");
        // made at app start, once a process: this test's app has its own files folder
        File queue = new File(TestSupport.app().getFilesDir(), "crash_queue");
        queue.mkdirs();

        TestSupport.typeLogin("manager", "nope");
        TestSupport.waitUntil(() -> queue.list().length == 0 && !server.getErrorReports().isEmpty());
        JsonObject report = server.getErrorReports().get(server.getErrorReports().size() - 1);
        assertEquals("login", report.get("tag").getAsString());
        assertTrue(report.get("message").getAsString().endsWith("Wrong user name or password"));
        assertEquals(LoginTest.prefs("pulsarmobileConfiguration").getString("imei", null), report.get("deviceId").getAsString());
        server.stop();
    }
}
