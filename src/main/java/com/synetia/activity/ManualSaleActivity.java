/*
 * Keypad screen that builds a sale amount in pence one digit at a time and sends it to the card
 * terminal library as a sale. Before sending, it sets the static active-operation flag on
 * PinpadSalesActivity, and it refuses a new sale while that flag is set. Result Bundles queued in
 * pendingResults are turned into receipt dialogs on the next onResume. `instance` points at this
 * screen only between onResume and onPause. In that same window a main-thread handler repaints the
 * terminal status line from CardBridgeService's static fields every three seconds.
 */
package com.synetia.activity;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.brivaro.libpositive.PosIntegrate;
import com.synetia.sb.R;
import com.synetia.service.CardBridgeService;

import app.pulsar.compat.PulsarCompatUtils;

import app.ui.ProgressActivity;
import app.printer.ReceiptPrinter;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Manual sale entry screen — allows entering a sale amount and sending it to the
 * card terminal.
 */
public class ManualSaleActivity extends ProgressActivity {

    private static final String LOG_TAG = "PulsarMobile:ManualSale";
    /**
     * Upper limit in pence, checked before each digit is accepted. It is small enough that the int
     * cast in onDoneKey keeps the value unchanged.
     */
    private static final int MAX_AMOUNT_PENCE = 9999999; // £99,999.99

    public TextView amountDisplay;
    public TextView statusBar;
    /**
     * Amount typed so far, in pence. Each digit shifts it one decimal place left, so typing 1, 2,
     * 5 gives 125, shown as £1.25.
     */
    public long amountPence = 0;

    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Repaints the status line and then reposts itself, so it keeps repeating every three seconds
     * until onPause removes it.
     */
    public final Runnable statusRefreshTask = () -> {
        updateStatusLine();
        scheduleStatusRefresh();
    };

    public final void scheduleStatusRefresh() {
        // Removing pending copies first leaves exactly one queued refresh, however often this is
        // called.
        handler.removeCallbacks(statusRefreshTask);
        handler.postDelayed(statusRefreshTask, 3000);
    }

    /**
     * The currently resumed instance, or null.
     */
    public static volatile ManualSaleActivity instance = null;

    /**
     * Result Bundles waiting to be shown when the screen is resumed.
     */
    public static final ConcurrentLinkedQueue<Bundle> pendingResults = new ConcurrentLinkedQueue<>();

    /**
     * Whether this screen has been created and not yet destroyed.
     */
    public static volatile boolean visible = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays true until onDestroy, including while the screen is paused behind another one.
        visible = true;
        setContentView(R.layout.activity_pinpad);

        amountDisplay = findViewById(R.id.amountDisplay);
        statusBar = findViewById(R.id.statusBar);
        TextView titleText = findViewById(R.id.titleText);
        titleText.setText("Manual Sale");

        // Hide the menu button (no dropdown needed on this screen)
        findViewById(R.id.menuButton).setVisibility(View.GONE);

        // Back button
        PulsarCompatUtils.addBackButton(this);

        // Number keys
        int[] keyIds = {
                R.id.key0, R.id.key1, R.id.key2, R.id.key3, R.id.key4,
                R.id.key5, R.id.key6, R.id.key7, R.id.key8, R.id.key9
        };
        // Every number key uses the same handler, which reads the digit from the key's own label
        // text.
        for (int keyId : keyIds) {
            findViewById(keyId).setOnClickListener(this::onDigitKey);
        }
        findViewById(R.id.keyDel).setOnClickListener(this::onDeleteKey);
        findViewById(R.id.keyDone).setOnClickListener(this::onDoneKey);

        updateAmountDisplay();
    }

    public void onDigitKey(View v) {
        // Each label character becomes a digit through c - '0'. For example, 999999 followed by 9
        // gives 9999999, which equals the cap and is accepted; one more 9 would exceed it.
        String digit = ((TextView) v).getText().toString();
        for (char c : digit.toCharArray()) {
            long newValue = amountPence * 10 + (c - '0');
            // A digit that would pass the cap is dropped and the display is left as it was.
            if (newValue > MAX_AMOUNT_PENCE) {
                return;
            }
            amountPence = newValue;
        }
        updateAmountDisplay();
    }

    public void onDeleteKey(View v) {
        // Integer division drops the last digit: 125 becomes 12 (£0.12), and 0 stays 0.
        amountPence /= 10;
        updateAmountDisplay();
    }

    public void onDoneKey(View v) {
        // Zero means nothing was typed, so nothing is sent to the terminal.
        if (amountPence <= 0) {
            showMessage("Please enter an amount");
            return;
        }

        // The flag is shared with PinpadSalesActivity. It is the check that stops two terminal
        // operations from overlapping.
        if (PinpadSalesActivity.activeOperation != null) {
            showMessage("Terminal busy — " + PinpadSalesActivity.activeOperation + " in progress");
            return;
        }

        // The digit cap keeps amountPence within int range, so this cast keeps its value.
        int pence = (int) amountPence;
        Log.i(LOG_TAG, "Manual sale: " + String.format(Locale.US, "£%.2f", pence / 100.0) + " (" + pence + " pence)");

        // The flag is set before dispatch, so a second Done tap during the call sees the terminal
        // as busy. This method clears it only on the failure path below.
        PinpadSalesActivity.activeOperation = PinpadSalesActivity.ActiveOperation.SALE;

        try {
            HashMap<PosIntegrate.CONFIG_TYPE, String> params = new HashMap<>();
            // The amount goes to the terminal as whole pence in a string, for example "125" for
            // £1.25.
            params.put(PosIntegrate.CONFIG_TYPE.CT_AMOUNT, String.valueOf(pence));
            params.put(PosIntegrate.CONFIG_TYPE.CT_LANGUAGE, "en_GB");
            PosIntegrate.executeTransaction(this, PosIntegrate.TRANSACTION_TYPE.TRANSACTION_TYPE_SALE, params);
        } catch (Throwable t) {
            // Both shared fields are rolled back so that a failed dispatch does not leave later
            // sales blocked as busy.
            PinpadSalesActivity.activeOperation = null;
            PinpadSalesActivity.activeReference = null;
            Log.e(LOG_TAG, "Sale dispatch failed", t);
            showMessage("Failed to send to terminal: " + t.getMessage());
        }

        // Reset amount for next sale
        amountPence = 0;
        // The amount is reset whether the dispatch succeeded or failed.
        updateAmountDisplay();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Assigned only while resumed and cleared in onPause, so a non-null value always means
        // this screen is in the foreground.
        instance = this;
        updateStatusLine();
        handler.removeCallbacks(statusRefreshTask);
        handler.postDelayed(statusRefreshTask, 3000);

        // Drain any queued results
        Bundle queued;
        // Each queued result is removed as it is shown, and each one opens its own dialog.
        while ((queued = pendingResults.poll()) != null) {
            showReceipt(queued);
        }
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause, together with stopping the refresh loop, so nothing treats
        // a paused screen as active.
        instance = null;
        handler.removeCallbacks(statusRefreshTask);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        visible = false;
        super.onDestroy();
    }

    // --- Result display ---

    public final void showReceipt(Bundle result) {
        // Prefers the cardholder receipt and falls back to the merchant receipt. If both are
        // blank, a short outcome summary is built instead.
        String receipt = result.getString("CardholderReceipt");
        if (receipt == null || receipt.trim().isEmpty()) {
            receipt = result.getString("MerchantReceipt");
        }

        String title = "Transaction Receipt";
        String body;

        if (receipt != null && !receipt.trim().isEmpty()) {
            // Strip leading and trailing newlines
            body = receipt.replaceAll("^\\n+", "").replaceAll("\\n+$", "");
        } else {
            boolean approved = result.getBoolean("Approved", false);
            boolean cancelled = result.getBoolean("Cancelled", false);
            long amount = result.getLong("Amount", 0);
            // Cancelled wins over approved, and missing flags count as declined. For example,
            // Approved=true with Amount=1250 gives "APPROVED\n£12.50".
            String outcome = cancelled ? "CANCELLED" : approved ? "APPROVED" : "DECLINED";
            body = String.format(Locale.US, "%s\n£%.2f", outcome, amount / 100.0);
        }

        // Posted to the UI thread, so showReceipt can be called from any thread. A dialog that
        // fails to show is only logged.
        runOnUiThread(() -> {
            try {
                new AlertDialog.Builder(ManualSaleActivity.this)
                        .setTitle(title)
                        .setMessage(body)
                        .setPositiveButton("Print", (dialog, which) -> printReceipt(result))
                        .setNegativeButton("Close", null)
                        .show();
            } catch (Throwable t) {
                Log.e(LOG_TAG, "Could not show result dialog", t);
            }
        });
    }

    /**
     * Prints the given result Bundle on a background thread via {@link ReceiptPrinter}.
     */
    public final void printReceipt(Bundle result) {
        // Printing runs on a new thread so the main thread is not held up. Any failure is shown
        // back on the UI thread.
        new Thread(() -> {
            try {
                new ReceiptPrinter(this).print(result);
                Log.i(LOG_TAG, "Card receipt printed");
            } catch (Throwable t) {
                Log.e(LOG_TAG, "Print failed", t);
                runOnUiThread(() -> showMessage("Print failed: " + t.getMessage()));
            }
        }).start();
    }

    public final void showMessage(String message) {
        // If the dialog cannot be shown, the message is dropped without any log entry.
        try {
            new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } catch (Throwable t) {
            // Dialog could not be shown
        }
    }

    // --- Display helpers ---

    public final void updateAmountDisplay() {
        // Locale.US keeps a decimal point for the pence, so 125 is shown as "£1.25".
        amountDisplay.setText(String.format(Locale.US, "£%.2f", amountPence / 100.0));
    }

    public final void updateStatusLine() {
        String serial = CardBridgeService.registeredSerial;

        // Without a registered serial, the connection flags are not looked at.
        if (serial == null || serial.isEmpty()) {
            statusBar.setText("Terminal not configured");
            statusBar.setTextColor(0xFF95A5A6);
            statusBar.setBackgroundColor(Color.TRANSPARENT);
            return;
        }

        boolean connecting = CardBridgeService.connected;
        boolean connected = CardBridgeService.relayRegistered;

        // relayRegistered is checked first: when it is true the bar shows Connected. When it is
        // false, the connected field chooses between Connecting and Disconnected.
        if (connected) {
            statusBar.setText("Serial: " + serial + "  •  Connected");
            statusBar.setTextColor(Color.WHITE);
            statusBar.setBackgroundColor(0xFF2ECC71);
        } else if (connecting) {
            statusBar.setText("Serial: " + serial + "  •  Connecting...");
            statusBar.setTextColor(0xFFF39C12);
            statusBar.setBackgroundColor(Color.TRANSPARENT);
        } else {
            statusBar.setText("Serial: " + serial + "  •  Disconnected");
            statusBar.setTextColor(Color.WHITE);
            statusBar.setBackgroundColor(0xFFE74C3C);
        }
    }
}
