/*
 * Holds the totals of a report as pairs of counts and amounts for sales, refunds, completions,
 * cashback and gratuity. It also holds the report type, the result type and a response flag. The
 * constructor zeroes every counter. Both type strings stay null and reportResponse stays false
 * until they are set. Each count and its matching amount are set independently, and nothing keeps
 * them consistent with each other.
 */
package com.brivaro.libpositive.wrappers;

public class PositiveReportResult {
    public String reportType;
    public String resultType;
    /**
     * reportResponse is false until setReportResponse or a direct field write changes it.
     */
    public boolean reportResponse;
    /**
     * All counts and amounts are long, so large totals do not wrap at the int limit; no unit or
     * scale is applied by this class.
     */
    public long saleCount;
    public long saleAmount;
    public long refundCount;
    public long refundAmount;
    public long completionCount;
    public long completionAmount;
    public long cashbackCount;
    public long cashbackAmount;
    public long gratuityCount;
    public long gratuityAmount;

    /**
     * These assignments equal Java's default of zero for long fields, so a fresh report reads zero
     * for every category that is never set.
     */
    public PositiveReportResult() {
        this.saleCount = 0;
        this.saleAmount = 0;
        this.refundCount = 0;
        this.refundAmount = 0;
        this.completionCount = 0;
        this.completionAmount = 0;
        this.cashbackCount = 0;
        this.cashbackAmount = 0;
        this.gratuityCount = 0;
        this.gratuityAmount = 0;
    }

    public long getCashbackAmount() {
        return cashbackAmount;
    }

    public long getCashbackCount() {
        return cashbackCount;
    }

    public long getCompletionAmount() {
        return completionAmount;
    }

    public long getCompletionCount() {
        return completionCount;
    }

    public long getGratuityAmount() {
        return gratuityAmount;
    }

    public long getGratuityCount() {
        return gratuityCount;
    }

    public long getRefundAmount() {
        return refundAmount;
    }

    public long getRefundCount() {
        return refundCount;
    }

    public String getReportType() {
        return reportType;
    }

    public String getResultType() {
        return resultType;
    }

    public long getSaleAmount() {
        return saleAmount;
    }

    public long getSaleCount() {
        return saleCount;
    }

    public boolean isReportResponse() {
        return reportResponse;
    }

    public void setCashbackAmount(long cashbackAmount) {
        this.cashbackAmount = cashbackAmount;
    }

    public void setCashbackCount(long cashbackCount) {
        this.cashbackCount = cashbackCount;
    }

    public void setCompletionAmount(long completionAmount) {
        this.completionAmount = completionAmount;
    }

    public void setCompletionCount(long completionCount) {
        this.completionCount = completionCount;
    }

    public void setGratuityAmount(long gratuityAmount) {
        this.gratuityAmount = gratuityAmount;
    }

    public void setGratuityCount(long gratuityCount) {
        this.gratuityCount = gratuityCount;
    }

    public void setRefundAmount(long refundAmount) {
        this.refundAmount = refundAmount;
    }

    public void setRefundCount(long refundCount) {
        this.refundCount = refundCount;
    }

    public void setReportResponse(boolean reportResponse) {
        this.reportResponse = reportResponse;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    public void setResultType(String resultType) {
        this.resultType = resultType;
    }

    public void setSaleAmount(long saleAmount) {
        this.saleAmount = saleAmount;
    }

    public void setSaleCount(long saleCount) {
        this.saleCount = saleCount;
    }
}
