/*
 * Looks up a product by barcode on the mobile API in the background and fills the product form
 * with the result, under a 20-second watchdog. onPreExecute schedules a main-thread Runnable; if
 * the lookup is still running, it cancels the task, hides progress, reports a timeout and shows an
 * error. onPostExecute and onCancelled both remove that Runnable. A barcode unknown to the server
 * yields a new entity carrying only that barcode, so the form opens for adding the item. Failures
 * are wrapped on the FindProductResponse, and a null response is handled as its own error case.
 */
package app.async;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.EditText;

import com.peldavia.base.exception.RecordNotFoundException;
import com.peldavia.base.exception.UnexpectedServerException;
import com.synetia.mobile.v10.MobileV10Api;
import com.synetia.plugin.data.domain.dvo.response.FindProductResponse;
import com.synetia.plugin.data.domain.entity.ProductEntity;
import com.synetia.sb.R;

import app.exception.CodedException;
import app.mobile.MobileApiFactory;
import app.mobile.MobileApiHelper;
import app.printer.ErrorReporter;
import app.pulsar.compat.PulsarCompatUtils;
import pulsar.product.form.ProductFormHelper;
import app.reference.DataManager;
import app.text.Strings;
import app.ui.ProductActivity;
import app.ui.dialog.ErrorPresenter;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.TimeoutException;

public class ProductQueryTask<TActivity extends ProductActivity> extends AsyncTask {
    public final WeakReference<TActivity> activityRef;
    public ProductFormHelper productBinder;
    public String barcode;
    /**
     * Bound to the main looper so the watchdog runs on the UI thread and can touch views directly.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Skipped if the task was already cancelled. cancel(true) also interrupts the
                // background thread, and AsyncTask then calls onCancelled instead of
                // onPostExecute, which removes this callback again.
                if (!isCancelled()) {
                    cancel(true);
                    TActivity activity = activityRef.get();
                    if (activity != null) {
                        activity.showProgress(false);
                        // report timeout
                        try {
                            HashMap<String, String> ctx = new HashMap<>();
                            ctx.put("action", "findProductEntity");
                            if (barcode != null) ctx.put("barcode", barcode);
                            ErrorReporter.reportError(activity.getApplicationContext(), new TimeoutException("product_lookup_watchdog"), "scan_query", ctx);
                        } catch (Throwable ignored) {
                        }
                        ErrorPresenter.forContext(activity).showError("Server timeout. Please try again.");
                    }
                }
            } catch (Throwable ignored) {
            }
        }
    };

    public ProductQueryTask(TActivity activity, String barcode) {
        // Form-binding helper taken from the shared DataManager; onPostExecute uses it to fill the
        // form from the looked-up entity.
        productBinder = DataManager.instance.getSupportHelper();
        activityRef = new WeakReference<>(activity);
        this.barcode = barcode;
    }

    @Override
    public Object doInBackground(Object[] objects) {
        Log.d("PulsarMobile", "ProductQueryAsync:doInBackground: START");
        FindProductResponse result = new FindProductResponse();

        TActivity activity = activityRef.get();
        if (activity != null) {
            try {
                // a cancelled task yields no response
                if (!isCancelled()) {
                    MobileV10Api api = MobileApiFactory.createApi(activity.getApplicationContext());
                    MobileV10Api.V10Product apiProduct = MobileApiHelper.fetchProductByCode(api, barcode);
                    ProductEntity entity;
                    if (apiProduct != null) {
                        entity = PulsarCompatUtils.applyProductToEntity(apiProduct, null);
                    } else {
                        // not found → create new entity with barcode for add-new-item flow
                        entity = new ProductEntity();
                        entity.setBarcode(barcode);
                    }
                    result.setProduct(entity);
                    Log.d("PulsarMobile", "ProductQueryAsync:doInBackground: END");
                    return result;
                }
            } catch (Exception ex) {
                Log.d("PulsarMobile", "ProductQueryAsync:doInBackground: ERR ", ex);
                result.setException(new UnexpectedServerException(ex));
                return result;
            } catch (Throwable tt) {
                try {
                    HashMap<String, String> ctx = new HashMap<>();
                    ctx.put("action", "findProductEntity");
                    if (barcode != null) ctx.put("barcode", barcode);
                    TActivity latest = activityRef.get();
                    ErrorReporter.reportError(latest != null ? latest.getApplicationContext() : null, tt, "scan_query", ctx);
                } catch (Throwable ignored) {
                }
                result.setException(new UnexpectedServerException(tt instanceof java.lang.Exception ? (java.lang.Exception) tt : new java.lang.Exception(tt)));
                return result;
            }
        }

        // Reached when the activity was gone at start or the task was cancelled before the lookup.
        return null;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // schedule a watchdog to force-stop the task if backend doesn't get back in time
        handler.postDelayed(timeoutTask, 20000L);
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        // Removing the callback here stops a pending watchdog from reporting a timeout for a task
        // that was cancelled another way.
        try { handler.removeCallbacks(timeoutTask); } catch (Throwable ignored) {}
        TActivity activity = activityRef.get();
        if (activity != null) {
            try { activity.showProgress(false); } catch (Throwable ignored) {}
        }
    }

    @Override
    public void onPostExecute(Object object) {
        FindProductResponse result = (FindProductResponse) object;
        // cancel watchdog
        try { handler.removeCallbacks(timeoutTask); } catch (Throwable ignored) {}

        TActivity activity = activityRef.get();
        if (activity == null) return;

        // no response was produced: report and show an error
        if (result == null) {
            // Each step is guarded separately, so a failure in one does not skip the others.
            try { activity.showProgress(false); } catch (Throwable ignored) {}
            try { ErrorReporter.reportError(activity.getApplicationContext(), new NullPointerException("FindProductResponse is null"), "scan_query", null); } catch (Throwable ignored) {}
            try { ErrorPresenter.forContext(activity).showError("Server Error! No response received."); } catch (Throwable ignored) {}
            return;
        }

        Log.d("PulsarMobile", "ProductQueryAsync:onPostExecute: START");
        CodedException exception = result.getException();
        activity.showProgress(false);
        if (exception == null) {
            // no error
            ProductEntity product = result.getProduct();
            // On success the form is filled, the entity is stored on the activity, the form is
            // enabled, and focus moves to the price field with its text selected, ready to
            // overwrite.
            productBinder.populateForm(activity, product);
            activity.product = product;
            activity.setFormEnabled(true);
            activity.priceField.requestFocus();
            activity.priceField.selectAll();
        } else {
            EditText barcodeView = (EditText) activity.findViewById(R.id.barcode);
            // On failure the views are reset, but the scanned barcode is written back so the user
            // can retry, and the activity's product is cleared.
            activity.initViews(false);
            barcodeView.setText(this.barcode);
            activity.product = null;
            // A not-found exception only enables the form, with no dialog. Any other exception is
            // logged, shown with its message, and reported with the barcode attached.
            if (!(exception instanceof RecordNotFoundException)) {
                // errors
                Log.e("PulsarMobile", Strings.startBuilder("ProductQueryAsync:onPostExecute: EXP ").append(exception.getMessage()).toString());
                HashMap<String, String> ctx = new HashMap<>();
                ctx.put("action", "findProductEntity");
                if (barcode != null) ctx.put("barcode", barcode);
                ErrorPresenter.reportError(activity, "Server Error! Reason: " + exception.getExceptionMessage(), exception, "scan_query", ctx);
            } else {
                activity.setFormEnabled(true);
            }
        }
        Log.d("PulsarMobile", "ProductSaveAsync:onPostExecute: END");
    }
}
