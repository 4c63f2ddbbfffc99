/*
 * Carries the full outcome of a card transaction as public mutable fields. These cover approval
 * and cancellation flags, amounts, identifiers, card details, EMV data, and an error code with its
 * text. Callers fill and read the object through setters, getters or direct field access, and none
 * of these validate or convert anything. getJSONObject turns the current values into an org.json
 * object through Gson, then drops the transDetails and transResponse flags. It also replaces the
 * cryptogram byte array with an upper-case hex string from byteArrayToHexString and renames the
 * UTI key to uti. Any failure during that conversion returns null instead of throwing.
 */
package com.brivaro.libpositive.wrappers;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

public class PositiveTransResult {
    /**
     * Approval and cancellation are independent flags; the constructor clears both, and nothing
     * here stops both from being set.
     */
    public boolean transApproved;
    public boolean transCancelled;
    public String UTI;    //Unique Transaction Identifier
    public String transType;
    public long amountTrans;
    public String transCurrencyCode;
    public long amountCashback;
    public long amountDiscount;
    public long amountGratuity;
    public int receiptNumber;
    /**
     * error stays null until set. Gson omits null fields by default, so an unset error does not
     * appear in getJSONObject output; a set one appears as its enum constant name.
     */
    public PositiveError error;
    public String errorText;
    /**
     * transDetails and transResponse are stripped from getJSONObject output, so they only exist on
     * the Java object.
     */
    public boolean transDetails;
    public boolean transResponse;
    public String authorisationCode;
    public String stan;    //system trace audit number
    public String retrievalReferenceNumber;
    public String responseCode;
    public String cardPan;
    public String merchantId;
    public String terminalId;
    public String merchantTokenId;
    public String merchantReference;
    public boolean cvmPinVerified;
    public boolean cvmSigRequired;   //Signature required?
    public String cardType;
    public String cardScheme;
    public String cardExpiryDate;
    public String cardStartDate;
    public String cardPanSequenceNumber;
    public String emvTsi;
    public String emvAid;
    public String emvTvr;
    /**
     * The getter and setter pass this array reference through unchanged. In JSON output it is
     * replaced by the hex of its first eight bytes.
     */
    public byte[] emvCryptogram;
    public String emvCryptogramType;
    public String emvCardholderName;
    public String softwareVersion;

    /**
     * The three assignments match Java's defaults, so every other field also starts as null, zero
     * or false.
     */
    public PositiveTransResult(){
        this.transApproved = false;
        this.transCancelled = false;
        this.receiptNumber = 0;
    }

    // Upper-case hex, two digits per byte
    public static String byteArrayToHexString(byte[] bytearr) {
        String result = "";
        char[] lookup = "0123456789ABCDEF".toCharArray();

        // Both a null array and an empty one yield "", because the loop below never runs for
        // length zero.
        if (bytearr == null)
            return "";

        int size = bytearr.length;

        for (int i = 0; i < size; i++) {
            // Masking with 0xff turns the signed byte into 0..255 so the shift cannot produce a
            // negative index. For example, byte -85 becomes 171, whose high nibble 10 maps to 'A'
            // and low nibble 11 maps to 'B', giving "AB"; the array {0x0A, (byte) 0xF3} gives
            // "0AF3".
            int hilo = bytearr[i] & 0xff;
            result = result + lookup[hilo >> 4] + lookup[hilo & 0x0f];
        }

        return result;
    }

    public long getAmountCashback() {
        return amountCashback;
    }

    public long getAmountDiscount() {
        return amountDiscount;
    }

    public long getAmountGratuity() {
        return amountGratuity;
    }

    public long getAmountTrans() {
        return amountTrans;
    }

    public String getAuthorisationCode() {
        return authorisationCode;
    }

    public String getCardExpiryDate() {
        return cardExpiryDate;
    }

    public String getCardPan() {
        return cardPan;
    }

    public String getCardPanSequenceNumber() {
        return cardPanSequenceNumber;
    }

    public String getCardScheme() {
        return cardScheme;
    }

    public String getCardStartDate() {
        return cardStartDate;
    }

    public String getCardType() {
        return cardType;
    }

    public String getEmvAid() {
        return emvAid;
    }

    public String getEmvCardholderName() {
        return emvCardholderName;
    }

    public byte[] getEmvCryptogram() {
        return emvCryptogram;
    }

    public String getEmvCryptogramType() {
        return emvCryptogramType;
    }

    public String getEmvTsi() {
        return emvTsi;
    }

    public String getEmvTvr() {
        return emvTvr;
    }

    public PositiveError getError() {
        return error;
    }

    public String getErrorText() {
        return errorText;
    }

    public JSONObject getJSONObject() {
        JSONObject retObj = null;
        try {
            // Gson uses the Java field names as keys, omits null fields by default, and writes
            // byte[] as a JSON array of signed numbers from -128 to 127. The org.json parser then
            // turns that text into a mutable object.
            retObj = new JSONObject(new Gson().toJson(this, PositiveTransResult.class));

            // Gson always writes primitive booleans, so in practice both flags are present and
            // removed here.
            if (retObj.has("transDetails")) {
                retObj.remove("transDetails");
            }

            if (retObj.has("transResponse")) {
                retObj.remove("transResponse");
            }

            // The key exists only when emvCryptogram is non-null, because Gson skips nulls.
            if(retObj.has("emvCryptogram")) {
                byte[] emvCrypto = new byte[8];
                JSONArray arr = retObj.getJSONArray("emvCryptogram");
                if (arr != null) {
                    // Exactly the first eight elements are read. An array with more elements is
                    // cut to eight. An array with fewer makes getInt throw, and the catch below
                    // then turns the whole result into null. Each signed value is cast back to a
                    // byte, so -85 becomes 0xAB again before hex encoding.
                    for (int i = 0; i < 8; i++) {
                        emvCrypto[i] = (byte) arr.getInt(i);
                    }
                    String cryptoVal = byteArrayToHexString(emvCrypto);

                    // The numeric array is replaced under the same key, so consumers see
                    // emvCryptogram as a 16-character hex string instead of an array.
                    retObj.remove("emvCryptogram");
                    retObj.put("emvCryptogram", cryptoVal);
                }
            }

            // The key is present only when UTI is non-null. Its value moves to the lowercase uti
            // key, so the output never holds both keys.
            if (retObj.has("UTI")) {
                String uti;
                uti = retObj.getString("UTI");
                retObj.remove("UTI");
                retObj.put("uti", uti);
            }

        } catch (Exception ex) {
            // Any exception discards the partly edited object, so callers must check for null
            // rather than expect a partial result.
            retObj = null;
        }

        return retObj;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getMerchantReference() {
        return merchantReference;
    }

    public String getMerchantTokenId() {
        return merchantTokenId;
    }

    public int getReceiptNumber() {
        return receiptNumber;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getRetrievalReferenceNumber() {
        return retrievalReferenceNumber;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public String getStan() {
        return stan;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public String getTransCurrencyCode() {
        return transCurrencyCode;
    }

    public String getTransType() {
        return transType;
    }

    /**
     * The getter and setter keep the field's upper-case name, while JSON output uses lowercase
     * uti.
     */
    public String getUTI() {
        return UTI;
    }

    public boolean isCvmPinVerified() {
        return cvmPinVerified;
    }

    public boolean isCvmSigRequired() {
        return cvmSigRequired;
    }

    public boolean isTransApproved() {
        return transApproved;
    }

    public boolean isTransCancelled() {
        return transCancelled;
    }

    public boolean isTransDetails() {
        return transDetails;
    }

    public boolean isTransResponse() {
        return transResponse;
    }

    public void setAmountCashback(long amountCashback) {
        this.amountCashback = amountCashback;
    }

    public void setAmountDiscount(long amountDiscount) {
        this.amountDiscount = amountDiscount;
    }

    public void setAmountGratuity(long amountGratuity) {
        this.amountGratuity = amountGratuity;
    }

    public void setAmountTrans(long amountTrans) {
        this.amountTrans = amountTrans;
    }

    public void setAuthorisationCode(String authorisationCode) {
        this.authorisationCode = authorisationCode;
    }

    public void setCardExpiryDate(String cardExpiryDate) {
        this.cardExpiryDate = cardExpiryDate;
    }

    public void setCardPan(String cardPan) {
        this.cardPan = cardPan;
    }

    public void setCardPanSequenceNumber(String cardPanSequenceNumber) {
        this.cardPanSequenceNumber = cardPanSequenceNumber;
    }

    public void setCardScheme(String cardScheme) {
        this.cardScheme = cardScheme;
    }

    public void setCardStartDate(String cardStartDate) {
        this.cardStartDate = cardStartDate;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public void setCvmPinVerified(boolean cvmPinVerified) {
        this.cvmPinVerified = cvmPinVerified;
    }

    public void setCvmSigRequired(boolean cvmSigRequired) {
        this.cvmSigRequired = cvmSigRequired;
    }

    public void setEmvAid(String emvAid) {
        this.emvAid = emvAid;
    }

    public void setEmvCardholderName(String emvCardholderName) {
        this.emvCardholderName = emvCardholderName;
    }

    /**
     * The caller's array is stored as-is, so later changes to it show up in this object and in
     * getJSONObject output.
     */
    public void setEmvCryptogram(byte[] emvCryptogram) {
        this.emvCryptogram = emvCryptogram;
    }

    public void setEmvCryptogramType(String emvCryptogramType) {
        this.emvCryptogramType = emvCryptogramType;
    }

    public void setEmvTsi(String emvTsi) {
        this.emvTsi = emvTsi;
    }

    public void setEmvTvr(String emvTvr) {
        this.emvTvr = emvTvr;
    }

    public void setError(PositiveError error) {
        this.error = error;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setMerchantReference(String merchantReference) {
        this.merchantReference = merchantReference;
    }

    public void setMerchantTokenId(String merchantTokenId) {
        this.merchantTokenId = merchantTokenId;
    }

    public void setReceiptNumber(int receiptNumber) {
        this.receiptNumber = receiptNumber;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public void setRetrievalReferenceNumber(String retrievalReferenceNumber) {
        this.retrievalReferenceNumber = retrievalReferenceNumber;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public void setStan(String stan) {
        this.stan = stan;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public void setTransApproved(boolean transApproved) {
        this.transApproved = transApproved;
    }

    public void setTransCancelled(boolean transCancelled) {
        this.transCancelled = transCancelled;
    }

    public void setTransCurrencyCode(String transCurrencyCode) {
        this.transCurrencyCode = transCurrencyCode;
    }

    public void setTransDetails(boolean transDetails) {
        this.transDetails = transDetails;
    }

    public void setTransResponse(boolean transResponse) {
        this.transResponse = transResponse;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }

    public void setUTI(String UTI) {
        this.UTI = UTI;
    }
}
