/*
 * Builds one Android Intent per request, sets an action and extras from IMessages, logs it and
 * then broadcasts it or starts an activity. The methods hold no state of their own, so every
 * instance behaves the same, and getInstance() only saves re-creating one. The two methods that
 * take an existing Intent change the caller's object by replacing its action and then send it with
 * all its extras. App updates go through sendFilesToActivity, which wraps each file of a folder in
 * a FileProvider URI and grants access before starting the installer activity.
 */
package com.brivaro.libpositive.messages;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.brivaro.libpositive.events.PositiveEvent;
import com.brivaro.libpositive.events.PositiveScheduledEvent;
import com.brivaro.libpositive.events.PositiveTransEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Messages implements IMessages {
    public static final String TAG = "Messages";
    /**
     * The field is public and not final, so any code can replace it, and getInstance() then
     * returns the replacement.
     */
    public static IMessages instance = null;

    public static IMessages getInstance() {
        // The instance is created on the first call and reused on every later call.
        if (instance == null) {
            instance = new Messages();
        }
        return instance;
    }

    /**
     * Returns result on both exits without ever assigning it, so the value is false whatever
     * happens and callers cannot use it to detect success.
     */
    public static boolean sendFilesToActivity(String eventType, Context context, String providerAuthority, String folder, String packageName, String activity) {

        boolean result = false;


        Intent i = new Intent();
        i.setAction(eventType);
        // Setting a component makes the intent explicit, so queryIntentActivities below resolves
        // only that one activity, or nothing if it is not installed.
        i.setComponent(new ComponentName(packageName, activity));
        // Android requires this flag when the context passed in is not an Activity, such as a
        // service or application context.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // These flags ask Android to extend read, write and persistable access to the content URIs
        // the intent carries.
        i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);


        // Create an instance of a File object for the parent path
        File sdcard = new File(folder);

        // Lists the files in the parent path
        File[] files = sdcard.listFiles();
        // A missing or unreadable folder has nothing to send
        if (files == null) {
            // No activity is started in this case.
            return result;
        }

        // URIs of the files to attach
        ArrayList<Uri> uris = new ArrayList<Uri>();


        PackageManager pm = context.getPackageManager();
        // If the target activity is not installed, this list is empty and no grants are made, but
        // startActivity below still runs and Android throws ActivityNotFoundException.
        final List<ResolveInfo> activities = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
        for (int k = 0; k < activities.size(); k++) {
            final ResolveInfo info = activities.get(k);

            for (File file : files) {
                if (!file.isDirectory()) {
                    // FileProvider throws IllegalArgumentException when the file lies outside the
                    // paths configured for this authority, which stops the whole send.
                    Uri uri = FileProvider.getUriForFile(context, providerAuthority, file);

                    // To grant full permission
                    context.getApplicationContext().grantUriPermission(providerAuthority, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.getApplicationContext().grantUriPermission(providerAuthority, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    context.getApplicationContext().grantUriPermission(providerAuthority, uri, Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

                    // Grants the resolved activity's package direct access to each file URI, so it
                    // can open the files outside the intent's own grant.
                    context.getApplicationContext().grantUriPermission(info.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.getApplicationContext().grantUriPermission(info.activityInfo.packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    context.getApplicationContext().grantUriPermission(info.activityInfo.packageName, uri, Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                }

            }

        }
        // The attachment list is built once, however many activities resolved; directories are
        // skipped, so files in subfolders are never sent.
        for (File file : files) {
            if (!file.isDirectory()) {
                uris.add(FileProvider.getUriForFile(context, providerAuthority, file));
            }
        }
        // To multiple extra attachments
        i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);


        Log.i(TAG, "Send App Update Request to: " + packageName + " : " + activity);
        context.startActivity(i);


        return result;
    }

    @Override
    public void sendAppUpdateRequest(Context context, String updateInProgress) {

        // The FileProvider authority is taken to be the app's package name, so the manifest must
        // declare the provider with exactly that authority or getUriForFile fails.
        String providerAuthority = context.getPackageName();

        // Target package and activity are fixed here, so updates always go to the eftinstaller
        // main activity.
        sendFilesToActivity(APP_UPDATE_EVENT, context, providerAuthority, updateInProgress, "com.brivaro.eftinstaller", "com.brivaro.eftinstaller.MainActivity");

    }

    /**
     * Broadcasts an AUTO_REBOOT service event
     *
     * @param context
     */
    @Override
    public void sendAutoRebootRequest(Context context) {
        // putExtra only accepts the event because PositiveEvent is Serializable or Parcelable, so
        // receivers get a copy rebuilt from that form.
        PositiveEvent event = new PositiveEvent(PositiveEvent.EventType.AUTO_REBOOT, true);
        Intent intent = new Intent();
        // Without this flag Android skips receivers in apps that are in the stopped state, such as
        // apps installed but never launched.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setAction(IMessages.STANDARD_EVENT);
        intent.putExtra(IMessages.SERVICE_EVENT, event);

        Log.i(TAG, "Send AutoReboot Request");
        context.sendBroadcast(intent);

    }

    /**
     * Broadcasts an AUTO_REC service event
     *
     * @param context
     */
    @Override
    public void sendAutoRecRequest(Context context) {
        PositiveEvent event = new PositiveEvent(PositiveEvent.EventType.AUTO_REC, true);
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setAction(IMessages.STANDARD_EVENT);
        intent.putExtra(IMessages.SERVICE_EVENT, event);

        Log.i(TAG, "Send AutoRec Request");
        context.sendBroadcast(intent);


    }

    /**
     * Broadcasts that the rec has been performed
     *
     * @param context
     */
    @Override
    public void sendAutoRecResponse(Context context) {

        // Carries no extras; receivers learn only that the rec was performed.
        Intent intent = new Intent();
        intent.setAction(APP_REC_PERFORMED_EVENT);

        Log.i(TAG, "Send Auto rec Response");
        context.sendBroadcast(intent);

    }

    /**
     * Broadcasts an AUTO_START service event
     *
     * @param context
     */
    @Override
    public void sendAutoStartRequest(Context context) {
        PositiveEvent event = new PositiveEvent(PositiveEvent.EventType.AUTO_START, true);
        Intent intent = new Intent();

        intent.setAction(IMessages.STANDARD_EVENT);
        intent.putExtra(IMessages.SERVICE_EVENT, event);
        // Adding the flag after setAction has the same effect as adding it first; intent flags are
        // read only when the broadcast is sent.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        Log.i(TAG, "Send Auto Start Request");
        context.sendBroadcast(intent);

    }

    @Override
    public void sendBatchUploadRequest(Context context) {
        PositiveEvent event = new PositiveEvent(PositiveEvent.EventType.BATCH_UPLOAD, true);
        Intent intent = new Intent();
        // No FLAG_INCLUDE_STOPPED_PACKAGES here, unlike the other STANDARD_EVENT requests, so
        // receivers in stopped apps do not get batch uploads.
        intent.setAction(IMessages.STANDARD_EVENT);
        intent.putExtra(IMessages.SERVICE_EVENT, event);
        Log.i(TAG, "Send Batch Upload Request");
        context.sendBroadcast(intent);


    }

    @Override
    public void sendClearDatabaseRequest(Context context) {
        PositiveEvent event = new PositiveEvent(PositiveEvent.EventType.CLEAR_DATABASE, true);
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // Uses its own action rather than STANDARD_EVENT, so only receivers of
        // DEACTIVATE_CLEAR_DATABASE_EVENT see it, though the event is still attached under
        // SERVICE_EVENT.
        intent.setAction(IMessages.DEACTIVATE_CLEAR_DATABASE_EVENT);
        intent.putExtra(IMessages.SERVICE_EVENT, event);
        Log.i(TAG, "Send Clear Database Request");
        context.sendBroadcast(intent);


    }

    /**
     * Sends a download request, optionally forced
     *
     * @param context
     * @param isForce
     */
    @Override
    public void sendDownloadRequest(Context context, boolean isForce) {

        Intent intent = new Intent();
        intent.setAction(IMessages.APP_DOWNLOAD_EVENT);
        // The "isForce" key is a literal not declared in IMessages, so receivers must read that
        // exact key.
        intent.putExtra("isForce", isForce);
        Log.i(TAG, "Send Download Request");


        context.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast to the pax application requesting the params download
     *
     * @param context
     */
    @Override
    public void sendPaxStoreUpdateRequest(Context context) {
        Intent intent = new Intent();
        // An implicit broadcast with no extras; any app whose receiver filters on this action gets
        // it.
        intent.setAction(IMessages.PAX_PARAMS_DOWNLOAD_EVENT);
        Log.i(TAG, "Send Pax Store Update Request");

        context.sendBroadcast(intent);
    }

    /**
     * Requests a service report of the given type
     *
     * @param context
     * @param type
     */
    @Override
    public void sendReportRequest(Context context, ReportType type) {
        Intent intent = new Intent();
        intent.setAction(REPORT_REQUEST_EVENT);
        // For example ZReport is sent as 1. A null type throws NullPointerException before
        // anything is sent.
        intent.putExtra("ReportType", type.ordinal());
        Log.i(TAG, "Send Report Request");


        context.sendBroadcast(intent);

    }

    /**
     * Service scheduler request.
     *
     * @param context
     * @param schedEvent
     */
    @Override
    public void sendScheduleEventRequest(Context context, PositiveScheduledEvent schedEvent) {
        Intent intent = new Intent();
        intent.setAction(IMessages.APP_CFG_SCHEDULE_EVENT);

        // The type goes out as its ordinal, so the type enum's declaration order is what receivers
        // see; a null schedEvent throws NullPointerException here.
        intent.putExtra("type", schedEvent.getType().ordinal());
        intent.putExtra("action", schedEvent.getAction());
        intent.putExtra("triggerTime", schedEvent.getTriggerTime());

        Log.i(TAG, "Send Schedule Event Request");


        context.sendBroadcast(intent);
    }

    /**
     * Service scheduler trigger firing
     *
     * @param context
     * @param schedEvent
     */
    @Override
    public void sendScheduledEventTrigger(Context context, PositiveScheduledEvent schedEvent) {
        Intent intent = new Intent();
        // The event's own stored action becomes the broadcast action, so the trigger reaches
        // whatever receiver registered that string. Type and trigger time are not attached.
        intent.setAction(schedEvent.getAction());

        Log.i(TAG, "Send Schedule Event Trigger Request");


        context.sendBroadcast(intent);
    }

    /**
     * Sends a request to activate the upload service
     *
     * @param context
     */
    @Override
    public void sendServiceStartRequest(Context context) {
        Intent intent = new Intent();
        intent.setAction(IMessages.SERVICE_START_EVENT);

        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        Log.i(TAG, "Send Service Start Request");


        context.sendBroadcast(intent);
    }

    /**
     * Sets the acknowledgement action on the given intent and broadcasts it.
     * Nothing is sent when the intent is null.
     *
     * @param context
     * @param intent
     */
    @Override
    public void sendTransactionAcknowledgeCreation(Context context, final Intent intent) {

        // A null intent is dropped without a log line or an error.
        if (intent != null) {

            // Replaces the action on the caller's intent, so every extra of the received request
            // travels back with the acknowledgement, and the caller's object keeps the new action
            // afterwards.
            intent.setAction(TRANSACTION_ACK_EVENT);
            Log.i(TAG, "Send Transaction Acknowledgement");

            context.sendBroadcast(intent);

        }

    }

    /**
     * Sends the transaction request without a language
     *
     * @param context
     * @param event
     */
    @Override
    public void sendTransactionRequest(Context context, PositiveTransEvent event) {
        // A null language means the APP_LANGUAGE extra is left out entirely.
        sendTransactionRequest(context, event, null);
    }

    /**
     * Sends the transaction request, with the language if given
     *
     * @param context
     * @param event
     * @param lang
     */
    @Override
    public void sendTransactionRequest(Context context, PositiveTransEvent event, String lang) {
        Intent intent = new Intent();
        // Only the current action is used, so receivers that filter solely on
        // TRANSACTION_REQUEST_EVENT_OLD do not receive requests from here.
        intent.setAction(TRANSACTION_REQUEST_EVENT);

        intent.putExtra(IMessages.SERVICE_EVENT, event);
        if (lang != null) {
            intent.putExtra(IMessages.APP_LANGUAGE, lang);
        }
        Log.i(TAG, "Send Transaction Request");

        context.sendBroadcast(intent);
    }

    @Override
    public void sendTransactionResults(Context context, final Intent intent, boolean legacyAction) {

        if (intent != null) {

            // Exactly one broadcast per call: true selects TRANSACTION_RESULT_EVENT_OLD, false the
            // current action, never both.
            if (legacyAction) {
                intent.setAction(TRANSACTION_RESULT_EVENT_OLD);
            } else {
                intent.setAction(TRANSACTION_RESULT_EVENT);
            }
            context.sendBroadcast(intent);
        }

    }


    /**
     * Transaction status
     *
     * @param context
     * @param result
     * @param status
     */
    @Override
    public void sendTransactionStatus(Context context, String result, int status) {
        Intent intent = new Intent();
        intent.setAction(TRANSACTION_STATUS_EVENT);

        // "StatusEvent" and "StatusEnum" are literal keys not declared in IMessages, so receivers
        // must use these exact strings.
        intent.putExtra("StatusEvent", result);
        intent.putExtra("StatusEnum", status);
        Log.i(TAG, "Send Transaction Status");
        context.sendBroadcast(intent);
    }

    /**
     * User request
     *
     * @param context
     * @param delete
     * @param id
     * @param name
     * @param password
     * @param admin
     */
    @Override
    public void sendUserRequest(Context context, boolean delete, String id, String name, String password, boolean admin) {
        Intent intent = new Intent();
        intent.setAction(IMessages.USER_ADMIN_EVENT);


        // Both flags are always written, even when false, so receivers can read them without a
        // default.
        intent.putExtra(IMessages.USER_SUPERVISOR, admin);
        intent.putExtra(IMessages.USER_DELETE, delete);


        // Null or empty values leave the extra out, so an id of "" arrives as a missing USER_ID
        // rather than an empty string; the same holds for name and password.
        if (id != null && id.length() > 0) {
            intent.putExtra(IMessages.USER_ID, id);
        }

        if (name != null && name.length() > 0) {
            intent.putExtra(IMessages.USER_NAME, name);
        }

        if (password != null && password.length() > 0) {
            intent.putExtra(IMessages.USER_PASSWORD_ID, password);
        }

        Log.i(TAG, "Send User Request");
        // Only the payment app may read the password it carries
        intent.setPackage("com.brivaro.positive");

        context.sendBroadcast(intent);
    }

}
