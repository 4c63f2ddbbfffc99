/*
 * Loads the current user's pending reports from the mobile API in the background and shows their
 * text in the owning activity. doInBackground checks the response envelope step by step and copies
 * the barcode and non-barcode product data into a PendingReportsResponse. Every failure becomes an
 * UnexpectedServerException on that response. onPostExecute writes the response's string form to
 * the activity's message field and view, or reports the error and shows it in a dialog.
 */
package app.async;

import android.os.AsyncTask;
import android.util.Log;

import com.peldavia.base.exception.UnexpectedServerException;
import com.synetia.mobile.v10.MobileV10Api;
import com.synetia.plugin.data.domain.dvo.response.PendingReportsResponse;

import app.exception.CodedException;
import app.mobile.ApiException;
import app.mobile.MobileApiFactory;
import app.mobile.MobileApiHelper;
import app.printer.ErrorReporter;
import app.ui.AsyncLoadActivity;
import app.ui.dialog.ErrorPresenter;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.UUID;

public class PendingReportsTask<TActivity extends AsyncLoadActivity> extends AsyncTask {
    public final WeakReference<TActivity> activityRef;

    public PendingReportsTask(TActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    @Override
    public Object doInBackground(Object[] objects) {
        Log.d("PulsarMobile", "PrintReportAsync:doInBackground: START ");
        PendingReportsResponse result = new PendingReportsResponse();
        TActivity activity = activityRef.get();
        if (activity != null) {
            try {
                MobileV10Api api = MobileApiFactory.createApi(activity.getApplicationContext());
                Long userId = MobileApiHelper.getCurrentUserId(activity.getApplicationContext());
                // Each request gets a fresh random request id.
                String requestId = UUID.randomUUID().toString();
                MobileV10Api.MobileResponse<MobileV10Api.PendingReports> body = api.getPendingReports(userId, requestId).execute().body();
                // Three checks each turn a bad reply into a thrown exception: no body, a body
                // flagged unsuccessful (carrying the server's error), and a successful body
                // without data. The catches below wrap them all the same way.
                if (body == null) throw new IOException("Empty response");
                if (!body.success) throw new ApiException(body.error);
                MobileV10Api.PendingReports data = body.data;
                if (data == null) throw new IOException("No data in response");
                result.setNonBarcodeProducts(data.nonBarcodeProducts);
                result.setBarcodeProducts(data.barcodeProducts);
            } catch (ApiException ex) {
                result.setException(new UnexpectedServerException(ex));
            } catch (IOException ex) {
                result.setException(new UnexpectedServerException(ex));
            } catch (Throwable ex) {
                // Throwables that are not Exceptions, such as Errors, are wrapped in a plain
                // Exception so they fit the Exception argument passed here.
                result.setException(new UnexpectedServerException(ex instanceof java.lang.Exception ? (java.lang.Exception) ex : new java.lang.Exception(ex)));
            }
            Log.d("PulsarMobile", "PrintReportAsync:doInBackground: END ");
        }
        return result;
    }

    @Override
    public void onPostExecute(Object o) {
        PendingReportsResponse result = (PendingReportsResponse) o;
        AsyncLoadActivity activity = activityRef.get();
        // Skips all UI work when the activity is gone, finishing or destroyed, since any view
        // update or dialog would belong to a window that is going away.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        CodedException exception = result.getException();
        if (exception == null) {
            // no error
            try {
                // The displayed text is whatever the response's toString produces. It is stored on
                // the activity as well, so it is kept even when messageView is not set yet.
                String message = result.toString();
                activity.message = message;
                if (activity.messageView != null && message != null) {
                    activity.messageView.setText(message);
                }
            } catch (Throwable ignored) {
            }
        } else {
            // fail: report and show error dialog (guarded)
            try {
                HashMap<String, String> attrs = new HashMap<>();
                attrs.put("action", "pendingReports");
                app.printer.ErrorReporter.reportError(activity.getApplicationContext(), exception, "scan_async", attrs);
            } catch (Throwable ignored) {
            }
            // Unlike the report call above, showing the dialog is not wrapped in a try, so a
            // failure here leaves this method.
            ErrorPresenter.forContext(activity).showError(exception.getExceptionMessage());
        }
    }

    @Override
    public void onCancelled() {
    }
}
