/*
 * Defines the shared set of intents passed between the host app and the library: action strings
 * that receivers filter on, extra keys that carry data, and the send operations that Messages
 * implements and hands out through Messages.getInstance(). Most requests are plain broadcasts
 * whose only payload is an event object under SERVICE_EVENT or a few typed extras. A transaction
 * moves through a fixed order: the request, an acknowledgement that re-broadcasts the received
 * intent, any number of status broadcasts, then one result on the current or legacy action. Every
 * field is a compile-time constant, so its string is copied into each class that reads it, and
 * senders and receivers must be rebuilt together after any change.
 */
package com.brivaro.libpositive.messages;

import android.content.Context;
import android.content.Intent;

import com.brivaro.libpositive.events.PositiveScheduledEvent;
import com.brivaro.libpositive.events.PositiveTransEvent;

/**
 * This is the messaging interface.
 * Messages are intents or broadcasts sent between the host app and the Positive App
 */

public interface IMessages {

    /// <!-- Standard Events -->
    // Standard event action used by the Messages.sendAuto*, sendBatchUploadRequest requests
    public final static String STANDARD_EVENT           = "com.brivaro.EVENT";
    // Extra key carrying the event object
    public final static String SERVICE_EVENT            = "ServiceEvent";
    // User name extra of the USER_ADMIN_EVENT request
    public final static String USER_NAME                = "Username";
    // User id extra of the USER_ADMIN_EVENT request
    public final static String USER_ID                  = "UserId";
    // Password extra of the USER_ADMIN_EVENT request
    public final static String USER_PASSWORD_ID         = "UserPassword";
    // Flag extra of the USER_ADMIN_EVENT request indicating the user should be deleted
    public final static String USER_DELETE              = "UserDelete";
    // Flag extra of the USER_ADMIN_EVENT request indicating the user is a supervisor
    public final static String USER_SUPERVISOR          = "UserSupervisor";
    // Event type key
    public final static String EVENT_TYPE               = "EventType";
    // Language key
    public final static String APP_LANGUAGE             = "languae";

    /// <!-- Batch Upload Event -->
    // Batch upload broadcast action
    public final static String BATCH_UPLOAD_EVENT =
            "com.brivaro.SCHD_BATCH";

    /// <!-- App Reboot/Restart/Update Events-->
    // Broadcast Intent when a positive scheduled reboot is triggered.
    public final static String APP_REBOOT_EVENT         =
            "com.brivaro.SCHD_REBOOT";
    // Broadcast Intent sent as a warning ahead of scheduled reboot event
    public final static String APP_REBOOT_WARNING_EVENT =
            "com.brivaro.REBOOT_WARNING";
    // Broadcast Intent sent in request to suspend reboot
    public final static String APP_REBOOT_SUSPEND_EVENT =
            "com.brivaro.REBOOT_SUSPEND";
    // Activity action used by Messages.sendAppUpdateRequest to pass the update files
    // to the eftinstaller activity
    public final static String APP_UPDATE_EVENT         =
            "com.brivaro.APP_UPDATE";
    // Broadcast Intent when SVC update is complete.
    public final static String APP_UPDATE_COMPLETE_EVENT =
            "com.brivaro.INSTALL_COMPLETE";
    // Download request broadcast sent by Messages.sendDownloadRequest
    public final static String APP_DOWNLOAD_EVENT   =
            "com.brivaro.APP_DOWNLOAD";
    // Action for sending eft files
    public final static String APP_SEND_EFT_FILES_EVENT =
            "com.brivaro.APP_SEND_EFT_FILES";
    // Broadcast Intent sent when the device boots up.
    public final static String BOOT_COMPLETED_EVENT     =
            "android.intent.action.BOOT_COMPLETED";
    // Broadcast Intent received when the battery charger is connected.
    public final static String ANDROID_POWER_CONNECTED  =
            "android.intent.action.ACTION_POWER_CONNECTED";
    // Broadcast Intent received when the battery charger is disconnected.
    public final static String ANDROID_POWER_DISCONNCETED =
            "android.intent.action.ACTION_POWER_DISCONNECTED";

    /// <!-- Scheduler Actions -->
    // Starts a new scheduled service event, sent by Messages.sendScheduleEventRequest
    public final static String APP_CFG_SCHEDULE_EVENT   =
            "com.brivaro.SCHEDULED_EVENT";
    // Service start broadcast sent by Messages.sendServiceStartRequest
    public final static String SERVICE_START_EVENT      =
            "com.brivaro.SVC_START";

    /// <!-- Power Monitor Events -->
    public final static String APP_DISABLE_CANCEL_EVENT =
            "com.brivaro.DISABLE_CANCEL";
    /**
     * Like every interface field this is implicitly public, static and final, so the written
     * modifiers change nothing. Android delivers a broadcast only to filters whose action equals
     * the string exactly, so the value itself, not the constant name, is the contract with
     * receivers.
     */
    public final static String APP_CHARGING_EVENT       =
            "com.brivaro.CHARGING";

    /// <!-- Library Events, the primary events between the App and the Library-->
    // User request sent to the library by the Messages.sendUserRequest
    public static final String USER_ADMIN_EVENT         =
            "com.brivaro.USER_ADMIN";
    // Rec performed response sent by Messages.sendAutoRecResponse
    public static final String APP_REC_PERFORMED_EVENT  =
            "com.brivaro.REC_PERFORMED";

    /// <!-- Transaction Events initially created by the host app -->
    // sent by Messages.sendTransactionRequest
    public static final String TRANSACTION_REQUEST_EVENT =
            "com.brivaro.TRANSACTION_REQUEST";
    // legacy action of TRANSACTION_REQUEST_EVENT
    public static final String TRANSACTION_REQUEST_EVENT_OLD =
            "eft.com.TRANSACTION_REQUEST";

    /// <!-- Transaction Result Broadcasts initially created by the library,
    // looked for by the host app. -->
    // sent by Messages.sendTransactionResults, the legacy action
    public static final String TRANSACTION_RESULT_EVENT_OLD  =
            "eft.com.TRANSACTION_RESULT";
    // sent by Messages.sendTransactionResults
    public static final String TRANSACTION_RESULT_EVENT      =
            "com.brivaro.TRANSACTION_RESULT";

    /// <!-- Other Internal Intent Actions -->
    // Acknowledgment sent by listener of TRANSACTION_REQUEST_EVENT.
    // Used by Messages.sendTransactionAcknowledgeCreation
    public static final String TRANSACTION_ACK_EVENT    =
            "com.brivaro.TRANSACTION_ACK";
    // This event holds status messages,
    // Messages.sendTransactionStatus sends the status
    public static final String TRANSACTION_STATUS_EVENT =
            "com.brivaro.TRANSACTION_STATUS";
    // Main menu result action
    public static final String MAIN_MENU_RESULT         =
            "com.brivaro.MAIN_MENU_RESULT";
    // Login result action
    public static final String LOGIN_RESULT             =
            "com.brivaro.LOGIN_RESULT";
    // Clear database request sent by Messages.sendClearDatabaseRequest
    public static final String DEACTIVATE_CLEAR_DATABASE_EVENT
            = "eft.com.DEACTIVATE_CLEAR_DATABASE";


    /// <!-- PAX specific Messages -->
    // Parameter download request sent by Messages.sendPaxStoreUpdateRequest
    public static final String PAX_PARAMS_DOWNLOAD_EVENT
            = "com.paxmarket.ACTION_TO_DOWNLOAD_PARAMS";

    /// <!-- Used to force progress dialog up -->
    public static final String APP_SVC_PROGRESS_DIALOG  =
            "com.brivaro.PROGRESS_DIALOG";

    /**
     * No send method of IMessages takes this action, so any component that raises it builds its
     * own intent with setAction(APP_FINISH_UI_EVENT). Receivers must register the identical
     * string.
     */
    public static final String APP_FINISH_UI_EVENT      =
            "com.brivaro.FINISH_UI";

    /**
     * Renaming the constant is harmless, but changing its value disconnects every receiver
     * compiled against the old string.
     */
    public static final String APP_REFRESH_SCREEN_EVENT =
            "com.brivaro.REFRESH_SCREEN";

    /**
     * Unlike its neighbours, the value repeats the full constant name after the prefix, so it
     * cannot be derived from the other actions; receivers must copy it exactly.
     */
    public static final String APP_FINISH_TRANSACTION_EVENT = "com.brivaro.APP_FINISH_TRANSACTION_EVENT";


    //Used to request a service report, sent by Messages.sendReportRequest
    public static final String REPORT_REQUEST_EVENT =  "com.brivaro.REPORT_REQUEST_EVENT";


    /* Interface for Sending Messages to the Library */

    /**
     * Sets the acknowledgement action on the given intent and broadcasts it.
     * Nothing is sent when the intent is null.
     *
     * @param context
     * @param intent
     */
    void sendTransactionAcknowledgeCreation(Context context, Intent intent);

    /**
     * Sends the transaction request without a language
     *
     * @param context
     * @param event
     */
    void sendTransactionRequest(Context context, PositiveTransEvent event);

    /**
     *
     * Sends the transaction request and langauge
     *
     * @param context
     * @param event
     * @param language
     */
    void sendTransactionRequest(Context context, PositiveTransEvent event, String language);

    /**
     * Sets the result action on the given intent and broadcasts it.
     * The body of the message needs to be filled out by the caller.
     *
     * @param context
     * @param intent
     * @param oldApp
     */
    void sendTransactionResults(Context context, Intent intent, boolean oldApp);

    /**
     *
     * @param context
     * @param result
     * @param status
     */
    void sendTransactionStatus(Context context, String result, int status);

    /**
     *
     * @param context
     * @param delete
     * @param id
     * @param name
     * @param password
     * @param supervisor
     */
    void sendUserRequest(Context context, boolean delete, String id, String name,
                         String password, boolean supervisor);

    /**
     *
     * @param context
     */
    void sendAutoRebootRequest(Context context);

    /**
     *
     * @param context
     */
    void sendAutoRecRequest(Context context);

    /**
     *
     * @param context
     */
    void sendAutoStartRequest(Context context);

    /**
     *
     * @param context
     */
    void sendClearDatabaseRequest(Context context);

    /**
     *
     * @param context
     */
    void sendBatchUploadRequest(Context context);

    /**
     * Sends a download request, optionally forced
     *
     * @param context
     * @param isForce
     */
    void sendDownloadRequest(Context context, boolean isForce);

    /**
     * Sends a request to activate the upload service
     *
     * @param context
     */
    void sendServiceStartRequest(Context context);

    /**
     *
     * @param context
     */
    void sendAutoRecResponse(Context context);

    /**
     * Service scheduler request.
     *
     * @param context
     * @param schedEvent
     */
    void sendScheduleEventRequest(Context context, PositiveScheduledEvent schedEvent);

    /**
     *
     * @param context
     * @param schedEvent
     */
    void sendScheduledEventTrigger(Context context, PositiveScheduledEvent schedEvent);

    /**
     * Sends the files of the given folder to the eftinstaller activity
     *
     * @param context
     * @param updateInProgress folder holding the update files
     */
    void sendAppUpdateRequest(Context context, String updateInProgress);

    /**
     *
     * @param context
     */
    void sendPaxStoreUpdateRequest(Context context);

    /**
     *
     * @param context
     * @param type
     */
    void sendReportRequest(Context context, ReportType type);

    // Report kinds, sent by ordinal
    enum ReportType {
        /**
         * Messages.sendReportRequest sends type.ordinal() under the "ReportType" extra, so
         * declaration order is what receivers see: XReport goes out as 0.
         */
        XReport,
        /**
         * Sent as 1. Inserting a constant above this one would shift it to 2, and receivers would
         * read it as a different report kind.
         */
        ZReport,
        /**
         * Sent as 2. New kinds appended after this one leave the existing numbers 0 to 2
         * unchanged.
         */
        HistoryReport
    }


}
