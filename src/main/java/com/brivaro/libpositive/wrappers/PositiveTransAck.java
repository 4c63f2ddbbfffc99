/*
 * Describes a transaction acknowledgement by its uti, type, amounts and currency code, as plain
 * public fields with getters and setters. Amounts start at zero and strings at null until they are
 * set.
 */
package com.brivaro.libpositive.wrappers;

public class PositiveTransAck {

    /**
     * uti uses the same lowercase key that PositiveTransResult.getJSONObject writes when it
     * renames UTI.
     */
    public String uti;
    public String transType;
    public long amountTrans;
    public String transCurrencyCode;
    /**
     * Cashback and gratuity are kept as separate longs from amountTrans; the class never adds them
     * together.
     */
    public long amountCashback;
    public long amountGratuity;

    public long getAmountCashback() {
        return amountCashback;
    }

    public long getAmountGratuity() {
        return amountGratuity;
    }

    public long getAmountTrans() {
        return amountTrans;
    }

    public String getTransCurrencyCode() {
        return transCurrencyCode;
    }

    public String getTransType() {
        return transType;
    }

    public String getUti() {
        return uti;
    }

    public void setAmountCashback(long amountCashback) {
        this.amountCashback = amountCashback;
    }

    public void setAmountGratuity(long amountGratuity) {
        this.amountGratuity = amountGratuity;
    }

    public void setAmountTrans(long amountTrans) {
        this.amountTrans = amountTrans;
    }

    public void setTransCurrencyCode(String transCurrencyCode) {
        this.transCurrencyCode = transCurrencyCode;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }

    public void setUti(String uti) {
        this.uti = uti;
    }
}
