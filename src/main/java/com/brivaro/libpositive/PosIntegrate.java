/*
 * Lets an Android app drive a payment service by building requests and reading its broadcast
 * replies. Each public static request method checks a map of string parameters keyed by
 * CONFIG_TYPE and parses them with getString, getIntString and getBooleanString, falling back to
 * defaults. It then builds a PositiveTransEvent or a user request and passes it to the Messages
 * singleton; reversals are the exception and go to PositiveLib. A returned PositiveError reports
 * only local checks and dispatch, not the payment outcome. Replies arrive later as intents, which
 * unpackAck, unpackResult and unpackReport turn into wrapper objects; ResultResponse supplies
 * HTTP-style codes through NanoHTTPD's IStatus.
 */
package com.brivaro.libpositive;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.brivaro.libpositive.events.PositiveEvent;
import com.brivaro.libpositive.events.PositiveTransEvent;
import com.brivaro.libpositive.messages.IMessages;
import com.brivaro.libpositive.messages.Messages;
import com.brivaro.libpositive.wrappers.PositiveError;
import com.brivaro.libpositive.wrappers.PositiveReportResult;
import com.brivaro.libpositive.wrappers.PositiveTransAck;
import com.brivaro.libpositive.wrappers.PositiveTransResult;

import app.text.Strings;

import fi.iki.elonen.NanoHTTPD;

import java.util.HashMap;
import java.util.Locale;

public class PosIntegrate {
    /**
     * Log tag used by every Log.i call in this class.
     */
    public static final String TAG = "com.brivaro.positivesvc.lib";
    /**
     * Maps each transaction kind to the short name sent to the service as the transaction type
     * string, for example TRANSACTION_TYPE_SALE to "SaleAuto".
     */
    public enum TRANSACTION_TYPE
    {
        TRANSACTION_TYPE_SALE("SaleAuto"),
        TRANSACTION_TYPE_CASHBACK("CashbackAuto"),
        TRANSACTION_TYPE_REFUND("RefundAuto"),
        TRANSACTION_TYPE_REVERSAL("ReversalAuto"),
        TRANSACTION_TYPE_PREAUTH("PreAuthAuto"),
        TRANSACTION_TYPE_COMPLETION("CompletionAuto"),
        TRANSACTION_TYPE_RECONCILIATION("ReconciliationAuto"),;
        public String shortName ;
        TRANSACTION_TYPE(String name)
        {
            shortName = name ;
        }
        /**
         * Looks for the first constant, in declaration order, whose short name contains the given
         * text, ignoring case; for example "refund" matches "RefundAuto" and returns
         * TRANSACTION_TYPE_REFUND. Because it matches substrings, a shared fragment such as "Auto"
         * returns the first constant, TRANSACTION_TYPE_SALE. It returns null when nothing matches.
         */
        public static TRANSACTION_TYPE getTransType(String type)
        {
            for ( TRANSACTION_TYPE tt : TRANSACTION_TYPE.values())
            {
                if ( tt.shortName.toLowerCase().contains( type.toLowerCase()))
                {
                    return tt ;
                }
            }
            return null ;
        }
    };
    /**
     * Keys for the parameter maps taken by the request methods; every value is a string, read as
     * text, an integer or a "true" flag by the helpers at the end of the class.
     */
    public enum CONFIG_TYPE
    {
        CT_REFERENCE,               // Reference included in report
        CT_USERID,                  // User ID being logged in
        CT_USERPWD,                 // User Password being logged in
        CT_DEPARTMENTID,            // Section ID of till
        CT_AMOUNT,                  // Transaction amount in pence
        CT_AMOUNT_GRATUITY,         // Tip Amount in pence
        CT_AMOUNT_CASHBACK,         // Cashback amount in pence
        CT_UTI,                     // Unique transaction identifier for query and reversal operations
        CT_RECEIPTNUMBER,           // Specific Receipt number for reversal
        CT_DISABLEPRINTING,         // Disable printing
        CT_SILENT,                  // Silent Mode flag
        CT_XREPORT,                 // X Report flag
        CT_ZREPORT,                 // Z Report flag
        CT_HISTORYREPORT,           // History flag
        CT_RRN,                     // RRN for completion operation
        CT_CANCELLED_TIMEOUT,       // Transaction cancelled after timeout operation
        CT_SUPERVISOR,              // Supervisor login flag
        CT_USERNAME,                // User Name being logged in
        CT_LANGUAGE,                // Language of the transaction
    }

    // Transaction Result
    public static ResultResponse resultResponse = ResultResponse.RES_NOT_SET;

    /**
     * User login
     * @param context - application context
     * @param isSupervisor the Supervisor
     * @param parameters a list of parameter data for execution
     * @return error status
     */
    public static PositiveError editUser(Context context, boolean isSupervisor, HashMap<CONFIG_TYPE, String> parameters)
    {
        // A null or empty map is rejected before any field is read, so the lookups below never
        // touch a null map.
        if ( parameters == null || parameters.isEmpty())
        {
            return PositiveError.INVALID_ARG;
        }
        String userId = getString(parameters.get(CONFIG_TYPE.CT_USERID), null) ;
        String userName = getString(parameters.get(CONFIG_TYPE.CT_USERNAME), null) ;
        String userPwd = getString(parameters.get(CONFIG_TYPE.CT_USERPWD), null) ;
        // Kept separate from the isSupervisor argument; both flags are forwarded, and only the
        // argument relaxes the user name check below.
        boolean isSuperVisorIn = getBooleanString(parameters.get(CONFIG_TYPE.CT_SUPERVISOR), false) ;

        if ( context == null )
        {
            Log.i(TAG, "Invalid context");
            return PositiveError.INVALID_ARG;
        }
        // getString already turns blank text into null, so this length test only adds a guard; a
        // user ID that is only whitespace is rejected as missing.
        if ( userId == null || userId.length() <= 0 )
        {
            Log.i(TAG, "Invalid userId");

            return PositiveError.INVALID_ARG;
        }
        // A user name is required unless the caller passed isSupervisor as true. The password is
        // never checked and may be forwarded as null.
        if (( userName == null || userName.length() <= 0 ) && ( isSupervisor == false ))
        {
            Log.i(TAG, "Invalid userName");

            return PositiveError.INVALID_ARG;
        }
        //  Broadcast User
        Messages.getInstance().sendUserRequest( context, isSupervisor, userId, userName, userPwd, isSuperVisorIn);

        // NO_ERROR means the request was handed to Messages; any outcome from the service arrives
        // later.
        return PositiveError.NO_ERROR;
    }

    /**
     * cancel a transaction
     * @param context - application context
     * @return error status
     */
    public static PositiveError cancelTransaction(Context context)
    {
        if ( context == null )
        {
            Log.i(TAG, "Invalid context");
            return PositiveError.INVALID_ARG;
        }
        // A cancel carries no amount, type or IDs; only the calling app's package name goes with
        // the CANCEL_TRANS event.
        PositiveTransEvent transactionEvent = new PositiveTransEvent( PositiveEvent.EventType.CANCEL_TRANS, false, 0, "", 0L,
                context.getApplicationInfo().packageName, "", "", "");

        //  Send transaction request
        Messages.getInstance().sendTransactionRequest( context, transactionEvent);
        return PositiveError.NO_ERROR;
    }

    /**
     * execute a reversal
     * @param context - application context
     * @param parameters a list of parameter data for execution
     * @return error status
     */
    public static PositiveError executeReversal(Context context, HashMap<CONFIG_TYPE, String> parameters)
    {
        if ( parameters == null || parameters.isEmpty())
        {
            return PositiveError.INVALID_ARG;
        }
        // -1 marks a missing or unparseable amount, so an explicit "-1" is rejected in the same
        // way.
        int amount = getIntString(parameters.get(CONFIG_TYPE.CT_AMOUNT), -1) ;
        if ( amount == -1 )
        {
            return PositiveError.INVALID_ARG;
        }
        String uti = getString(parameters.get(CONFIG_TYPE.CT_UTI), null) ;
        // A missing receipt number becomes 0, and a missing UTI stays null; both go to runReversal
        // as they are.
        int recNumber = getIntString(parameters.get(CONFIG_TYPE.CT_RECEIPTNUMBER), 0);
        boolean silent = getBooleanString(parameters.get(CONFIG_TYPE.CT_SILENT), false) ;
        boolean disablePrinting = getBooleanString(parameters.get(CONFIG_TYPE.CT_DISABLEPRINTING), false) ;
        boolean reverseResult =
                PositiveLib.runReversal( context, amount, recNumber, uti, disablePrinting, silent);

        // Any false result from runReversal is reported as INVALID_ARG, so this error code also
        // covers a failed reversal.
        return reverseResult ? PositiveError.NO_ERROR : PositiveError.INVALID_ARG;
    }

    /**
     * execute a report
     * @param context - application context
     * @param type Transaction type
     * @param parameters a list of parameter data for execution
     * @return error status
     */
    public static PositiveError executeReport(Context context, TRANSACTION_TYPE type, HashMap<CONFIG_TYPE, String> parameters)
    {
        // These starting values are replaced in every branch that goes on; with no flag set the
        // method returns before they are used.
        PositiveEvent.EventType reportType = PositiveEvent.EventType.Z_REPORT;
        IMessages.ReportType reportTypeSpecific = IMessages.ReportType.XReport;
        // The flags are tested in the order X, Z, History, so if several are "true" the X report
        // wins.
        if ( getBooleanString(parameters.get(CONFIG_TYPE.CT_XREPORT), false) == true )
        {
            reportType = PositiveEvent.EventType.X_REPORT;
            reportTypeSpecific = IMessages.ReportType.XReport;
        }
        else if ( getBooleanString(parameters.get(CONFIG_TYPE.CT_ZREPORT), false) == true )
        {
            reportType = PositiveEvent.EventType.Z_REPORT;
            reportTypeSpecific = IMessages.ReportType.ZReport;
        }
        else if ( getBooleanString(parameters.get(CONFIG_TYPE.CT_HISTORYREPORT), false) == true )
        {
            reportType = PositiveEvent.EventType.HISTORY_REPORT;
            reportTypeSpecific = IMessages.ReportType.HistoryReport;
        }
        else
        {
            return PositiveError.INVALID_ARG;
        }
        PositiveTransEvent transactionEvent = new PositiveTransEvent( reportType);
        transactionEvent.setOriginatingAppName( context.getApplicationInfo().packageName);
        transactionEvent.setTransType( type.shortName);
        // The reference field carries the report kind's enum name, for example "ZReport", rather
        // than a merchant reference.
        transactionEvent.setReference( reportTypeSpecific.name());
        transactionEvent.setDisablePrinting( getBooleanString(parameters.get(CONFIG_TYPE.CT_DISABLEPRINTING), false) );

        //  Send transaction request
        Messages.getInstance().sendTransactionRequest( context, transactionEvent);
        return PositiveError.NO_ERROR;
    }

    /**
     * Execute a transaction
     * @param context  - application context
     * @param type Transaction type
     * @param parameters a list of parameter data for execution
     * @return error status
     */
    public static PositiveError executeTransaction(Context context, TRANSACTION_TYPE type, HashMap<CONFIG_TYPE, String> parameters)
    {
        if ( context == null )
        {
            Log.i(TAG, "Invalid context");
            return PositiveError.INVALID_ARG;
        }
        // Amounts are in pence according to the key comments, so "1250" stands for 12.50; a
        // missing or non-numeric value such as "12.50" parses to -1 and is rejected.
        int amount = getIntString(parameters.get(CONFIG_TYPE.CT_AMOUNT), -1) ;
        if ( amount == -1 )
        {
            return PositiveError.INVALID_ARG;
        }
        // RRN defaults to null rather than empty text and is passed in the constructor, for use by
        // completion requests.
        String rrn = getString(parameters.get(CONFIG_TYPE.CT_RRN), null);
        String departMentId = getString(parameters.get(CONFIG_TYPE.CT_DEPARTMENTID), "");
        String userId = getString(parameters.get(CONFIG_TYPE.CT_USERID), "");
        String userPwd = getString(parameters.get(CONFIG_TYPE.CT_USERPWD), "");
        String reference = getString(parameters.get(CONFIG_TYPE.CT_REFERENCE), "");
        // The language falls back to "en_GB" and goes to sendTransactionRequest rather than onto
        // the event.
        String language = getString(parameters.get(CONFIG_TYPE.CT_LANGUAGE), "en_GB");
        int cancelTimeout = getIntString(parameters.get(CONFIG_TYPE.CT_CANCELLED_TIMEOUT), 0);
        boolean disablePrinting = getBooleanString(parameters.get(CONFIG_TYPE.CT_DISABLEPRINTING), false) ;


        //  A positive cancel timeout turns the request into a cancel
        PositiveEvent.EventType transType =  PositiveEvent.EventType.RUN_TRANS;
        // For example, a CT_CANCELLED_TIMEOUT of "30" sends CANCEL_TRANS with a cancel time of 30,
        // while a missing, zero or negative value keeps RUN_TRANS.
        if (cancelTimeout > 0)
        {
            transType = PositiveEvent.EventType.CANCEL_TRANS;
        }
        PositiveTransEvent transactionEvent =
                new PositiveTransEvent( transType,  true, amount, type.shortName, 0L, context.getApplicationInfo().packageName, "", "", "", rrn);
        transactionEvent.setDepartmentId( departMentId);
        transactionEvent.setUserId( userId);
        transactionEvent.setUserPwd( userPwd);
        // References are always sent in upper case, so "inv-7" goes out as "INV-7".
        transactionEvent.setReference( reference.toUpperCase());
        transactionEvent.setCancelTime(cancelTimeout);
        // Cashback and tip default to 0 when absent or unparseable, so a plain sale needs neither
        // key.
        transactionEvent.setCbAmount( getIntString( parameters.get(CONFIG_TYPE.CT_AMOUNT_CASHBACK), 0) );
        transactionEvent.setGratuityAmount( getIntString( parameters.get(CONFIG_TYPE.CT_AMOUNT_GRATUITY), 0) );
        transactionEvent.setDisablePrinting( disablePrinting );

        //  Send transaction request
        Messages.getInstance().sendTransactionRequest( context, transactionEvent, language);
        return PositiveError.NO_ERROR;
    }

    /**
     * Query transaction
     * @param context  - application context
     * @param parameters a list of parameter data for execution
     * @return error status
     */
    public static PositiveError queryTransaction(Context context, HashMap<CONFIG_TYPE, String> parameters)
    {
        // The UTI is read directly rather than through getString and is checked before the
        // context; text that is only spaces passes this empty test.
        String uti = parameters.get(CONFIG_TYPE.CT_UTI);
        if ( uti == null || uti.isEmpty())
        {
            return PositiveError.INVALID_ARG;
        }
        if ( context == null )
        {
            Log.i(TAG, "Invalid context");
            return PositiveError.INVALID_ARG;
        }
        PositiveTransEvent transactionEvent =
                new PositiveTransEvent( PositiveEvent.EventType.QUERY_TRANS);
        transactionEvent.setOriginatingAppName( context.getApplicationInfo().packageName);
        transactionEvent.setUti( uti);

        //  Send transaction request
        Messages.getInstance().sendTransactionRequest( context, transactionEvent);
        return PositiveError.NO_ERROR;
    }

    /**
     * unpack Ack from an intent
     * @param context  - application context
     * @param intent   - Transaction Ack intent
     */
    public static PositiveTransAck unpackAck( Context context, Intent intent)
    {
        try
        {
            String action = intent.getAction();
            // Only the acknowledgement action is accepted; any other intent gives null.
            if ( ! "com.brivaro.TRANSACTION_ACK".equals(action))
            {
                return null ;
            }

            PositiveTransAck positiveTransAck = new PositiveTransAck();
            // A missing TransType makes replace throw; the catch below turns that, like any other
            // exception here, into a null result.
            String transType = intent.getStringExtra("TransType");
            // Normalises the service's type name, for example "RefundAuto" becomes "REFUND", so it
            // no longer matches TRANSACTION_TYPE short names exactly.
            transType = transType.replace( "Auto", "");
            transType = transType.toUpperCase();
            positiveTransAck.setTransType( transType);
            positiveTransAck.setUti( intent.getStringExtra("UTI"));
            // Amounts are read as long extras, so a missing value reads as 0.
            positiveTransAck.setAmountTrans( intent.getLongExtra("Amount", 0));
            positiveTransAck.setAmountGratuity( intent.getLongExtra("Tip", 0));
            positiveTransAck.setAmountCashback( intent.getLongExtra("Cashback", 0));
            return positiveTransAck ;

        }
        catch ( Exception e )
        {
            return null ;
        }
    }

    /**
     * unpack report from an intent
     * @param context  - application context
     * @param intent   - Report Result intent
     */
    public static PositiveReportResult unpackReport( Context context, Intent intent)
    {
        // Unlike the other unpack methods, this one does not check the intent action, so any
        // non-null intent produces a report, with zeros and nulls for missing extras.
        if ( intent == null )
        {
            return null ;
        }
        PositiveReportResult report = new PositiveReportResult();

        report.setReportResponse( intent.getBooleanExtra("TransResponse", false));
        report.setResultType( intent.getStringExtra("ResultType"));
        report.setReportType( intent.getStringExtra("ReportType"));

        // Each sale, refund, completion, cashback and gratuity figure comes as a count and an
        // amount pair, both read as longs that default to 0.
        report.setSaleCount( intent.getLongExtra("SaleCount", 0));
        report.setSaleAmount( intent.getLongExtra("SaleAmount", 0));
        report.setRefundCount( intent.getLongExtra("RefundCount", 0));
        report.setRefundAmount( intent.getLongExtra("RefundAmount", 0));
        report.setCompletionCount( intent.getLongExtra("CompletionCount", 0));
        report.setCompletionAmount( intent.getLongExtra("CompletionAmount", 0));
        report.setCashbackAmount( intent.getLongExtra("CashbackAmount", 0));
        report.setCashbackCount( intent.getLongExtra("CashbackCount", 0));
        report.setGratuityAmount( intent.getLongExtra("GratuityAmount", 0));
        report.setGratuityCount(intent.getLongExtra("GratuityCount", 0));

        return report ;
    }

    /**
     * unpack and interpret a transaction result from an intent
     * @param context  - application context
     * @param intent   - Transaction Result intent
     */
    public static PositiveTransResult unpackResult( Context context, Intent intent)
    {
        try
        {
            String action = intent.getAction();
            // Intents with any other action are ignored and give null.
            if ( ! "com.brivaro.TRANSACTION_RESULT".equals(action))
            {
                return  null;
            }

            Bundle b = intent.getExtras();
            // The embedded ServiceEvent identifies the requesting app; if it is missing, the
            // resulting exception is swallowed and the method returns null.
            PositiveTransEvent event = b.getParcelable("ServiceEvent");
            // Results are accepted only when the event's originating app matches this app's
            // package, so results for other apps that use the same service give null.
            if (( event.getOriginatingAppName() != null ) &&
                    ( event.getOriginatingAppName().equals( context.getApplicationInfo().packageName ) ))
            {
                PositiveTransResult positiveTransResult = new PositiveTransResult();

                String transType = intent.getStringExtra("TransType");
                positiveTransResult.setTransType( transType);
                // TransResponse acts as a gate: when it is false, only the type and the details
                // flag are set and the remaining fields keep their wrapper defaults.
                positiveTransResult.setTransResponse( intent.getBooleanExtra("TransResponse", false));
                positiveTransResult.setTransDetails( intent.getBooleanExtra("TransactionDetails", false));

                if ( positiveTransResult.isTransResponse() )
                {
                    positiveTransResult.setTransApproved( intent.getBooleanExtra("Approved", false));
                    positiveTransResult.setTransCancelled( intent.getBooleanExtra("Cancelled", false));
                    positiveTransResult.setUTI( intent.getStringExtra("UTI"));
                    positiveTransResult.setAmountTrans( intent.getLongExtra("Amount", 0));
                    positiveTransResult.setAmountDiscount( intent.getLongExtra("Discount", 0));
                    positiveTransResult.setAmountGratuity( intent.getLongExtra("Tip", 0));
                    positiveTransResult.setAmountCashback( intent.getLongExtra("Cashback", 0));
                    positiveTransResult.setCvmSigRequired( intent.getBooleanExtra("SigRequired", false));
                    positiveTransResult.setCvmPinVerified( intent.getBooleanExtra("PINVerified", false));
                    positiveTransResult.setTransCurrencyCode( intent.getStringExtra("Currency"));
                    positiveTransResult.setTerminalId( intent.getStringExtra("Tid"));
                    positiveTransResult.setMerchantId( intent.getStringExtra("Mid"));
                    positiveTransResult.setSoftwareVersion( intent.getStringExtra("Version"));
                    positiveTransResult.setMerchantReference( intent.getStringExtra("merchantReference"));
                    // Missing integer extras read as 0, so a receipt number of 0 means none was
                    // supplied.
                    positiveTransResult.setReceiptNumber( intent.getIntExtra("ReceiptNumber", 0));
                    positiveTransResult.setRetrievalReferenceNumber( intent.getStringExtra("RRN"));
                    positiveTransResult.setResponseCode( intent.getStringExtra("ResponseCode"));
                    // STAN arrives as an int and is stored as text, so 42 becomes "42" with no
                    // padding.
                    positiveTransResult.setStan( String.valueOf( intent.getIntExtra("Stan", 0)));
                    positiveTransResult.setAuthorisationCode( intent.getStringExtra("AuthCode"));
                    positiveTransResult.setMerchantTokenId( intent.getStringExtra("MerchantTokenId"));

                    positiveTransResult.setCardPan( intent.getStringExtra("PAN"));
                    positiveTransResult.setCardExpiryDate( intent.getStringExtra("ExpiryDate"));
                    positiveTransResult.setCardStartDate( intent.getStringExtra("StartDate"));
                    positiveTransResult.setCardScheme( intent.getStringExtra("Scheme"));
                    // The PAN sequence number is zero-padded to three digits, so 1 becomes "001"
                    // and a missing value becomes "000".
                    positiveTransResult.setCardPanSequenceNumber( String.format( Locale.US, "%03d", intent.getIntExtra("PSN", 0)));
                    positiveTransResult.setCardType( intent.getStringExtra("CardType"));

                    positiveTransResult.setEmvAid( intent.getStringExtra("AID"));
                    positiveTransResult.setEmvTsi( intent.getStringExtra("TSI"));
                    positiveTransResult.setEmvTvr( intent.getStringExtra("TVR"));
                    positiveTransResult.setEmvCardholderName( intent.getStringExtra("CardHolder"));
                    // The cryptogram is kept as raw bytes, unlike the other EMV fields, which are
                    // strings.
                    positiveTransResult.setEmvCryptogram( intent.getByteArrayExtra("Cryptogram"));
                    positiveTransResult.setEmvCryptogramType( intent.getStringExtra("CryptogramType"));

                    positiveTransResult.setErrorText( intent.getStringExtra("ErrorText"));
                }

                //  Log a summary of the transaction result
                Log.i(TAG,
                        positiveTransResult.getTransType()
                                + "(" + positiveTransResult.getAmountTrans() + ") "
                                + "Result: "
                                + ( positiveTransResult.isTransApproved()? "Approved" : "Declined")
                                + " RRN:" + positiveTransResult.getRetrievalReferenceNumber()
                                + " receipt number:" + positiveTransResult.getReceiptNumber()
                                + " discount:" + positiveTransResult.getAmountDiscount()
                );
                return positiveTransResult ;
            }
        }
        catch ( Exception e )
        {
        }
        // Reached on a wrong action, a foreign originating app or any exception while unpacking.
        return null ;
    }


    /**
     * Text counts as valid only if it is not null and still has characters after trimming, so "  "
     * is invalid.
     */
    public static boolean isValidString( String in)
    {
        return ((in != null) && (!in.trim().isEmpty()));
    }
    /**
     * Returns the text untrimmed when valid, so " 5" comes back with its space; blank or null
     * gives the default.
     */
    public static String getString( String in, String deflt)
    {
        return isValidString(in) ? in : deflt ;
    }
    /**
     * Only "true" in any letter case gives true; any other text, including "false", gives the
     * default. Every call in this class passes false as the default.
     */
    public static boolean getBooleanString( String in, boolean deflt)
    {
        return ( isValidString(in) && in.compareToIgnoreCase( "TRUE") == 0 ) ? true : deflt ;
    }
    /**
     * Integer.valueOf gets the untrimmed text, so " 12" throws and gives the default, while "12"
     * gives 12; overflowing values such as "9999999999" also give the default.
     */
    public static int getIntString( String in, int deflt)
    {
        try
        {
            return isValidString(in) ? Integer.valueOf(in) : deflt ;
        }
        catch (Exception e)
        {
            return deflt ;
        }
    }


    /**
     * Statuses for NanoHTTPD responses: each pairs an HTTP code with a text, and several share a
     * code, for example 400 for each bad-input case.
     */
    public enum ResultResponse implements NanoHTTPD.Response.IStatus
    {
        RES_OK(200, ""),
        RES_CREATED(201, "Transaction Created"),
        RES_NOT_SET(200, "Response Not set"),
        RES_AUTHORISED(200, "Processed Successfully"),
        RES_NO_TRANSACTION_TO_RECONCILE(200, "No transactions to reconcile"),
        RES_NO_CONTENT(204, ""),
        RES_TRANSACTION_IN_PROGRESS(206, "Transaction in progress"),
        RES_TRANSACTION_STATUSES(206, "Transaction Statuses"),
        RES_PAIRING_MODE_NOT_SET(403, "Terminal Not In Pairing Mode"),
        RES_NOT_AUTHORISED(403, "Not Authorised"),
        RES_NOT_FOUND(404, "API Not Found"),
        RES_METHOD_NOT_FOUND(404, "Method Not Found"),
        RES_NO_TRANSACTION_TO_REVERSE(404, "No transaction found to reverse"),
        RES_TRANSACTION_HISTORY_EMPTY(404, "Transaction History Empty"),
        RES_VERSION_NOT_FOUND(400, "API Version not supported"),
        RES_PAIRING_CODE_INCORRECT(400, "Pairing code incorrect"),
        RES_PAIRING_CODE_INVALID(400, "Pairing code invalid"),
        RES_INVALID_TERMINAL_ID(400, "Not a valid Terminal ID"),
        RES_TERMINAL_ID_NOT_ENTERED(400, "Terminal ID not entered"),
        RES_BAD_REQUEST( 400, "Bad input parameter or invalid JSON"),
        RES_AMOUNT_CANT_BE_ZERO(400, "Amount Cannot be zero"),
        RES_TRANS_TYPE_INVALID(400, "Transaction type is invalid"),
        RES_INVALID_DISABLE_PRINTING(400, "Invalid Printing parameter"),
        RES_INVALID_REPORT_TYPE(400, "Invalid reportType"),
        RES_REPORT_TYPE_NOT_ENTERED(400, "ReportType not entered"),
        RES_UTI_NOT_ENTERED(400, "UTI not entered"),
        RES_UTI_NOT_FOUND(400, "UTI not found"),
        RES_UTI_INVALID(400, "Invalid UTI"),
        RES_TRANSACTION_TYPE_NOT_FOUND(400, "Transaction type not found"),
        RES_INVALID_REQUEST_TYPE(400, "Invalid transaction Request"),
        RES_STATUS_NOT_FOUND(404, "Status not available"),
        RES_TRANSACTION_NOT_FOUND(404, "Transaction result not available"),
        RES_RESPONSE_NOT_RECEIVED(404, "Response Not Received"),
        RES_REQUEST_TIMEOUT(408, "Request Timeout");

        /**
         * Public and not final, so any caller can change a constant's code or text for the whole
         * process.
         */
        public int requestStatus ;
        public String description ;

        ResultResponse(int requestStatus, String description)
        {
            this.requestStatus = requestStatus ;
            this.description = description ;
        }
        @Override
        public String getDescription() {
            // Builds the code, a space and the text, so RES_NOT_FOUND gives "404 API Not Found";
            // NanoHTTPD puts this string in the status line.
            StringBuilder builder = Strings.startBuilder( "" ) ;
            builder.append( this.requestStatus ).append( " " ) ;
            builder.append( this.description ) ;
            return builder.toString() ;
        }

        @Override
        public int getRequestStatus() {
            return this.requestStatus ;
        }
        /**
         * Looks up a status by its text rather than its code, ignoring case, so "request timeout"
         * returns RES_REQUEST_TIMEOUT. Text that matches no constant returns RES_NOT_SET rather
         * than null.
         */
        public static ResultResponse getFromString( String in)
        {
            for ( ResultResponse u: values()) {
                if ( u.description.compareToIgnoreCase( in) == 0)
                {
                    return u ;
                }
            }
            return RES_NOT_SET ;
        }
    }
}
