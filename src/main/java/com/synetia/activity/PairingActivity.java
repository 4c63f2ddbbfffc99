/*
 * Pairing screen that reads connection state, paired-till count and the last pairing code from
 * CardBridgeService's static fields. It sends pairing requests as JSON messages through the
 * running service instance. While resumed it is the service's pairingListener, so each
 * onPairingMessage updates the result line and redraws the status. requestPairingCode clears the
 * stored code and sends PAIR_CODE_REQUEST, and the new code appears when a later refresh finds it
 * in lastPairingCode. The static showClearConfirmation lets other screens send UNPAIR_ALL behind a
 * confirmation dialog.
 */
package com.synetia.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.synetia.sb.R;
import com.synetia.service.CardBridgeService;

import app.pulsar.compat.PulsarCompatUtils;

import app.ui.ProgressActivity;

/**
 * Screen that pairs this card machine with tills, showing the pairing code
 * received from the card service.
 */
public class PairingActivity extends ProgressActivity implements CardBridgeService.PairingListener {

    private static final String LOG_TAG = "PulsarMobile:Pairing";

    public TextView statusLine;
    public TextView subLine;
    public TextView pairCodeText;
    public TextView pairCodeHint;
    public View pairCodeBox;
    public TextView pairButton;
    public TextView resultText;

    /**
     * Asks for confirmation, then removes every till pairing from this card machine.
     *
     * @param activity  the activity showing the dialog
     * @param onCleared optional callback run after the request has been sent, or {@code null}
     */
    public static void showClearConfirmation(final ProgressActivity activity, final Runnable onCleared) {
        new AlertDialog.Builder(activity)
                .setTitle("Clear all pairings")
                .setMessage("Every till paired to this card machine will stop being able to take card payments until it is paired again.\n\nUse this when the card machine is moving to a different shop, or when the tills it was paired to are gone.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Clear", (dialog, which) -> {
                    // Uses the live service instance. If it is missing, an error dialog is shown
                    // and onCleared is skipped.
                    CardBridgeService bridge = CardBridgeService.instance;
                    boolean sent = false;
                    if (bridge != null) {
                        JsonObject message = new JsonObject();
                        message.addProperty("type", "UNPAIR_ALL");
                        message.addProperty("serial", bridge.serial);
                        bridge.send(message);
                        sent = true;
                    }
                    if (!sent) {
                        new AlertDialog.Builder(activity)
                                .setMessage("The card service is not running.")
                                .setPositiveButton("OK", null)
                                .show();
                        return;
                    }
                    if (onCleared != null) {
                        // Runs right after the send, not after the service acknowledges it; the
                        // acknowledgement arrives as UNPAIR_ALL_ACK in onPairingMessage.
                        onCleared.run();
                    }
                })
                .show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pairing);

        PulsarCompatUtils.addBackButton(this);

        statusLine = findViewById(R.id.pairStatusLine);
        subLine = findViewById(R.id.pairSubLine);
        pairCodeText = findViewById(R.id.pairCode);
        pairCodeHint = findViewById(R.id.pairCodeHint);
        pairCodeBox = findViewById(R.id.pairCodeBox);
        pairButton = findViewById(R.id.btnPair);
        resultText = findViewById(R.id.pairResultText);

        pairButton.setOnClickListener(v -> requestPairingCode());
        findViewById(R.id.btnDone).setOnClickListener(v -> finish());

        refreshPairingStatus();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on each resume, so pairing events reach this screen only while it is in the
        // foreground.
        CardBridgeService.pairingListener = this;
        refreshPairingStatus();
    }

    @Override
    public void onPause() {
        // Cleared only if this screen is still the listener, so a listener registered later by
        // another screen is left in place.
        if (CardBridgeService.pairingListener == this) CardBridgeService.pairingListener = null;
        super.onPause();
    }

    @Override
    public void onPairingMessage(String event) {
        // A new code blanks the result line. The following checks are separate, and
        // refreshPairingStatus then shows the code.
        if ("PAIR_CODE".equals(event)) {
            showResult("");
        }
        if ("PAIR_JOINED".equals(event)) {
            String name = CardBridgeService.pairedTillName;
            showResult("Paired with till " + (name == null ? "(unknown)" : name));
        } else if ("UNPAIR_ALL_ACK".equals(event)) {
            showResult("All pairings cleared. Tills must pair again before they can take cards.");
        }
        refreshPairingStatus();
    }

    public final void refreshPairingStatus() {
        // Counts as ready only when both the connection and the relay registration flags are true.
        boolean ready = CardBridgeService.connected && CardBridgeService.relayRegistered;
        int tills = CardBridgeService.pairedTillCount;

        statusLine.setText(ready ? "Connected" : "Not connected");
        statusLine.setBackgroundColor(ready ? 0xFF2ECC71 : 0xFFE74C3C);

        if (!ready) {
            subLine.setText("Waiting for the card service to connect.");
        } else if (tills == 1) {
            subLine.setText("1 till is paired to this card machine.");
        } else if (tills > 1) {
            subLine.setText(tills + " tills are paired to this card machine.");
        } else {
            // With a negative count the sub line is left blank.
            subLine.setText(tills == 0 ? "No till is paired yet, so this machine cannot take a payment." : "");
        }

        String code = CardBridgeService.lastPairingCode;
        boolean showingCode = code != null && !code.isEmpty();
        if (showingCode) {
            pairButton.setText("Show a new code");
            pairCodeText.setText(code);
            // Fixed text; this screen runs no countdown.
            pairCodeHint.setText("Expires in 3 minutes");
            pairCodeBox.setVisibility(View.VISIBLE);
        } else {
            pairCodeBox.setVisibility(View.GONE);
            pairButton.setText(tills > 0 ? "Pair another till" : "Pair a till");
        }
    }

    public final void requestPairingCode() {
        // Only the connection flag is checked here, not relay registration.
        if (!CardBridgeService.connected) {
            showResult("Not connected to the card service. Check the network and try again.");
            return;
        }

        // Drop the old code and till name before asking for a new code.
        CardBridgeService.lastPairingCode = null;
        // The old code was cleared above even if the service instance turns out to be missing.
        CardBridgeService bridge = CardBridgeService.instance;
        boolean sent = false;
        if (bridge != null) {
            CardBridgeService.pairedTillName = null;

            // Ask the card service for a pairing code.
            JsonObject request = new JsonObject();
            request.addProperty("type", "PAIR_CODE_REQUEST");
            request.addProperty("serial", bridge.serial);
            bridge.send(request);
            sent = true;
        }

        if (!sent) {
            showResult("The card service is not running.");
            return;
        }

        // Only confirms that the request was sent; the code itself arrives later as a PAIR_CODE
        // event.
        showResult("Asking for a pairing code...");
    }

    public final void showResult(String message) {
        Log.i(LOG_TAG, message);
        // If resultText is not bound, the message is still logged.
        if (resultText != null) {
            resultText.setText(message);
        }
    }
}
