/*
 * Binds loaded reference data to widgets of the calling activity by looking up fixed view ids, so
 * each method expects those ids to exist in the activity's layout. Lists are shown through
 * ArrayAdapter, which displays each item's toString. ProductItem wraps a ProductEntity so that its
 * long name is the text the user sees. populateLookupTables always fills the tax-table spinner; it
 * fills the country and product-class spinners only for ScanBarcodeActivity. Report and supplier
 * lists are handed to ReferenceEntityHolder.bindSpinner.
 */
package app.reference;

import android.app.Activity;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;

import com.synetia.activity.ScanBarcodeActivity;
import com.synetia.plugin.data.domain.dvo.response.LookupTablesResponse;
import com.synetia.plugin.data.domain.entity.ProductEntity;
import com.synetia.plugin.data.domain.entity.SupplierEntity;
import com.synetia.sb.R;

import java.util.ArrayList;
import java.util.List;

public class ServiceResultHandler<TActivity extends Activity> {

    /**
     * The activity's layout must contain R.id.listView; each product is listed by its toString.
     */
    public void populateProductList(List<ProductEntity> productList, Activity activity) {
        Log.d("PulsarMobile", "ServiceResultHandler:handleReportResult: START");
        ListView listView = activity.findViewById(R.id.listView);
        ArrayAdapter<ProductEntity> adapter = new ArrayAdapter<ProductEntity>(activity,
                android.R.layout.simple_list_item_1, productList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        listView.setAdapter(adapter);
        Log.d("PulsarMobile", "ServiceResultHandler:handleReportResult: END ");
    }

    /**
     * The response's lists are handed straight to the adapters, so each getter must return a
     * non-null list.
     */
    public void populateLookupTables(LookupTablesResponse response, Activity activity) {
        Log.d("PulsarMobile", "ServiceResultHandler:handleLookupResult: START");
        Spinner spinner = activity.findViewById(R.id.taxTableSpinner);
        ArrayAdapter adapter = new ArrayAdapter(
                activity, android.R.layout.simple_spinner_item, response.getTaxTableList());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // Only the scan screen has the country and product-class spinners; any other activity gets
        // just the tax table.
        if (activity instanceof ScanBarcodeActivity) {
            spinner = activity.findViewById(R.id.countryOfOriginSpinner);
            ArrayAdapter coutryAdapter = new ArrayAdapter(
                    activity, android.R.layout.simple_spinner_item, response.getCountryList());
            coutryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(coutryAdapter);

            spinner = activity.findViewById(R.id.productClassSpinner);
            ArrayAdapter pClassAdapter = new ArrayAdapter(
                    activity, android.R.layout.simple_spinner_item, response.getProductClassList());
            pClassAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(pClassAdapter);
        }

        Log.d("PulsarMobile", "ServiceResultHandler:handleLookupResult: END");
    }

    public void handleReportResult(Activity activity, List reportList) {
        ReferenceEntityHolder.bindSpinner(activity, activity.findViewById(R.id.reportSpinner), reportList);
    }

    public void handleSupplierResult(Activity activity, List<SupplierEntity> supplierList) {
        ReferenceEntityHolder.bindSpinner(activity, activity.findViewById(R.id.supplierSpinner), supplierList);
    }

    /**
     * The layout must contain R.id.nameView; productList must not be null, or the loop fails.
     */
    public void showNameSuggestions(List<ProductEntity> productList, TActivity activity) {
        Log.d("PulsarMobile",
                "ServiceResultHandler:handleSearchByNameResult: START");
        final AutoCompleteTextView nameView = activity
                .findViewById(R.id.nameView);

        ArrayList<ProductItem> arrayList = new ArrayList<ProductItem>();
        // Each entity is wrapped so that the suggestion text is the long name rather than the
        // entity's own toString.
        for (ProductEntity entity : productList) {
            arrayList.add(new ProductItem(entity));
        }

        ArrayAdapter<ProductItem> adapter = new ArrayAdapter<ProductItem>(activity,
                android.R.layout.simple_dropdown_item_1line, arrayList);
        nameView.setAdapter(adapter);

        // Open the suggestions shortly after the adapter is set
        nameView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 500 ms later from the view's message queue, after the adapter change has
                // been applied.
                nameView.showDropDown();
            }

        }, 500);
        Log.d("PulsarMobile", "ServiceResultHandler:handleSearchByNameResult: END ");
    }

    /**
     * A non-static inner class, so creating one outside this class needs a handler instance, as in
     * resultHandler.new ProductItem(entity).
     */
    public class ProductItem {
        public ProductEntity product;

        public ProductItem(ProductEntity entity) {
            this.product = entity;
        }

        @Override
        public String toString() {
            // The wrapped product must be non-null, since the adapter calls this to render every
            // row.
            return product.getLongname();
        }

    }
}
