/*
 * Holds one generated barcode string in a plain field with a getter and setter. It is null until
 * the response is filled.
 */
package com.synetia.plugin.data.domain.dvo.response;

/**
 * Carries the barcode the server generated.
 */
public class GenerateBarcodeResponse extends BaseResponse {
    public static final long serialVersionUID = 1L;
    public String barcode;

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }
}
