/*
 * Loads the department list on a background thread and binds it to the department spinner, guarded
 * by a 20-second watchdog. onPreExecute posts the watchdog on the main looper. onPostExecute and
 * onCancelled both remove it, so it fires only while the load is still running after 20 seconds.
 * When it fires, it cancels the task, hides progress, reports a timeout and shows a retry message.
 * doInBackground never throws; each failure becomes the response's exception. onPostExecute then
 * binds the list or presents the error, and hides progress on every path that still has an
 * activity.
 */
package app.async;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.synetia.plugin.data.domain.dvo.response.FindDepartmentResponse;
import com.synetia.sb.R;

import app.ui.ProgressActivity;
import app.exception.CodedException;
import app.printer.errors.NetworkException;
import app.reference.DataManager;
import app.reference.ReferenceEntityHolder;
import app.reference.ServiceResultHandler;
import app.ui.dialog.ErrorPresenter;
import app.printer.ErrorReporter;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class DepartmentAsync<TActivity extends ProgressActivity> extends AsyncTask<String, Integer, FindDepartmentResponse> {
    /**
     * Weak so a long load does not keep a destroyed screen alive; every callback checks it for
     * null.
     */
    public final WeakReference<TActivity> activityRef;
    // only runs on main thread;
    public final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * Each step is wrapped separately, so a failure hiding progress or reporting still lets the
     * later steps run. After cancel(true), AsyncTask calls onCancelled instead of onPostExecute,
     * so the list is never bound after a timeout.
     */
    public final Runnable watchdog = new Runnable() {
        @Override public void run() {
            try {
                // Stops the watchdog from acting twice when the task has already been cancelled
                // from elsewhere.
                if (isCancelled()) return;
                cancel(true);
                ProgressActivity act = activityRef.get();
                if (act != null) {
                    try { act.showProgress(false); } catch (Throwable ignored) {}
                    try {
                        HashMap<String, String> ctx = new HashMap<>();
                        ctx.put("action", "findDepartment");
                        ErrorReporter.reportError(act.getApplicationContext(), new TimeoutException("findDepartment_watchdog"), "scan_async", ctx);
                    } catch (Throwable ignored) {}
                    try {
                        ErrorPresenter.forContext(act).showError("Server timeout. Please try again.");
                    } catch (Throwable ignored) {}
                }
            } catch (Throwable ignored) {}
        }
    };
    /**
     * Taken from the DataManager singleton when the task is constructed; the department lookup
     * goes through it.
     */
    public ReferenceEntityHolder service = DataManager.instance.getEntityHolder();
    public Boolean showErrors = true;
    /**
     * Passed to getDepartmentList to ask for fresh data instead of anything the holder already
     * keeps.
     */
    public Boolean forceRefresh = false;

    public ServiceResultHandler<TActivity> resultHandler;

    public DepartmentAsync(TActivity activity) {
        activityRef = new WeakReference<TActivity>(activity);
        resultHandler = DataManager.instance.getActivityHelper();
    }

    /**
     * Lets callers turn off error display, for example for a silent background refresh, and force
     * a reload.
     */
    public DepartmentAsync(TActivity activity, Boolean forceRefresh, Boolean showErrors) {
        activityRef = new WeakReference<TActivity>(activity);
        resultHandler = DataManager.instance.getActivityHelper();
        this.forceRefresh = forceRefresh;
        this.showErrors = showErrors;
    }

    @Override
    public FindDepartmentResponse doInBackground(String... params) {
        Log.d("PulsarMobile", "DepartmentAsync:doInBackground: START");

        FindDepartmentResponse response = new FindDepartmentResponse();
        try {
            ProgressActivity act = activityRef.get();
            if (act != null) {
                List result = service.getDepartmentList(act, forceRefresh);
                response.setDepartmentList(result);
            } else {
                // Turning a lost activity into an error keeps onPostExecute from binding a null
                // list; the weak reference would usually also be empty there, so nothing is shown.
                response.setException(new NetworkException(new IOException("activity_lost")));
            }
        } catch (CodedException e) {
            // Coded errors are passed through as they are and are not reported here; onPostExecute
            // handles them.
            response.setException(e);
        } catch (Throwable e) {
            // NetworkException takes an Exception, so an Error or other non-Exception Throwable is
            // wrapped first.
            Exception ex = (e instanceof Exception) ? (Exception) e : new Exception(e);
            response.setException(new NetworkException(ex));
            // The context is null when the activity has been collected in the meantime; the whole
            // call is guarded so reporting cannot break the returned response.
            try { HashMap<String, String> ctx = new HashMap<String, String>(); ctx.put("action", "findDepartment"); ErrorReporter.reportError(activityRef.get() != null ? activityRef.get().getApplicationContext() : null, e, "scan_async", ctx); } catch (Throwable ignored) {}
        }
        Log.d("PulsarMobile", "DepartmentAsync:doInBackground: END");
        return response;
    }

    @Override
    public void onPostExecute(final FindDepartmentResponse result) {
        Log.d("PulsarMobile", "DepartmentAsync:onPostExecute: START");
        // Removed first so the timeout cannot fire once a result has been delivered.
        try { timeoutHandler.removeCallbacks(watchdog); } catch (Throwable ignored) {}
        ProgressActivity activity = activityRef.get();
        // With the screen gone, only the skipped dialog is reported; no view is touched.
        if (activity == null) {
            try {
                ErrorReporter.reportError(null, new Exception("dialog_skipped: activity_gone"), "ui_dialog_skipped", null);
            } catch (Throwable ignored) {}
            Log.d("PulsarMobile", "DepartmentAsync:onPostExecute: activity_gone");
            return;
        }
        try {
            // When showErrors is false, the list is still bound but an error is not shown; only
            // progress is hidden.
            if (showErrors || result.getException() == null) {
                final CodedException ex = result.getException();
                if (ex == null) {
                    Log.d("PulsarMobile", "ServiceResultHandler:handleDepartmentResult: START");
                    Spinner spinner = (Spinner) activity.findViewById(R.id.departmentSpinner);
                    // ArrayAdapter shows each department by its toString.
                    ArrayAdapter adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, result.getDepartmentList());
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(adapter);
                    Log.d("PulsarMobile", "ServiceResultHandler:handleDepartmentResult: END ");
                } else {
                    Log.e("PulsarMobile", String.valueOf(ex.getMessage()));
                    HashMap<String, String> ctx = new HashMap<String, String>(); ctx.put("action", "findDepartment");
                    ErrorPresenter.reportError(activity, ex.getExceptionMessage(), ex, "scan_async", ctx);
                }
            }
        } finally {
            // In finally so progress is hidden even if binding or error display throws, for
            // example when the layout has no department spinner.
            try { activity.showProgress(false); } catch (Throwable ignored) {}
        }
        Log.d("PulsarMobile", "DepartmentAsync:onPostExecute: END");
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        // Needed when the task is cancelled by something other than the watchdog, so a later
        // timeout does not show a false error.
        try { timeoutHandler.removeCallbacks(watchdog); } catch (Throwable ignored) {}
        ProgressActivity activity = activityRef.get();
        if (activity != null) {
            try { activity.showProgress(false); } catch (Throwable ignored) {}
        }
    }

    @Override
    public void onPreExecute() {
        // 20000L is 20 seconds; posting here, on the UI thread before the background work starts,
        // makes the countdown cover the whole load.
        try { timeoutHandler.postDelayed(watchdog, 20000L); } catch (Throwable ignored) {}
    }
}
