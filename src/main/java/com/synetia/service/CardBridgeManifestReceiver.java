/*
 * Passes every terminal broadcast to up to two consumers: the bridge service's receiver when one
 * is registered, and the sale screens when a local operation has finished. The static fields of
 * PinpadSalesActivity and ManualSaleActivity are the shared state. A result reaches the screens at
 * most once, because the first RESULT clears activeOperation before delivery.
 */
package com.synetia.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.synetia.activity.ManualSaleActivity;
import com.synetia.activity.PinpadSalesActivity;

import app.printer.TransactionReceiver;

/**
 * Manifest receiver for Positive's com.brivaro.TRANSACTION_ACK / STATUS / RESULT broadcasts.
 * Hands each one to the running CardBridgeService's receiver (relay jobs), and delivers the result
 * of a local operation (keypad or manual sale, refund, report) to the pinpad screens.
 */
public class CardBridgeManifestReceiver extends BroadcastReceiver {

    /** Set by CardBridgeService while it runs. */
    public static volatile TransactionReceiver receiver;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Read once into a local, so the volatile field being reset between the null check and the
        // call cannot cause a null dereference.
        TransactionReceiver target = receiver;
        if (target != null) {
            target.onReceive(context, intent);
        }
        // A local operation holds activeOperation until its result arrives.
        if (!"com.brivaro.TRANSACTION_RESULT".equals(intent.getAction())
                || PinpadSalesActivity.activeOperation == null) {
            return;
        }
        PinpadSalesActivity.activeOperation = null;
        PinpadSalesActivity.activeReference = null;
        // A broadcast without extras still delivers an empty Bundle, so the screens never get
        // null.
        Bundle result = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        ManualSaleActivity manual = ManualSaleActivity.instance;
        PinpadSalesActivity pinpad = PinpadSalesActivity.activeInstance;
        // The order matters. A live manual-sale screen gets the result directly, and a visible
        // manual-sale screen without an instance queues it. Next comes the open pinpad screen;
        // otherwise the result waits in receiptQueue.
        if (manual != null) {
            manual.showReceipt(result);
        } else if (ManualSaleActivity.visible) {
            ManualSaleActivity.pendingResults.add(result);
        } else if (pinpad != null) {
            pinpad.showTransactionResult(result);
        } else {
            PinpadSalesActivity.receiptQueue.add(result);
        }
    }
}
