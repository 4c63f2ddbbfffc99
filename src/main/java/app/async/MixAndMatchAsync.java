/*
 * Loads the mix-and-match list in the background and binds it to the mix-and-match spinner. That
 * is the spinner whose selection DeleteMixAndMatchAsync reads after a delete. forceRefresh is
 * passed to the entity holder's getMixAndMatchList. Only a CodedException is caught, and it is
 * stored on the response. When showErrors is false, onPostExecute skips both binding and error
 * display, unlike the department task. No watchdog or progress indicator is managed here.
 */
package app.async;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.synetia.plugin.data.domain.dvo.response.FindMixAndMatchResponse;
import com.synetia.sb.R;

import app.exception.CodedException;
import app.reference.DataManager;
import app.reference.ReferenceEntityHolder;
import app.reference.ServiceResultHandler;
import app.ui.dialog.ErrorPresenter;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public class MixAndMatchAsync<TActivity extends Activity> extends AsyncTask<String, Integer, FindMixAndMatchResponse> {
    public final WeakReference<TActivity> activityRef;
    public ReferenceEntityHolder service = DataManager.instance.getEntityHolder();
    /**
     * When false, onPostExecute returns without binding the list, even after a successful load.
     */
    public Boolean showErrors = true;
    /**
     * Passed to getMixAndMatchList to request fresh data from the server side.
     */
    public Boolean forceRefresh = false;
    public ServiceResultHandler<TActivity> resultHandler;

    public MixAndMatchAsync(TActivity activity) {
        activityRef = new WeakReference<TActivity>(activity);
        resultHandler = DataManager.instance.getActivityHelper();
    }

    public MixAndMatchAsync(TActivity activity, Boolean forceRefresh, Boolean showErrors) {
        activityRef = new WeakReference<TActivity>(activity);
        this.forceRefresh = forceRefresh;
        this.showErrors = showErrors;
        resultHandler = DataManager.instance.getActivityHelper();
    }

    @Override
    public void onPreExecute() {}

    @Override
    public FindMixAndMatchResponse doInBackground(String... params) {
        Log.d("PulsarMobile", "MixAndMatchAsync:doInBackground: START");
        // Returned empty, with neither list nor exception, when the activity is already gone.
        FindMixAndMatchResponse response = new FindMixAndMatchResponse();
        final Activity activity = activityRef.get();
        if (activity != null) {
            try {
                final List result = service.getMixAndMatchList(activity, forceRefresh);
                response.setMixMatchList(result);
            } catch (CodedException e) {
                response.setException(e);
            }
            Log.d("PulsarMobile", "MixAndMatchAsync:doInBackground: END");
        }
        return response;
    }

    @Override
    public void onPostExecute(final FindMixAndMatchResponse result) {
        Log.d("PulsarMobile", "MixAndMatchAsync:onPostExecute: START");
        Activity activity = activityRef.get();
        // A closed screen gets no binding and no error.
        if (activity == null) return;
        if (showErrors) {
            final CodedException ex = result.getException();
            if (ex == null) {
                Log.d("PulsarMobile", "ServiceResultHandler:handleMixAndMatchResult: START");
                Spinner spinner = (Spinner) activity.findViewById(R.id.mixAndMatchSpinner);
                // The spinner shows each entry through its toString.
                ArrayAdapter adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, result.getMixMatchList());
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
                Log.d("PulsarMobile", "ServiceResultHandler:handleMixAndMatchResult: END");
            } else {
                Log.e("PulsarMobile", "MixAndMatchAsync:onPostExecute: " + ex.getExceptionMessage());
                // The context map tags the error with the action that failed.
                HashMap<String, String> ctx = new HashMap<String, String>(); ctx.put("action", "findMixAndMatch"); ErrorPresenter.reportError(activity, ex.getExceptionMessage(), ex, "scan_async", ctx);
            }
        }
        Log.d("PulsarMobile", "MixAndMatchAsync:onPostExecute: END");
    }

}
