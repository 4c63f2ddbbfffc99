/*
 * Holds one transaction-history record as public mutable fields with matching getters and setters,
 * none of which validate or convert anything. A record created without further setup reports type
 * "SALE" and status "APPROVED". Its amount and receipt number read as zero and its strings as null
 * until they are set.
 */
package com.brivaro.libpositive.wrappers;

public class HistoryTransReport{
    /**
     * These two defaults are the only non-Java defaults in the class; a caller that never sets
     * them gets these literals back from the getters.
     */
    public String transType = "SALE";
    public String transApproved = "APPROVED";
    public long totalAmountTrans;
    public String transDateTime;
    public String cardPan;
    public String retrievalReferenceNumber;
    public int receiptNumber;

    public String getCardPan() {
        return cardPan;
    }

    public int getReceiptNumber() {
        return receiptNumber;
    }

    public String getRetrievalReferenceNumber() {
        return retrievalReferenceNumber;
    }

    public long getTotalAmountTrans() {
        return totalAmountTrans;
    }

    public String getTransApproved() {
        return transApproved;
    }

    public String getTransDateTime() {
        return transDateTime;
    }

    public String getTransType() {
        return transType;
    }

    public void setCardPan(String cardPan) {
        this.cardPan = cardPan;
    }

    public void setReceiptNumber(int receiptNumber) {
        this.receiptNumber = receiptNumber;
    }

    public void setRetrievalReferenceNumber(String retrievalReferenceNumber) {
        this.retrievalReferenceNumber = retrievalReferenceNumber;
    }

    public void setTotalAmountTrans(long totalAmountTrans) {
        this.totalAmountTrans = totalAmountTrans;
    }

    public void setTransApproved(String transApproved) {
        this.transApproved = transApproved;
    }

    public void setTransDateTime(String transDateTime) {
        this.transDateTime = transDateTime;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }
}
