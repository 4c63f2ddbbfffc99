package app.printer;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.synetia.plugin.data.domain.dvo.ConfigurationDto;

import app.reference.DataManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Queues error reports as JSON files under files/crash_queue, deduplicates them by signature, and
 * drains the queue to the configured server on one background thread. All state is static, so the
 * whole process shares it.
 */
public class ErrorReporter {
    /**
     * Set once per process by ensureQueueDir and never reset.
     */
    public static volatile boolean started = false;

    /**
     * Recent error signatures for in-process deduplication.
     * Small LRU to avoid unbounded memory growth.
     */
    public static final Map<String, Boolean> recentSignatures = Collections.synchronizedMap(new LinkedHashMap<String, Boolean>(512, 0.75f, true) {
        @Override
        public boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
            // Access order plus this cap make an LRU of 500 entries. Once a signature is evicted,
            // reportError treats it as new again.
            return size() > 500;
        }
    });

    /**
     * Map of signature -> last report timestamp (ms) used to decide whether
     * a signature repeated too frequently is handled again.
     */
    public static final Map<String, Long> lastSentTimes = Collections.synchronizedMap(new LinkedHashMap<String, Long>(256, 0.75f, true) {
        @Override
        public boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
            // Keeps the 256 most recently used timestamps. An evicted signature loses its 3-second
            // window.
            return size() > 256;
        }
    });


    /**
     * One daemon thread runs queue writes, trims and drains in order, so they never overlap and do
     * not keep the process alive.
     */
    public static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "ErrorReportSender");
        t.setDaemon(true);
        return t;
    });

    /**
     * Guards drainScheduled so that at most one drain is pending on the executor at a time.
     */
    public static final Object drainLock = new Object();
    public static volatile boolean drainScheduled = false;
    /**
     * Delay before the next scheduled drain. It is 0 after a clean pass, then 30 s, doubling up to
     * 10 min after failed passes.
     */
    public static long retryDelay = 0L;

    /**
     * While disabled (enabled flag false, or server returned X-Error-Reports: off until disabledUntil)
     * reports are neither enqueued nor sent.
     */
    public static volatile boolean enabled = true;
    /**
     * Epoch milliseconds. disableReporting only moves it forward, and a 2xx response without the
     * off header resets it to 0.
     */
    public static volatile long disabledUntil = 0L;
    public static volatile String disabledReason = null;

    /* sendBackoff & header parse info:
       - Start at 300000 (5 minutes).
       - On missing configuration: set disabledUntil = now + sendBackoff and sendBackoff *= 2 (cap 3600000).
       - On 2xx success without the off header: clear backoff (set back to 300000 and reset disabled flags).
       - If server response header "X-Error-Reports: off" is present: disable reporting for 1 hour and set disabledReason.
    */
    public static long sendBackoff = 5 * 60 * 1000L;

    /** Enqueue a report (called from background). */
    public static void enqueue(Context ctx, String json) throws IOException {
        File dir = new File(ctx.getFilesDir(), "crash_queue");
        // The millisecond prefix makes name order match creation order, which trimQueue and
        // drainQueue rely on. Two reports with the same millisecond and hash write to the same
        // file.
        String name = System.currentTimeMillis() + "_" + Math.abs(json.hashCode()) + ".json";
        File f = new File(dir, name);
        BufferedWriter w = null;
        try {
            // FileWriter uses the platform charset, UTF-8 on Android, matching the UTF-8 decode in
            // drainQueue. It throws if crash_queue does not exist yet, so callers create it first.
            w = new BufferedWriter(new FileWriter(f));
            w.write(json);
        } finally {
            if (w != null) try { w.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Keeps at most the 200 newest files by deleting the oldest; with 230 files, the first 30 in
     * name order go. Callers run it before enqueue, so the queue can hold 201 right after a write.
     */
    public static void trimQueue(Context ctx) {
        try {
            File dir = new File(ctx.getFilesDir(), "crash_queue");
            File[] arr = dir.listFiles();
            // listFiles returns null when the directory is missing or unreadable.
            if (arr == null) return;
            if (arr.length <= 200) return;
            Arrays.sort(arr, new FileNameComparator());
            int toDelete = arr.length - 200;
            for (int i = 0; i < toDelete; i++) {
                try {
                    arr[i].delete();
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignore) {
        }
    }

    /** Build JSON payload for a crash. Uses DataManager configuration if available. */
    public static String buildReportJson(Context ctx, Throwable error, String channel, String sig, Map<String, String> extra) {
        ConfigurationDto cfg = null;
        try {
            cfg = DataManager.getInstance().getConfigStore().loadConfiguration(ctx.getApplicationContext());
        } catch (Throwable ignored) {}
        try {
            JSONObject obj = new JSONObject();
            obj.put("id", UUID.randomUUID().toString());
            // A new formatter per call, since SimpleDateFormat is not thread-safe. The literal 'Z'
            // is correct only because the zone is set to UTC.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            obj.put("when", fmt.format(new Date()));
            obj.put("channel", channel == null ? "" : channel);
            // A null message becomes the text "null".
            obj.put("message", String.valueOf(error.getMessage()));
            obj.put("type", error.getClass().getName());
            obj.put("stack", android.util.Log.getStackTraceString(error));
            obj.put("sig", sig == null ? "" : sig);
            obj.put("device", Build.MANUFACTURER + "/" + Build.MODEL);
            obj.put("sdk", Build.VERSION.SDK_INT);
            if (cfg != null) {
                obj.put("ip", String.valueOf(cfg.getIp()));
                obj.put("port", String.valueOf(cfg.getPort()));
                obj.put("server", String.valueOf(cfg.getServer()));
                obj.put("imei", String.valueOf(cfg.getImei()));
            }
            if (extra != null && !extra.isEmpty()) {
                JSONObject ctxObj = new JSONObject();
                for (Map.Entry<String, String> en : extra.entrySet()) {
                    try {
                        // Entries with a null key or value are dropped instead of failing the
                        // whole object.
                        if (en.getKey() != null && en.getValue() != null) ctxObj.put(en.getKey(), en.getValue());
                    } catch (Throwable ignored) {}
                }
                obj.put("ctx", ctxObj);
            }
            return obj.toString();
        } catch (Throwable t) {
            return "{}";
        }
    }

    /**
     * Only ever extends the window. A call that would end earlier than the current disabledUntil
     * changes nothing, and a negative duration counts as 0.
     */
    public static void disableReporting(long durationMs, String reason) {
        try {
            long until = System.currentTimeMillis() + Math.max(0, durationMs);
            if (until > disabledUntil) {
                disabledUntil = until;
                disabledReason = reason;
                android.util.Log.i("PulsarMobile", "ErrorReportToServer: disabled reporting for " + (durationMs / 1000) + "s reason=" + reason);
            }
        } catch (Throwable ignore) {}
    }

    /** Create the queue directory and trim the queue once per process, in the background. */
    public static void ensureQueueDir(Context ctx) {
        // The check and the set are not atomic, so two early callers may both queue this task; it
        // only creates the directory and trims.
        if (started) return;
        try {
            started = true;
            final Context app = ctx.getApplicationContext();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        File dir = new File(app.getFilesDir(), "crash_queue");
                        if (!dir.exists()) dir.mkdirs();
                        trimQueue(app);
                    } catch (Throwable ignored) {}
                }
            });
        } catch (Throwable ignored) {}
    }

    /**
     * True when the enabled flag is off, or while a "server_header_off" window is still running.
     * Other reasons stored in disabledReason do not block here.
     */
    public static boolean isReportingDisabled() {
        if (!enabled) return true;
        try {
            long now = System.currentTimeMillis();
            if (disabledReason != null && "server_header_off".equals(disabledReason) && disabledUntil > now) return true;
        } catch (Throwable ignore) {}
        return false;
    }

    /**
     * Compute a stable signature for deduplication.
     * We normalize scan-originated channels so that successive scan_* errors with the same
     * exception type/message map to the same signature and can be deduplicated.
     */
    public static String computeSignature(Throwable error, String channel) {
        try {
            String type = error.getClass().getName();
            String msg = normalizeMessage(String.valueOf(error.getMessage()));
            String ch = (channel == null) ? "" : channel;
            // Normalize scan channels to a single token so repeated scan_* share signature
            if (ch.startsWith("scan_")) ch = "scan";
            String raw = ch + "|" + type + "|" + msg;
            byte[] digest = MessageDigest.getInstance("MD5").digest(raw.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            // %02x on a byte prints its unsigned value, so -1 becomes "ff" and every byte gives
            // two characters.
            for (byte b : digest) sb.append(String.format(Locale.ROOT, "%02x", b));
            return sb.toString();
        } catch (Throwable t) {
            // Fallback: build canonical short pre-image and return directly
            String ch = (channel == null) ? "" : channel;
            String fallbackChannel = ch.startsWith("scan_") ? "scan" : ch;
            // Without the message, all errors of one type on one channel share this fallback
            // signature.
            return fallbackChannel + "|" + error.getClass().getName();
        }
    }

    /**
     * Normalize message text by lowercasing, collapsing multiple whitespace characters into a single space,
     * trimming, and replacing long numbers and hex values. This helps ensure semantically identical messages
     * that differ only in such details are considered the same for deduplication.
     */
    public static String normalizeMessage(String s) {
        String l = s.toLowerCase(Locale.ROOT);
        // Normalize known volatile asynctask thread number patterns like [uncaught:asynctask #3]
        l = l.replaceAll("\\[uncaught:asynctask #\\d+\\]", "[uncaught:asynctask]");
        // Collapse long runs of whitespace (including tabs/newlines) to single space
        l = l.replaceAll("\\s+", " ");
        // Trim leading/trailing
        return l.trim()
                .replaceAll("\\b\\d{3,}\\b", "<n>") // collapse long numbers (3+ digits)
                .replaceAll("0x[0-9a-fA-F]+", "<hex>"); // collapse hex addresses
    }

    /**
     * Drops, in order: a signature seen less than 3 s ago, a signature already in
     * recentSignatures, and anything while reporting is disabled. The JSON is built on the
     * caller's thread; the file write happens on the executor.
     */
    public static void reportError(Context appCtx, Throwable error, String channel, Map<String, String> extra) {
        try {
            if (appCtx == null || error == null) return;
            if (!started) ensureQueueDir(appCtx);

            final String sig = computeSignature(error, channel);
            final long now = System.currentTimeMillis();
            // Check recent signatures and time-based dedupe to avoid flooding server.
            synchronized (lastSentTimes) {
                Long last = lastSentTimes.get(sig);
                if (last != null) {
                    long delta = now - last;
                    long MIN_INTERVAL = 3000L; // 3 seconds
                    if (delta < MIN_INTERVAL) {
                        // Even a suppressed report triggers a drain, so files left from earlier
                        // failures still get retried.
                        try { requestDrain(appCtx); } catch (Throwable ignored) {}
                        return;
                    }
                }
                // Stored before the later checks, so a report dropped by them still restarts the
                // 3-second window.
                lastSentTimes.put(sig, now);
            }

            boolean seen;
            synchronized (recentSignatures) {
                seen = recentSignatures.containsKey(sig);
                // Recorded before the disabled check, so a report dropped while disabled counts as
                // seen until its signature is evicted.
                if (!seen) recentSignatures.put(sig, Boolean.TRUE);
            }
            if (seen) {
                // Duplicate error within this process - skip.
                try { requestDrain(appCtx); } catch (Throwable ignored) {}
                return;
            }

            if (isReportingDisabled()) {
                android.util.Log.d("PulsarMobile", "ErrorReportToServer: reporting disabled (" + disabledReason + ") — skipping enqueue");
                return;
            }

            final String json = buildReportJson(appCtx, error, channel, sig, extra);
            final Context ctx = appCtx.getApplicationContext();
            submitTask(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Ensure queue dir exists
                        File dir = new File(ctx.getFilesDir(), "crash_queue");
                        if (!dir.exists()) dir.mkdirs();
                        // Trimming before the write keeps the queue near the 200-file cap.
                        trimQueue(ctx);
                        enqueue(ctx, json);
                    } catch (Throwable ignored) {}
                    try { requestDrain(ctx); } catch (Throwable ignored) {}
                }
            });
        } catch (Throwable ignored) {}
    }

    /**
     * Force report an error (bypasses the recentSignatures check).
     */
    public static void forceReportError(Context appCtx, Throwable error, String channel, Map<String, String> extra) {
        try {
            if (appCtx == null || error == null) return;
            if (!started) ensureQueueDir(appCtx);

            final String sig = computeSignature(error, channel);
            final long now = System.currentTimeMillis();
            // Still respect time-based dedupe to avoid rapid spam of identical messages.
            synchronized (lastSentTimes) {
                Long last = lastSentTimes.get(sig);
                if (last != null) {
                    long delta = now - last;
                    long MIN_INTERVAL = 3000L; // 3 seconds
                    if (delta < MIN_INTERVAL) {
                        try { requestDrain(appCtx); } catch (Throwable ignored) {}
                        return;
                    }
                }
                lastSentTimes.put(sig, now);
            }

            if (isReportingDisabled()) {
                android.util.Log.d("PulsarMobile", "ErrorReportToServer: reporting disabled (" + disabledReason + ") — skipping enqueue (force)");
                return;
            }

            final String json = buildReportJson(appCtx, error, channel, sig, extra);
            final Context ctx = appCtx.getApplicationContext();
            submitTask(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Ensure queue dir exists
                        File dir = new File(ctx.getFilesDir(), "crash_queue");
                        if (!dir.exists()) dir.mkdirs();
                        trimQueue(ctx);
                        enqueue(ctx, json);
                    } catch (Throwable ignored) {}
                    try { requestDrain(ctx); } catch (Throwable ignored) {}
                }
            });
        } catch (Throwable ignored) {}
    }

    /**
     * Convenience: submit a background task safely, falling back to a short-lived thread.
     */
    public static void submitTask(Runnable r) {
        // If the executor rejects the task, for example after shutdown, it runs on a new daemon
        // thread instead.
        try {
            executor.execute(new RunnableGuard(r));
        } catch (Throwable ignored) {
            // Fallback: run in a short-lived thread
            try {
                Thread t = new Thread(new RunnableGuard(r), "ErrorReportSenderFallback");
                t.setDaemon(true);
                t.start();
            } catch (Throwable ignored2) {}
        }
    }

    /**
     * Request a queue drain so previously failed reports (queued on disk)
     * are attempted even when new reports are deduplicated and not enqueued again.
     */
    public static void requestDrain(Context ctx) {
        if (ctx == null) return;
        scheduleDrain(ctx);
    }

    /**
     * Skipped while reporting is disabled. Otherwise at most one drain is pending, and the flag
     * clears when that drain starts.
     */
    public static void scheduleDrain(Context ctx) {
        try {
            final Context app = ctx.getApplicationContext();
            // Do not schedule draining if reporting currently disabled (server header off or enable flag false).
            if (isReportingDisabled()) {
                android.util.Log.d("PulsarMobile", "ErrorReportToServer:scheduleDrain skipped — reporting disabled (" + disabledReason + ")");
                return;
            }
            synchronized (drainLock) {
                if (drainScheduled) return;
                drainScheduled = true;
            }
            // Uses the delay left by the previous pass, so repeated failures space out drains.
            long delay = Math.max(0, retryDelay);
            executor.schedule(() -> {
                // Cleared as the pass starts, so that a failed pass can schedule its retry.
                synchronized (drainLock) {
                    drainScheduled = false;
                }
                drainQueue(app);
            }, delay, TimeUnit.MILLISECONDS);
        } catch (Throwable ignored) {}
    }

    /**
     * Sends queued files oldest first and deletes each one the server accepted; failed files stay
     * for a later pass. After failed passes retryDelay grows 30 s, 60 s, 120 s, 240 s, 480 s, then
     * stays at 600 s.
     */
    public static void drainQueue(Context ctx) {
        try {
            File dir = new File(ctx.getFilesDir(), "crash_queue");
            File[] arr = dir.listFiles();
            if (arr == null || arr.length == 0) {
                // An empty queue resets the backoff.
                retryDelay = 0;
                return;
            }
            // Name order: oldest first.
            Arrays.sort(arr, new FileNameComparator());
            boolean allSent = true;
            for (File f : arr) {
                String json;
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(f);
                    byte[] buffer = new byte[(int) f.length()];
                    int read = fis.read(buffer);
                    json = new String(buffer, 0, read, StandardCharsets.UTF_8);
                } finally {
                    if (fis != null) try { fis.close(); } catch (IOException ignored) {}
                }
                if (trySend(ctx, json)) {
                    f.delete();
                } else {
                    // A failed send does not stop the pass; later files are still tried.
                    allSent = false;
                }
            }
            if (allSent) retryDelay = 0;
            else {
                retryDelay = retryDelay == 0 ? 30000L : Math.min(10 * 60 * 1000L, retryDelay * 2L);
                try {
                    File[] remaining = new File(ctx.getFilesDir(), "crash_queue").listFiles();
                    if (remaining != null && remaining.length > 0) {
                        scheduleDrain(ctx);
                    }
                } catch (Throwable ignored) {}
            }
        } catch (Throwable t) {
            try {
                // Any exception here ends the whole pass, and the remaining files wait for the
                // next one.
                android.util.Log.e("PulsarMobile", "ErrorReportToServer:drainQueue", t);
            } finally {
                retryDelay = (retryDelay == 0 ? 30000L : Math.min(10 * 60 * 1000L, retryDelay * 2L));
                try {
                    File[] remaining = new File(ctx.getFilesDir(), "crash_queue").listFiles();
                    if (remaining != null && remaining.length > 0) {
                        scheduleDrain(ctx);
                    }
                } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Plain HTTP. The caller has already checked that cfg, its ip and its port are non-null.
     */
    public static String buildBaseUrl(ConfigurationDto cfg) {
        return "http://" + cfg.getIp() + ":" + cfg.getPort() + "/pulsar/mobile";
    }

    /** Sends one queued report to the server; returns true on a 2xx response. */
    public static boolean trySend(Context ctx, String crashJson) {
        try {
            // If reporting currently disabled, or paused for missing configuration, do not attempt an HTTP request.
            if (isReportingDisabled() || ("no_configuration".equals(disabledReason) && disabledUntil > System.currentTimeMillis())) {
                android.util.Log.d("PulsarMobile", "ErrorReportToServer:trySend skipped — disabled (" + disabledReason + ")");
                return false;
            }

            ConfigurationDto cfg = DataManager.getInstance().getConfigStore().loadConfiguration(ctx.getApplicationContext());
            if (cfg == null || cfg.getIp() == null || cfg.getPort() == null) {
                // No configuration to send errors - backoff longer before next attempt.
                disableReporting(sendBackoff, "no_configuration");

                // Each call without configuration doubles the window: 300000, 600000, 1200000,
                // 2400000, then capped at 3600000 ms.
                sendBackoff = Math.min(60*60*1000L, sendBackoff * 2L);
                return false;
            }
            String base = buildBaseUrl(cfg);
            String endpoint = base + "/v10/errors";

            // Parse incoming crashJson and construct server payload
            JSONObject in = new JSONObject(crashJson);
            String type = in.optString("type");
            String message = in.optString("message");
            String stack = in.optString("stack");
            String channel = in.optString("channel");

            JSONObject reqJson = new JSONObject();
            String imei = null;
            try { imei = cfg.getImei(); } catch (Throwable ignore) {}
            // Falls back to manufacturer/model when the configuration has no IMEI.
            reqJson.put("deviceId", imei != null && !imei.isEmpty() ? imei : (Build.MANUFACTURER + "/" + Build.MODEL));
            // Decide server-level to display; diag_* channels -> WARN, otherwise ERROR
            boolean isDiag = channel != null && channel.startsWith("diag_");
            reqJson.put("level", isDiag ? "WARN" : "ERROR");
            // tag: use channel if present, otherwise use generic "android"
            reqJson.put("tag", channel != null ? channel : "android");
            // message: prefixed with "type: " unless it is a DIAG: message of a plain Exception/Throwable.
            try {
                // Type "java.io.IOException" with message "disk full" is sent as
                // "java.io.IOException: disk full". A plain Exception whose message starts with
                // "DIAG:" is sent unchanged.
                boolean isDiagMsg = (("java.lang.Exception".equals(type) || "java.lang.Throwable".equals(type)) && message != null && message.startsWith("DIAG:"));
                if (!isDiagMsg) {
                    message = (type != null && !type.isEmpty() ? (type + ": ") : "") + (message == null ? "" : message);
                }
            } catch (Throwable ignore) {}
            reqJson.put("message", message);
            reqJson.put("stackTrace", stack != null ? stack : "");
            reqJson.put("timestamp", System.currentTimeMillis());
            String appVersion = "";
            try { appVersion = String.valueOf(ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName); } catch (Throwable ignore) {}
            reqJson.put("appVersion", appVersion);


            URL url = new URL(endpoint);
            String method = "POST";
            android.util.Log.d("PulsarMobile", "ErrorReportToServer:trySend: METHOD=" + method + " URL=" + endpoint);
            HttpURLConnection conn = null;
            OutputStream os = null;
            InputStream is = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
                // Ten-second connect and read timeouts limit the waits on the single executor
                // thread.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestMethod(method);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setRequestProperty("Accept", "application/json");
                // Add X-Request-ID header for correlation (best-effort)
                String requestId = UUID.randomUUID().toString();
                try { conn.setRequestProperty("X-Request-ID", requestId); } catch (Throwable ignoreReq) {}
                // Also include requestId in the JSON body
                try { reqJson.put("requestId", requestId); } catch (Throwable ignoreBody) {}
                // Best-effort: also set inside "extra"
                try {
                    JSONObject extraObj;
                    // reqJson has no "extra" yet, so this starts a new object. It is sent as a
                    // JSON string, not a nested object.
                    if (reqJson.has("extra")) extraObj = new JSONObject(reqJson.optString("extra", "{}"));
                    else extraObj = new JSONObject();
                    extraObj.put("requestId", requestId);
                    reqJson.put("extra", extraObj.toString());
                } catch (Throwable ignoreExtra) {}

                byte[] bytes = reqJson.toString().getBytes(StandardCharsets.UTF_8);
                os = conn.getOutputStream();
                os.write(bytes);
                os.flush();

                // getResponseCode completes the request, so the body must be written before it.
                int responseCode = conn.getResponseCode();
                String responseMsg = null;
                try { responseMsg = conn.getResponseMessage(); } catch (Throwable ignore) {}

                if (responseCode >= 200 && responseCode < 300) {
                    try {
                        is = conn.getInputStream();
                        if (is != null) {
                            // Reads at most 256 bytes of the body and discards them.
                            byte[] buf = new byte[256];
                            try { is.read(buf); } catch (Throwable ignore) {}
                        }
                    } catch (Throwable ignore) {}

                    //// Server may respond with header `X-Error-Reports: off` to instruct client
                    ////  to stop sending.
                    try {
                        // Only checked on 2xx. "off" disables reporting for one hour; any other
                        // 2xx clears the disabled state and resets sendBackoff to 5 minutes.
                        // Non-2xx responses leave that state unchanged.
                        String hv = conn.getHeaderField("X-Error-Reports");
                        if (hv != null && "off".equalsIgnoreCase(hv.trim())) {
                            final long DISABLE_HOUR = 60 * 60 * 1000L;
                            disableReporting(DISABLE_HOUR, "server_header_off");
                        } else {
                            disabledUntil = 0;
                            disabledReason = null;
                            sendBackoff = 5 * 60 * 1000L;
                        }
                    } catch (Throwable ignore) {}

                    android.util.Log.d("PulsarMobile", "ErrorReportToServer:trySend(POST): response=" + responseCode + (responseMsg != null ? (" " + responseMsg) : ""));
                    // The report counts as delivered even when the server also turned reporting
                    // off.
                    return true;
                } else {
                    InputStream err = null;
                    try {
                        err = conn.getErrorStream();
                        if (err != null) {
                            BufferedReader br = new BufferedReader(new InputStreamReader(err, StandardCharsets.UTF_8));
                            String line;
                            StringBuilder sb = new StringBuilder();
                            int cnt = 0;
                            // Logs at most the first five lines of the error body.
                            while ((line = br.readLine()) != null && cnt < 5) { sb.append(line); cnt++; }
                            android.util.Log.d("PulsarMobile", "ErrorReportToServer:trySend(POST): non-2xx code=" + responseCode + " msg=" + responseMsg + " errBody=" + sb.toString());
                        } else {
                            android.util.Log.d("PulsarMobile", "ErrorReportToServer:trySend(POST): non-2xx code=" + responseCode + " msg=" + responseMsg);
                        }
                    } catch (Throwable ignore) {
                    } finally {
                        if (err != null) try { err.close(); } catch (Throwable ignore) {}
                    }
                    return false;
                }
            } finally {
                if (os != null) try { os.close(); } catch (Throwable ignore) {}
                if (is != null) try { is.close(); } catch (Throwable ignore) {}
                try { if (conn != null) conn.disconnect(); } catch (Throwable ignore) {}
            }
        } catch (Throwable t) {
            android.util.Log.e("PulsarMobile", "ErrorReportToServer:trySend", t);
            return false;
        }
    }
}
