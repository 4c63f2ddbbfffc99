/*
 * Payment event that extends the base event with amounts, identifiers, user details and options,
 * and carries them between apps as a Parcel. writeToParcel appends these fields after the base
 * ones in a fixed order, and the parcel constructor reads them back in that same order. Any new
 * field must therefore go into both at the same position. The convenience constructors fill the
 * fields PositiveLib sets, and the rest keep their defaults unless a setter or a received parcel
 * supplies them. msgVersion decides whether the trailing gratuity amount is present.
 */
package com.brivaro.libpositive.events;

import android.os.Parcel;
import android.os.Parcelable;

public class PositiveTransEvent extends PositiveEvent implements Parcelable {

    /**
     * At version 4 or above, the gratuity amount is appended as the last parcel entry.
     */
    public static final int POSITIVE_DEFAULT_VERSION_NUMBER = 4;

    /**
     * Separate creator so that a parcel written by this class is rebuilt with all its fields, not
     * as a bare PositiveEvent.
     */
    public final static Parcelable.Creator<PositiveTransEvent> CREATOR = new Parcelable.Creator<PositiveTransEvent> () {
        @Override
        public PositiveTransEvent createFromParcel(Parcel parcel) {
            return new PositiveTransEvent(parcel);
        }

        @Override
        public PositiveTransEvent[] newArray(int size) {
            return new PositiveTransEvent[size];
        }
    };

    /**
     * Kept as a long. PositiveLib passes an int here, and unpackResult narrows it back to int.
     */
    public long amount;
    public String transType; //transaction type ie. SaleAuto, or ReversalAuto.

    /**
     * Stays 0 when no receipt is referred to, as in sale, refund, cancel and UTI reversal
     * requests.
     */
    public long receiptNumberForReversal; //if reversal this is the rcpt number
    /**
     * Package name of the requesting app, which unpackResult compares with its own before
     * accepting a result.
     */
    public String originatingAppName;

    public String virtualMid;
    public String virtualTid;
    public String virtualName;

    /**
     * Currency and the double amounts below are filled only through setters or a received parcel;
     * no PositiveLib call sets them.
     */
    public String currencyCode;
    public double txAmount;
    public double cbAmount;
    public double vatAmount;
    public double extraAmount;
    public String language;

    /**
     * Set by queryTrans and by the UTI reversal to point at an earlier transaction, and null
     * otherwise.
     */
    public String uti;
    public String dateTimeyyyyMMddhhmmss;

    public String departmentId;
    public String userId;
    public String userPwd;
    public long gratuityAmount;
    /**
     * Sent as a raw byte, with no value checked here.
     */
    public byte sendReceipt;
    public String rrn; // Retrieval Reference Number
    public boolean disablePrinting = false;
    public long cancelTime;

    public boolean legacy = false;

    /**
     * Starts at the default version, so a locally built event writes the gratuity field unless
     * this is lowered below 4.
     */
    public byte msgVersion = POSITIVE_DEFAULT_VERSION_NUMBER;

    /**
     * Leaves every field at its default: null strings, zero amounts, printing not disabled and
     * version 4.
     */
    public PositiveTransEvent(EventType type) {
        super(type);
    }

    public long getAmount() {
        return amount;
    }

    public long getCancelTime() {
        return cancelTime;
    }

    public double getCbAmount() {
        return cbAmount;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getDateTimeyyyyMMddhhmmss() {
        return dateTimeyyyyMMddhhmmss;
    }

    public String getDepartmentId() {
        return departmentId;
    }

    public double getExtraAmount() {
        return extraAmount;
    }

    public long getGratuityAmount() {
        return gratuityAmount;
    }

    public String getLanguage() {
        return language;
    }

    public byte getMsgVersion() {
        return msgVersion;
    }

    public String getOriginatingAppName() {
        return originatingAppName;
    }

    public long getReceiptNumberForReversal() {
        return receiptNumberForReversal;
    }

    public String getReference() {
        return this.reference;
    }

    public String getRrn() {
        return this.rrn;
    }

    public byte getSendReceipt() {
        return sendReceipt;
    }

    public String getTransType() {
        return transType;
    }

    public double getTxAmount() {
        return txAmount;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserPwd() {
        return userPwd;
    }

    public String getUti() {
        return uti;
    }

    public double getVatAmount() {
        return vatAmount;
    }

    public String getVirtualMid() {
        return virtualMid;
    }

    public String getVirtualName() {
        return virtualName;
    }

    public String getVirtualTid() {
        return virtualTid;
    }

    public boolean isDisablePrinting() {
        return disablePrinting;
    }

    public boolean isLegacy() {
        return legacy;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public void setCancelTime(long cancelTime) {
        this.cancelTime = cancelTime;
    }

    /**
     * Carried in the parcel just after userPwd. PositiveLib upper-cases it before calling the
     * setter; the setter itself stores it unchanged.
     */
    public String reference;

    public void setCbAmount(double cbAmount) {
        this.cbAmount = cbAmount;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setDateTimeyyyyMMddhhmmss(String dateTimeyyyyMMddhhmmss) {
        this.dateTimeyyyyMMddhhmmss = dateTimeyyyyMMddhhmmss;
    }

    public void setDepartmentId(String departmentId) {
        this.departmentId = departmentId;
    }

    public void setDisablePrinting(boolean disablePrinting) {
        this.disablePrinting = disablePrinting;
    }

    public void setExtraAmount(double extraAmount) {
        this.extraAmount = extraAmount;
    }

    public void setGratuityAmount(long gratuityAmount) {
        this.gratuityAmount = gratuityAmount;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLegacy(boolean legacy) {
        this.legacy = legacy;
    }

    public void setMsgVersion(byte msgVersion) {
        this.msgVersion = msgVersion;
    }

    public void setOriginatingAppName(String originatingAppName) {
        this.originatingAppName = originatingAppName;
    }

    public void setReceiptNumberForReversal(long receiptNumberForReversal) {
        this.receiptNumberForReversal = receiptNumberForReversal;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setRrn(String rrn) {
        this.rrn = rrn;
    }

    public void setSendReceipt(byte sendReceipt) {
        this.sendReceipt = sendReceipt;
    }


    public void setTransType(String transType) {
        this.transType = transType;
    }

    public void setTxAmount(double txAmount) {
        this.txAmount = txAmount;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }


    public void setUserPwd(String userPwd) {
        this.userPwd = userPwd;
    }

    public void setUti(String uti) {
        this.uti = uti;
    }

    public void setVatAmount(double vatAmount) {
        this.vatAmount = vatAmount;
    }

    public void setVirtualMid(String virtualMid) {
        this.virtualMid = virtualMid;
    }

    public void setVirtualName(String virtualName) {
        this.virtualName = virtualName;
    }

    public void setVirtualTid(String virtualTid) {
        this.virtualTid = virtualTid;
    }

    /**
     * Constructor for parcelable class recreation
     */
    public PositiveTransEvent(final Parcel parcel) {
        // Base fields are read first because writeToParcel writes them first.
        super(parcel);

        try {
            this.amount = parcel.readLong();
            this.transType = parcel.readString();
            this.receiptNumberForReversal = parcel.readLong();

            this.originatingAppName = parcel.readString();
            this.virtualTid = parcel.readString();
            this.virtualMid = parcel.readString();
            this.virtualName = parcel.readString();

            this.sendReceipt = parcel.readByte();
            this.currencyCode = parcel.readString();
            this.txAmount = parcel.readDouble();
            this.cbAmount = parcel.readDouble();
            this.vatAmount = parcel.readDouble();
            this.extraAmount = parcel.readDouble();

            // Must be read before the gratuity check below, which depends on it.
            this.msgVersion = parcel.readByte();

            // Written as 1 or 0, and any nonzero byte reads as true.
            this.disablePrinting = parcel.readByte() != 0;

            this.dateTimeyyyyMMddhhmmss = parcel.readString();
            this.uti = parcel.readString();
            this.departmentId = parcel.readString();
            this.userId = parcel.readString();
            this.userPwd = parcel.readString();
            this.reference = parcel.readString();
            this.rrn = parcel.readString();
            this.cancelTime = parcel.readLong();
            this.legacy = parcel.readByte() != 0;
            // the gratuity amount is only read when the parcel still holds data
            if(this.msgVersion >= 4 && parcel.dataAvail()>0) {
                // With version 3 the read is skipped and gratuity stays 0. With version 4 from a
                // writer that stopped after the legacy byte, no data is left, so it also stays 0.
                this.gratuityAmount = parcel.readLong();
            }

        }catch(Exception err){
            //If we have an error on data read, keep the values read so far
        }
    }

    /**
     * Same as the full constructor with rrn null; the int amount is widened to long.
     */
    public PositiveTransEvent(EventType type,
                               boolean forceStartPayment,
                               final int amount,
                               final String transType,
                               final long receiptNumberForReversal,
                               final String originatingAppName,
                               final String virtualTid,
                               final String virtualMid,
                               final String virtualName)
    {
        this( type, forceStartPayment, amount, transType, receiptNumberForReversal, originatingAppName, virtualTid, virtualMid, virtualName, null);
    }

    public PositiveTransEvent(EventType type,
                               boolean forceStartPayment,
                               final int amount,
                               final String transType,
                               final long receiptNumberForReversal,
                               final String originatingAppName,
                               final String virtualTid,
                               final String virtualMid,
                               final String virtualName,
                               final String rrn)
    {
        // The base constructor stamps the type, the current time and forceStartPayment. The rest
        // are set here, and any field not listed keeps its default.
        super(type, forceStartPayment);

        this.amount = amount;
        this.transType = transType;
        this.receiptNumberForReversal = receiptNumberForReversal;

        this.originatingAppName = originatingAppName;

        this.virtualTid = virtualTid;
        this.virtualMid = virtualMid;
        this.virtualName = virtualName;

        this.rrn = rrn;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Base fields go first so that the super call in the parcel constructor reads them back
        // before these.
        super.writeToParcel(parcel, i);
        // Null strings are written with a null marker and read back as null, so unset fields
        // survive the trip.
        try {
            parcel.writeLong(this.amount);
            parcel.writeString(this.transType);
            parcel.writeLong(this.receiptNumberForReversal);

            parcel.writeString(this.originatingAppName);
            parcel.writeString(this.virtualTid);
            parcel.writeString(this.virtualMid);
            parcel.writeString(this.virtualName);

            parcel.writeByte(sendReceipt);
            parcel.writeString(currencyCode);
            parcel.writeDouble(txAmount);
            parcel.writeDouble(cbAmount);
            parcel.writeDouble(vatAmount);
            parcel.writeDouble(extraAmount);

            // Written midway through the parcel but gates only the final gratuity entry.
            parcel.writeByte( msgVersion );

            parcel.writeByte( (byte)( disablePrinting ? 1 : 0 ));

            parcel.writeString( this.dateTimeyyyyMMddhhmmss );
            parcel.writeString( this.uti );
            parcel.writeString( this.departmentId );
            parcel.writeString( this.userId );
            parcel.writeString( this.userPwd );

            parcel.writeString( this.reference );
            parcel.writeString( this.rrn );

            parcel.writeLong( this.cancelTime );

            parcel.writeByte( (byte)( legacy ? 1 : 0 ));

            // Kept in step with the reader: msgVersion 3, for example, ends the parcel after the
            // legacy byte.
            if(this.msgVersion >= 4 ) {
                parcel.writeLong(this.gratuityAmount);
            }
        }catch(Exception err){

        }
    }
}
