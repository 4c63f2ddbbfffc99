/*
 * Stand-in for the Positive payment app (package com.brivaro.positive), another program on the
 * card terminal, which can't be had here. It takes each com.brivaro.TRANSACTION_REQUEST broadcast
 * (a PositiveTransEvent in extra "ServiceEvent") and answers, as the terminal does once the card
 * has been presented, with TRANSACTION_ACK, TRANSACTION_RESULT and TRANSACTION_STATUS
 * ("Transaction Finished") broadcasts computed from the request: sales and refunds are approved
 * for the amount asked, with a new UTI and receipts; X, Z and history reports carry the totals
 * since the last Z report (which clears them); a cancel ends the transactions held waiting for a
 * card as cancelled. hold() keeps new requests waiting until release(). Every request is kept.
 */
package stubs.positive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.brivaro.libpositive.events.PositiveEvent;
import com.brivaro.libpositive.events.PositiveTransEvent;
import com.brivaro.libpositive.messages.IMessages;
import com.brivaro.libpositive.messages.Messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class PositiveApp extends BroadcastReceiver {

    /** Every request received, in order. */
    public final List<PositiveTransEvent> requests = Collections.synchronizedList(new ArrayList<>());

    private final List<PositiveTransEvent> held = new ArrayList<>();
    private final Context context;
    private boolean holding;
    private long saleCount, saleAmount, refundCount, refundAmount;

    private PositiveApp(Context context) {
        this.context = context;
    }

    /** Registers the stand-in for TRANSACTION_REQUEST broadcasts sent on this device. */
    public static PositiveApp install(Context context) {
        PositiveApp app = new PositiveApp(context.getApplicationContext());
        context.registerReceiver(app, new IntentFilter(IMessages.TRANSACTION_REQUEST_EVENT), Context.RECEIVER_EXPORTED);
        return app;
    }

    /** Keeps new requests waiting, as a customer who has not presented a card yet. */
    public synchronized void hold() {
        holding = true;
    }

    /** Answers the requests held so far and every new one straight away. */
    public synchronized void release() {
        holding = false;
        for (PositiveTransEvent event : held) answer(event, false);
        held.clear();
    }

    @Override
    public synchronized void onReceive(Context ignored, Intent intent) {
        PositiveTransEvent event = intent.getParcelableExtra(IMessages.SERVICE_EVENT);
        requests.add(event);
        if (event.getType() == PositiveEvent.EventType.CANCEL_TRANS) {
            for (PositiveTransEvent waiting : held) answer(waiting, true);
            held.clear();
        } else if (holding) {
            held.add(event);
        } else {
            answer(event, false);
        }
    }

    private void answer(PositiveTransEvent event, boolean cancelled) {
        String uti = UUID.randomUUID().toString();
        String type = event.getTransType().replace("Auto", "").toUpperCase(Locale.US);
        Intent ack = new Intent().putExtra("TransType", event.getTransType()).putExtra("UTI", uti)
                .putExtra("Amount", event.getAmount());
        Messages.getInstance().sendTransactionAcknowledgeCreation(context, ack);

        Intent result = new Intent().putExtra(IMessages.SERVICE_EVENT, event).putExtra("TransType", type)
                .putExtra("TransResponse", true).putExtra("UTI", uti);
        PositiveEvent.EventType kind = event.getType();
        if (kind == PositiveEvent.EventType.X_REPORT || kind == PositiveEvent.EventType.Z_REPORT
                || kind == PositiveEvent.EventType.HISTORY_REPORT) {
            result.putExtra("ReceiverResultType", kind == PositiveEvent.EventType.HISTORY_REPORT ? "History Reports" : "Reports")
                    .putExtra("ReportType", event.getReference())
                    .putExtra("SaleCount", saleCount).putExtra("SaleAmount", saleAmount)
                    .putExtra("RefundCount", refundCount).putExtra("RefundAmount", refundAmount);
            if (kind == PositiveEvent.EventType.Z_REPORT) saleCount = saleAmount = refundCount = refundAmount = 0;
        } else {
            String outcome = cancelled ? "CANCELLED" : "APPROVED";
            String receipt = String.format(Locale.UK, "%s\n£%.2f\n%s\nUTI %s\n", type, event.getAmount() / 100.0, outcome, uti);
            result.putExtra("ReceiverResultType", "Transaction").putExtra("Approved", !cancelled)
                    .putExtra("Cancelled", cancelled).putExtra("Amount", event.getAmount())
                    .putExtra("reference", event.getReference()).putExtra("merchantReference", event.getReference())
                    .putExtra("CardholderReceipt", "CARDHOLDER COPY\n" + receipt)
                    .putExtra("MerchantReceipt", "MERCHANT COPY\n" + receipt);
            if (!cancelled && "REFUND".equals(type)) {
                refundCount++;
                refundAmount += event.getAmount();
            } else if (!cancelled) {
                saleCount++;
                saleAmount += event.getAmount();
            }
        }
        Messages.getInstance().sendTransactionResults(context, result, false);

        context.sendBroadcast(new Intent(IMessages.TRANSACTION_STATUS_EVENT).putExtra("StatusEvent", "Transaction Finished")
                .putExtra("UTI", uti));
    }
}
