/*
 * Holds one transaction-history entry that can cross Android component or process boundaries as a
 * Parcelable. writeToParcel flattens seven values in a fixed order. CREATOR rebuilds the object
 * through the Parcel constructor, which reads the same values back in that same order. Outside
 * parceling, transType defaults to "SALE_AUTO" and transApproved to "APPROVED", and the other
 * fields keep Java's zero and null defaults.
 */
package com.brivaro.libpositive.wrappers;

import android.os.Parcel;
import android.os.Parcelable;

public class HistoryTransResult implements Parcelable {

    /**
     * The default here is "SALE_AUTO", unlike the "SALE" default in HistoryTransReport, so the two
     * classes report different types when left unset.
     */
    public String transType = "SALE_AUTO";
    public String transApproved = "APPROVED";
    public long transAmount;
    public String transDate;
    public String transPan;
    public String rnn;
    public int receiptNo;

    /**
     * The no-argument constructor must be declared explicitly, because declaring the Parcel
     * constructor removes Java's implicit one; it keeps the field defaults above.
     */
    public HistoryTransResult() {}

    public int getReceiptNo() {
        return receiptNo;
    }

    public String getRnn() {
        return rnn;
    }

    public long getTransAmount() {
        return transAmount;
    }

    public String getTransApproved() {
        return transApproved;
    }

    public String getTransDate() {
        return transDate;
    }

    public String getTransPan() {
        return transPan;
    }

    public String getTransType() {
        return transType;
    }

    public void setReceiptNo(int receiptNo) {
        this.receiptNo = receiptNo;
    }

    public void setRnn(String rnn) {
        this.rnn = rnn;
    }

    public void setTransAmount(long transAmount) {
        this.transAmount = transAmount;
    }

    public void setTransApproved(String transApproved) {
        this.transApproved = transApproved;
    }

    public void setTransDate(String transDate) {
        this.transDate = transDate;
    }

    public void setTransPan(String transPan) {
        this.transPan = transPan;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }

    // Parcelling part
    public HistoryTransResult(Parcel in) {
        // The read order must mirror writeToParcel exactly: string, string, long, string, string,
        // string, int. Parceled values overwrite the defaults, so a null transType written by the
        // sender comes back as null, not "SALE_AUTO".
        this.transType = in.readString();
        this.transApproved = in.readString();
        this.transAmount = in.readLong();
        this.transDate = in.readString();
        this.transPan = in.readString();
        this.rnn = in.readString();
        this.receiptNo = in.readInt();
    }

    /**
     * Android looks up this static CREATOR field to unmarshal the class. newArray only allocates
     * an array of nulls of the requested size.
     */
    public static final Creator<HistoryTransResult> CREATOR = new Creator<HistoryTransResult>() {
        @Override
        public HistoryTransResult createFromParcel(Parcel source) {
            return new HistoryTransResult(source);
        }
        @Override
        public HistoryTransResult[] newArray(int size) {
            return new HistoryTransResult[size];
        }
    };
    @Override
    public int describeContents() {
        // Returning 0 declares that the parcel carries no file descriptors.
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any added field has to be written here and read in the Parcel constructor at the same
        // position, or every value after it is read misaligned.
        dest.writeString(this.transType);
        dest.writeString(this.transApproved);
        dest.writeLong(this.transAmount);
        dest.writeString(this.transDate);
        dest.writeString(this.transPan);
        dest.writeString(this.rnn);
        dest.writeInt(receiptNo);
    }
}
