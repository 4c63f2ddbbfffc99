/*
 * Renders each product-supplier record as one list row. getView reuses or inflates the row layout,
 * stripes alternate rows and tints the quantity and quotation cells. It then fills the text fields
 * from the record at that position. The records come from the list handed to the constructor,
 * which the base ArrayAdapter holds and indexes.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.synetia.plugin.data.domain.entity.ProductSupplierEntity;
import com.synetia.sb.R;

import java.text.SimpleDateFormat;
import java.util.List;

public class ProductSupplierAdapter extends ArrayAdapter<ProductSupplierEntity>  {
    public ProductSupplierAdapter(Context context, int textViewResourceId, List<ProductSupplierEntity> objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View cachedView, ViewGroup parent) {
        ProductSupplierEntity item = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (cachedView == null) {
            cachedView = LayoutInflater.from(getContext()).inflate(R.layout.list_productsupplier_item, parent, false);
        }

        // Odd positions get a light cyan background and even ones white, so rows alternate. Both
        // branches set a color because a recycled view keeps whatever color its previous position
        // gave it.
        if (position % 2 == 1) {
            cachedView.setBackgroundColor(Color.rgb(224, 255, 255));
        } else {
            cachedView.setBackgroundColor(Color.WHITE);
        }

        TextView supplier = (TextView) cachedView.findViewById(R.id.supplier);
        TextView date = (TextView) cachedView.findViewById(R.id.date);

        TextView quantity = (TextView) cachedView.findViewById(R.id.quantity);
        // The quantity and quotation cells get their own light green tint on every call, so it
        // shows on either row stripe.
        quantity.setBackgroundColor(Color.rgb(223, 240, 216));

        TextView quotation = (TextView) cachedView.findViewById(R.id.quotation);
        quotation.setBackgroundColor(Color.rgb(223, 240, 216));

        TextView quotationperson = (TextView) cachedView.findViewById(R.id.quotationperson);
        TextView quotationpersonphone = (TextView) cachedView.findViewById(R.id.personphone);

        TextView user = (TextView) cachedView.findViewById(R.id.user);

        supplier.setText(item != null && item.getSupplierName() != null ? item.getSupplierName(): "");
        // The creation date shows as a two-digit day, a two-digit month and a four-digit year,
        // joined by dashes.
        date.setText(new SimpleDateFormat("dd-MM-yyyy").format(item.getCreateDate()));
        quantity.setText(item.getQuantity().toString());
        quotation.setText(item.getQuotation().toString());
        quotationperson.setText(item.getQuotationuser());
        quotationpersonphone.setText(item.getQuotationuserphone());
        user.setText( item.getCreateUser().getUsername());

        // Return the completed view to render on screen
        return cachedView;
    }
}
