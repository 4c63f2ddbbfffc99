/*
 * Gives the terminal's secondary functions: buttons open the manual sale and pairing screens, ask
 * for a refund amount, ask for confirmation before a Z report, and send refunds and X, Z and
 * history reports through PosIntegrate. It shares the static busy marker
 * PinpadSalesActivity.activeOperation with the sales screen. tryBeginOperation claims that marker
 * before each send, and the catch blocks release it, together with activeReference, when the send
 * throws, so a failed send does not leave the terminal marked busy. Outcomes are written to
 * resultView through showResult, which posts the text to the UI thread.
 */
package com.synetia.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brivaro.libpositive.PosIntegrate;
import com.synetia.sb.R;

import app.pulsar.compat.PulsarCompatUtils;

import app.ui.ProgressActivity;

import java.util.HashMap;
import java.util.Locale;

public class PinpadFunctionsActivity extends ProgressActivity {

    /**
     * Status line for this screen, written by showResult and by the clear-pairings callback; it is
     * bound in onCreate before any button can be clicked.
     */
    public TextView resultView;

    /**
     * Tries to claim the terminal for the given operation.
     * Returns true if the operation can proceed, false if the terminal is busy.
     */
    public final boolean tryBeginOperation(PinpadSalesActivity.ActiveOperation operation) {
        // The marker is shared with PinpadSalesActivity.submitSale, so a sale in flight also
        // blocks refunds and reports here; the toast names the holder, e.g. "Terminal busy — SALE
        // in progress".
        if (PinpadSalesActivity.activeOperation != null) {
            Toast.makeText(this,
                    "Terminal busy — " + PinpadSalesActivity.activeOperation + " in progress",
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        // Claiming happens before the PosIntegrate call so that the caller's catch block can
        // release the claim if sending fails.
        PinpadSalesActivity.activeOperation = operation;
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pinpad_functions);
        PulsarCompatUtils.addBackButton(this);

        resultView = findViewById(R.id.resultText);

        findViewById(R.id.fnManualSale).setOnClickListener(v ->
                startActivity(new Intent(this, ManualSaleActivity.class)));

        findViewById(R.id.fnRefund).setOnClickListener(v -> onRefundClick(v));

        findViewById(R.id.fnXReport).setOnClickListener(v ->
                startReport("X Report", PosIntegrate.CONFIG_TYPE.CT_XREPORT));

        // Only the Z report goes through a confirmation dialog; X and history reports start
        // straight away.
        findViewById(R.id.fnZReport).setOnClickListener(this::onZReportClick);

        findViewById(R.id.fnHistory).setOnClickListener(v ->
                startReport("History Report", PosIntegrate.CONFIG_TYPE.CT_HISTORYREPORT));

        findViewById(R.id.fnPairTill).setOnClickListener(v ->
                startActivity(new Intent(this, PairingActivity.class)));

        // The callback passed here only changes the status text.
        findViewById(R.id.fnClearPairings).setOnClickListener(v ->
                PairingActivity.showClearConfirmation(this, () ->
                        resultView.setText("Clearing all pairings...")));
    }

    // --- Refund ---

    public void onRefundClick(View view) {
        EditText amountInput = new EditText(this);
        // Decimal number input brings up a numeric keyboard with a point, but parsing below still
        // handles bad text.
        amountInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        amountInput.setHint("e.g. 10.50");
        amountInput.setPadding(40, 20, 40, 20);

        new AlertDialog.Builder(this)
                .setTitle("Refund Amount")
                .setView(amountInput)
                .setPositiveButton("Refund", (DialogInterface dialog, int which) -> {
                    String amountStr = amountInput.getText().toString().trim();
                    if (amountStr.isEmpty()) {
                        showResult("No amount entered");
                        return;
                    }
                    try {
                        // Worked example: "10.50" gives 1050; rounding rather than truncating
                        // matters because 0.29 * 100 evaluates to 28.999999999999996, which rounds
                        // to 29 pence.
                        int amountPence = (int) Math.round(Double.parseDouble(amountStr) * 100);
                        // Catches zero and amounts that round to zero, e.g. "0.004" gives 0 pence
                        // and is rejected before any terminal call.
                        if (amountPence <= 0) {
                            showResult("Amount must be greater than 0");
                            return;
                        }
                        startRefund(amountPence);
                    } catch (NumberFormatException e) {
                        showResult("Invalid amount");
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    // --- Z Report (closes the batch, so ask first) ---

    public void onZReportClick(View view) {
        // The report is wrapped in a Runnable that only "Yes" runs; "No" closes the dialog without
        // claiming the terminal.
        Runnable start = () -> startReport("Z Report", PosIntegrate.CONFIG_TYPE.CT_ZREPORT);
        new AlertDialog.Builder(this)
                .setTitle("Confirm")
                .setMessage("Z Report closes the batch and reconciles with Worldpay. Continue?")
                .setPositiveButton("Yes", (d, w) -> start.run())
                .setNegativeButton("No", null)
                .show();
    }

    // --- PosIntegrate actions ---

    public final void startRefund(int amountPence) {
        // When busy, tryBeginOperation has already shown a toast, and the result text is left
        // unchanged.
        if (!tryBeginOperation(PinpadSalesActivity.ActiveOperation.REFUND)) return;
        // Shown before sending, e.g. 1050 pence appears as "£10.50"; Locale.US keeps '.' as the
        // decimal separator.
        showResult("Refund dispatched: £" + String.format(Locale.US, "%.2f", amountPence / 100.0));
        try {
            HashMap<PosIntegrate.CONFIG_TYPE, String> config = new HashMap<>();
            // The amount goes to the terminal as a pence string, e.g. "1050".
            config.put(PosIntegrate.CONFIG_TYPE.CT_AMOUNT, String.valueOf(amountPence));
            config.put(PosIntegrate.CONFIG_TYPE.CT_LANGUAGE, "en_GB");
            PosIntegrate.executeTransaction(this,
                    PosIntegrate.TRANSACTION_TYPE.TRANSACTION_TYPE_REFUND, config);
        } catch (Throwable e) {
            // Both static fields are reset so the next sale, refund or report is not refused as
            // busy after this failure.
            PinpadSalesActivity.activeOperation = null;
            PinpadSalesActivity.activeReference = null;
            Log.e("PulsarMobile:PinpadFn", "Refund failed", e);
            showResult("ERROR: " + e.getMessage());
        }
    }

    public final void startReport(String label, PosIntegrate.CONFIG_TYPE configType) {
        // Maps the report type to its busy marker; any type other than X or Z report falls through
        // to HISTORY_REPORT.
        PinpadSalesActivity.ActiveOperation op =
                (configType == PosIntegrate.CONFIG_TYPE.CT_XREPORT)
                        ? PinpadSalesActivity.ActiveOperation.X_REPORT
                        : (configType == PosIntegrate.CONFIG_TYPE.CT_ZREPORT)
                            ? PinpadSalesActivity.ActiveOperation.Z_REPORT
                            : PinpadSalesActivity.ActiveOperation.HISTORY_REPORT;
        if (!tryBeginOperation(op)) return;
        showResult(label + " requested...");
        try {
            HashMap<PosIntegrate.CONFIG_TYPE, String> config = new HashMap<>();
            // The chosen report type is the only key, set to "true"; all three reports use the
            // reconciliation transaction type.
            config.put(configType, "true");
            PosIntegrate.executeReport(this, PosIntegrate.TRANSACTION_TYPE.TRANSACTION_TYPE_RECONCILIATION, config);
        } catch (Throwable e) {
            PinpadSalesActivity.activeOperation = null;
            PinpadSalesActivity.activeReference = null;
            Log.e("PulsarMobile:PinpadFn", label + " failed", e);
            showResult("ERROR: " + e.getMessage());
        }
    }

    public final void showResult(String text) {
        // Posted through runOnUiThread so it works when called off the UI thread.
        runOnUiThread(() -> resultView.setText(text));
    }
}
