/*
 * Boots the manifest's application class under Robolectric and checks what its onCreate leaves
 * behind. That means a crash-queue folder, a default uncaught-exception handler, and a launcher
 * intent that opens LoginActivity with the sign-in button shown. The second test checks that the
 * installed handler passes a crash on to the handler that was there before.
 */
package com.synetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import com.synetia.activity.LoginActivity;
import com.synetia.sb.R;

import app.printer.ErrorReporter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app starts through its manifest (PulsarApp, then the launcher activity). */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStartTest.NewProcessApp.class)
public class AppStartTest {

    /** PulsarApp as in a new process: the reporter's once-a-process start, left by earlier tests, is undone. */
    public static class NewProcessApp extends PulsarApp {
        @Override
        public void onCreate() {
            // Reset before super.onCreate, so the reporter's start runs again even when an earlier
            // test in the same JVM already set the flag.
            ErrorReporter.started = false;
            super.onCreate();
        }
    }

    @Test
    public void startsThroughManifestToLogin() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof PulsarApp);
        // PulsarApp.onCreate prepared the error-report queue and installed its crash handler
        TestSupport.waitUntil(() -> new File(app.getFilesDir(), "crash_queue").isDirectory());
        assertNotNull(Thread.getDefaultUncaughtExceptionHandler());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        Button signIn = login.findViewById(R.id.sign_in_button);
        assertTrue(signIn.isShown());
    }

    @Test
    public void uncaughtExceptionIsReportedThenHandedToThePreviousHandler() {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handed = new ArrayList<>();
        // Installed before onCreate, so the app's handler records this recorder as the previous
        // handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handed.add(throwable));
        try {
            RuntimeEnvironment.getApplication().onCreate();
            RuntimeException crash = new RuntimeException("worker failed");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("worker"), crash);
            // Receiving exactly the same throwable, once, shows that the handler forwards the
            // crash after reporting it.
            assertEquals(Collections.singletonList(crash), handed);
        } finally {
            // Restored so that later tests do not inherit the recorder.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
