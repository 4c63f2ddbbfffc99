package com.synetia.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.brivaro.libpositive.PosIntegrate;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.synetia.activity.PinpadSalesActivity;
import com.synetia.sb.R;

import app.printer.ErrorReporter;
import app.printer.TransactionReceiver;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Background service: connects to the relay and bridges
 * EPOS payment requests to the Positive payment app.
 */
public class CardBridgeService extends Service {

    /** True while the relay WebSocket is open. */
    public static volatile boolean connected;

    /** True once the relay has answered REGISTER with REGISTERED; cleared whenever the socket opens or drops. */
    public static volatile boolean relayRegistered;

    /** Listens for pairing-related messages (PAIR_CODE_RESPONSE, PAIR_RESULT, errors) from the relay. */
    public interface PairingListener {
        void onPairingMessage(String messageJson);
    }

    /** Last reported lifecycle state of Positive (from TransactionReceiver). -1 = unknown. */
    public static volatile int lastState = -1;

    /** Last payment error message from Positive. */
    public static volatile String lastErrorText;

    /** Last payment error code from Positive. 0 = no error. */
    public static volatile int lastErrorCode;

    /** Device serial mirrored from the running service. */
    public static volatile String registeredSerial;

    /** True when the service could not determine a device serial at all. */
    public static volatile boolean registrationBlocked;

    private static final String TAG = "PulsarMobile:CardBridge";
    private static final String CHANNEL_ID = "cardbridge";
    private static final int NOTIFICATION_ID = 4711;
    private static final String RELAY_URL = "wss://relay.cardbridge.example/ws/terminal?token=YOUR_RELAY_TOKEN";

    public volatile String lastMerchantReference;
    public volatile JsonObject lastResult;

    public WebSocket socket;

    public String serial;
    public OkHttpClient httpClient;
    public TransactionReceiver receiver;
    public final Gson gson = new Gson();

    // State lock - protects all mutable transaction/pairing state below.
    // Must be held for any test-and-set of currentRequestId.
    public final Object stateLock = new Object();

    // Watchdog for the in-flight transaction
    public volatile java.util.concurrent.ScheduledFuture<?> timeoutFuture;

    /**
     * Set true in onCreate and false in onDestroy. Reconnects are scheduled and run only while it
     * is true.
     */
    public volatile boolean running = false;

    // Identity of the in-flight request
    public volatile String currentRequestId;
    public volatile String tillIdentity;
    public volatile String merchantReference;

    // Report state
    public volatile String reportRequestId;
    public volatile String activeCommand; // "Z_REPORT", "CLOSE_BATCH", or null

    // Scheduled reconnection
    public final java.util.concurrent.ScheduledExecutorService reconnectExecutor =
            java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "CardBridgeReconnect");
                t.setDaemon(true);
                return t;
            });
    /**
     * Not reset to 5 s on a successful open.
     */
    public long reconnectDelayMs = 5000; // start at 5s, max 60s

    /** UTI of the current transaction, once reported. */
    public volatile String uti;

    /**
     * Reset to false on open, close and failure. send() writes only while it is true.
     */
    public volatile boolean socketRegistered = false;

    public volatile long lastHeartbeat = 0;

    // time the current socket actually reached the open state
    public volatile long connectedAt = 0;
    /**
     * Drives the 5 s rate limit on the drop warning in send().
     */
    public volatile long lastDropLogTime = 0;

    /** Schedule a reconnect with exponential backoff (5s doubling up to 60s). */
    public static void scheduleReconnect(CardBridgeService service) {
        if (service.running) {
            Log.i(TAG, "Reconnecting in " + service.reconnectDelayMs + "ms");
            service.reconnectExecutor.schedule(() -> {
                // Re-checked when the task fires, because the service may have stopped during the
                // delay.
                if (service.running) {
                    service.connect();
                }
            }, service.reconnectDelayMs, TimeUnit.MILLISECONDS);
            // The delay doubles after each scheduled attempt, capped at 60 s: 5 s, 10 s, 20 s, 40
            // s, 60 s, then 60 s.
            service.reconnectDelayMs = Math.min(60000L, service.reconnectDelayMs * 2L);
        }
    }

    /** Returns the member as a string, or null when absent or JSON null. */
    public static String getStringOrNull(JsonObject msg, String key) {
        if (msg != null && msg.has(key)) {
            JsonElement element = msg.get(key);
            // A JSON null member also yields null. An object or array member still throws from
            // getAsString.
            if (element != null && !element.isJsonNull()) {
                return element.getAsString();
            }
        }
        return null;
    }

    /** Cancel the stuck-transaction watchdog, if armed. */
    public final void cancelTimeout() {
        // Read the field once so a concurrent clear cannot null it between the check and cancel().
        ScheduledFuture<?> future = timeoutFuture;
        if (future != null) {
            // false: a watchdog that is already running is not interrupted.
            future.cancel(false);
            timeoutFuture = null;
        }
    }

    /**
     * Clear the request-side state so the bridge is ready for the next PAYMENT_REQUEST.
     * Takes {@code stateLock} itself.
     */
    public void clearRequestState() {
        synchronized (stateLock) {
            Log.i(TAG, "Clearing currentRequestId=" + currentRequestId);
            currentRequestId = null;
            uti = null;
            cancelTimeout();
        }
    }

    /**
     * Called when the WebSocket drops: clears the in-flight transaction state
     * and cancels the watchdog.
     */
    public final void clearStateOnDisconnect() {
        synchronized (stateLock) {
            // Unlike releaseRequestLock, this also clears tillIdentity. Until a new request sets
            // it, send() drops every message that is not server-bound.
            currentRequestId = null;
            tillIdentity = null;
            uti = null;
            cancelTimeout();
        }
        Log.w(TAG, "WS disconnected — cleared in-flight transaction state");
    }

    /** Open the WebSocket connection to the relay. */
    public final void connect() {
        // Close any stale socket first.
        WebSocket oldSocket = socket;
        if (oldSocket != null) {
            // Clear the field before close() so the old socket's close and failure callbacks fail
            // the identity check in RelayListener and are ignored.
            socket = null;
            try {
                oldSocket.close(1000, "reconnecting");
            } catch (Throwable ignored) {
            }
        }

        // Determine serial/TID. We deliberately do NOT substitute a hardcoded default - if no
        //    serial can be read we log an error and skip relay registration.
        //    1. SystemProperties "ro.serialno"
        //    2. SystemProperties "pax.sp.SN"   (PAX-specific fallback)
        //    3. SystemProperties "ro.boot.serialno"
        //    4. Build.SERIAL
        //    5. configured cardBridgeTid
        //    6. null -> fail closed
        String resolved = null;
        try {
            // Reflection is used for the SystemProperties lookup. Any failure falls through to
            // Build.SERIAL.
            Class<?> sysProps = Class.forName("android.os.SystemProperties");
            java.lang.reflect.Method get = sysProps.getMethod("get", String.class);
            for (String key : new String[]{"ro.serialno", "pax.sp.SN", "ro.boot.serialno"}) {
                Object val = get.invoke(null, key);
                if (val instanceof String) {
                    String v = ((String) val).trim();
                    // Empty values and "unknown" in any case are skipped, and the next key is
                    // tried.
                    if (!v.isEmpty() && !"unknown".equalsIgnoreCase(v)) {
                        resolved = v;
                        Log.i(TAG, "Device serial from " + key + "=" + v);
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "SystemProperties serial read failed: " + t.getMessage());
        }
        if (resolved == null) {
            try {
                // Build.SERIAL requires READ_PHONE_STATE on API 23-28.
                @SuppressWarnings("deprecation")
                String hw = Build.SERIAL;
                if (hw != null && !hw.isEmpty() && !"unknown".equalsIgnoreCase(hw)) {
                    resolved = hw;
                    Log.i(TAG, "Device serial from Build.SERIAL=" + resolved);
                }
            } catch (Throwable ignored) {
            }
        }
        if (resolved == null || resolved.isEmpty()) {
            Log.w(TAG, "Device serial unavailable — falling back to configured cardBridgeTid");
            android.content.SharedPreferences cfgPrefs =
                    getSharedPreferences("pulsarmobileConfiguration", MODE_PRIVATE);
            resolved = cfgPrefs.getString("cardBridgeTid", null);
            // An empty configured value counts as absent.
            if (resolved == null || resolved.isEmpty()) {
                resolved = null;
            }
        }
        serial = resolved;
        // Mirror into statics for other classes.
        if (serial == null || serial.isEmpty()) {
            Log.e(TAG, "No device serial available — cannot register with relay");
            registeredSerial = null;
            registrationBlocked = true;
            return;
        }
        registrationBlocked = false;
        registeredSerial = serial;

        Log.i(TAG, "Connecting to relay server, serial=" + serial);

        Request request = new Request.Builder().url(getSharedPreferences("pulsarmobileConfiguration", MODE_PRIVATE)
                .getString("relayUrl", RELAY_URL)).build();
        socket = httpClient.newWebSocket(request, new RelayListener());
    }

    /** Handle a cancel request from the EPOS for the given (or current) request. */
    public final void handleCancel(JsonObject msg) {
        String requestId = getStringOrNull(msg, "requestId");
        if (requestId == null) {
            // Falls back to the request in flight when the EPOS does not name one.
            requestId = currentRequestId;
        }
        String till = getStringOrNull(msg, "tillIdentity");
        if (till != null) {
            tillIdentity = till;
        }
        Log.i(TAG, "Cancel request from EPOS, requestId=" + requestId);
        try {
            PosIntegrate.cancelTransaction(this);
            Log.i(TAG, "Cancel broadcast sent to Positive app");
            JsonObject ack = new JsonObject();
            ack.addProperty("type", "CANCEL_ACK");
            ack.addProperty("requestId", requestId);
            // CANCEL_ACK only reports that the cancel call returned. It does not release the
            // request state. Only the failure path does that.
            send(ack);
        } catch (Throwable t) {
            Log.e(TAG, "Failed to send cancel", t);
            JsonObject err = new JsonObject();
            err.addProperty("type", "PAYMENT_ERROR");
            err.addProperty("requestId", requestId);
            err.addProperty("errorText", "Cancel failed: " + t.getMessage());
            send(err);
            clearRequestState();
        }
    }

    /**
     * Release the held job when the EPOS gives up on it. Without a requestId the reset is
     * unconditional; with one, only the matching job is released.
     */
    public final void handleClearTerminalLock(JsonObject msg) {
        String requestId = getStringOrNull(msg, "requestId");
        synchronized (stateLock) {
            String held = currentRequestId;
            if (held == null) {
                Log.i(TAG, "CLEAR_TERMINAL_LOCK from EPOS: nothing held (already clear)");
                return;
            }
            // A null or empty requestId is an unconditional reset. Any other value releases the
            // job only if it matches the one held.
            boolean unconditional = requestId == null || requestId.isEmpty();
            if (!unconditional && !requestId.equals(held)) {
                Log.w(TAG, "CLEAR_TERMINAL_LOCK for requestId=" + requestId + " does not match the job we hold ("
                        + held + ") - ignoring, so a different live sale is not abandoned.");
            } else {
                Log.w(TAG, "CLEAR_TERMINAL_LOCK from EPOS: releasing held job requestId=" + held
                        + (unconditional ? " (unconditional reset)" : "")
                        + ". The EPOS has given up on it; this terminal is free for the next sale.");
                releaseRequestLock();
            }
        }
    }

    /**
     * Claims the terminal for a report command as handlePaymentRequest does for a sale, a finished
     * job's hold aside. While a sale runs, answers COMMAND_ERROR and returns false.
     */
    public final boolean claimForCommand(String requestId, String till) {
        synchronized (stateLock) {
            boolean busy = PinpadSalesActivity.activeOperation != null || (currentRequestId != null && uti == null);
            if (!busy) {
                if (currentRequestId != null) {
                    releaseRequestLock();
                }
                if (till != null) {
                    tillIdentity = till;
                }
                currentRequestId = requestId;
                return true;
            }
        }
        JsonObject err = new JsonObject();
        err.addProperty("type", "COMMAND_ERROR");
        err.addProperty("requestId", requestId);
        err.addProperty("errorText", "Terminal busy — transaction in progress");
        if (till != null) {
            err.addProperty("tillIdentity", till);
        }
        send(err);
        return false;
    }

    /** Handle a Close Batch (Z reconcile) request. */
    public final void handleCloseBatch(JsonObject msg) {
        String requestId = getStringOrNull(msg, "requestId");
        String till = getStringOrNull(msg, "tillIdentity");
        // Claimed under stateLock like a payment; refused while another job holds the terminal.
        if (!claimForCommand(requestId, till)) {
            return;
        }
        reportRequestId = requestId;
        activeCommand = "CLOSE_BATCH";
        Log.i(TAG, "Close Batch (Z reconcile) request, requestId=" + requestId);
        try {
            HashMap<PosIntegrate.CONFIG_TYPE, String> config = new HashMap<>();
            config.put(PosIntegrate.CONFIG_TYPE.CT_ZREPORT, "true");
            PosIntegrate.executeReport(this, PosIntegrate.TRANSACTION_TYPE.TRANSACTION_TYPE_RECONCILIATION, config);
            Log.i(TAG, "Z reconcile dispatched to Positive app");
        } catch (Throwable t) {
            Log.e(TAG, "Close Batch failed", t);
            // Reset the report markers before replying so the failed command is not treated as
            // pending.
            reportRequestId = null;
            activeCommand = null;
            JsonObject err = new JsonObject();
            err.addProperty("type", "COMMAND_ERROR");
            err.addProperty("requestId", requestId);
            err.addProperty("errorText", "Close Batch failed: " + t.getMessage());
            send(err);
            clearRequestState();
        }
    }

    /**
     * Handle a PAYMENT_REQUEST: claim the terminal (or report busy), then dispatch the
     * transaction to Positive and send PAYMENT_ACK.
     */
    public final void handlePaymentRequest(JsonObject msg) {
        String requestId = getStringOrNull(msg, "requestId");
        String till = getStringOrNull(msg, "tillIdentity");
        String transType = getStringOrNull(msg, "transType");
        if (transType == null || transType.isEmpty()) {
            transType = "SALE";
        }
        String reference = getStringOrNull(msg, "merchantReference");
        boolean duplicate;
        boolean busy;
        String busyText;
        // Every decision about who owns the terminal is made under stateLock and stored in locals.
        // The replies are sent after the lock is released.
        synchronized (stateLock) {
            // A repeated requestId for the job in flight returns below with no message sent and no
            // second dispatch, so the card is never charged twice.
            if (requestId != null && requestId.equals(currentRequestId)) {
                Log.i(TAG, "Duplicate PAYMENT_REQUEST for the job already in flight (requestId=" + requestId
                        + ") - relay retry after a lost ACK. Re-acknowledged; not re-dispatching and NOT reporting busy.");
                duplicate = true;
                busy = false;
                busyText = null;
            } else if (currentRequestId != null && uti != null && PinpadSalesActivity.activeOperation == null) {
                Log.i(TAG, "Previous job " + currentRequestId
                        + " is finished (result already delivered); releasing the routing hold and accepting requestId="
                        + requestId);
                releaseRequestLock();
                currentRequestId = requestId;
                tillIdentity = till;
                merchantReference = reference != null ? reference : "";
                duplicate = false;
                busy = false;
                busyText = null;
            } else if (PinpadSalesActivity.activeOperation != null || currentRequestId != null) {
                busyText = PinpadSalesActivity.activeOperation != null ? "Terminal busy — manual sale in progress"
                        : "Terminal busy — transaction in progress";
                Log.w(TAG, "Terminal busy — rejecting PAYMENT_REQUEST requestId=" + requestId + " (manual="
                        + PinpadSalesActivity.activeOperation + ", currentRequestId=" + currentRequestId + ")");
                busy = true;
                duplicate = false;
            } else {
                // Claim the terminal. A missing merchantReference is stored as "", not null.
                currentRequestId = requestId;
                tillIdentity = till;
                merchantReference = reference != null ? reference : "";
                duplicate = false;
                busy = false;
                busyText = null;
            }
        }
        if (duplicate) {
            return;
        }
        long amount = 0L;
        if (busy) {
            JsonObject relayError = new JsonObject();
            relayError.addProperty("type", "RELAY_ERROR");
            relayError.addProperty("requestId", requestId);
            relayError.addProperty("serial", serial);
            relayError.addProperty("error", busyText);
            if (till != null) {
                relayError.addProperty("tillIdentity", till);
            }
            send(relayError);
            // A declined/cancelled result releases the relay's lock on this request.
            JsonObject result = new JsonObject();
            result.addProperty("type", "PAYMENT_RESULT");
            result.addProperty("requestId", requestId);
            result.addProperty("serial", serial);
            result.addProperty("Approved", Boolean.FALSE);
            result.addProperty("Cancelled", Boolean.TRUE);
            result.addProperty("ErrorText", busyText);
            // Only an integer amount is echoed here. Any parse failure leaves Amount at 0 in this
            // reply.
            if (msg.has("amount")) {
                try {
                    amount = msg.get("amount").getAsLong();
                } catch (Throwable ignored) {
                }
            }
            result.addProperty("Amount", amount);
            if (till != null) {
                result.addProperty("tillIdentity", till);
            }
            send(result);
            Log.i(TAG, "Sent PAYMENT_RESULT to clear relay lock for requestId=" + requestId);
            return;
        }
        // Integers are taken as minor units as they stand: 1250 stays 1250. A number or string
        // such as 12.50 fails the integer parse and becomes Math.round(12.5 * 100.0) = 1250. If both
        // parses fail, the amount stays 0.
        if (msg.has("amount")) {
            try {
                amount = Long.parseLong(msg.get("amount").getAsString());
            } catch (NumberFormatException e) {
                // Not an integer: treat as a decimal major-unit amount.
                try {
                    amount = Math.round(msg.get("amount").getAsDouble() * 100.0);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        // The amount must fit in an int. The cast keeps only the low 32 bits of a larger value.
        int amountMinor = (int) amount;
        Log.i(TAG, "Payment request: type=" + transType + " amount=" + amountMinor + " requestId=" + requestId
                + " from till=" + till);
        try {
            HashMap<PosIntegrate.CONFIG_TYPE, String> config = new HashMap<>();
            config.put(PosIntegrate.CONFIG_TYPE.CT_AMOUNT, String.valueOf(amountMinor));
            // Defaults to en_GB when the request gives no language.
            config.put(PosIntegrate.CONFIG_TYPE.CT_LANGUAGE,
                    getStringOrNull(msg, "language") != null ? getStringOrNull(msg, "language") : "en_GB");
            // Printing is always disabled for relayed transactions.
            config.put(PosIntegrate.CONFIG_TYPE.CT_DISABLEPRINTING, "true");
            String rrn = getStringOrNull(msg, "rrn");
            String utiValue = getStringOrNull(msg, "uti");
            String cashback = getStringOrNull(msg, "cashback");
            String gratuity = getStringOrNull(msg, "gratuity");
            // Optional fields are passed on only when present and non-empty.
            if (rrn != null && !rrn.isEmpty()) {
                config.put(PosIntegrate.CONFIG_TYPE.CT_RRN, rrn);
            }
            if (utiValue != null && !utiValue.isEmpty()) {
                config.put(PosIntegrate.CONFIG_TYPE.CT_UTI, utiValue);
            }
            if (cashback != null && !cashback.isEmpty()) {
                config.put(PosIntegrate.CONFIG_TYPE.CT_AMOUNT_CASHBACK, cashback);
            }
            if (gratuity != null && !gratuity.isEmpty()) {
                config.put(PosIntegrate.CONFIG_TYPE.CT_AMOUNT_GRATUITY, gratuity);
            }
            if (reference != null && !reference.isEmpty()) {
                config.put(PosIntegrate.CONFIG_TYPE.CT_REFERENCE, reference);
            }
            // Upper-cased first, so "sale" and "Sale" both match SALE.
            switch (transType.toUpperCase()) {
                case "SALE":
                    PosIntegrate.executeTransaction(this, PosIntegrate.TRANSACTION_TYPE.TRANSACTION_TYPE_SALE, config);
                    break;
                case "REFUND":
                    PosIntegrate.executeTransaction(this, PosIntegrate.TRANSACTION_TYPE.TRANSACTION_TYPE_REFUND, config);
                    break;
                case "REVERSAL":
                    PosIntegrate.executeReversal(this, config);
                    break;
                case "PREAUTH":
                    PosIntegrate.executeTransaction(this, PosIntegrate.TRANSACTION_TYPE.TRANSACTION_TYPE_PREAUTH, config);
                    break;
                case "COMPLETION":
                    PosIntegrate.executeTransaction(this,
                            PosIntegrate.TRANSACTION_TYPE.TRANSACTION_TYPE_COMPLETION, config);
                    break;
                case "CASHBACK":
                    PosIntegrate.executeTransaction(this,
                            PosIntegrate.TRANSACTION_TYPE.TRANSACTION_TYPE_CASHBACK, config);
                    break;
                default:
                    Log.w(TAG, "Unknown transaction type: " + transType);
                    JsonObject err = new JsonObject();
                    err.addProperty("type", "PAYMENT_ERROR");
                    err.addProperty("requestId", requestId);
                    err.addProperty("errorText", "Unknown transaction type: " + transType);
                    send(err);
                    // The request was already claimed above, so it must be released before
                    // returning. Otherwise every later PAYMENT_REQUEST would be rejected as busy.
                    clearRequestState();
                    return;
            }
            Log.i(TAG, "PosIntegrate dispatched: " + transType + " amount=" + amountMinor);
            // Tell the till if Positive has not answered 25s after dispatch.
            reconnectExecutor.schedule(() -> {
                if (requestId != null && requestId.equals(currentRequestId)) {
                    sendDiagnostic("POSITIVE_NOT_ANSWERING", "no result 25s after dispatch"
                            + (isPositiveInstalled() ? "" : " [Positive app is NOT INSTALLED]")
                            + " - still waiting, the till decides");
                }
            }, 25L, TimeUnit.SECONDS);
            JsonObject ack = new JsonObject();
            ack.addProperty("type", "PAYMENT_ACK");
            ack.addProperty("requestId", requestId);
            ack.addProperty("transType", transType);
            send(ack);
        } catch (Throwable t) {
            Log.e(TAG, "Failed to dispatch to Positive", t);
            sendDiagnostic("POSITIVE_DISPATCH_FAILED", t.getClass().getSimpleName() + ": " + t.getMessage()
                    + (isPositiveInstalled() ? "" : " [Positive app is NOT INSTALLED]"));
            ErrorReporter.reportError(this, t, "card_bridge", null);
            JsonObject err = new JsonObject();
            err.addProperty("type", "PAYMENT_ERROR");
            err.addProperty("requestId", requestId);
            err.addProperty("errorText", "Terminal not responding: " + t.getMessage());
            send(err);
            // Release the claim so the till can retry straight away.
            clearRequestState();
        }
    }

    /** Answer QUERY_LAST_TX with the last result if its merchantReference matches. */
    public final void handleQueryLastTx(JsonObject msg) {
        String requestId = getStringOrNull(msg, "requestId");
        String querySerial = getStringOrNull(msg, "serial");
        if (querySerial == null) {
            querySerial = serial;
        }
        String reference = getStringOrNull(msg, "merchantReference");
        if (reference == null) {
            reference = "";
        }
        String till = getStringOrNull(msg, "tillIdentity");
        if (till != null) {
            tillIdentity = till;
        }
        Log.i(TAG, "QUERY_LAST_TX requestId=" + requestId + " merchantReference=" + reference);
        JsonObject reply = new JsonObject();
        reply.addProperty("type", "QUERY_LAST_TX_RESULT");
        reply.addProperty("requestId", requestId);
        reply.addProperty("serial", querySerial);
        // Only the most recent result is kept. A query for any other reference gets found=false,
        // with its reference echoed back.
        if (lastResult != null && reference.equals(lastMerchantReference)) {
            for (Map.Entry<String, JsonElement> entry : lastResult.entrySet()) {
                reply.add(entry.getKey(), entry.getValue());
            }
            // type and requestId are written again after the copy, because the stored result
            // carries its own values, which would otherwise answer for this query.
            reply.addProperty("type", "QUERY_LAST_TX_RESULT");
            reply.addProperty("requestId", requestId);
            reply.addProperty("found", Boolean.TRUE);
        } else {
            reply.addProperty("found", Boolean.FALSE);
            reply.addProperty("merchantReference", reference);
        }
        send(reply);
    }

    /** Handle a Z Report (X read) request. */
    public final void handleZReport(JsonObject msg) {
        String requestId = getStringOrNull(msg, "requestId");
        String till = getStringOrNull(msg, "tillIdentity");
        // Claimed like Close Batch. The report sent is an X read (CT_XREPORT), while
        // activeCommand is recorded as Z_REPORT.
        if (!claimForCommand(requestId, till)) {
            return;
        }
        reportRequestId = requestId;
        activeCommand = "Z_REPORT";
        Log.i(TAG, "Z Report (X read) request, requestId=" + requestId);
        try {
            HashMap<PosIntegrate.CONFIG_TYPE, String> config = new HashMap<>();
            config.put(PosIntegrate.CONFIG_TYPE.CT_XREPORT, "true");
            PosIntegrate.executeReport(this, PosIntegrate.TRANSACTION_TYPE.TRANSACTION_TYPE_RECONCILIATION, config);
            Log.i(TAG, "X Report dispatched to Positive app");
        } catch (Throwable t) {
            Log.e(TAG, "Z Report failed", t);
            reportRequestId = null;
            activeCommand = null;
            JsonObject err = new JsonObject();
            err.addProperty("type", "COMMAND_ERROR");
            err.addProperty("requestId", requestId);
            err.addProperty("errorText", "Z Report failed: " + t.getMessage());
            send(err);
            clearRequestState();
        }
    }

    /**
     * Record the UTI of the current transaction (first one wins) and re-arm the watchdog that
     * releases the busy-lock if 'Transaction Finished' is never seen.
     */
    public void armFinishWatchdog(String newUti) {
        synchronized (stateLock) {
            if (currentRequestId == null) {
                return;
            }
            // Only the first non-empty UTI is kept. Later calls just restart the countdown.
            if (uti == null && newUti != null && !newUti.isEmpty()) {
                // Keep the first UTI seen.
                uti = newUti;
            }
            // Re-arm the stuck-transaction watchdog (resets the countdown).
            cancelTimeout();
            // utiSnapshot is used only in the log line.
            final String utiSnapshot = uti;
            // 15 s cap, so a missed 'Transaction Finished' never leaves a permanently wedged busy-lock.
            timeoutFuture = reconnectExecutor.schedule(() -> {
                synchronized (stateLock) {
                    // The watchdog checks that a request is held when it fires and releases it
                    // under the same lock used to claim one.
                    if (currentRequestId != null) {
                        Log.w(TAG, "Relay tx: 'Transaction Finished' not seen within cap — "
                                + "releasing to avoid a wedged busy-lock (uti=" + utiSnapshot + ")");
                        releaseRequestLock();
                    }
                }
            }, 15, java.util.concurrent.TimeUnit.SECONDS);
        }
    }

    /** Clear request/UTI state and cancel the watchdog. Caller MUST hold {@code stateLock}. */
    public final void releaseRequestLock() {
        // Leaves tillIdentity and merchantReference as they are, so replies can still be routed to
        // the last till.
        currentRequestId = null;
        uti = null;
        cancelTimeout();
    }

    /**
     * Check whether the Positive app (com.brivaro.positive) is installed.
     * A false result almost always explains "bridge connected but terminal is silent".
     */
    public final boolean isPositiveInstalled() {
        try {
            // getPackageInfo throws when the package is absent, which is reported as false.
            getPackageManager().getPackageInfo("com.brivaro.positive", 0);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Send a diagnostic event to the relay so the TILL sees what the terminal sees.
     * Never throws.
     */
    public void sendDiagnostic(String event, String detail) {
        try {
            Log.w(TAG, "[DIAG] " + event + (detail != null && !detail.isEmpty() ? ": " + detail : ""));
            JsonObject msg = new JsonObject();
            msg.addProperty("type", "BRIDGE_DIAGNOSTIC");
            msg.addProperty("event", event);
            msg.addProperty("detail", detail != null ? detail : "");
            msg.addProperty("serial", serial != null ? serial : "");
            // BRIDGE_DIAGNOSTIC is server-bound, so it goes out even without a tillIdentity, but
            // only on a registered socket.
            send(msg);
        } catch (Throwable t) {
            // Diagnostics must never break the payment flow.
        }
    }

    /** Acknowledge a relay message with MESSAGE_ACK carrying its requestId. */
    public final void sendMessageAck(String requestId) {
        WebSocket ws = socket;
        if (ws != null && requestId != null) {
            JsonObject ack = new JsonObject();
            ack.addProperty("type", "MESSAGE_ACK");
            ack.addProperty("requestId", requestId);
            // Bypasses send(): no tillIdentity or serial is stamped, and socketRegistered is not
            // checked.
            ws.send(gson.toJson(ack));
            Log.i(TAG, "Sent MESSAGE_ACK for requestId=" + requestId);
        }
    }

    /**
     * Send a JSON message back to the relay server through the WebSocket.
     *
     * Carries the tillIdentity from the most recent request so the relay
     * server knows which EPOS client this message is intended for. Safe to call
     * from any thread - OkHttp serialises writes internally.
     */
    public void send(JsonObject msg) {
        // Tag with the current tillIdentity
        if (tillIdentity != null && !msg.has("tillIdentity")) {
            msg.addProperty("tillIdentity", tillIdentity);
        }

        // Must have a tillIdentity to be routable - except server-bound messages (PONG,
        // MESSAGE_ACK, BRIDGE_DIAGNOSTIC, PAIR_CODE_REQUEST, UNPAIR_ALL), which are addressed
        // to the server, not the client, and are sent without one.
        if (!msg.has("tillIdentity")) {
            boolean serverBound = msg.has("type") && (
                    "PAIR_CODE_REQUEST".equals(msg.get("type").getAsString()) ||
                    "UNPAIR_ALL".equals(msg.get("type").getAsString()) ||
                    "PONG".equals(msg.get("type").getAsString()) ||
                    "MESSAGE_ACK".equals(msg.get("type").getAsString()) ||
                    "BRIDGE_DIAGNOSTIC".equals(msg.get("type").getAsString())
            );
            if (!serverBound) {
                // rate-limit the drop log.
                long now = System.currentTimeMillis();
                // At most one drop warning every 5 s, however many messages are dropped.
                if (now - lastDropLogTime > 5_000) {
                    lastDropLogTime = now;
                    Log.w(TAG, "Dropping outbound with no tillIdentity — cannot be routed by relay (rate-limited)");
                }
                return;
            }
        }

        // Also stamp serial if not already set (for PAIR_CODE_REQUEST etc.)
        if (serial != null && !msg.has("serial")) {
            // A serial already in the message, such as the echoed query serial, is kept.
            msg.addProperty("serial", serial);
        }

        WebSocket ws = socket;
        // Messages are written only once socketRegistered is true. Anything sent earlier,
        // including between onOpen and registration, is logged and discarded, not queued.
        if (ws != null && socketRegistered) {
            ws.send(gson.toJson(msg));
        } else {
            Log.w(TAG, "WebSocket not connected or not registered — cannot send");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable. Other classes reach the service through the static instance field.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system recreates the service after killing it, which runs onCreate and reconnects.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Service created");
        // Run as a foreground service so the bridge is not reclaimed in the background.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
                    NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "Example POS Card Service",
                            NotificationManager.IMPORTANCE_LOW);
                    ch.setShowBadge(false);
                    ch.setDescription("Keeps the card terminal connected to the till.");
                    nm.createNotificationChannel(ch);
                }
                Notification notification = new Notification.Builder(this, CHANNEL_ID)
                        .setContentTitle("Example POS Card Service")
                        .setSmallIcon(R.drawable.icon)
                        .setOngoing(true)
                        .build();
                startForeground(NOTIFICATION_ID, notification);
            } else {
                // pre-O has no notification channels.
                Notification n = new Notification.Builder(this)
                        .setContentTitle("Example POS Card Service")
                        .setSmallIcon(R.drawable.icon)
                        .setOngoing(true)
                        .build();
                startForeground(NOTIFICATION_ID, n);
            }
            Log.i(TAG, "Running as a foreground service");
        } catch (Throwable t) {
            // never let notification plumbing take down the service.
            Log.e(TAG, "Could not start in foreground - the bridge will run as a KILLABLE "
                    + "background service and may be reclaimed under memory pressure", t);
        }
        // Build the HTTP client that manages the WebSocket TCP connection to
        // the relay server. pingInterval(30s) = OkHttp sends a WebSocket PING
        // frame every 30 seconds to prove the connection is alive.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .pingInterval(30, TimeUnit.SECONDS)
                .build();
        // Register the receiver so it can get the responses from Positive
        receiver = new TransactionReceiver(this);
        // The receiver and instance must be in place before connect(), because the socket
        // callbacks and payment flow depend on them.
        com.synetia.service.CardBridgeManifestReceiver.receiver = receiver;
        instance = this;
        // running must be true before connect() so that a failure of the first socket still
        // schedules reconnects.
        running = true;
        // open the socket before onCreate returns
        connect();
    }

    @Override
    public void onDestroy() {
        instance = null;
        // Clear running first, so a reconnect task already queued does nothing when it fires.
        running = false;
        com.synetia.service.CardBridgeManifestReceiver.receiver = null;
        try {
            stopForeground(true);
        } catch (Throwable ignored) {
        }
        WebSocket ws = socket;
        if (ws != null) {
            try {
                ws.close(1000, "service stopped");
            } catch (Throwable ignored) {
            }
        }
        // Also cancels the finish watchdog and the 25 s diagnostics. The executor cannot be
        // restarted; a new service instance builds its own.
        reconnectExecutor.shutdownNow();
        Log.i(TAG, "Service destroyed");
        super.onDestroy();
    }

    // STATIC - Pairing support

    // Reference to the live service so other classes can send messages through it.
    public static volatile CardBridgeService instance;

    // Callback for pairing events
    public static volatile PairingListener pairingListener;

    // Keep track of the pairing state so callers can query it
    public static volatile String lastPairingCode;

    // Name of the till that joined last, and how many tills the relay reports paired to this serial
    public static volatile String pairedTillName;
    public static volatile int pairedTillCount;

    public final void notifyPairingListener(final String msg) {
        // Read once so a listener cleared concurrently cannot be called as null.
        final PairingListener listener = pairingListener;
        if (listener == null) return;

        // Deliver on the main thread so UI callers can safely update views directly.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                listener.onPairingMessage(msg);
            } catch (Throwable t) {
                Log.w(TAG, "Pairing listener failed: " + t);
            }
        });
    }

    /** Relay socket callbacks: register on open, clear state and reconnect on close or failure. */
    public class RelayListener extends WebSocketListener {

        // Socket closed.
        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            Log.i(TAG, "WebSocket closed: " + code + " " + reason);
            CardBridgeService service = CardBridgeService.this;
            // Only the socket stored in the service may reset state. connect() clears the field
            // before closing the old socket, so that socket's late close or failure lands here as
            // stale and cannot clear a newer connection or schedule a second reconnect.
            if (webSocket != service.socket) {
                Log.i(TAG, "Ignoring close from stale socket");
                return;
            }
            service.socket = null;
            service.socketRegistered = false;
            connected = false;
            // Both the close and failure paths reset the same flags, clear the request state, and
            // start the backoff.
            relayRegistered = false;
            CardBridgeService.this.clearStateOnDisconnect();
            scheduleReconnect(CardBridgeService.this);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            Log.e(TAG, "WebSocket failure", t);
            CardBridgeService service = CardBridgeService.this;
            if (webSocket != service.socket) {
                Log.i(TAG, "Ignoring failure from stale socket");
                return;
            }
            service.socket = null;
            service.socketRegistered = false;
            connected = false;
            relayRegistered = false;
            CardBridgeService.this.clearStateOnDisconnect();
            scheduleReconnect(CardBridgeService.this);
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            Log.i(TAG, "WebSocket connected to relay");
            CardBridgeService.this.connectedAt = System.currentTimeMillis();
            // Not registered until the relay confirms. Until then, send() refuses to write.
            CardBridgeService.this.socketRegistered = false;
            // A connection that opened starts the backoff again from 5 s.
            CardBridgeService.this.reconnectDelayMs = 5000;
            connected = true;
            relayRegistered = false;
            JsonObject register = new JsonObject();
            register.addProperty("type", "REGISTER");
            register.addProperty("serial", CardBridgeService.this.serial);
            // Written straight to the socket rather than through send(), because send() refuses to
            // write until socketRegistered is true, and onOpen has just set it to false.
            webSocket.send(CardBridgeService.this.gson.toJson(register));
            Log.i(TAG, "Sent REGISTER: serial=" + CardBridgeService.this.serial);
        }

        /*
         * Relay -> terminal (JSON text frames, "type" names the message):
         *   REGISTERED          confirms REGISTER {tillCount}: the socket may send
         *   PING                answered with PONG
         *   PAYMENT_REQUEST     {requestId, tillIdentity, transType, amount, merchantReference,
         *                        language, rrn, uti, cashback, gratuity}
         *   CANCEL              {requestId, tillIdentity}          answered with CANCEL_ACK
         *   CLEAR_TERMINAL_LOCK {requestId}
         *   CLOSE_BATCH, Z_REPORT {requestId, tillIdentity}
         *   QUERY_LAST_TX       {requestId, serial, merchantReference, tillIdentity}
         *   PAIR_CODE_RESPONSE  {pairCode}                         -> listener event PAIR_CODE
         *   PAIR_RESULT         {tillName, tillCount}              -> listener event PAIR_JOINED
         *   UNPAIR_ALL_ACK      {tillCount}                        -> listener event UNPAIR_ALL_ACK
         * Any frame may carry tillCount (tills paired to this serial). A frame with a requestId is
         * answered with MESSAGE_ACK {requestId} before it is handled.
         */
        @Override
        public void onMessage(WebSocket webSocket, String text) {
            CardBridgeService service = CardBridgeService.this;
            if (webSocket != service.socket) {
                return;
            }
            service.lastHeartbeat = System.currentTimeMillis();
            try {
                JsonObject msg = service.gson.fromJson(text, JsonObject.class);
                String type = getStringOrNull(msg, "type");
                service.sendMessageAck(getStringOrNull(msg, "requestId"));
                if (msg.has("tillCount")) {
                    pairedTillCount = msg.get("tillCount").getAsInt();
                }
                switch (type == null ? "" : type) {
                    case "REGISTERED":
                        service.socketRegistered = true;
                        relayRegistered = true;
                        Log.i(TAG, "Registered with relay, paired tills=" + pairedTillCount);
                        break;
                    case "PING":
                        JsonObject pong = new JsonObject();
                        pong.addProperty("type", "PONG");
                        service.send(pong);
                        break;
                    case "PAYMENT_REQUEST":
                        service.handlePaymentRequest(msg);
                        break;
                    case "CANCEL":
                        service.handleCancel(msg);
                        break;
                    case "CLEAR_TERMINAL_LOCK":
                        service.handleClearTerminalLock(msg);
                        break;
                    case "CLOSE_BATCH":
                        service.handleCloseBatch(msg);
                        break;
                    case "Z_REPORT":
                        service.handleZReport(msg);
                        break;
                    case "QUERY_LAST_TX":
                        service.handleQueryLastTx(msg);
                        break;
                    case "PAIR_CODE_RESPONSE":
                        lastPairingCode = getStringOrNull(msg, "pairCode");
                        service.notifyPairingListener("PAIR_CODE");
                        break;
                    case "PAIR_RESULT":
                        pairedTillName = getStringOrNull(msg, "tillName");
                        lastPairingCode = null;
                        service.notifyPairingListener("PAIR_JOINED");
                        break;
                    case "UNPAIR_ALL_ACK":
                        service.notifyPairingListener("UNPAIR_ALL_ACK");
                        break;
                    default:
                        Log.w(TAG, "Unhandled relay message type: " + type);
                }
            } catch (Throwable t) {
                Log.e(TAG, "Could not handle relay message: " + text, t);
            }
        }
    }
}
