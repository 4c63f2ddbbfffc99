/*
 * Carries a snapshot of the test-print inputs from the thread that builds it to the thread that
 * runs it. There, run calls SetupActivity.printTestPage with the values in the same order. Every
 * field is final and set once in the constructor, so the running thread sees exactly the values
 * captured at construction.
 */
package app.ui;

import android.os.Handler;
import android.os.HandlerThread;

import com.synetia.activity.SetupActivity;

/**
 * Runs SetupActivity's test print on the test-print thread with the values gathered on the UI
 * thread.
 */
public final class TestPrintTask implements Runnable {
    public final SetupActivity activity;
    public final String header;
    /**
     * The constructor stores the nine sample arrays as given, without copying them here, so later
     * changes to an array by its owner would show through.
     */
    public final byte[] sample1, sample2, sample3, sample4, sample5, sample6, sample7, sample8, sample9;
    public final String address;
    /**
     * handler and handlerThread are only handed on to printTestPage with the rest; this class does
     * nothing else with them.
     */
    public final Handler handler;
    public final HandlerThread handlerThread;
    public final boolean paxPrinter;

    public TestPrintTask(SetupActivity activity, String header,
                         byte[] sample1, byte[] sample2, byte[] sample3, byte[] sample4,
                         byte[] sample5, byte[] sample6, byte[] sample7, byte[] sample8,
                         byte[] sample9,
                         String address, Handler handler, HandlerThread handlerThread, boolean paxPrinter) {
        this.activity = activity;
        this.header = header;
        this.sample1 = sample1;
        this.sample2 = sample2;
        this.sample3 = sample3;
        this.sample4 = sample4;
        this.sample5 = sample5;
        this.sample6 = sample6;
        this.sample7 = sample7;
        this.sample8 = sample8;
        this.sample9 = sample9;
        this.address = address;
        this.handler = handler;
        this.handlerThread = handlerThread;
        this.paxPrinter = paxPrinter;
    }

    @Override
    public void run() {
        activity.printTestPage(header, sample1, sample2, sample3, sample4, sample5, sample6,
                sample7, sample8, sample9, address, handler, handlerThread, paxPrinter);
    }
}
