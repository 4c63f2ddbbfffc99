/*
 * Runs the main sales screen. A numeric keypad builds an amount in whole pence, submitSale sends
 * it to the terminal as a sale through PosIntegrate, and a status bar polled every 3 seconds shows
 * CardBridgeService's registration, connection and pairing state. Static fields share state with
 * other screens: activeOperation and activeReference mark the terminal busy, receiptQueue holds
 * result bundles that arrive while the screen is paused, and activeInstance points at the resumed
 * instance. onResume publishes the instance, restarts the service or forces a reconnect of a
 * silent socket, starts the refresh loop and drains queued results into receipt dialogs; onPause
 * withdraws the instance and stops the loop.
 */
package com.synetia.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.brivaro.libpositive.PosIntegrate;
import com.synetia.sb.R;
import com.synetia.service.CardBridgeService;

import app.ui.ProgressActivity;
import app.printer.ReceiptPrinter;

import app.text.Strings;

import okhttp3.WebSocket;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Main POS screen — manual sale entry + read-only device status.
 *
 * <p>The status bar is read-only, informing the user of the card
 * reader connection state.</p>
 */
public class PinpadSalesActivity extends ProgressActivity {

    /** What the terminal is currently doing — prevents double-dispatch. */
    public enum ActiveOperation { SALE, REFUND, X_REPORT, Z_REPORT, HISTORY_REPORT }
    /**
     * Null means idle. submitSale and PinpadFunctionsActivity.tryBeginOperation set it before
     * sending and reset it to null in their catch blocks; it is volatile so reads on other threads
     * see the latest write.
     */
    public static volatile ActiveOperation activeOperation;

    /** Reference of the active operation; cleared when a dispatch fails. */
    public static volatile String activeReference;

    // Receipt queue — drained in onResume() by the Activity
    public static final ConcurrentLinkedQueue<Bundle> receiptQueue = new ConcurrentLinkedQueue<>();

    // Live reference to the active pinpad screen (null when not showing)
    public static volatile PinpadSalesActivity activeInstance = null;

    // Set true the first time we auto-open the pairing screen for an unpaired tablet, so we don't
    // re-launch it on every status refresh — the user can keep navigating beyond it if they want.
    public static volatile boolean pairingRedirected = false;

    /**
     * Shows the amount as "£x.xx", but refreshStatus also reuses it to show "Connected" while the
     * keypad is disabled.
     */
    public TextView amountView;
    public TextView statusBar;

    /**
     * Bound to the main looper so the status refresh runs on the UI thread and may touch views.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Reschedules itself: each run refreshes the status and then queues the next run 3 seconds
     * later, until onPause removes it.
     */
    public final Runnable statusRefresher = () -> {
        refreshStatus();
        scheduleStatusRefresh();
    };

    /**
     * Cached enabled state that lets refreshStatus touch the keys only when the wanted state
     * changes; it starts true to match freshly inflated, enabled buttons.
     */
    public boolean keypadEnabled = true;

    // Pence-based accumulation
    public long amountPence = 0;

    /** Removes the last typed digit from the amount. */
    public final void deleteLastDigit() {
        // Integer division drops the last digit: 1234 (£12.34) becomes 123 (£1.23), and 0 stays 0.
        amountPence = amountPence / 10;
        updateAmountDisplay();
    }

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pinpad);

        amountView  = findViewById(R.id.amountDisplay);
        statusBar = findViewById(R.id.statusBar);

        // Menu button
        ImageButton menuBtn = findViewById(R.id.menuButton);
        menuBtn.setOnClickListener(this::showMenu);

        // Numpad buttons
        int[] digitIds = {
                R.id.key0, R.id.key1, R.id.key2, R.id.key3, R.id.key4,
                R.id.key5, R.id.key6, R.id.key7, R.id.key8, R.id.key9
        };
        for (int id : digitIds) {
            // The key's own label is the digit appended, so each digit key's text must be a single
            // character from 0 to 9 for appendDigits' c - '0' to give the right value.
            findViewById(id).setOnClickListener(v -> {
                String digit = ((TextView) v).getText().toString();
                appendDigits(digit);
            });
        }

        findViewById(R.id.keyDel).setOnClickListener(v -> deleteLastDigit());

        findViewById(R.id.keyDone).setOnClickListener(v -> {
            submitSale();
        });

        // Shows "£0.00" before any key is pressed.
        updateAmountDisplay();
    }

    @Override
    public void onPause() {
        // Cleared before pausing so other code does not treat a hidden screen as the active one;
        // removing the callback ends the refresh loop.
        activeInstance = null;
        handler.removeCallbacks(statusRefresher);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        activeInstance = this;

        // If CardBridgeService is dead, restart it
        if (CardBridgeService.instance == null) {
            // A null static instance is taken to mean the service is not running, so startService
            // is called to bring it back.
            Log.i("PulsarMobile:Pinpad", "CardBridgeService is dead — restarting");
            startService(new Intent(this, CardBridgeService.class));
        } else {
            // Service is alive — nudge reconnect loop
            CardBridgeService svc = CardBridgeService.instance;
            // Only a running service is nudged; the socket is read once into ws so the checks
            // below use one snapshot.
            if (svc != null && svc.running) {
                WebSocket ws = svc.socket;
                // With no connection and no socket, the reconnect delay is reset to 5 seconds and
                // a connection is started at once.
                if (!CardBridgeService.connected && ws == null) {
                    Log.i("PulsarMobile:CardBridge", "Nudge reconnect — WS is down");
                    svc.reconnectDelayMs = 5_000L;
                    svc.connect();
                } else if (ws != null) {
                    // WS may be a zombie — if we haven't received a message in 90s, force reconnect
                    long msg_silent = svc.lastHeartbeat > 0 ? (System.currentTimeMillis() - svc.lastHeartbeat) : 0;
                    // The silence comes from lastHeartbeat and counts as 0 when no heartbeat has
                    // been recorded. For example, a heartbeat 120,000 ms ago gives 120 s, which is
                    // over the 90 s limit and forces a reconnect.
                    if (msg_silent > 90_000L) {
                        Log.w("PulsarMobile:CardBridge", Strings.startBuilder("Nudge reconnect — WS appears stale (no messages for ")
                                .append(msg_silent / 1000).append("s), forcing reconnect").toString());
                        // Close code 1000 is a normal closure; anything thrown is ignored because
                        // the socket is dropped next anyway.
                        try { ws.close(1000, "stale after sleep"); } catch (Throwable ignored) {}
                        // The socket and every connection flag are reset before connect() so the
                        // reconnect starts from a fully disconnected state.
                        svc.socket = null;
                        svc.socketRegistered = false;
                        CardBridgeService.connected = false;
                        CardBridgeService.relayRegistered = false;
                        svc.clearStateOnDisconnect();
                        svc.reconnectDelayMs = 5_000L;
                        svc.connect();
                    }
                }
            }
        }

        // Refreshes immediately, then starts the 3-second loop; removing callbacks first keeps a
        // second resume from running two loops.
        refreshStatus();
        handler.removeCallbacks(statusRefresher);
        handler.postDelayed(statusRefresher, 3_000);

        // Drain any receipts that arrived while we were paused
        Bundle receipt;
        // poll removes each bundle, so every queued result is shown once, in arrival order, each
        // in its own dialog.
        while ((receipt = receiptQueue.poll()) != null) {
            showTransactionResult(receipt);
        }
    }

    /** Appends typed digits to the amount in pence. */
    public final void appendDigits(String digits) {
        // Each digit shifts the amount left by one decimal place
        for (char c : digits.toCharArray()) {
            // Example: 123 pence plus key '4' gives 1234. The cap of 9,999,999 pence is
            // £99,999.99; a digit that would pass it ends the method, discarding that digit and
            // any after it.
            long next = amountPence * 10 + (c - '0');
            if (next > 9_999_999) return; // cap at £99,999.99
            amountPence = next;
        }
        updateAmountDisplay();
    }

    public final void updateAmountDisplay() {
        // Locale.US fixes '.' as the separator, e.g. 1234 shows as "£12.34".
        amountView.setText(String.format(Locale.US, "£%.2f", amountPence / 100.0));
    }

    public final void submitSale() {
        // Rejects an empty amount of 0 pence before any terminal call.
        if (amountPence <= 0) {
            showMessage("Please enter an amount");
            return;
        }

        // Don't dispatch while the terminal is busy
        if (activeOperation != null) {
            // Same busy rule as PinpadFunctionsActivity.tryBeginOperation, but shown as a dialog
            // instead of a toast; the typed amount is kept.
            showMessage(Strings.startBuilder("Terminal busy \u2014 ").append(activeOperation).append(" in progress").toString());
            return;
        }

        // The cast keeps the value because appendDigits caps the amount at 9,999,999, well within
        // int range.
        int amountPenceInt = (int) amountPence;
        Log.i("PulsarMobile:Pinpad", "Manual sale: " + String.format(Locale.US, "£%.2f", amountPenceInt / 100.0)
                + " (" + amountPenceInt + " pence)");

        // Claimed before sending so the catch block can release it if the call throws.
        activeOperation = ActiveOperation.SALE;

        try {
            HashMap<PosIntegrate.CONFIG_TYPE, String> config = new HashMap<>();
            // Sent as a pence string, e.g. "1234" for £12.34.
            config.put(PosIntegrate.CONFIG_TYPE.CT_AMOUNT, String.valueOf(amountPenceInt));
            config.put(PosIntegrate.CONFIG_TYPE.CT_LANGUAGE, "en_GB");

            PosIntegrate.executeTransaction(this,
                    PosIntegrate.TRANSACTION_TYPE.TRANSACTION_TYPE_SALE,
                    config);
        } catch (Throwable e) {
            // Releases both busy fields so a failed send does not block the next sale.
            activeOperation = null;
            activeReference = null;
            Log.e("PulsarMobile:Pinpad", "Sale dispatch failed", e);
            showMessage("Failed to send to terminal: " + e.getMessage());
        }

        // Reset for next sale
        amountPence = 0;
        // Reached whether the send succeeded or threw, so the keypad always returns to "£0.00";
        // the early returns above keep the typed amount instead.
        updateAmountDisplay();
    }

    /** Prints the card receipt on a background thread. */
    public final void printReceipt(Bundle data) {
        // Printing runs on its own thread to keep the UI responsive; failures are shown through
        // runOnUiThread because dialogs need the UI thread.
        new Thread(() -> {
            try {
                new ReceiptPrinter(this).print(data);
                Log.i("PulsarMobile:Pinpad", "Card receipt printed");
            } catch (Throwable e) {
                Log.e("PulsarMobile:Pinpad", "Print failed", e);
                runOnUiThread(() ->
                        showMessage(Strings.startBuilder("Print failed: ").append(e.getMessage()).toString()));
            }
        }).start();
    }

    public final void scheduleStatusRefresh() {
        // Removing first keeps at most one pending refresh.
        handler.removeCallbacks(statusRefresher);
        handler.postDelayed(statusRefresher, 3_000);
    }

    public final void showMessage(String message) {
        // Any Throwable from building or showing the dialog is swallowed, so a message can be
        // dropped without trace.
        try {
            new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } catch (Throwable ignored) {}
    }

    // -------------------------------------------------------------------------
    // Menu
    // -------------------------------------------------------------------------

    public final void showMenu(View anchor) {
        // The second argument is the item id used by the switch below and the fourth sets the
        // order, so Exit (id 2) is listed last.
        PopupMenu popup = new PopupMenu(this, anchor);
        popup.getMenu().add(0, 1, 0, "Login");
        popup.getMenu().add(0, 3, 1, "WiFi / Ethernet");
        popup.getMenu().add(0, 4, 2, "Bluetooth");
        popup.getMenu().add(0, 5, 3, "Cellular");
        popup.getMenu().add(0, 6, 4, "Display");
        popup.getMenu().add(0, 7, 5, "Power / Battery");
        popup.getMenu().add(0, 2, 6, "Exit");

        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 1: {
                    Intent intent = new Intent(this, LoginActivity.class);
                    intent.putExtra("FROM_MENU", true);
                    startActivity(intent);
                    return true;
                }
                case 3:
                    // If the wireless settings screen cannot be opened, it falls back to Wi-Fi
                    // settings and shows a message only when both fail.
                    try { startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS)); }
                    catch (Throwable e) {
                        try { startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS)); }
                        catch (Throwable e2) { showMessage("Could not open network settings"); }
                    }
                    return true;
                case 4:
                    try { startActivity(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS)); }
                    catch (Throwable e) { showMessage("Could not open Bluetooth settings"); }
                    return true;
                case 5:
                    try { startActivity(new Intent(android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS)); }
                    catch (Throwable e) { showMessage("Could not open cellular settings"); }
                    return true;
                case 6:
                    try { startActivity(new Intent(android.provider.Settings.ACTION_DISPLAY_SETTINGS)); }
                    catch (Throwable e) { showMessage("Could not open display settings"); }
                    return true;
                case 7:
                    try { startActivity(new Intent(android.provider.Settings.ACTION_BATTERY_SAVER_SETTINGS)); }
                    catch (Throwable e) { showMessage("Could not open power settings"); }
                    return true;
                case 2:
                    // finishAffinity finishes this activity and the ones below it in the task that
                    // share its affinity.
                    finishAffinity();
                    return true;
                default:
                    return false;
            }
        });

        popup.show();
    }

    // -------------------------------------------------------------------------
    // Status display
    // -------------------------------------------------------------------------

    public final void refreshStatus() {
        // Ask the operator to restart the app so the serial number is picked up
        if (CardBridgeService.registrationBlocked) {
            // A blocked registration overrides every other state and returns before the pairing
            // and keypad logic below.
            statusBar.setText("Exit and run the app again to update serial no");
            statusBar.setTextColor(0xFFE74C3C); // red-ish to draw attention
            statusBar.setBackgroundColor(Color.TRANSPARENT);
            return;
        }

        String serial = CardBridgeService.registeredSerial;
        if (serial == null || serial.isEmpty()) {
            // Without a registered serial no connection state is shown, and the keypad state is
            // left as it is.
            statusBar.setText("Terminal not configured");
            statusBar.setTextColor(0xFF95A5A6);
            statusBar.setBackgroundColor(Color.TRANSPARENT);
            return;
        }

        boolean connecting = CardBridgeService.connected;
        boolean paired     = CardBridgeService.relayRegistered;
        int till_count     = CardBridgeService.pairedTillCount;

        // Not yet paired to any till — nudge the user to the pairing screen once so they can link
        // this terminal. Reset the flag once a till appears so a later unpairing prompts again.
        if (paired && till_count == 0 && !pairingRedirected) {
            // The flag is set before launching so the next 3-second refresh does not open the
            // pairing screen again; the return skips this round's status update.
            pairingRedirected = true;
            Log.i("PulsarMobile:Pinpad", "No till is paired to this terminal - opening the pairing screen");
            startActivity(new Intent(this, PairingActivity.class));
            return;
        }
        if (till_count > 0) {
            // Re-arms the redirect, so if the till count later falls back to 0 the pairing screen
            // opens again.
            pairingRedirected = false;
        }

        // Order of precedence: relay registration wins ("Connected"), then a live connection alone
        // ("Connecting..."), otherwise "Disconnected"; note that the local connecting holds
        // CardBridgeService.connected.
        if (paired) {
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

        // The keypad is enabled only while not relay-registered. Once paired, all twelve keys are
        // disabled and dimmed to 0.3 alpha, the amount is zeroed and amountView shows "Connected".
        boolean shouldEnable = !paired;
        // Acting only on a change keeps each 3-second refresh from wiping a typed amount or
        // resetting the display.
        if (shouldEnable != keypadEnabled) {
            keypadEnabled = shouldEnable;
            float alpha = shouldEnable ? 1f : 0.3f;
            int[] allIds = {
                    R.id.key0, R.id.key1, R.id.key2, R.id.key3, R.id.key4,
                    R.id.key5, R.id.key6, R.id.key7, R.id.key8, R.id.key9,
                    R.id.keyDel, R.id.keyDone
            };
            for (int id : allIds) {
                View v = findViewById(id);
                v.setEnabled(shouldEnable);
                v.setAlpha(alpha);
            }

            if (!shouldEnable) {
                amountPence = 0;
                amountView.setText("Connected");
                amountView.setTextColor(0xFF2ECC71);
            } else {
                amountView.setTextColor(0xFF333333);
                // Restores the amount text from amountPence, which is 0 if it was cleared when the
                // keypad was disabled.
                updateAmountDisplay();
            }
        }
    }

    // -------------------------------------------------------------------------
    // Transaction result display
    // -------------------------------------------------------------------------

    public final void showTransactionResult(Bundle data) {
        // Missing keys fall back to false, 0 or null, so a sparse bundle still produces a receipt,
        // e.g. "DECLINED" with "£0.00".
        boolean approved   = data.getBoolean("Approved", false);
        boolean cancelled  = data.getBoolean("Cancelled", false);
        String transType   = data.getString("TransType");
        long amount        = data.getLong("Amount", 0);

        StringBuilder sb = new StringBuilder();
        if (transType != null) sb.append(transType).append("\n");
        sb.append(String.format(Locale.US, "£%.2f", amount / 100.0)).append("\n\n");

        // Cancelled is checked first, so a cancelled result shows "CANCELLED" whatever Approved
        // says.
        if (cancelled) {
            sb.append("CANCELLED");
        } else {
            sb.append(approved ? "APPROVED" : "DECLINED");
        }

        String cardScheme = data.getString("Scheme");
        String masked_pan = data.getString("PAN");
        if (cardScheme != null || masked_pan != null) {
            sb.append("\n");
            if (cardScheme != null) sb.append(cardScheme);
            if (masked_pan != null) {
                sb.append(" ");
                // Show only the last four digits of the card number
                if (masked_pan.length() > 4) {
                    StringBuilder masked = new StringBuilder();
                    for (int i = 0; i < masked_pan.length() - 4; i++) {
                        masked.append('*');
                    }
                    masked_pan = masked.append(masked_pan.substring(masked_pan.length() - 4)).toString();
                }
                sb.append(masked_pan);
            }
        }

        String authCode = data.getString("AuthCode");
        if (authCode != null && !authCode.isEmpty()) {
            sb.append("\nAuth: ").append(authCode);
        }

        String errorText = data.getString("ErrorText");
        if (errorText != null && !errorText.isEmpty()) {
            sb.append("\nError: ").append(errorText);
        }

        String message = sb.toString();
        // Posted to the UI thread because results can be shown from off-thread callers; a failure
        // to show the dialog is only logged.
        runOnUiThread(() -> {
            try {
                new AlertDialog.Builder(this)
                        .setTitle("Transaction Receipt")
                        .setMessage(message)
                        .setPositiveButton("Print", (d, w) -> printReceipt(data))
                        .setNegativeButton("Close", null)
                        .show();
            } catch (Throwable e) {
                Log.e("PulsarMobile:Pinpad", "Could not show result dialog", e);
            }
        });
    }
}
