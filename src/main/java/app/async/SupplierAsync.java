/*
 * Fetches the supplier list in the background under a 20-second watchdog, then hands the list to
 * the shared result handler or reports and shows the error. onPreExecute posts the watchdog on the
 * main looper, and onPostExecute and onCancelled both remove it. It therefore fires only if
 * neither has run within 20000 ms; it then cancels the task, hides progress and shows a timeout
 * message. The activity is held weakly, and each callback skips its UI work when the activity has
 * been collected. onPostExecute, onCancelled and the watchdog each hide the progress indicator
 * whenever the activity is still present.
 */
package app.async;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.synetia.plugin.data.domain.dvo.response.BaseFindResponse;
import com.synetia.plugin.data.domain.entity.SupplierEntity;

import app.exception.CodedException;
import app.printer.errors.NetworkException;
import app.reference.DataManager;
import app.reference.ReferenceEntityHolder;
import app.reference.ServiceResultHandler;
import app.ui.ProgressActivity;
import app.ui.dialog.ErrorPresenter;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public class SupplierAsync<TActivity extends ProgressActivity> extends AsyncTask<String, Integer, BaseFindResponse<SupplierEntity>>
{
    public final WeakReference<TActivity> activityRef;

    /**
     * These defaults of true here and false for activeOnly hold only with the one-argument
     * constructor; the three-argument constructor overwrites both.
     */
    public boolean handleResults = true;
    public ReferenceEntityHolder entityHolder;
    public ServiceResultHandler<TActivity> resultHandler;
    public Boolean activeOnly = false;

    /**
     * It is bound to the main looper, so the watchdog runs on the UI thread whichever thread posts
     * it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Cancels the lookup and tells the user when the server does not answer in time
    public final Runnable watchdog = new Runnable() {
        @Override
        public void run() {
            try {
                // Once the task is cancelled, a run here does nothing. cancel(true) also
                // interrupts the worker thread and makes AsyncTask call onCancelled instead of
                // onPostExecute.
                if (!isCancelled()) {
                    cancel(true);
                    ProgressActivity activity = activityRef.get();
                    if (activity != null) {
                        try { activity.showProgress(false); } catch (Throwable ignored) {}
                        try {
                            HashMap<String, String> ctx = new HashMap<>();
                            ctx.put("action", "findSupplier");
                            // No real exception exists for a timeout, so a TimeoutException is
                            // built for the report. Reporting failures are swallowed so that the
                            // message still appears.
                            app.printer.ErrorReporter.reportError(activity.getApplicationContext(), new java.util.concurrent.TimeoutException("findSupplier_watchdog"), "scan_async", ctx);
                        } catch (Throwable ignored) {}
                        app.ui.dialog.ErrorPresenter.forContext(activity).showError("Server timeout. Please try again.");
                    }
                }
            } catch (Throwable ignored) {}
        }
    };

    public SupplierAsync(TActivity activity, Boolean activeOnly, Boolean handleResults)
    {
        this.entityHolder = DataManager.instance.getEntityHolder();
        this.activityRef = new WeakReference<TActivity>(activity);
        this.activeOnly = activeOnly;
        this.handleResults = handleResults;
        this.resultHandler = DataManager.instance.getActivityHelper();
    }

    public SupplierAsync(TActivity activity)
    {
        this.entityHolder = DataManager.instance.getEntityHolder();
        this.activityRef = new WeakReference<TActivity>(activity);
        this.resultHandler = DataManager.instance.getActivityHelper();
    }

    @Override
    public void onPreExecute( )
    {
        // The delay of 20000 ms, which is 20 seconds, counts from when execution is requested on
        // the UI thread.
        try { mainHandler.postDelayed(watchdog, 20000); } catch (Throwable ignored) {}
    }

    @Override
    public BaseFindResponse<SupplierEntity> doInBackground(String... params)
    {
        Log.d("PulsarMobile", "SupplierAsync:doInBackground: START");
        BaseFindResponse<SupplierEntity> response = new BaseFindResponse<SupplierEntity>();

        ProgressActivity activity = this.activityRef.get();
        if (activity != null) {
            try {
                // Only activeOnly shapes the query; the params passed to execute are not read.
                List<SupplierEntity> result = this.entityHolder.getSupplierList(this.activeOnly);
                response.setList(result);
            }
            catch (CodedException ce)
            {
                response.setException(ce);
            }
            catch (Throwable e)
            {
                // Any failure that is not a CodedException, including Errors, is stored as a
                // NetworkException, which is built from an Exception. A non-Exception such as an
                // OutOfMemoryError is first wrapped as new Exception(error).
                Exception ex = (e instanceof Exception) ? (Exception) e : new Exception(e);
                response.setException(new NetworkException(ex));
                try {
                    HashMap<String, String> ctx = new HashMap<>();
                    ctx.put("action", "findSupplier");
                    // The original throwable is reported, not the wrapper, so the report keeps the
                    // real cause.
                    app.printer.ErrorReporter.reportError(activity.getApplicationContext(), e, "scan_async", ctx);
                } catch (Throwable ignored) {}
            }
            Log.d("PulsarMobile", "SupplierAsync:doInBackground: END");
        }
        return response;
    }

    @Override
    public void onPostExecute(BaseFindResponse<SupplierEntity> response)
    {
        Log.d("PulsarMobile", "SupplierAsync:onPostExecute: START");
        // The watchdog is removed before the null-activity return, so a completed task never later
        // cancels itself or shows a timeout.
        try { mainHandler.removeCallbacks(watchdog); } catch (Throwable ignored) {}
        TActivity activity = this.activityRef.get();
        if (activity == null) return;
        try {
            // When handleResults is false, the result is dropped and only the progress indicator
            // is hidden.
            if (this.handleResults) {
                CodedException exception = response.getException();
                if (exception == null) {
                    List<SupplierEntity> entities = response.getList();
                    this.resultHandler.handleSupplierResult(activity, entities);
                } else {
                    Log.e("PulsarMobile", "SupplierAsync:onPostExecute: " + exception.getExceptionMessage());
                    HashMap<String, String> ctx = new HashMap<>();
                    ctx.put("action", "findSupplier");
                    // ErrorPresenter.reportError both sends the report and shows the dialog, so no
                    // separate showError call is made.
                    ErrorPresenter.reportError(activity, exception.getExceptionMessage(), exception, "scan_async", ctx);
                }
            }
        } finally {
            // This sits in finally, so the indicator is hidden even if the result handler throws;
            // that exception still propagates afterwards.
            try { activity.showProgress(false); } catch (Throwable ignored) {}
        }
        Log.d("PulsarMobile", "SupplierAsync:onPostExecute: END");
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        // This path also covers cancels made elsewhere than the watchdog, so a later watchdog run
        // cannot fire for a task that is already cancelled.
        try { mainHandler.removeCallbacks(watchdog); } catch (Throwable ignored) {}
        ProgressActivity activity = activityRef.get();
        if (activity != null) {
            try { activity.showProgress(false); } catch (Throwable ignored) {}
        }
    }
}
