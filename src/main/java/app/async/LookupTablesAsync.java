/*
 * Loads lookup tables in the background and hands them to
 * ServiceResultHandler.populateLookupTables, guarded by a 20-second watchdog. onPreExecute starts
 * the watchdog; onPostExecute and onCancelled remove it. The task accepts any Activity, so
 * progress is hidden only when the activity is a ProgressActivity. doInBackground turns every
 * Throwable into a NetworkException on the response. When showErrors is false, onPostExecute
 * neither binds the tables nor shows an error; it only hides progress.
 */
package app.async;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.synetia.plugin.data.domain.dvo.response.LookupTablesResponse;

import app.ui.ProgressActivity;
import app.exception.CodedException;
import app.printer.errors.NetworkException;
import app.reference.DataManager;
import app.reference.ReferenceEntityHolder;
import app.reference.ServiceResultHandler;
import app.ui.dialog.ErrorPresenter;
import app.printer.ErrorReporter;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.TimeoutException;

public class LookupTablesAsync<TActivity extends Activity> extends AsyncTask<String, Integer, LookupTablesResponse> {
    public final WeakReference<TActivity> activityRef;
    // only runs on main thread;
    public final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * Same timeout pattern as the department load, except that the timeout is reported even when
     * the activity is gone (with a null context). Only the message needs a live activity.
     */
    public final Runnable watchdog = new Runnable() {
        @Override public void run() {
            try {
                if (isCancelled()) return;
                cancel(true);
                Activity act = activityRef.get();
                // instanceof is also false for null, so a collected activity is skipped without a
                // separate null check.
                if (act instanceof ProgressActivity) {
                    try { ((ProgressActivity) act).showProgress(false); } catch (Throwable ignored) {}
                }
                try { HashMap<String, String> ctx = new HashMap<>(); ctx.put("action", "findLookUpTables"); ErrorReporter.reportError(act != null ? act.getApplicationContext() : null, new TimeoutException("findLookUpTables_watchdog"), "scan_async", ctx); } catch (Throwable ignored) {}
                if (act != null) {
                    try { ErrorPresenter.forContext(act).showError("Server timeout. Please try again."); } catch (Throwable ignored) {}
                }
            } catch (Throwable ignored) {}
        }
    };
    /**
     * Passed to getLookupTables together with forceRefresh; only the second constructor sets it.
     */
    public Boolean refresh = false;
    public ReferenceEntityHolder service = DataManager.instance.getEntityHolder();
    /**
     * Defaults to true and no constructor changes it; when false, a loaded result is neither shown
     * nor reported.
     */
    public Boolean showErrors = true;
    /**
     * No constructor sets this, so it stays false unless a caller assigns the field before
     * execute.
     */
    public Boolean forceRefresh = false;

    public ServiceResultHandler<TActivity> resultHandler;

    public LookupTablesAsync(TActivity activity) {
        activityRef = new WeakReference<TActivity>(activity);
        resultHandler = DataManager.instance.getActivityHelper();
    }

    public LookupTablesAsync(TActivity activity,
                             Boolean refresh) {
        activityRef = new WeakReference<TActivity>(activity);
        this.refresh = refresh;
        resultHandler = DataManager.instance.getActivityHelper();
    }

    @Override
    public void onPreExecute() {
        // 20000L is 20 seconds, counted from just before the background work starts.
        try { timeoutHandler.postDelayed(watchdog, 20000L); } catch (Throwable ignored) {}
    }

    @Override
    public LookupTablesResponse doInBackground(String... params) {
        Log.d("PulsarMobile", "LookupTablesAsync:doInBackground: START");
        final Activity activity = activityRef.get();
        // An empty response with no exception is returned; onPostExecute will then normally find
        // the reference cleared as well and return.
        if (activity == null) return new LookupTablesResponse();
        try {
            final LookupTablesResponse result = service.getLookupTables(activity, refresh, forceRefresh);
            Log.d("PulsarMobile", "LookupTablesAsync:doInBackground: END");
            return result;
        } catch (Throwable e) {
            LookupTablesResponse fallback = new LookupTablesResponse();
            // Non-Exception throwables such as Errors are wrapped so NetworkException can hold
            // them.
            Exception ex = (e instanceof Exception) ? (Exception) e : new Exception(e);
            fallback.setException(new NetworkException(ex));
            // The activity was checked at the top of the method, so its application context is
            // available for the report.
            try { HashMap<String, String> ctx = new HashMap<String, String>(); ctx.put("action", "findLookUpTables"); ErrorReporter.reportError(activity.getApplicationContext(), e, "scan_async", ctx); } catch (Throwable ignored) {}
            Log.d("PulsarMobile", "LookupTablesAsync:doInBackground: END");
            return fallback;
        }
    }

    @Override
    public void onPostExecute(final LookupTablesResponse result) {
        Log.d("PulsarMobile", "LookupTablesAsync:onPostExecute: START");
        // Removed before anything else so the timeout cannot fire after a result has arrived.
        try { timeoutHandler.removeCallbacks(watchdog); } catch (Throwable ignored) {}
        Activity activity = activityRef.get();
        // A closed screen gets no error and no binding.
        if (activity == null) return;
        try {
            if (showErrors) {
                final CodedException ex = result.getException();
                if (ex == null) {
                    // Fills the tax-table spinner and, on the scan screen, the country and
                    // product-class spinners.
                    resultHandler.populateLookupTables(result, activity);
                } else {
                    Log.e("PulsarMobile", "LookupTablesAsync:onPostExecute: " + ex.getExceptionMessage());
                    HashMap<String, String> ctx = new HashMap<String, String>(); ctx.put("action", "findLookUpTables");
                    ErrorPresenter.reportError(activity, ex.getExceptionMessage(), ex, "scan_async", ctx);
                }
            }
        } finally {
            // In finally so progress is hidden even if populating the spinners throws.
            if (activity instanceof ProgressActivity) {
                try { ((ProgressActivity) activity).showProgress(false); } catch (Throwable ignored) {}
            }
        }
        Log.d("PulsarMobile", "LookupTablesAsync:onPostExecute: END");
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        // Also covers cancellation by something other than the watchdog, so the timeout cannot
        // fire later.
        try { timeoutHandler.removeCallbacks(watchdog); } catch (Throwable ignored) {}
        Activity activity = activityRef.get();
        if (activity instanceof ProgressActivity) {
            try { ((ProgressActivity) activity).showProgress(false); } catch (Throwable ignored) {}
        }
    }
}
