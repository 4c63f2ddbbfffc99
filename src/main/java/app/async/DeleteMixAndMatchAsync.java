/*
 * Deletes one mix-and-match campaign on a background thread, then reports the outcome to the
 * calling screen and closes it. doInBackground sends the entity's id and the current user id to
 * the mobile API. Any failure is stored as the response's exception rather than thrown.
 * onPostExecute then does one of two things. On success it marks the spinner's selected item
 * unbound and sets an OK result carrying "MIXMATCH_OPT" = "DELETED". On failure it reports and
 * shows the error. Whenever the activity is still alive, progress is hidden and the activity is
 * finished in both cases.
 */
package app.async;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Spinner;
import android.widget.Toast;

import com.peldavia.base.exception.UnexpectedServerException;
import com.synetia.plugin.data.domain.dvo.response.BaseResponse;
import com.synetia.plugin.data.domain.entity.MixMatchTypeOneEntity;
import com.synetia.sb.R;

import app.ui.ProgressActivity;
import app.exception.CodedException;
import app.mobile.MobileApiFactory;
import app.mobile.MobileApiHelper;
import app.ui.dialog.ErrorPresenter;
import app.printer.ErrorReporter;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class DeleteMixAndMatchAsync<TActivity extends ProgressActivity> extends AsyncTask<String, Integer, BaseResponse> {
    /**
     * Held weakly so the task does not keep a closed screen alive; both callbacks skip all work
     * when it has been cleared.
     */
    public final WeakReference<TActivity> activityRef;
    public MixMatchTypeOneEntity mixMatch;

    public DeleteMixAndMatchAsync(TActivity activity, MixMatchTypeOneEntity mixMatch) {
        activityRef = new WeakReference<TActivity>(activity);
        this.mixMatch = mixMatch;
    }

    @Override
    public BaseResponse doInBackground(String... params) {
        BaseResponse response = new BaseResponse();
        final Activity activity = activityRef.get();
        if (activity != null) {
            try {
                // The IllegalArgumentException is caught by the handler below, so a missing id is
                // reported and wrapped exactly like a server failure.
                if (mixMatch == null || mixMatch.getId() == null) {
                    throw new IllegalArgumentException("Missing mix&match id");
                }
                MobileApiHelper.deleteCampaignById(MobileApiFactory.createApi(activity.getApplicationContext()), mixMatch.getId(), MobileApiHelper.getCurrentUserId(activity.getApplicationContext()));
            } catch (Exception e) {
                // Reporting is wrapped on its own so a failure while reporting cannot stop the
                // exception from being stored in the response.
                try { ErrorReporter.reportError(activity.getApplicationContext(), e, "campaign_delete", null); } catch (Throwable ignored) {}
                response.setException(new UnexpectedServerException(e));
            }
        }
        // If the activity was already gone, this is an empty response with no exception.
        return response;
    }

    @Override
    public void onPostExecute(final BaseResponse result) {
        ProgressActivity activity = activityRef.get();
        if (activity != null) {
            CodedException ex = result.getException();
            activity.showProgress(false);

            if (ex == null) {
                Spinner spinner = (Spinner) activity.findViewById(R.id.mixAndMatchSpinner);
                // The entity flagged here is read from the spinner's current selection, not from
                // the mixMatch field given to the constructor.
                MixMatchTypeOneEntity selectedMixMatch = (MixMatchTypeOneEntity) spinner.getSelectedItem();
                selectedMixMatch.setBinded(false);
                Intent returnIntent = new Intent();
                returnIntent.putExtra("MIXMATCH_OPT", "DELETED");
                activity.setResult(Activity.RESULT_OK, returnIntent);
                Toast.makeText(activity, "OPERATION IS SUCCESSFULL", Toast.LENGTH_LONG).show();
            } else {
                try { HashMap<String, String> ctx = new HashMap<String, String>(); ctx.put("action", "deleteMixAndMatch"); ErrorReporter.reportError(activity.getApplicationContext(), ex, "scan_async", ctx); } catch (Throwable ignored) {}
                ErrorPresenter.forContext(activity).showError("SERVER ERROR: " + ex.getExceptionMessage());
            }

            // Reached after either branch, so the screen closes on failure as well as on success.
            activity.finish();

        }
    }

}
