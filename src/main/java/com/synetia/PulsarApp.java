/*
 * Runs once at process start to set up crash reporting, optionally start a card bridge service,
 * warm up WebView and chain a global uncaught-exception handler. The steps run in a fixed order,
 * and each risky step sits in its own try block, so a failure in one step is logged and the later
 * steps still run. For example, if WebView creation fails, the handler is still installed. The
 * handler installed last reports through ErrorReporter and then defers to whatever handler was in
 * place before, so the platform's own crash handling is kept.
 */
package com.synetia;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.synetia.service.CardBridgeService;

import app.printer.ErrorReporter;

public class PulsarApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Prepare error reporting early in the app lifecycle
        ErrorReporter.ensureQueueDir(this);
        // Reports queued from earlier runs are drained right after the queue directory exists, so
        // they do not wait for the next crash.
        ErrorReporter.requestDrain(this);
        // Detect whether the Positive payment app is installed
        String[] candidates = {"com.brivaro.positive"};
        boolean foundPositive = false;
        // getPackageInfo throws NameNotFoundException for an absent package, so reaching the next
        // line means the package is installed; the loop stops at the first match.
        for (String pkg : candidates) {
            try {
                getPackageManager().getPackageInfo(pkg, 0);
                foundPositive = true;
                Log.i("PulsarMobile", "PulsarApp: Positive app found: " + pkg);
                break;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        if (!foundPositive) {
            Log.i("PulsarMobile", "PulsarApp: Positive app NOT found");
        }

        // Start the Positive app bridge service if the payment app is present
        if (foundPositive) {
            try {
                Intent bridge = new Intent(this, CardBridgeService.class);
                startService(bridge);
                Log.d("PulsarMobile", "PulsarApp: CardBridgeService started");
            } catch (Throwable t) {
                Log.w("PulsarMobile", "PulsarApp: CardBridgeService start failed: " + t.getMessage());
            }
        } else {
            Log.i("PulsarMobile", "PulsarApp: Positive app not installed — skipping CardBridgeService");
        }

        // Pre-warm the WebView engine
        try {
            // Creating and destroying a throwaway WebView loads the WebView engine now, so the
            // first real WebView, such as the one in DsmActivity, opens faster.
            android.webkit.WebView warmup = new android.webkit.WebView(this);
            warmup.loadUrl("about:blank");
            warmup.destroy();
            Log.d("PulsarMobile", "PulsarApp: WebView pre-warmed");
        } catch (Throwable t) {
            Log.w("PulsarMobile", "PulsarApp: WebView pre-warm failed: " + t.getMessage());
        }

        // Global uncaught exception handler that reports the error, then hands it to the previous handler
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                Log.e("PulsarMobile", "GlobalUncaughtException", throwable);
                // Attach context metadata for easier triage
                java.util.Map<String, String> meta = new java.util.HashMap<>();
                try { meta.put("thread", thread.getName()); } catch (Throwable ignored) {}
                // A thread counts as the main thread when it is the one owned by the main Looper;
                // each metadata entry is guarded on its own, so one failure leaves the other.
                try { meta.put("isMain", String.valueOf(thread == android.os.Looper.getMainLooper().getThread())); } catch (Throwable ignored) {}
                // Always report app-wide uncaught exceptions
                ErrorReporter.forceReportError(getApplicationContext(), throwable, "uncaught:" + thread.getName(), meta);
                ErrorReporter.requestDrain(getApplicationContext());
                // A minimal UI notice if the main thread crashed
                if (thread == android.os.Looper.getMainLooper().getThread()) {
                    // The toast is posted to the main Looper, because a Toast must be shown from a
                    // Looper thread.
                    new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                        try {
                            android.widget.Toast.makeText(getApplicationContext(), "An unexpected error occurred. The team has been notified.", android.widget.Toast.LENGTH_LONG).show();
                        } catch (Throwable ignored) {}
                    });
                }
            } catch (Throwable ignored) {}
            // The platform's own crash handling ends the process
            if (previousHandler != null) previousHandler.uncaughtException(thread, throwable);
        });
    }
}
