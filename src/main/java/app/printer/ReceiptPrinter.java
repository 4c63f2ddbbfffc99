/*
 * Turns a payment result or plain text into one ESC/POS job and sends it to the built-in printer
 * or to a Bluetooth printer, chosen from the saved configuration. print picks the text from the
 * result's extras and hands it to printReceipt. printReceipt frames the text with init, left-align
 * and mode-reset commands, then adds three line feeds and a cut. Every failure reaches the caller
 * as an exception, including a missing configuration.
 */
package app.printer;

import android.content.Context;
import android.os.Bundle;

import com.synetia.plugin.data.domain.dvo.ConfigurationDto;

import app.printer2.BluetoothPrinter;
import app.pulsar.compat.PulsarCompatUtils;
import app.reference.DataManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Prints receipts as plain ESC/POS text on the configured printer: card receipts from the
 * payment app's result extras and receipt text from the DSM page. Failures are thrown to the
 * caller, which shows them.
 */
public class ReceiptPrinter {
    public final Context context;

    public ReceiptPrinter(Context context) {
        this.context = context;
    }

    /**
     * Prints the cardholder copy, else the merchant copy, else a summary of the outcome and the
     * amount (in pence).
     */
    public void print(Bundle result) throws IOException {
        String receipt = result.getString("CardholderReceipt");
        // A blank cardholder copy counts as missing, so a whitespace-only string falls through to
        // the merchant copy.
        if (receipt == null || receipt.trim().isEmpty()) {
            receipt = result.getString("MerchantReceipt");
        }
        if (receipt == null || receipt.trim().isEmpty()) {
            boolean approved = result.getBoolean("Approved", false);
            boolean cancelled = result.getBoolean("Cancelled", false);
            long amount = result.getLong("Amount", 0);
            // Cancelled wins over Approved, and with neither flag set the outcome reads DECLINED.
            // Amount is in pence, so 1250 prints as £12.50.
            String outcome = cancelled ? "CANCELLED" : approved ? "APPROVED" : "DECLINED";
            receipt = String.format(Locale.US, "%s\n£%.2f\n", outcome, amount / 100.0);
        }
        printReceipt(receipt);
    }

    public void printReceipt(String text) throws IOException {
        ConfigurationDto cfg = DataManager.instance.getConfigStore().loadConfiguration(context);
        if (cfg == null) {
            throw new IllegalStateException("Printer is not set up");
        }
        byte[] data = PulsarCompatUtils.concatByteArrays(
                PulsarCompatUtils.getInitPrinterCommand(),
                PulsarCompatUtils.getAlignLeftCommand(),
                PulsarCompatUtils.getResetPrintModeCommand(),
                text.getBytes(StandardCharsets.UTF_8),
                PulsarCompatUtils.createNewlines(3),
                PulsarCompatUtils.getCutPaperCommand());
        // the same routes as PrinterManager.sendBytes, but failures reach the caller
        if ("".equals(cfg.getPrinterModel())) {
            // Only an empty model string sends the job to the built-in printer. Any other model,
            // null included, goes to the Bluetooth printer at the saved address.
            PulsarCompatUtils.printRawEscPos(context, data);
            return;
        }
        if (!BluetoothPrinter.connect(context, cfg.getPrinterAddress())) {
            throw new IOException("Could not connect to printer");
        }
        try {
            // There is one retry: a failed write drops the link, reconnects and writes the whole
            // job again. A second write failure propagates unchanged.
            BluetoothPrinter.write(data);
        } catch (IOException e) {
            BluetoothPrinter.disconnect(context);
            if (!BluetoothPrinter.connect(context, cfg.getPrinterAddress())) {
                throw new IOException("Could not connect to printer");
            }
            BluetoothPrinter.write(data);
        }
    }
}
