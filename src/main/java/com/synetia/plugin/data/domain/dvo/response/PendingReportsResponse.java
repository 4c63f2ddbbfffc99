/*
 * Reports two integer counts, one for products without a barcode and one for products with a
 * barcode. Both counts default to zero, and toString prints them in compact form.
 */
package com.synetia.plugin.data.domain.dvo.response;

import com.synetia.plugin.data.domain.entity.BaseEntity;

public class PendingReportsResponse extends BaseResponse<BaseEntity> {

    public static final long serialVersionUID = 2679708002486584954L;
    public int nonBarcodeProducts, barcodeProducts;

    public int getBarcodeProducts() {
        return barcodeProducts;
    }

    public int getNonBarcodeProducts() {
        return nonBarcodeProducts;
    }

    public void setBarcodeProducts(int barcodeProducts) {
        this.barcodeProducts = barcodeProducts;
    }

    public void setNonBarcodeProducts(int nonBarcodeProducts) {
        this.nonBarcodeProducts = nonBarcodeProducts;
    }

    @Override
    public String toString() {
        // With nonBarcodeProducts 3 and barcodeProducts 5, this returns "nonBCode:3,BCode:5".
        return "nonBCode:" + nonBarcodeProducts + ",BCode:" + barcodeProducts;
    }
}
