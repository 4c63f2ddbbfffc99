/*
 * Pushes a product back to the mobile API on a background thread and, on success, marks the
 * mix-and-match entry selected in the activity's spinner as no longer bound. doInBackground
 * fetches the server copy by the product's id, converts the local product, and sends both with the
 * current user id to the update helper. Any failure is reported and carried on the BaseResponse.
 * onPostExecute hides progress, shows either a toast or a server error dialog, and finishes the
 * activity in both cases.
 */
package app.async;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Spinner;
import android.widget.Toast;

import com.peldavia.base.exception.UnexpectedServerException;
import com.synetia.mobile.v10.MobileV10Api;
import com.synetia.plugin.data.domain.dvo.response.BaseResponse;
import com.synetia.plugin.data.domain.entity.MixMatchTypeOneEntity;
import com.synetia.plugin.data.domain.entity.ProductEntity;
import com.synetia.sb.R;

import app.exception.CodedException;
import app.mobile.MobileApiFactory;
import app.mobile.MobileApiHelper;
import app.printer.ErrorReporter;
import app.pulsar.compat.PulsarCompatUtils;
import app.text.Strings;
import app.ui.ProgressActivity;
import app.ui.dialog.ErrorPresenter;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class MixMatchUnbindTask<TActivity extends ProgressActivity> extends AsyncTask {
    /**
     * Held weakly so a queued task does not keep a closed activity alive; each phase re-reads it
     * and does nothing once it has been collected.
     */
    public final WeakReference<TActivity> activityRef;
    public ProductEntity product;

    public MixMatchUnbindTask(TActivity activity, ProductEntity product) {
        activityRef = new WeakReference<>(activity);
        this.product = product;
    }

    @Override
    public Object doInBackground(Object[] objects) {
        Log.d("PulsarMobile", "MixAndMatchUnbindAsync:doInBackground: START");
        // Returned even when the activity is gone, so onPostExecute always receives a response; it
        // carries no exception unless the update fails.
        BaseResponse result = new BaseResponse();

        TActivity activity = activityRef.get();
        if (activity != null) {
            try {
                MobileV10Api api = MobileApiFactory.createApi(activity.getApplicationContext());
                Long productId = product.getId();
                MobileV10Api.V10Product existing = MobileApiHelper.fetchProduct(api, productId);
                MobileV10Api.V10Product toUpdate = PulsarCompatUtils.toApiProduct(product);
                Long userId = MobileApiHelper.getCurrentUserId(activity.getApplicationContext());
                MobileApiHelper.updateProduct(api, existing, toUpdate, userId);
            } catch (Exception ex) {
                try {
                    // Reporting is wrapped in its own try so a failing reporter cannot stop the
                    // exception from being recorded on the result.
                    ErrorReporter.reportError(activity.getApplicationContext(), ex, "mixmatch_unbind", null);
                } catch (Throwable ignored) {
                }
                result.setException(new UnexpectedServerException(ex));
            }
            Log.d("PulsarMobile", "MixAndMatchUnbindAsync:doInBackground: END");
        }

        return result;
    }

    @Override
    public void onPostExecute(Object object) {
        BaseResponse result = (BaseResponse) object;
        Log.d("PulsarMobile", "MixAndMatchUnbindAsync:onPostExecute: START");
        TActivity activity = activityRef.get();
        if (activity != null) {
            CodedException exception = result.getException();
            activity.showProgress(false);
            if (exception == null) {
                // The spinner's current selection is taken as the entry that was unbound; its flag
                // is changed only locally, and only after the server call succeeded.
                Spinner spinner = (Spinner) activity.findViewById(R.id.mixAndMatchSpinner);
                MixMatchTypeOneEntity mixMatchTypeOneEntity  = (MixMatchTypeOneEntity)spinner.getSelectedItem();
                mixMatchTypeOneEntity.setBinded(false);
                Toast.makeText(activity,"OPERATION IS SUCCESSFULL", Toast.LENGTH_LONG).show();

            } else {
                Log.e("PulsarMobile", Strings.startBuilder("MixAndMatchUnbindAsync:onPostExecute:  EXP ").append(exception.getExceptionMessage()).toString());
                try {
                    HashMap<String, String> attrs = new HashMap<>();
                    attrs.put("action", "unbindMixAndMatch");
                    ErrorReporter.reportError(activity.getApplicationContext(), exception, "scan_async", attrs);
                } catch (Throwable ignored) {
                }
                ErrorPresenter.forContext(activity).showError(Strings.startBuilder("SERVER ERROR: ").append(exception.getExceptionMessage()).toString());
            }
            // The activity is closed after both outcomes, including right after the error dialog
            // is shown.
            activity.finish();
            Log.d("PulsarMobile", "MixAndMatchUnbindAsync:onPostExecute: END");
        }
    }
}
