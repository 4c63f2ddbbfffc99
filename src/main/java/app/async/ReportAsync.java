/*
 * Loads the report list off the main thread and either passes it to the shared result handler or
 * reports and shows its error and closes the screen. The constructor takes the entity holder and
 * result handler from DataManager's singleton and holds the activity only weakly. If the activity
 * is gone, doInBackground returns an empty response and onPostExecute returns at once. The
 * response carries either a list or a CodedException from getReportList, and onPostExecute picks
 * its branch from that.
 */
package app.async;

import android.os.AsyncTask;
import android.util.Log;

import com.synetia.plugin.data.domain.dvo.response.BaseFindResponse;

import app.exception.CodedException;
import app.reference.DataManager;
import app.reference.ReferenceEntityHolder;
import app.reference.ServiceResultHandler;
import app.ui.ProgressActivity;
import app.ui.dialog.ErrorPresenter;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public class ReportAsync<TActivity extends ProgressActivity> extends AsyncTask<String, Integer, BaseFindResponse>
{
    public final WeakReference<TActivity> activityRef;

    public Boolean handleResults;
    public ReferenceEntityHolder entityHolder;
    public ServiceResultHandler<TActivity> resultHandler;

    public ReportAsync(TActivity activity, Boolean handleResults)
    {
        this.entityHolder = DataManager.instance.getEntityHolder();
        this.activityRef = new WeakReference<TActivity>(activity);
        this.resultHandler = DataManager.instance.getActivityHelper();

        this.handleResults = handleResults;
    }

    @Override
    public void onPreExecute( )
    {

    }

    @Override
    public BaseFindResponse doInBackground(String... params)
    {
        Log.d("PulsarMobile", "ReportAsync:doInBackground: START");
        BaseFindResponse response = new BaseFindResponse<>();

        ProgressActivity activity = this.activityRef.get();

        if (activity != null) {
            try {
                // handleResults is passed to getReportList too, so the same flag reaches the load
                // itself as well as the dispatch below.
                List result = this.entityHolder.getReportList(activity, this.handleResults);
                response.setList(result);

            } catch (CodedException ce) {
                response.setException(ce);
            }
            Log.d("PulsarMobile", "ReportAsync:doInBackground: END");
        }
        return response;
    }

    @Override
    public void onPostExecute(BaseFindResponse response)
    {
        Log.d("PulsarMobile", "ReportAsync:onPostExecute: START");
        TActivity activity = activityRef.get();
        if (activity == null) return;

        // Results and errors are dispatched only when handleResults is false; otherwise only the
        // logging runs here.
        if (!this.handleResults) {
            CodedException exception = response.getException();
            if (exception == null) {
                List entities = response.getList();
                this.resultHandler.handleReportResult(activity, entities);
            } else {
                Log.e("PulsarMobile", "ReportAsync: " + exception.getMessage());
                try {
                    HashMap<String, String> ctx = new HashMap<>();
                    ctx.put("action", "findReport");
                    // Failures while reporting are swallowed so that the dialog and finish below
                    // still run.
                    app.printer.ErrorReporter.reportError(activity.getApplicationContext(), exception, "scan_async", ctx);
                } catch (Throwable ignored) {}
                ErrorPresenter.forContext(activity).showError(exception.getExceptionMessage());
                // This runs after showError. Because onPostExecute is on the main thread,
                // showError builds the dialog synchronously while the activity still passes
                // canShow.
                activity.finish();
            }
        }

        Log.d("PulsarMobile", "ReportAsync:onPostExecute: END");
    }
}
