/*
 * Saves a product to the mobile API in the background, updating it when it has an id and creating
 * it otherwise, then drives the follow-up UI. The saved server copy is applied back onto the
 * task's product field, which the print callback reads later. On success, onPostExecute refreshes
 * pending reports, prints a label when a printer is available, and either resets the form for the
 * next scan or finishes the activity. On failure it resets the views and shows the error.
 */
package app.async;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.CheckBox;

import com.google.zxing.integration.android.IntentIntegrator;
import com.peldavia.base.exception.UnexpectedServerException;
import com.synetia.activity.ScanBarcodeActivity;
import com.synetia.mobile.v10.MobileV10Api;
import com.synetia.plugin.data.domain.dvo.response.BaseResponse;
import com.synetia.plugin.data.domain.entity.ProductEntity;
import com.synetia.sb.R;

import app.exception.CodedException;
import app.mobile.MobileApiFactory;
import app.mobile.MobileApiHelper;
import app.printer.ErrorReporter;
import app.printer.errors.NoBluetoothException;
import app.pulsar.compat.PulsarCompatUtils;
import app.reference.DataManager;
import app.text.Strings;
import app.ui.ProductActivity;
import app.ui.dialog.ErrorPresenter;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class ProductSaveTask<TActivity extends ProductActivity> extends AsyncTask {
    public final WeakReference<TActivity> activityRef;
    /**
     * Reassigned in doInBackground to the entity built from the saved server copy, so
     * PrintAfterSaveCallback prints the saved values.
     */
    public ProductEntity product;
    /**
     * True keeps the activity open for another item after a successful save; false closes it.
     */
    public boolean continueScanning = false;

    public ProductSaveTask(TActivity activity, ProductEntity product, boolean continueScanning) {
        activityRef = new WeakReference<>(activity);
        this.product = product;
        this.continueScanning = continueScanning;
    }

    @Override
    public Object doInBackground(Object[] objects) {
        Log.d("PulsarMobile", "ProductSaveAsync:doInBackground: START");
        BaseResponse result = new BaseResponse();

        TActivity activity = activityRef.get();
        if (activity != null) {
            try {
                MobileV10Api.V10Product saved;
                // An update first fetches the server copy, so the helper receives both the
                // existing and the changed product.
                if (product != null && product.getId() != null) {
                    // Update existing product
                    MobileV10Api api = MobileApiFactory.createApi(activity.getApplicationContext());
                    MobileV10Api.V10Product existing = MobileApiHelper.fetchProduct(api, product.getId());
                    MobileV10Api.V10Product toUpdate = PulsarCompatUtils.toApiProduct(product);
                    Long userId = MobileApiHelper.getCurrentUserId(activity.getApplicationContext());
                    saved = MobileApiHelper.updateProduct(api, existing, toUpdate, userId);
                } else {
                    // Create new
                    MobileV10Api api = MobileApiFactory.createApi(activity.getApplicationContext());
                    MobileV10Api.V10Product toCreate = PulsarCompatUtils.toApiProduct(product);
                    // A null product also takes this branch, so the conversion result is checked
                    // before its fields are cleared.
                    if (toCreate != null) {
                        // clear id, bssId and long name before creating
                        toCreate.id = null;
                        toCreate.bssId = null;
                        toCreate.longname = null;
                    }
                    Long userId = MobileApiHelper.getCurrentUserId(activity.getApplicationContext());
                    saved = MobileApiHelper.createProduct(api, toCreate, userId);
                }
                // apply back to UI product and result
                product = PulsarCompatUtils.applyProductToEntity(saved, product);
                result.setEntity(product);
            } catch (Throwable ex) {
                // Any Throwable is caught, and non-Exception ones are wrapped, so even an Error
                // during the save yields a failed response.
                result.setException(new UnexpectedServerException(ex instanceof java.lang.Exception ? (java.lang.Exception) ex : new java.lang.Exception(ex)));
            }
            Log.d("PulsarMobile", "ProductSaveAsync:doInBackground: END");
        }

        return result;
    }

    @Override
    public void onPostExecute(Object object) {
        BaseResponse result = (BaseResponse) object;
        Log.d("PulsarMobile", "ProductSaveAsync:onPostExecute: START");
        TActivity activity = activityRef.get();
        if (activity != null) {
            // A null result is treated as success, since only a present exception selects the
            // failure branch.
            CodedException exception = result == null ? null : result.getException();
            activity.showProgress(false);
            if (exception == null) {
                    // refresh pending reports
                    activity.loadTask = new PendingReportsTask(activity);
                    activity.loadTask.execute();

                    try {
                        // Printing starts only when the entity holder reports a printer.
                        // initPrinter passes the outcome to PrintAfterSaveCallback, which prints
                        // the label for this task's product.
                        if (DataManager.instance.getEntityHolder().isPrinterAvailable()) {
                            DataManager.instance.initPrinter(activity, new PrintAfterSaveCallback(this, activity));
                        }
                    } catch (NoBluetoothException ex) {
                        Log.e("PulsarMobile", Strings.startBuilder("ProductSaveAsync:onPostExecute:  EXP ").append(ex.getExceptionMessage()).toString());
                        try {
                            HashMap<String, String> ctx = new HashMap<>();
                            ctx.put("action", "print_after_save_bluetooth");
                            ErrorReporter.reportError(activity.getApplicationContext(), ex, "print", ctx);
                        } catch (Throwable ignored) {
                        }
                        ErrorPresenter.forContext(activity).showError(ex.getExceptionMessage());
                    } catch (Throwable ex) {
                        // protect UI thread from unexpected printer initialization failures
                        Log.e("PulsarMobile", "ProductSaveAsync:onPostExecute: print block failed", ex);
                        try {
                            HashMap<String, String> ctx = new HashMap<>();
                            ctx.put("action", "print_after_save");
                            ErrorReporter.forceReportError(activity.getApplicationContext(), ex, "print", ctx);
                        } catch (Throwable ignored) {
                        }
                    }

                    if (continueScanning) {
                        activity.resetForm(true);

                        CheckBox cb = (CheckBox) activity.findViewById(R.id.cameraScannerActive);


                        // The camera scanner is relaunched only when its checkbox is ticked and
                        // the activity is a ScanBarcodeActivity; otherwise the reset form waits
                        // for manual input.
                        if( cb.isChecked() ){
                            if (activity instanceof ScanBarcodeActivity) {
                                IntentIntegrator intentIntegrator = new IntentIntegrator(activity);
                                intentIntegrator.initiateScan();
                            }
                        }



                    } else {
                        // Without continueScanning, the activity closes right after starting the
                        // report refresh and the print setup.
                        activity.finish();
                    }
            } else {
                // On failure the views are reset, the activity stays open and the error is shown.
                activity.initViews(false);
                Log.e("PulsarMobile", "ProductSaveAsync:onPostExecute:  EXP " + exception.getExceptionMessage());
                ErrorPresenter.forContext(activity).showError(exception.getExceptionMessage());
            }
            Log.d("PulsarMobile", "ProductSaveAsync:onPostExecute: END");
        }
    }
}
