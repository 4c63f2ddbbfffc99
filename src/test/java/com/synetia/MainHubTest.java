/*
 * Tests the main hub screen after sign-in: which buttons each user sees, that each button starts
 * its own screen, and the send-to-till action against a running and a stopped server.
 * CardBridgeService's registeredSerial and connected are static fields that the hub reads. The
 * test that sets them therefore resets them in a finally block, so they cannot leak into later
 * tests.
 */
package com.synetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.synetia.activity.DbOperationsActivity;
import com.synetia.activity.DsmActivity;
import com.synetia.activity.MainActivity;
import com.synetia.activity.PinpadFunctionsActivity;
import com.synetia.activity.ProductListActivity;
import com.synetia.activity.ReportActivity;
import com.synetia.activity.ScanBarcodeActivity;
import com.synetia.activity.SetupActivity;
import com.synetia.sb.R;
import com.synetia.service.CardBridgeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.pulsar.PulsarServer;

/** The main hub and send to till. */
@RunWith(RobolectricTestRunner.class)
public class MainHubTest {

    @Test
    public void eachHubButtonOpensItsScreen() {
        PulsarServer server = TestSupport.startServer("pulsar");
        LoginTest.installPositive();
        MainActivity main = (MainActivity) TestSupport.signIn("supervisor", "super1");
        // buttons and screens are matched by index, and both report buttons open ReportActivity.
        int[] buttons = {R.id.scanButton, R.id.printReportButton, R.id.printReportOnRecPr, R.id.setupButton,
                R.id.dbOperationsButton, R.id.fruitAndVegsButton, R.id.dsmButton, R.id.pinpadButton};
        Class<?>[] screens = {ScanBarcodeActivity.class, ReportActivity.class, ReportActivity.class, SetupActivity.class,
                DbOperationsActivity.class, ProductListActivity.class, DsmActivity.class, PinpadFunctionsActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            View button = main.findViewById(buttons[i]);
            // isShown also requires every parent to be visible, so a button hidden for this user
            // fails here.
            assertTrue(button.isShown());
            button.performClick();
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // Only the fruit and veg button sets FROM_MAIN_ACTIVITY to true; every other screen
            // must carry false or no extra at all.
            assertEquals(buttons[i] == R.id.fruitAndVegsButton, started.getBooleanExtra("FROM_MAIN_ACTIVITY", false));
        }
        server.stop();
    }

    @Test
    public void hubHidesWhatTheUserMayNotUseAndShowsTheCardBridge() {
        // Cleared first so no serial from an earlier test is registered when the printer user's
        // hub is built.
        CardBridgeService.registeredSerial = null;
        PulsarServer server = TestSupport.startServer("pulsar");
        MainActivity printer = (MainActivity) TestSupport.signIn("printer", "printer1");
        for (View hidden : new View[] {printer.sendToServerButton, printer.dbOperationsButton, printer.dsmButton,
                printer.pinpadButton, printer.cardBridgeStatus}) {
            assertEquals(View.GONE, hidden.getVisibility());
        }
        CardBridgeService.registeredSerial = "SN-42";
        CardBridgeService.connected = true;
        try {
            MainActivity manager = (MainActivity) TestSupport.signIn("manager", "manager1");
            assertTrue(manager.sendToServerButton.isShown());
            assertTrue(manager.dbOperationsButton.isShown());
            assertTrue(manager.cardBridgeStatus.isShown());
            // The status line joins the serial and the connection state with two spaces and a
            // bullet.
            assertEquals("Serial: SN-42  •  Connected", manager.cardBridgeStatus.getText().toString());
        } finally {
            CardBridgeService.registeredSerial = null;
            CardBridgeService.connected = false;
        }
        server.stop();
    }

    @Test
    public void sendToTillReachesTheServerOrShowsTheError() {
        PulsarServer server = TestSupport.startServer("pulsar");
        MainActivity main = (MainActivity) TestSupport.signIn("manager", "manager1");
        main.sendToServerButton.performClick();
        TestSupport.waitUntil(() -> "OPERATION IS SUCCESSFULL".equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one till send arrives, made as user id 1, the signed-in manager.
        assertEquals(1, server.getTillSends().size());
        assertEquals(1L, server.getTillSends().get(0).get("userId").getAsLong());

        server.stop();
        // With the server stopped, the send fails and shows an alert dialog with the connection
        // error instead of the toast.
        main.sendToServerButton.performClick();
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Failed to connect"));
    }
}
