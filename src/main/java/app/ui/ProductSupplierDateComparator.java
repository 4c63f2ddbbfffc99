/*
 * Sorts supplier entries by create date, earliest first, using the dates' own compareTo; a null
 * date on the left throws a NullPointerException.
 */
package app.ui;

import com.synetia.plugin.data.domain.entity.ProductSupplierEntity;

import java.util.Comparator;

public class ProductSupplierDateComparator implements Comparator {

    public ProductSupplierDateComparator(ProductActivity loader) {

    }

    @Override
    public int compare(Object lhs, Object rhs) {
        ProductSupplierEntity slhs = (ProductSupplierEntity) lhs;
        ProductSupplierEntity srhs = (ProductSupplierEntity) rhs;
        return(slhs.getCreateDate().compareTo(srhs.getCreateDate()));
    }
}
