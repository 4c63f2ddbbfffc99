/*
 * Process-wide holder, reached through the static instance, that lazily creates and then reuses
 * one each of the form helper, reference cache, configuration store, result handler and text
 * validator. It also holds the printer manager. initPrinter creates that manager if needed and
 * opens the printer on the manager's handler thread, relaying the outcome to the caller's
 * callback. destroyPrinter closes the printer, stops that thread and drops the manager, so the
 * next initPrinter builds a fresh one.
 */
package app.reference;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.epson.eposprint.EposException;

import app.printer.PrinterManager;
import pulsar.product.form.ProductFormHelper;

public class DataManager {
    public static DataManager instance = new DataManager();

    public static DataManager getInstance() {
        return instance;
    }

    public ProductFormHelper supportHelper;
    public PrinterManager printerService;
    public ReferenceEntityHolder entityHolder;
    public ConfigurationStore configStore;
    public TextValidator textValidator;
    public ServiceResultHandler activityHelper;

    public ProductFormHelper getSupportHelper() {
        if (supportHelper == null)
            supportHelper = new ProductFormHelper();
        return supportHelper;
    }

    public void initPrinter(Context context, PrinterManager.PrintCallback printCallback){
        if(printerService == null)
            printerService = new PrinterManager();
        PrinterManager printer = printerService;
        // The application context is passed on, so the printer connection holds no reference to
        // the calling activity.
        Context appContext = context.getApplicationContext();
        // The wrapper lets the caller pass a null callback: results are then dropped instead of
        // raising a NullPointerException on the printer thread.
        PrinterManager.PrintCallback callback = new PrinterManager.PrintCallback() {
            @Override
            public void onError(Throwable throwable) {
                if (printCallback != null) {
                    printCallback.onError(throwable);
                }
            }

            @Override
            public void onSuccess(PrinterManager printerController) {
                if (printCallback != null) {
                    printCallback.onSuccess(printerController);
                }
            }
        };
        // connect on the printer's own handler thread
        printer.printerHandler.post(() -> printer.openPrinter(appContext, callback));
    }

    /**
     * Builds every helper not built yet; helpers already handed out stay the same objects.
     */
    public void initialise() {
        getSupportHelper();
        getEntityHolder();
        getConfigStore();
        getActivityHelper();
        getTextValidator();
    }

    public ReferenceEntityHolder getEntityHolder() {
        if (entityHolder == null)
            entityHolder = new ReferenceEntityHolder();
        return entityHolder;
    }

    public ConfigurationStore getConfigStore() {
        if (configStore == null)
            configStore = new ConfigurationStore();
        return configStore;
    }
    /**
     * The one stored handler is returned as whatever activity type the caller asks for. The type
     * argument is unchecked and is not stored.
     */
    public <TActivity extends Activity> ServiceResultHandler<TActivity> getActivityHelper() {
        if (activityHelper == null)
            activityHelper = new ServiceResultHandler<>();
        return activityHelper;
    }

    public TextValidator getTextValidator() {
        if (textValidator == null)
            textValidator = new TextValidator();
        return textValidator;
    }

    // cleanup printer connection
    public void destroyPrinter() {
        PrinterManager printer = printerService;
        if (printer != null) {
            try {
                if (printer.printer != null) {
                    printer.printer.closePrinter();
                }
            } catch (EposException e) {
                Log.e("PulsarMobile", "destroyPrinter:  EXP " + e.getMessage());
            } finally {
                // printerReady is cleared and the thread is stopped in finally, so a failed close
                // still leaves the manager marked not ready. quitSafely lets messages already due
                // run first.
                printer.printerReady = false;
                try {
                    if (printer.printerThread != null) {
                        printer.printerThread.quitSafely();
                    }
                } catch (Throwable ignore) {
                }
            }
            printerService = null;
        }
    }

}
