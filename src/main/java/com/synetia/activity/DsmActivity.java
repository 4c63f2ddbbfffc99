/*
 * Full-screen WebView screen that loads the DSM page from the configured server and lets that page
 * print receipts. onCreate builds the URL from the server address plus the current clerk code, and
 * sets up the WebView and its clients. If no address is configured, the screen closes at once.
 * JavaScript on the page reaches native printing through JavascriptBridge, which prints on its own
 * thread and reports the outcome with a toast. onDestroy tears the WebView down in a set order.
 */
package com.synetia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.synetia.plugin.data.domain.dvo.ConfigurationDto;

import app.pulsar.compat.PulsarCompatUtils;
import app.printer.ReceiptPrinter;
import app.reference.ConfigurationStore;
import app.reference.DataManager;
import app.reference.ReferenceEntityHolder;
import app.ui.DsmChromeClient;
import app.ui.DsmWebViewClient;

/**
 * DSM screen: an embedded WebView loading the DSM page from the configured server.
 */
public class DsmActivity extends Activity {

    public WebView webView;
    public FrameLayout container;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        android.util.Log.d("PulsarMobile", "DsmActivity:onCreate: START");
        super.onCreate(savedInstanceState);

        container = new FrameLayout(this);
        container.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        setContentView(container);
        PulsarCompatUtils.addBackButton(this);

        // Build server URL from current configuration
        ReferenceEntityHolder entityHolder = DataManager.instance.getEntityHolder();
        // The in-memory configuration is preferred; the stored one is read only when the holder
        // has none.
        ConfigurationDto configuration = entityHolder.configuration;
        if (configuration == null) {
            ConfigurationStore configService =
                    DataManager.instance.getConfigStore();
            configuration = configService.loadConfiguration(getApplicationContext());
        }

        String url = null;
        if (configuration != null && configuration.getIp() != null && configuration.getPort() != null) {
            url = "http://" + configuration.getIp() + ":" + configuration.getPort()
                    + "/pulsar/dispatcher/pagenavi/dsm";

            // Pass the last clerk code to the server
            String clerkCode = entityHolder.clerkCode;
            if (clerkCode != null && !clerkCode.isEmpty()) {
                url = url + "?clerkCode=" + clerkCode;
            }
        }

        // url stays null when the configuration, its ip or its port is missing.
        if (url == null) {
            // No server configured
            android.util.Log.e("PulsarMobile", "DsmActivity: No server configuration available");
            android.widget.Toast.makeText(this, "DSM: No server configuration available", android.widget.Toast.LENGTH_LONG).show();
            finish();
            android.util.Log.d("PulsarMobile", "DsmActivity:onCreate: END");
            return;
        }

        // Create and configure WebView
        webView = new WebView(this);
        webView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        // The WebView fills the container created above, which is the whole content view.
        container.addView(webView);

        // Apply WebView settings
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Enable DOM storage
        settings.setDomStorageEnabled(true);
        // Page media may start playing without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        settings.setAllowFileAccess(true);

        // Clear cached data so the page starts with a fresh session
        webView.clearCache(true);

        // Add print bridge: JavaScript can call Android.printReceipt(text) to print
        webView.addJavascriptInterface(new JavascriptBridge(this), "Android");

        // Allow third-party cookies
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        // Set the WebChromeClient
        webView.setWebChromeClient(new DsmChromeClient(this));

        // Set the WebViewClient
        webView.setWebViewClient(new DsmWebViewClient(this));

        android.util.Log.d("PulsarMobile", "DsmActivity: loading URL " + url);
        webView.loadUrl(url);

        android.util.Log.d("PulsarMobile", "DsmActivity:onCreate: END");
    }

    @Override
    public void onDestroy() {
        // webView is null when onCreate ended early for lack of a URL, and then there is nothing
        // to tear down.
        if (webView != null) {
            // Stop any ongoing loading before destroying
            webView.stopLoading();
            // Remove from layout before destroying
            container.removeView(webView);
            // The view is detached from the container before destroy, so destroy runs on a view no
            // longer in the hierarchy, and the field is cleared afterwards.
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen rather than going back in the page's history.
        finish();
    }

    /**
     * JavaScript-to-native bridge for printing.
     * The DSM page can call Android.printReceipt("text content")
     * to send a receipt to the printer.
     */
    public static class JavascriptBridge {
        /**
         * Used as the Context for ReceiptPrinter and for showing toasts.
         */
        public final DsmActivity activity;

        public JavascriptBridge(DsmActivity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public void printReceipt(String receiptText) {
            // The WebView calls this on a background thread, not the UI thread, so toasts go
            // through runOnUiThread.
            android.util.Log.d("PulsarMobile", "DsmBridge: printReceipt called (" + receiptText.length() + " chars)");
            // Print on a dedicated background thread
            HandlerThread workThread = new HandlerThread("ReceiptPrint");
            workThread.start();
            final Handler worker = new Handler(workThread.getLooper());
            worker.post(() -> {
                try {
                    new ReceiptPrinter(activity).printReceipt(receiptText);
                    activity.runOnUiThread(() -> Toast.makeText(activity, "Receipt sent to printer", Toast.LENGTH_SHORT).show());
                } catch (Throwable t) {
                    android.util.Log.e("PulsarMobile", "DsmBridge: printReceipt failed", t);
                    activity.runOnUiThread(() -> Toast.makeText(activity,
                            "Print failed: " + t.getMessage(), Toast.LENGTH_LONG).show());
                } finally {
                    // The thread quits 4000 ms after the print finishes or fails; quitSafely lets
                    // any messages that are already due run first.
                    worker.postDelayed(workThread::quitSafely, 4000);
                }
            });
        }
    }
}
