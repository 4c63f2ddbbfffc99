/*
 * Loads the product list in the background and fills the fruit-and-veg autocomplete field with it.
 * forceRefresh is passed to the entity holder's getProductList. refresh decides whether
 * onPostExecute touches the screen at all. Each product is wrapped in a ServiceResultHandler
 * ProductItem, so the suggestion text is the product's long name. A CodedException is stored in
 * the response. On such an error the task reports it, shows its message and finishes the activity.
 * No timeout or progress indicator is managed here.
 */
package app.async;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.synetia.plugin.data.domain.dvo.response.BaseFindResponse;
import com.synetia.plugin.data.domain.dvo.response.BaseResponse;
import com.synetia.plugin.data.domain.entity.ProductEntity;
import com.synetia.sb.R;

import app.ui.ProgressActivity;
import app.exception.CodedException;
import app.reference.DataManager;
import app.reference.ReferenceEntityHolder;
import app.reference.ServiceResultHandler;
import app.ui.dialog.ErrorPresenter;
import app.printer.ErrorReporter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FruitAndVegAsync<TActivity extends ProgressActivity> extends AsyncTask<String, Integer, BaseResponse> {
    public final WeakReference<TActivity> activityRef;
    /**
     * Shared entity holder from the DataManager singleton; it performs the actual product lookup.
     */
    public ReferenceEntityHolder service = DataManager.instance.getEntityHolder();
    public Boolean forceRefresh = false;
    /**
     * When false, onPostExecute only logs, and the loaded list is dropped.
     */
    public boolean refresh = true;
    /**
     * Needed as the outer instance for creating ProductItem, which is an inner class of
     * ServiceResultHandler.
     */
    public ServiceResultHandler<TActivity> resultHandler;

    public FruitAndVegAsync(TActivity activity,
                                Boolean forceRefresh, Boolean refresh) {
        activityRef = new WeakReference<TActivity>(activity);
        this.forceRefresh = forceRefresh;
        this.refresh = refresh;
        resultHandler = DataManager.instance.getActivityHelper();
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public BaseResponse doInBackground(String... params) {
        Log.d("PulsarMobile", "FruitAndVegAsync:doInBackground: START");
        // Default result when the activity is gone: an empty find response with no exception. On
        // success it is replaced by what the service returns.
        BaseResponse resultList = new BaseFindResponse<ProductEntity>();
        final TActivity activity = activityRef.get();
        if (activity != null) {
            try {
                // Only CodedException is caught; any other exception is not handled in this
                // method.
                resultList = service.getProductList(activity, forceRefresh);
            } catch (CodedException e) {
                resultList.setException(e);
            }
            Log.d("PulsarMobile", "FruitAndVegAsync:doInBackground: END");
        }
        return resultList;
    }

    @Override
    public void onPostExecute(final BaseResponse baseResult) {
        // getProductList must return a BaseFindResponse, because this cast requires it; the
        // default created in doInBackground already is one.
        final BaseFindResponse<ProductEntity> result = (BaseFindResponse<ProductEntity>) baseResult;
        Log.d("PulsarMobile", "FruitAndVegAsync:onPostExecute: START");
        Activity activity = activityRef.get();
        if (activity != null) {
            if (refresh) {
                final CodedException ex = result.getException();
                if (ex == null) {
                    Log.d("PulsarMobile", "ServiceResultHandler:handleFruitAndVegsResult: START");
                    AutoCompleteTextView fruitAndVegsView = (AutoCompleteTextView) activity.findViewById(R.id.fruitAndVegsView);
                    ArrayList<ServiceResultHandler<TActivity>.ProductItem> items = new ArrayList<>();
                    for (ProductEntity entity : (List<ProductEntity>) result.getList()) {
                        // The resultHandler.new syntax binds each ProductItem to this task's
                        // handler instance.
                        items.add(resultHandler.new ProductItem(entity));
                    }
                    ArrayAdapter adapter = new ArrayAdapter<>(activity, android.R.layout.simple_dropdown_item_1line, items);
                    // A threshold of 1 makes suggestions appear after the first typed character.
                    fruitAndVegsView.setThreshold(1);
                    fruitAndVegsView.setAdapter(adapter);
                    Log.d("PulsarMobile", "ServiceResultHandler:handleFruitAndVegsResult: END");
                } else {
                    Log.e("PulsarMobile", "FruitAndVegAsync:onPostExecute: " + ex.getExceptionMessage());
                    try { HashMap<String, String> ctx = new HashMap<String, String>(); ctx.put("action", "findFruitAndVeg"); ErrorReporter.reportError(activity.getApplicationContext(), ex, "scan_async", ctx); } catch (Throwable ignored) {}
                    // The message is shown before finish, on the same activity context.
                    ErrorPresenter.forContext(activity).showError(ex.getExceptionMessage());
                    // A failed load closes the screen, because the field cannot offer any
                    // suggestions.
                    activity.finish();
                }
            }
            Log.d("PulsarMobile", "FruitAndVegAsync:onPostExecute: END");
        }
    }

}
