/*
 * Runs a product search against the mobile API in the background and hands the resulting
 * ProductEntity list to the shared result handler. doInBackground builds filters from the
 * ListProductRequest. It looks up a single product when a barcode is given and otherwise runs a
 * filtered search capped at 50, converting each API product into an entity. onPostExecute hides
 * progress and routes the list to name suggestions or the product list, depending on the request's
 * search mode. On failure it reports the error and routes an empty list the same way.
 */
package app.async;

import android.os.AsyncTask;
import android.util.Log;

import com.peldavia.base.exception.UnexpectedServerException;
import com.synetia.mobile.v10.MobileV10Api;
import com.synetia.plugin.data.domain.dvo.request.ListProductRequest;
import com.synetia.plugin.data.domain.dvo.response.BaseFindResponse;
import com.synetia.plugin.data.domain.entity.ProductEntity;

import app.exception.CodedException;
import app.mobile.MobileApiFactory;
import app.mobile.MobileApiHelper;
import app.pulsar.compat.PulsarCompatUtils;
import app.printer.ErrorReporter;
import app.reference.DataManager;
import app.reference.ServiceResultHandler;
import app.text.Strings;
import app.ui.ProgressActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ProductListTask<TActivity extends ProgressActivity> extends AsyncTask<String, BaseFindResponse<List<ProductEntity>>, BaseFindResponse<List<ProductEntity>>> {
    public final WeakReference<TActivity> activityRef;
    public ListProductRequest request;
    /**
     * Taken from the shared DataManager at construction, so results go to whichever helper it held
     * when the task was created.
     */
    public ServiceResultHandler<TActivity> resultHandler;

    public ProductListTask(TActivity activity, ListProductRequest request) {
        activityRef = new WeakReference<>(activity);
        this.request = request;
        resultHandler = DataManager.instance.getActivityHelper();
    }

    @Override
    public BaseFindResponse<List<ProductEntity>> doInBackground(String[] objects) {
        Log.d("PulsarMobile", "ProductListAsync:doInBackground: START");
        BaseFindResponse<List<ProductEntity>> result = new BaseFindResponse<>();

        TActivity activity = activityRef.get();
        if (activity != null) {
            try {
                // search products by optional name, mix type and department, with a limit, or by barcode
                MobileV10Api api = MobileApiFactory.createApi(activity.getApplicationContext());
                // The name filter prefers getName and falls back to getProductName only when the
                // first is null; an empty name is still passed as it is.
                String nameFilter = request.getName();
                if (nameFilter == null) {
                    nameFilter = request.getProductName();
                }
                // A missing mix type or department gives a null id instead of a null dereference.
                Long mixId = request.getMixMatchTypeOne() != null ? request.getMixMatchTypeOne().getId() : null;
                Long deptId = request.getDepartment() != null ? request.getDepartment().getId() : null;
                // Fixed page size for filtered searches. The barcode branch ignores it, along with
                // the name, mix and department filters.
                Integer limit = 50;

                List<MobileV10Api.V10Product> apiResults;
                String barcode = request.getBarcode();
                if (barcode != null && !barcode.isEmpty()) {
                    // A barcode search looks up that one product; an unknown barcode lists none.
                    MobileV10Api.V10Product found = MobileApiHelper.fetchProductByCode(api, barcode);
                    apiResults = found != null ? Collections.singletonList(found) : new ArrayList<MobileV10Api.V10Product>();
                } else {
                    apiResults = MobileApiHelper.searchProducts(api, nameFilter, mixId, deptId, limit);
                }
                List<ProductEntity> entities = new ArrayList<>();
                for (MobileV10Api.V10Product p : apiResults) {
                    // Each API product is converted with no existing entity passed as the target,
                    // keeping the order the lookup returned.
                    entities.add(PulsarCompatUtils.applyProductToEntity(p, null));
                }
                result.setList(entities);
            } catch (Exception ex) {
                Log.d("PulsarMobile", "ProductListAsync:doInBackground: ERR ", ex);
                result.setException(new UnexpectedServerException(ex));
                // An empty list is set alongside the exception, so the handler gets a list rather
                // than null on failure.
                result.setList(new ArrayList<ProductEntity>());
            }
            Log.d("PulsarMobile", "ProductListAsync:doInBackground: END");
        }

        return result;
    }

    @Override
    public void onPostExecute(BaseFindResponse<List<ProductEntity>> result) {
        Log.d("PulsarMobile", "ProductListAsync:onPostExecute: START");

        TActivity activity = activityRef.get();
        if (activity != null) {
            activity.showProgress(false);
            if (result != null) {
                CodedException exception = result.getException();
                if (exception != null) {
                    Log.e("PulsarMobile", Strings.startBuilder("ProductListAsync:onPostExecute: ").append(exception.getExceptionMessage()).toString());
                    try {
                        HashMap<String, String> ctx = new HashMap<>();
                        ctx.put("action", "listProducts");
                        ErrorReporter.reportError(activity.getApplicationContext(), exception, "scan_list", ctx);
                    } catch (Throwable ignored) {
                    }
                    // show an empty list
                    List<ProductEntity> list = new ArrayList<>();
                    // No dialog is shown on failure. The user sees an empty list in whichever view
                    // the request's mode targets, and the error goes only to the log and the
                    // reporter.
                    if (request.isSearchByName()) {
                        resultHandler.showNameSuggestions(list, activity);
                    } else {
                        resultHandler.populateProductList(list, activity);
                    }
                } else {
                    if (request.isSearchByName()) {
                        resultHandler.showNameSuggestions(result.getList(), activity);
                    } else {
                        resultHandler.populateProductList(result.getList(), activity);
                    }
                }
            }
            Log.d("PulsarMobile", "ProductListAsync:onPostExecute: END");
        }
    }

    @Override
    public void onPreExecute() {
    }
}
