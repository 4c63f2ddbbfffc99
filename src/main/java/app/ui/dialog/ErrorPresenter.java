/*
 * Shows error dialogs on an activity and sends error reports, keeping at most one recorded dialog
 * per activity. dialogsByActivity maps each activity to a weak reference to its current dialog.
 * Both showing paths dismiss that dialog before recording and showing a new one, so a newer error
 * replaces an older one. Each show checks canShow both before and inside the UI-thread runnable.
 * When the activity cannot show a dialog, showError falls back to a toast and reportError shows
 * nothing after sending its report.
 */
package app.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

public class ErrorPresenter {

    /**
     * With weak keys and weak values, this map keeps neither a closed activity nor a dropped
     * dialog alive.
     */
    public static final WeakHashMap<Activity, WeakReference<AlertDialog>> dialogsByActivity = new WeakHashMap<>();
    public final WeakReference<Activity> activityRef;

    public ErrorPresenter(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    public static ErrorPresenter forContext(Context ctx) {
        // Any non-Activity context, such as an application context, gives a presenter with a null
        // activity, so showError takes its toast path.
        return new ErrorPresenter(ctx instanceof Activity ? (Activity) ctx : null);
    }

    public static boolean canShow(Activity a) {
        if (a == null) return false;
        if (a.isFinishing()) return false;
        if (a.isDestroyed()) return false;
        return true;
    }

    public static void dismissDialog(Activity a) {
        if (a == null) return;
        try {
            WeakReference<AlertDialog> wr = dialogsByActivity.get(a);
            AlertDialog d = wr != null ? wr.get() : null;
            if (d != null && d.isShowing()) {
                d.dismiss();
            }
        } catch (Throwable ignored) {
        }
    }

    public static void runOnUiThread(Activity a, Runnable r) {
        if (a == null) return;
        // On the main thread the runnable runs at once and synchronously; from any other thread it
        // is posted to the activity's UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            a.runOnUiThread(r);
        }
    }

    public void showError(String message) {
        final Activity activity = this.activityRef.get();
        if (!canShow(activity)) {
            try {
                android.content.Context ctx = activity != null ? activity.getApplicationContext() : null;
                // This uses the application context. When the activity is null, that context is
                // null and any exception from makeText is swallowed.
                android.widget.Toast.makeText(ctx, message, android.widget.Toast.LENGTH_LONG).show();
            } catch (Throwable ignored) {}
            return;
        }

        runOnUiThread(activity, () -> {
            // The activity is read and checked again because a posted runnable may run after the
            // activity has started finishing.
            Activity a = activityRef.get();
            if (!canShow(a)) return;

            try { dismissDialog(a); } catch (Throwable ignored) {}

            try {
                AlertDialog dialog = new AlertDialog.Builder(a)
                        .setTitle("Error!")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(message)
                        .setOnDismissListener(d -> {
                            // Only this dialog's own entry: a later dialog may already be recorded.
                            try { WeakReference<AlertDialog> cur = dialogsByActivity.get(a); if (cur != null && cur.get() == d) dialogsByActivity.remove(a); } catch (Throwable ignored) {}
                        })
                        .setPositiveButton(android.R.string.ok, (dialog1, which) -> { })
                        .create();

                // It is recorded so that a later showError, reportError or dismissDialog call for
                // this activity can dismiss it.
                dialogsByActivity.put(a, new WeakReference<>(dialog));
                dialog.show();
            } catch (Throwable ignored) {
            }
        });
    }

    public static void reportError(final Activity activity, final String message, final Throwable throwable, final String source, final Map<String, String> extraContext) {
        ErrorPresenter presenter = new ErrorPresenter(activity);
        try {
            android.content.Context sysCtx = null;
            try {
                Activity act = presenter.activityRef.get();
                sysCtx = act != null ? act.getApplicationContext() : null;
            } catch (Throwable ignored) {}

            java.util.HashMap<String, String> ctx = new java.util.HashMap<>();
            // A null extraContext or source throws inside this outer try. It is swallowed, so the
            // report is skipped but the dialog below is still shown.
            ctx.putAll(extraContext);
            try {
                // Values the caller supplies for screen, thread and isMain win; each default is
                // added only when its key is absent.
                if (!ctx.containsKey("screen")) {
                    Activity a = presenter.activityRef.get();
                    ctx.put("screen", a != null ? a.getClass().getSimpleName() : "<unknown>");
                }
            } catch (Throwable ignored) {}
            try {
                Thread cur = Thread.currentThread();
                if (!ctx.containsKey("thread")) ctx.put("thread", cur != null ? cur.getName() : "<unknown>");
            } catch (Throwable ignored) {}
            try {
                if (!ctx.containsKey("isMain")) ctx.put("isMain", String.valueOf(android.os.Looper.myLooper() == android.os.Looper.getMainLooper()));
            } catch (Throwable ignored) {}

            // A blank source such as "  " trims to empty and is replaced by "ui_dialog". sysCtx is
            // null here when the activity is gone.
            app.printer.ErrorReporter.forceReportError(
                    sysCtx,
                    throwable,
                    !source.trim().isEmpty() ? source : "ui_dialog",
                    ctx
            );
        } catch (Throwable ignored) {}

        // The report is sent first, and it is sent whether or not a dialog can then be shown.
        Activity current = presenter.activityRef.get();
        if (canShow(current)) {
            runOnUiThread(current, () -> {
                Activity a = presenter.activityRef.get();
                if (!canShow(a)) return;

                // Recorded like showError's dialog, so stop and destroy can dismiss it.
                try { dismissDialog(a); } catch (Throwable ignored) {}
                AlertDialog.Builder builder = new AlertDialog.Builder(a)
                        .setTitle("Error!")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        });

                try {
                    AlertDialog dialog = builder.create();
                    // It is recorded before show, as in showError, so the next error dialog on
                    // this activity replaces it.
                    dialogsByActivity.put(a, new WeakReference<>(dialog));
                    dialog.show();
                } catch (Throwable ignored) {
                }
            });
        }
    }
}
