/*
 * Exercises the report screen opened from Main: its report list, pending label counts and label
 * types, printing a chosen report or a receipt, resetting print status and showing server errors.
 * openReports signs in, presses a Main button and waits until the report spinner holds four
 * entries and the pending label has text, since both arrive from the server in the background.
 * Requests are checked through what the server recorded (getReportPrints, getReceiptPrints,
 * getPrintStatusResets) and outcomes through the latest toast or alert dialog. Each test starts
 * and stops its own server, and one stops it early to force a connection failure.
 */
package com.synetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.synetia.activity.ReportActivity;
import com.synetia.activity.ResetPrintStatusActivity;
import com.synetia.sb.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import pulsar.codes.LabelType;
import stubs.pulsar.PulsarServer;

/** The report screen, opened from Main, against the Pulsar stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    /** Signs in as the manager and presses the given button of Main; waits for the report list. */
    static ReportActivity openReports(int mainButton) {
        Activity main = TestSupport.signIn("manager", "manager1");
        main.findViewById(mainButton).performClick();
        ReportActivity report = (ReportActivity) TestSupport.next(main);
        // Four entries are the "Select One" placeholder and three reports; the pending label is
        // filled by a separate load, so both conditions must hold before the screen is usable.
        TestSupport.waitUntil(() -> report.reportSpinner.getCount() == 4
                && ((TextView) report.findViewById(R.id.pendingReportsLabel)).length() > 0);
        return report;
    }

    @Test
    public void reportScreenShowsReportsPendingCountsAndLabelTypes() {
        PulsarServer server = TestSupport.startServer("pulsar");
        ReportActivity report = openReports(R.id.printReportButton);
        assertEquals("Select One", report.reportSpinner.getItemAtPosition(0).toString());
        assertEquals("Shelf Edge Labels", report.reportSpinner.getItemAtPosition(1).toString());
        // seed: one pending product without a barcode, one with
        assertEquals("nonBCode:1,BCode:1", ((TextView) report.findViewById(R.id.pendingReportsLabel)).getText().toString());
        // The label type spinner has one entry per LabelType constant.
        assertEquals(LabelType.values().length, ((Spinner) report.findViewById(R.id.reportTypeSpinner)).getCount());
        server.stop();
    }

    @Test
    public void printBeforeTheReportListLoadsAsksForOne() {
        PulsarServer server = TestSupport.startServer("pulsar");
        Activity main = TestSupport.signIn("manager", "manager1");
        // the report list's load is held back until after the tap
        PausedExecutorService loads = new PausedExecutorService();
        // With the executor paused the report list never loads, so the print tap meets an empty
        // spinner and must ask for a report.
        ShadowPausedAsyncTask.overrideExecutor(loads);
        main.findViewById(R.id.printReportButton).performClick();
        ReportActivity report = (ReportActivity) TestSupport.next(main);
        report.printReportButton.performClick();
        assertEquals("Please Select a Report", ShadowToast.getTextOfLatestToast());
        // Running the held loads before stopping the server lets them finish against a live
        // server.
        loads.runAll();
        server.stop();
    }

    @Test
    public void printReportSendsTheChosenReportOrAsksForOne() {
        PulsarServer server = TestSupport.startServer("pulsar");
        ReportActivity report = openReports(R.id.printReportButton);
        // Tapping print while the placeholder is selected sends nothing and only shows the toast.
        report.printReportButton.performClick();
        assertEquals("Please Select a Report", ShadowToast.getTextOfLatestToast());

        // Position 2 is the second report after the placeholder, which the server records with
        // reportId 2 and userId 1.
        report.reportSpinner.setSelection(2);
        report.printReportButton.performClick();
        // The success toast appears only after the server answers, so waiting for it also waits
        // for the recorded print.
        TestSupport.waitUntil(() -> "OPERATION IS SUCCESSFULL".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.getReportPrints().size());
        assertEquals(2, server.getReportPrints().get(0).get("reportId").getAsLong());
        assertEquals(1, server.getReportPrints().get(0).get("userId").getAsLong());
        server.stop();
    }

    @Test
    public void printOnReceiptPrinterFromMainThroughReport() {
        PulsarServer server = TestSupport.startServer("pulsar");
        // The receipt printer button on Main opens the same ReportActivity, through which the
        // receipt print is sent.
        ReportActivity report = openReports(R.id.printReportOnRecPr);
        report.printOnRecPrButton.performClick();
        TestSupport.waitUntil(() -> server.getReceiptPrints().size() == 1
                && "OPERATION IS SUCCESSFULL".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.getReceiptPrints().get(0).get("userId").getAsLong());
        server.stop();
    }

    @Test
    public void resetPrintStatusDirectlyOnSynetia() {
        PulsarServer server = TestSupport.startServer("synetia");
        ReportActivity report = openReports(R.id.printReportButton);
        // On a "synetia" server the reset button sends the reset itself and closes the report
        // screen, whereas the "pulsar" case below opens a separate reset screen first.
        report.resetReportStatusButton.performClick();
        TestSupport.waitUntil(report::isFinishing);
        assertEquals("OPERATION IS SUCCESSFULL", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.getPrintStatusResets().get(0).get("userId").getAsLong());
        server.stop();
    }

    @Test
    public void resetPrintStatusThroughItsScreenOtherwise() {
        PulsarServer server = TestSupport.startServer("pulsar");
        ReportActivity report = openReports(R.id.printReportButton);
        ((Spinner) report.findViewById(R.id.reportTypeSpinner)).setSelection(LabelType.STOCK_ACTIVITY.ordinal());
        report.resetReportStatusButton.performClick();
        ResetPrintStatusActivity reset = (ResetPrintStatusActivity) TestSupport.next(report);
        assertEquals(LabelType.STOCK_ACTIVITY, reset.reportType);
        assertEquals(View.GONE, reset.resetPrintStatusCheckbox.getVisibility());
        // Opening the reset screen sends nothing; the reset is recorded only after that screen's
        // own button is pressed.
        assertTrue(server.getPrintStatusResets().isEmpty());
        reset.findViewById(R.id.resetPrintStatusBtn).performClick();
        TestSupport.waitUntil(reset::isFinishing);
        assertEquals(1, server.getPrintStatusResets().get(0).get("userId").getAsLong());
        server.stop();
    }

    @Test
    public void serverErrorIsShownInADialog() {
        PulsarServer server = TestSupport.startServer("pulsar");
        ReportActivity report = openReports(R.id.printReportButton);
        // Stopping the server after the lists have loaded makes the print request itself fail to
        // connect.
        server.stop();
        report.reportSpinner.setSelection(1);
        report.printReportButton.performClick();
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Failed to connect"));
        // The recorded lists can still be read after stopping, and an empty one shows no print
        // reached the server.
        assertTrue(server.getReportPrints().isEmpty());
    }
}
