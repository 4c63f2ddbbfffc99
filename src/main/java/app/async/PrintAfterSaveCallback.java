/*
 * Printer-manager callback used after a product save. Once the printer is ready, it prints a label
 * for the task's product; when printer setup fails, it reports the failure and shows an error
 * dialog. Every report, dialog and print call is wrapped so no exception leaves the callback.
 */
package app.async;

import app.printer.ErrorReporter;
import app.printer.PrinterManager;
import app.ui.ProductActivity;
import app.ui.dialog.ErrorPresenter;

import java.util.HashMap;

public class PrintAfterSaveCallback implements PrinterManager.PrintCallback {

        /**
         * The product is read from the task only when onSuccess runs, so it reflects the value the
         * save assigned back to the task.
         */
        public final ProductSaveTask task;
        public final ProductActivity activity;

        public PrintAfterSaveCallback(ProductSaveTask task, ProductActivity activity) {
            this.task = task;
            this.activity = activity;
        }

        @Override
        public void onError(Throwable ex) {
            try {
                HashMap<String, String> ctx = new HashMap<>();
                ctx.put("action", "printer_init_failed");
                Exception trapped = ex instanceof Exception ? (Exception) ex : new Exception(ex);
                ErrorReporter.forceReportError(activity.getApplicationContext(), trapped, "print", ctx);
            } catch (Throwable ignored) {
            }
            try {
                // A message-less error falls back to the class name; for example, an IOException
                // without text shows "Printer init failed: IOException".
                ErrorPresenter.forContext(activity).showError("Printer init failed: " + (ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage()));
            } catch (Throwable ignored) {
            }
        }

        @Override
        public void onSuccess(PrinterManager pm) {
            try {
                pm.printProductLabel(task.product, activity.getApplicationContext());
            } catch (Throwable ex) {
                try {
                    HashMap<String, String> ctx = new HashMap<>();
                    ctx.put("action", "print_after_save_async");
                    ErrorReporter.forceReportError(activity.getApplicationContext(), ex, "print", ctx);
                } catch (Throwable ignored) {
                }
            }
        }
    }
