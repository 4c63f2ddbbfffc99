/*
 * Validates payment requests from the calling app, packs each into a PositiveTransEvent stamped
 * with the caller's package name, and hands it to Messages for delivery. Sale and refund go
 * through runTrans and reversals through the runReversal overloads, while queryTrans and
 * cancelTrans send bare events of their own type. The outcome comes back later as a broadcast
 * Intent. unpackResult turns it into a PositiveTransResult only when the event inside names this
 * same package, so each caller reads only its own results. No state is kept between calls, and
 * every method builds and sends a fresh event.
 */
package com.brivaro.libpositive;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.brivaro.libpositive.events.PositiveEvent;
import com.brivaro.libpositive.events.PositiveTransEvent;
import com.brivaro.libpositive.messages.Messages;
import com.brivaro.libpositive.wrappers.PositiveTransResult;

import java.util.HashMap;

public class PositiveLib {
    public static final String TAG = "com.brivaro.positivesvc.lib";

    /**
     * These strings travel as the event's transType. runTrans accepts only the sale and refund
     * values, while runReversal sets the reversal value itself.
     */
    public static final String TRANSACTION_TYPE_SALE = "SaleAuto";
    public static final String TRANSACTION_TYPE_REFUND = "RefundAuto";
    public static final String TRANSACTION_TYPE_REVERSAL = "ReversalAuto";
    public static final String TRANSACTION_TYPE_CASHBACK = "CashbackAuto";

    /**
     * Starts a sale or refund with no terminal or user overrides, so every optional field stays an
     * empty string, just as with a null map in the full overload.
     */
    public static boolean runTrans(final Context appContext, int amount, String transType) {
        return runTrans(appContext, amount, transType, null);
    }

    /**
     * Returns true once the request is handed to Messages, not when the payment is approved; the
     * outcome arrives later through unpackResult. False means a check failed and nothing was sent.
     * Amount must be a non-negative int, and zero passes.
     */
    public static boolean runTrans(final Context appContext, int amount, String transType, HashMap<String, String> tidmidAndvName) {

        // check the params are not null
        if ( appContext == null ) {
            Log.i( TAG, "Invalid context" );
            return false;
        }

        if ( amount < 0 ) {
            Log.i( TAG, "Invalid amount" );
            return false;
        }

        // Only SaleAuto and RefundAuto pass, so a reversal or cashback type sent here is rejected.
        // transType must be non-null, since its methods are called before any null check.
        if (transType.length() < 0
                || !(transType.equals(TRANSACTION_TYPE_SALE)
                    || transType.equals(TRANSACTION_TYPE_REFUND) ) ) {

            Log.i( TAG, "Invalid transType" );
            return false;
        }

        String tid = "", mid = "", virtualName = "", departmentId = "", userId = "", userPwd = "", reference = "";
        // Without a map every optional field stays an empty string. With a map, a missing key
        // yields null instead, so both empty and null values can reach the event.
        if ( tidmidAndvName != null ) {

            // get tid, mid, app name and user details from custom parameters
            tid = tidmidAndvName.get( "TID" );
            mid = tidmidAndvName.get( "MID" );
            virtualName = tidmidAndvName.get( "APPNAME" );
            departmentId = tidmidAndvName.get( "DEPARTMETID" );
            userId = tidmidAndvName.get( "USERID" );
            userPwd = tidmidAndvName.get( "USERPWD" );
            reference = tidmidAndvName.get( "REFERENCE" );
        }

        // create a new service event using the provided data
        PositiveTransEvent pwEvent;
        // The event is built with forceStartPayment set and receipt number 0, because a sale or
        // refund refers to no earlier receipt.
        pwEvent = new PositiveTransEvent(PositiveEvent.EventType.RUN_TRANS,
                true,
                amount,
                transType,
                0,  //if reversal this is the rcpt number its 0 for sale trans
                appContext.getApplicationInfo().packageName,
                tid,
                mid,
                virtualName);

        pwEvent.setDepartmentId( departmentId );
        pwEvent.setUserId( userId );
        pwEvent.setUserPwd( userPwd );
        // The reference is stored upper-cased, so "ab12" becomes "AB12". A reference absent from
        // the map stays null.
        pwEvent.setReference( reference != null ? reference.toUpperCase() : null );

        // message the positive service with the transaction details
        Messages.getInstance().sendTransactionRequest(appContext, pwEvent);

        return true;
    }

    /**
     * Reverses by receipt number. A negative number is refused here while zero passes, printing
     * stays enabled, and the non-silent event type is used.
     */
    public static boolean runReversal(final Context appContext, int amount, int receiptNumber) {
        if(receiptNumber < 0) {
            Log.i(TAG, "Invalid receipt number");
            return false;
        }
        return runReversal(appContext, amount, receiptNumber, null, false, false);
    }

    /**
     * Reverses by UTI instead. The receipt number sent is 0, so the UTI is the only link to the
     * earlier transaction.
     */
    public static boolean runReversal(final Context appContext, int amount, String uti, boolean disablePrinting, boolean silent) {
        if(uti == null || uti.length() == 0 ) {
            Log.i(TAG, "Invalid receipt UTI");
            return false;
        }
        return runReversal(appContext, amount, 0, uti, disablePrinting, silent);
    }

    /**
     * Shared by both reversal overloads. silent picks RUN_TRANS_SILENT over RUN_TRANS, the
     * terminal fields go out as empty strings, and the type is always ReversalAuto. receiptNumber
     * is checked only in the receipt-number overload, not here.
     */
    public static boolean runReversal(final Context appContext, int amount, int receiptNumber, String uti, boolean disablePrinting, boolean silent) {
        // check the params are not null
        if ( appContext == null )  {
            Log.i(TAG, "Invalid context");
            return false;
        }

        // validate the parameters are not out of their bounds
        if ( amount < 0 ) {
            Log.i(TAG, "Invalid amount");
            return false;
        }

        // create a new service event using the provided data
        PositiveTransEvent pwEvent = new PositiveTransEvent(silent?PositiveEvent.EventType.RUN_TRANS_SILENT:PositiveEvent.EventType.RUN_TRANS,
                true,
                amount,
                TRANSACTION_TYPE_REVERSAL,
                receiptNumber,
                appContext.getApplicationInfo().packageName,
                "",
                "",
                ""
        );
        pwEvent.setDisablePrinting(disablePrinting);

        // A null UTI leaves the field unset, so a receipt-number reversal carries no UTI.
        if(uti != null) {
            pwEvent.setUti(uti);
        }

        // message the positive service with the transaction details
        Messages.getInstance().sendTransactionRequest(appContext, pwEvent);

        return true;
    }

    /**
     * Asks the service about an earlier transaction by its UTI. Only the context is checked, so a
     * null or empty UTI is sent as given, and every other event field keeps its default.
     */
    public static boolean queryTrans(final Context appContext, String uti) {
        // check the params are not null
        if ( appContext == null )  {
            Log.i(TAG, "Invalid context");
            return false;
        }

        // create a new service event using the provided data
        PositiveTransEvent pwEvent = new PositiveTransEvent(PositiveEvent.EventType.QUERY_TRANS);
        // This constructor leaves the package name null, so it must be set here. Otherwise
        // unpackResult drops the matching result.
        pwEvent.setOriginatingAppName(appContext.getApplicationInfo().packageName);

        pwEvent.setUti(uti);

        // message the positive service with the transaction details
        Messages.getInstance().sendTransactionRequest(appContext, pwEvent);
        return true;
    }

    public static boolean cancelTrans(final Context appContext) {
        // check the params are not null
        if ( appContext == null )  {
            Log.i(TAG, "Invalid context");
            return false;
        }

        // create a new service event using the provided data
        PositiveTransEvent pwEvent;
        // Cancel carries no payment data: forceStartPayment is false, the amount is 0 and the
        // strings are empty, leaving only the type and the package name to identify the caller.
        pwEvent = new PositiveTransEvent(PositiveEvent.EventType.CANCEL_TRANS, false, 0, "",
                0,  //if reversal this is the rcpt number its 0 for sale trans
                appContext.getApplicationInfo().packageName,
                "",
                "",
                ""
        );

        // message the positive service with the transaction details
        Messages.getInstance().sendTransactionRequest(appContext, pwEvent);

        return true;
    }

    /**
     * Returns null when the intent is not a transaction result, when it belongs to another app, or
     * when reading it throws for any reason, such as a null intent or missing extras. Callers must
     * check for null.
     */
    public static PositiveTransResult unpackResult(final Context context, Intent intent) {
        try {
            String action = intent.getAction();

            if ("com.brivaro.TRANSACTION_RESULT".equals(action)) {
                Bundle b = intent.getExtras();
                // The service packs the event under ServiceEvent. A missing entry gives null, and
                // dereferencing it below falls into the catch.
                PositiveTransEvent srvEvent = b.getParcelable("ServiceEvent");

                // Results carrying another package's name are ignored, so an app only unpacks what
                // it started.
                if ( ( srvEvent.getOriginatingAppName() != null ) && (
                        srvEvent.getOriginatingAppName().equals(context.getApplicationInfo().packageName) ) ) {

                    PositiveTransResult result = new PositiveTransResult();

                    // The event holds the amount as a long, and it is narrowed back to the int
                    // that runTrans took.
                    result.setAmountTrans((int)srvEvent.getAmount());
                    result.setTransType(srvEvent.getTransType());
                    // Approval and receipt number come from intent extras, not from the event.
                    // Absent extras give false and 0, so such a result reads as declined.
                    result.setTransApproved(intent.getBooleanExtra( "Approved", false));
                    result.setReceiptNumber(intent.getIntExtra( "ReceiptNumber", 0));
                    result.setRetrievalReferenceNumber(intent.getStringExtra( "RRN" ));

                    String text = result.getTransType() + "(" + result.getAmountTrans() + ") Result: "
                            + (result.isTransApproved() ? "Approved" : "Declined")
                                + " RRN:" + result.getRetrievalReferenceNumber()
                                    + " receipt number:" + result.getReceiptNumber();


                    Log.i(TAG, text);
                    return result;
                }
            }
        } catch (Exception ex) {
        }

        return null;
    }

    /**
     * Returns a fixed string written into this method, not one read from package info.
     */
    public static String getVersion() {
        return "1.0.0";
    }

}
