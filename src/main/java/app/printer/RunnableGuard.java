package app.printer;

import android.util.Log;

/**
 * Small guard Runnable wrapper. Executes the provided runnable and logs
 * throwables so background tasks don't crash the app.
 */
public final class RunnableGuard implements Runnable {
    public final Runnable task;
    public RunnableGuard(Runnable t) { this.task = t; }
    @Override
    public void run() {
        try {
            // Catching Throwable keeps a failing task away from the thread's uncaught-exception
            // handler; the failure is only logged.
            task.run();
        } catch (Throwable t) {
            try { Log.e("PulsarMobile", "ErrorReportToServer:backgroundTask", t); } catch (Throwable ignore) {}
        }
    }
}
