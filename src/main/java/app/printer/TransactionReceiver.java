/*
 * Turns terminal broadcasts into JSON messages for the service's send method and ties each one to
 * the service's active request. onReceive reads the UTI and reference extras, then decides under
 * the service's stateLock whether the broadcast belongs to the current job, capturing its request
 * id or null. It then dispatches on the action. Acks and statuses go through relayTypedResult, and
 * report results go through relayReportResult. Payment results are built with addBundleToJson,
 * stored as the last result unless foreign, sent, and followed by arming the finish watchdog;
 * other paths end in clearRequestState or releaseRequestLock on the shared service.
 */
package app.printer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.JsonObject;
import com.synetia.service.CardBridgeService;

/**
 * BroadcastReceiver for terminal transaction events and results.
 */
public class TransactionReceiver extends BroadcastReceiver {

    /**
     * Receives every outgoing message and holds the request state this receiver reads and clears;
     * it is set once at construction.
     */
    public final CardBridgeService service;

    public TransactionReceiver(CardBridgeService service) {
        this.service = service;
    }

    /**
     * Convert all extras from an Intent/Bundle to JsonObject properties.
     * Handles String, Boolean, Number, byte[], and fallback toString.
     */
    public final void addBundleToJson(Bundle bundle, JsonObject jsonObject) {
        // Each key is handled on its own, and a failure reading or converting one extra is
        // swallowed so the rest are still copied. Null values are skipped, so their keys are
        // absent from the JSON rather than present as JSON null.
        for (String key : bundle.keySet()) {
            try {
                Object value = bundle.get(key);
                if (value == null) {
                    continue;
                }

                // PAN masking - show last 4 digits only
                if ("PAN".equals(key) && value instanceof String) {
                    // Example: a 16-character PAN ending in 3456 becomes twelve asterisks followed
                    // by "3456". A PAN of four characters or fewer passes through unchanged, and a
                    // non-String PAN falls to the generic branches below.
                    String pan = (String) value;
                    if (pan.length() > 4) {
                        StringBuilder masked = new StringBuilder();
                        for (int i = 0; i < pan.length() - 4; i++) {
                            masked.append('*');
                        }
                        masked.append(pan.substring(pan.length() - 4));
                        pan = masked.toString();
                    }
                    jsonObject.addProperty(key, pan);
                    // Skipping the type dispatch keeps the masked text from being overwritten by
                    // the raw value.
                    continue;
                }

                if (value instanceof Boolean) {
                    jsonObject.addProperty(key, (Boolean) value);
                } else if (value instanceof Number) {
                    jsonObject.addProperty(key, (Number) value);
                } else if (value instanceof String) {
                    jsonObject.addProperty(key, (String) value);
                } else if (value instanceof byte[]) {
                    byte[] bytes = (byte[]) value;
                    StringBuilder hex = new StringBuilder(bytes.length * 2);
                    for (byte b : bytes) {
                        // Masking with 0xFF turns negative bytes into their unsigned value so each
                        // prints as exactly two hex digits; bytes {0x0A, -1} give "0AFF", and an
                        // empty array gives an empty string.
                        hex.append(String.format("%02X", b & 0xFF));
                    }
                    jsonObject.addProperty(key, hex.toString());
                } else {
                    // Any other type, such as a nested Bundle or a non-byte array, is stored as
                    // its toString text.
                    jsonObject.addProperty(key, value.toString());
                }

                // Special handling for StatusEvent -> status
                if ("StatusEvent".equals(key) && value instanceof String) {
                    // This is an extra property, so the JSON carries the same text under both
                    // StatusEvent and status.
                    jsonObject.addProperty("status", (String) value);
                }
            } catch (Throwable ignored) {
                // Skip failed extras — keep processing others
            }
        }
    }

    /**
     * Relay transaction status/ack broadcasts to EPOS.
     * Just converts extras to JSON and sends — no state transitions.
     */
    public final void relayTypedResult(Intent intent, String requestId, String resultType) {
        // requestId is null when onReceive did not attribute the broadcast to the active job; Gson
        // then records the property as JSON null.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("type", resultType);
        jsonObject.addProperty("requestId", requestId);

        Bundle extras = intent.getExtras();
        if (extras != null) {
            addBundleToJson(extras, jsonObject);
        }

        // No request state is touched, so ack and status broadcasts leave the active job running.
        service.send(jsonObject);
    }

    /**
     * Relay Close Batch / Z Report results.
     */
    public final void relayReportResult(Intent intent, String requestId) {
        try {
            // The id saved when the report command was issued takes precedence over the one
            // captured in onReceive, so the result reaches its command even when the capture gave
            // null.
            String savedRequestId = service.reportRequestId;
            if (savedRequestId != null) {
                requestId = savedRequestId;
            }

            // Determine result type based on pending command
            String resultType;
            // Only an active CLOSE_BATCH command selects the close-batch type; any other value,
            // null included, is reported as a Z report.
            if ("CLOSE_BATCH".equals(service.activeCommand)) {
                resultType = "CLOSE_BATCH_RESULT";
            } else {
                resultType = "Z_REPORT_RESULT";
            }

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("type", resultType);
            jsonObject.addProperty("requestId", requestId);

            Bundle extras = intent.getExtras();
            if (extras != null) {
                addBundleToJson(extras, jsonObject);
            }

            Log.i("PulsarMobile:BridgeRx", "Report result relayed: type=" + resultType);
            // The message goes out only when a report id was saved; otherwise it is just logged,
            // but the state below is still cleared.
            if (savedRequestId != null) {
                service.send(jsonObject);
            }

            // Clear report command state
            service.reportRequestId = null;
            // Both report fields and the general request state are cleared here and again in the
            // catch, so the next command starts fresh on either path.
            service.activeCommand = null;

            service.clearRequestState();
        } catch (Throwable ex) {
            Log.e("PulsarMobile:BridgeRx", "Error handling report result", ex);

            // Send error to EPOS so it's not stuck forever
            JsonObject errJson = new JsonObject();
            errJson.addProperty("type", "COMMAND_ERROR");
            // This is the saved report id if the reassignment at the top already ran, otherwise
            // the id captured in onReceive.
            errJson.addProperty("requestId", requestId);
            errJson.addProperty("errorText", "Report processing failed: " + ex.getMessage());
            service.send(errJson);

            // Clear report state
            service.reportRequestId = null;
            service.activeCommand = null;
            service.clearRequestState();
        }
    }

    /**
     * Main BroadcastReceiver entry point.
     * Routes com.brivaro.* broadcasts.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }

        String action = intent.getAction();
        Bundle extras = intent.getExtras();
        // UTI and reference are read once because both the ownership check and the later branches
        // compare against them.
        String eventUti = extras != null ? extras.getString("UTI") : null;
        String reference = extras != null ? extras.getString("reference") : null;

        // Capture the current requestId under lock. A broadcast whose reference or UTI disagrees
        // with the active job is not attributed to it.
        String capturedRequestId;
        // Set when the broadcast belongs to another job than the active one.
        boolean foreign = false;
        synchronized (service.stateLock) {
            // With no active request, every broadcast is relayed with a null id, yet foreign stays
            // false, so a payment result is still stored as the last result.
            if (service.currentRequestId == null) {
                capturedRequestId = null;
            } else {
                String activeReference = service.merchantReference;
                // A broadcast counts as stale only when both the job's reference and the event's
                // reference are non-empty and differ, case aside (Positive hands it back
                // upper-cased). A missing or empty reference on either side is never a mismatch.
                boolean eventIsStale = activeReference != null && !activeReference.isEmpty()
                        && reference != null && !reference.isEmpty()
                        && !activeReference.equalsIgnoreCase(reference);

                // Example: service uti "A" and event uti "B" make the event foreign. An event with
                // a missing or empty UTI never fails this test, and no event does while the
                // service holds no uti.
                boolean eventIsForeignUti = service.uti != null && eventUti != null && !eventUti.isEmpty()
                        && !service.uti.equals(eventUti);

                if (eventIsStale) {
                    Log.w("PulsarMobile:CardBridge", "Ignoring a broadcast for a DIFFERENT transaction: reference="
                            + reference + " but our job is " + activeReference + " (uti=" + eventUti + "). "
                            + "Cause not knowable from here - commonly a late straggler from the PREVIOUS "
                            + "sale, or a WebLink transaction on the same terminal. Either way it is not "
                            + "ours to report.");
                    capturedRequestId = null;
                    foreign = true;
                } else if (eventIsForeignUti) {
                    capturedRequestId = null;
                    foreign = true;
                } else {
                    // Only a broadcast that passes both tests is tied to the active request.
                    capturedRequestId = service.currentRequestId;
                }
            }
        }

        // Actions not listed fall out of the switch with nothing sent.
        switch (action) {
            case "com.brivaro.TRANSACTION_ACK":
                relayTypedResult(intent, capturedRequestId, "TERMINAL_ACK");
                break;
            case "com.brivaro.TRANSACTION_STATUS":
                relayTypedResult(intent, capturedRequestId, "PAYMENT_STATUS");
                // The terminal's "Transaction Finished" status releases the requestId when it matches the active UTI.
                String statusEvent = extras != null ? extras.getString("StatusEvent") : null;
                // The release runs after the status has already been relayed, and it checks the
                // service's UTI under the lock again; a missing or empty event UTI counts as a
                // match.
                if ("Transaction Finished".equals(statusEvent)) {
                    synchronized (service.stateLock) {
                        if (service.uti != null
                                && (eventUti == null || eventUti.isEmpty() || service.uti.equals(eventUti))) {
                            Log.i("PulsarMobile:CardBridge",
                                    "Relay tx 'Transaction Finished' \u2014 releasing requestId for uti=" + service.uti);
                            service.releaseRequestLock();
                        }
                    }
                }
                break;
            case "com.brivaro.TRANSACTION_RESULT":
                try {
                    // Report results (Z Report, Close Batch, Transaction History)
                    String resultType = intent.getStringExtra("ReceiverResultType");
                    // "Reports" goes to relayReportResult, "History Reports" only clears request
                    // state without sending, an uncorrelated "Error" may be dropped, and any other
                    // type is handled as a payment result.
                    if ("Reports".equals(resultType)) {
                        relayReportResult(intent, capturedRequestId);
                        break;
                    } else if ("History Reports".equals(resultType)) {
                        Log.i("PulsarMobile:BridgeRx", "Ignoring history report result");
                        service.clearRequestState();
                        break;
                    } else if ("Error".equals(resultType) && (capturedRequestId == null || capturedRequestId.isEmpty())
                            && (eventUti == null || eventUti.isEmpty())) {
                        // An Error with no correlatable transaction and neither an amount nor an auth code
                        // is unsolicited: drop it, logging at most once per interval.
                        boolean reconcilable = false;
                        // Example: an Amount of 500 or a non-empty AuthCode makes the error
                        // reconcilable, so it is relayed as a PAYMENT_RESULT with a null id. An
                        // Amount of 0, a non-numeric Amount without an AuthCode, or no extras
                        // means it is dropped.
                        Bundle errorExtras = intent.getExtras();
                        if (errorExtras != null) {
                            Object amount = errorExtras.get("Amount");
                            if (amount instanceof Number && ((Number) amount).longValue() > 0L) {
                                reconcilable = true;
                            } else {
                                String authCode = errorExtras.getString("AuthCode");
                                if (authCode != null && !authCode.isEmpty()) {
                                    reconcilable = true;
                                }
                            }
                        }
                        if (!reconcilable) {
                            long now = System.currentTimeMillis();
                            // The gap must be strictly greater than the interval. Drops at t,
                            // t+3000 and t+6000 ms log at t and t+6000 only, and a drop at exactly
                            // t+5000 would not log.
                            if (now - lastStormLogTime > STORM_LOG_INTERVAL_MS) {
                                lastStormLogTime = now;
                                String errorDetail = intent.getStringExtra("ReceiverResultError");
                                Log.w("PulsarMobile:BridgeRx",
                                        "Dropping unsolicited reconcile-error storm from terminal (rate-limited): "
                                                + (errorDetail != null ? errorDetail : "no-transaction Error"));
                            }
                            // Dropping ends the broadcast without clearRequestState, so the active job is
                            // left untouched.
                            break;
                        }
                    }

                    // Payment result — convert raw extras to JSON for EPOS.
                    Bundle resultExtras = intent.getExtras();
                    // A result with no extras is reported as not approved and ends the request,
                    // since there is nothing to forward.
                    if (resultExtras == null) {
                        JsonObject emptyResult = new JsonObject();
                        emptyResult.addProperty("type", "PAYMENT_RESULT");
                        emptyResult.addProperty("requestId", capturedRequestId);
                        emptyResult.addProperty("approved", false);
                        emptyResult.addProperty("errorText", "Empty response from terminal");
                        service.send(emptyResult);

                        service.clearRequestState();
                        break;
                    }

                    JsonObject resultJson = new JsonObject();
                    resultJson.addProperty("type", "PAYMENT_RESULT");
                    resultJson.addProperty("requestId", capturedRequestId);
                    addBundleToJson(resultExtras, resultJson);

                    // Save last raw result together with the active merchant reference, unless it
                    // is another job's
                    try {
                        if (!foreign) {
                            // The deep copy keeps the stored result apart from the object handed
                            // to send. It is paired with the merchant reference active at this
                            // moment.
                            service.lastResult = resultJson.deepCopy();
                            service.lastMerchantReference = service.merchantReference;
                        }
                        Log.i("PulsarMobile:CardBridge", "Stored last raw result, merchantRef=" + service.lastMerchantReference);
                    } catch (Throwable storeErr) {
                        Log.w("PulsarMobile:BridgeRx", "Failed to store last result: " + storeErr.getMessage());
                    }

                    Log.i("PulsarMobile:BridgeRx", "Relaying raw result to EPOS, requestId=" + capturedRequestId);
                    service.send(resultJson);

                    // This path does not clear request state. It arms the service's finish
                    // watchdog with the event's UTI, which may be null or empty.
                    service.armFinishWatchdog(eventUti);
                    break;
                } catch (Throwable ex) {
                    // Any exception while building, storing or sending the result lands here. It
                    // is reported, a PAYMENT_ERROR goes out with the captured id, and request
                    // state is cleared.
                    Log.e("PulsarMobile:BridgeRx", "Error handling transaction result", ex);
                    ErrorReporter.reportError(context, ex, "card_bridge_rx", null);

                    JsonObject errorJson = new JsonObject();
                    errorJson.addProperty("type", "PAYMENT_ERROR");
                    errorJson.addProperty("requestId", capturedRequestId);
                    errorJson.addProperty("errorText", "Error processing result: " + ex.getMessage());
                    service.send(errorJson);

                    service.clearRequestState();
                    break;
                }
        }
    }

    // Minimum gap between repeats of the dropped-error log line.
    private static final long STORM_LOG_INTERVAL_MS = 5000L;
    /**
     * Static and volatile, so all receiver instances share one rate-limit clock and see its latest
     * value. The initial 0 lets the first dropped error log.
     */
    public static volatile long lastStormLogTime = 0L;

}
