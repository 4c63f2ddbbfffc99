/*
 * Drives the pinpad screens the way a user would, by clicking views by id on each window's decor
 * view, and checks the results in three places: the dialogs the screens raise, the requests
 * recorded by PositiveDevice.positive, and the static state PinpadSalesActivity shares across
 * screens (activeOperation as the terminal lock, receiptQueue for result bundles). PositiveDevice
 * is the configured application, so every test starts with that shared state cleared and the
 * payment app already installed. The keypad tests, refund and report tests, busy-lock test,
 * pairing test and menu test run independently, but within a test the order of presses matters
 * because each waits for the previous operation to release the lock.
 */
package com.synetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.brivaro.libpositive.events.PositiveTransEvent;
import com.synetia.activity.LoginActivity;
import com.synetia.activity.ManualSaleActivity;
import com.synetia.activity.PairingActivity;
import com.synetia.activity.PinpadFunctionsActivity;
import com.synetia.activity.PinpadSalesActivity;
import com.synetia.sb.R;
import com.synetia.service.CardBridgeService;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import stubs.pulsar.PulsarServer;
import stubs.relay.RelayServer;

/** Pinpad keypad sale, pinpad functions, pairing and the pinpad menu. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PositiveDevice.class)
public class PinpadTest {

    /**
     * Clicks the ids in the order given, so a key sequence such as 1, 2, 5, 0 builds the amount
     * digit by digit; an id that is absent from the screen makes findViewById return null and the
     * click throws.
     */
    private static void press(View screen, int... ids) {
        for (int id : ids) screen.findViewById(id).performClick();
    }

    /** Waits for the next dialog the screen shows. */
    private static AlertDialog dialog() {
        // Polls rather than reading once, because results arrive from background work and the
        // dialog may not exist yet when the click returns.
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clearing the latest dialog after taking it makes the next dialog() call wait for a new
        // one; without it, a second call would at once return this same dialog.
        ShadowAlertDialog.reset();
        return dialog;
    }

    @Test
    public void keypadSaleShowsReceiptAndPrints() {
        PulsarServer server = TestSupport.startServer("pulsar");
        PrintingTest.bluetoothPrinterStored();
        PinpadSalesActivity pinpad = Robolectric.buildActivity(PinpadSalesActivity.class).setup().get();
        View screen = pinpad.getWindow().getDecorView();
        // Digits are read as pence, so 1, 2, 5, 0 is 1250 pence, shown as £12.50.
        press(screen, R.id.key1, R.id.key2, R.id.key5, R.id.key0);
        assertEquals("£12.50", pinpad.amountView.getText().toString());
        // Any earlier dialog is dropped so that dialog() below can only pick up the receipt.
        ShadowAlertDialog.reset();
        press(screen, R.id.keyDone);

        AlertDialog receipt = dialog();
        assertEquals("SALE\n£12.50\n\nAPPROVED", shadowOf(receipt).getMessage().toString());
        // The payment request carries the amount in pence, 1250, not the displayed pounds.
        assertEquals(1250, PositiveDevice.positive.requests.get(0).getAmount());
        // The lock is already released by the time the receipt is on screen, so a new sale could
        // start straight away.
        assertNull(PinpadSalesActivity.activeOperation);
        receipt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Blocks until at least 79 bytes have reached the stored Bluetooth printer's socket, then
        // decodes them as UTF-8 so the £ sign compares as text.
        String printed = new String(PrintingTest.printed(79), StandardCharsets.UTF_8);
        assertTrue(printed, printed.contains("CARDHOLDER COPY\nSALE\n£12.50\nAPPROVED\nUTI "));
        server.stop();
    }

    @Test
    public void functionsRunRefundReportsAndManualSale() {
        PinpadFunctionsActivity functions = Robolectric.buildActivity(PinpadFunctionsActivity.class).setup().get();
        View screen = functions.getWindow().getDecorView();
        press(screen, R.id.fnRefund);
        AlertDialog refund = dialog();
        ((EditText) shadowOf(refund).getView()).setText("10.50");
        refund.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> "Refund dispatched: £10.50".equals(functions.resultView.getText().toString()));
        TestSupport.waitUntil(() -> PinpadSalesActivity.activeOperation == null);
        // poll takes the oldest queued result; the refund is queued before any report, so it comes
        // first.
        Bundle refunded = PinpadSalesActivity.receiptQueue.poll();
        assertEquals("REFUND", refunded.getString("TransType"));
        assertEquals(1050, refunded.getLong("Amount"));

        int[] reports = {R.id.fnXReport, R.id.fnZReport, R.id.fnHistory};
        String[] types = {"XReport", "ZReport", "HistoryReport"};
        // The X and Z reports both include the 1050 refund, while the history report that follows
        // the Z report is expected to show 0.
        long[] refundTotals = {1050, 1050, 0};
        for (int i = 0; i < reports.length; i++) {
            press(screen, reports[i]);
            // Only the Z report asks for confirmation, and the test waits for that dialog and
            // presses OK before the report can run.
            if (reports[i] == R.id.fnZReport) dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Each report is awaited before the next is pressed; pressing early would hit the busy
            // lock instead.
            TestSupport.waitUntil(() -> PinpadSalesActivity.activeOperation == null);
            Bundle report = PinpadSalesActivity.receiptQueue.poll();
            assertEquals(types[i], report.getString("ReportType"));
            assertEquals(refundTotals[i], report.getLong("RefundAmount"));
        }

        press(screen, R.id.fnManualSale);
        ManualSaleActivity manual = (ManualSaleActivity) TestSupport.next(functions);
        press(manual.getWindow().getDecorView(), R.id.key5, R.id.key0, R.id.key0, R.id.keyDone);
        String receipt = shadowOf(dialog()).getMessage().toString();
        assertTrue(receipt, receipt.startsWith("CARDHOLDER COPY\nSALE\n£5.00\nAPPROVED"));
        // Index 4 is the fifth request, after the refund and the three reports, so the manual sale
        // is checked on its own request.
        PositiveTransEvent sale = PositiveDevice.positive.requests.get(4);
        assertEquals("SaleAuto", sale.getTransType());
        assertEquals(500, sale.getAmount());
        assertNull(PinpadSalesActivity.activeOperation);
    }

    @Test
    public void terminalRunsOneOperationAtATime() {
        // Holding the payment app keeps the first sale in progress, so the second press finds the
        // terminal busy.
        PositiveDevice.positive.hold();
        PinpadSalesActivity pinpad = Robolectric.buildActivity(PinpadSalesActivity.class).setup().get();
        View screen = pinpad.getWindow().getDecorView();
        // One key, 5, is 5 pence, which the receipt below shows as £0.05.
        press(screen, R.id.key5, R.id.keyDone);
        press(screen, R.id.key7, R.id.keyDone);
        assertEquals("Terminal busy — SALE in progress", shadowOf(dialog()).getMessage().toString());
        PinpadFunctionsActivity functions = Robolectric.buildActivity(PinpadFunctionsActivity.class).setup().get();
        press(functions.getWindow().getDecorView(), R.id.fnXReport);
        // The functions screen reports the same lock as a toast, not a dialog.
        assertEquals("Terminal busy — SALE in progress", ShadowToast.getTextOfLatestToast());

        PositiveDevice.positive.release();
        assertEquals("SALE\n£0.05\n\nAPPROVED", shadowOf(dialog()).getMessage().toString());
        // Only one request was made, so neither the rejected sale nor the X report reached the
        // payment app.
        assertEquals(1, PositiveDevice.positive.requests.size());
        assertNull(PinpadSalesActivity.activeOperation);
    }

    @Test
    public void pairingShowsCodeTillsAndClears() throws Exception {
        RelayServer relay = new RelayServer();
        ServiceController<CardBridgeService> bridge = PositiveDevice.startBridge(relay);
        PairingActivity pairing = Robolectric.buildActivity(PairingActivity.class).setup().get();
        assertEquals("No till is paired yet, so this machine cannot take a payment.", pairing.subLine.getText().toString());
        pairing.pairButton.performClick();
        TestSupport.waitUntil(() -> pairing.pairCodeBox.getVisibility() == View.VISIBLE);
        // The relay accepts the join only with the code the screen displays, and it names the till
        // that the screen then reports.
        assertTrue(relay.join(pairing.pairCodeText.getText().toString(), "Till 1"));
        TestSupport.waitUntil(() -> "Paired with till Till 1".equals(pairing.resultText.getText().toString()));
        assertEquals("1 till is paired to this card machine.", pairing.subLine.getText().toString());
        assertEquals("Pair another till", pairing.pairButton.getText().toString());

        PinpadFunctionsActivity functions = Robolectric.buildActivity(PinpadFunctionsActivity.class).setup().get();
        press(functions.getWindow().getDecorView(), R.id.fnClearPairings);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> "Clearing all pairings...".equals(functions.resultView.getText().toString()));
        TestSupport.waitUntil(() -> pairing.subLine.getText().toString().startsWith("No till is paired"));
        // The UNPAIR_ALL message the relay received must carry this terminal's serial.
        assertEquals(PositiveDevice.SERIAL, relay.last("UNPAIR_ALL", null).get("serial").getAsString());
        // Stops the bridge and relay and resets the shared card-bridge state, so later tests do
        // not see this pairing.
        PositiveDevice.stopBridge(bridge, relay);
    }

    @Test
    public void menuOpensLoginSettingsAndExits() {
        PinpadSalesActivity pinpad = Robolectric.buildActivity(PinpadSalesActivity.class).setup().get();
        pinpad.findViewById(R.id.menuButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        PopupMenu.OnMenuItemClickListener click = shadowOf(popup).getOnMenuItemClickListener();
        // Item 0 is the login entry; the FROM_MENU extra tells the login screen it was opened from
        // here.
        click.onMenuItemClick(menu.getItem(0));
        Intent login = shadowOf(pinpad).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("FROM_MENU", false));
        String[] settings = {Settings.ACTION_WIRELESS_SETTINGS, Settings.ACTION_BLUETOOTH_SETTINGS,
                Settings.ACTION_DATA_ROAMING_SETTINGS, Settings.ACTION_DISPLAY_SETTINGS, Settings.ACTION_BATTERY_SAVER_SETTINGS};
        for (int i = 0; i < settings.length; i++) {
            // Items 1 to 5 map in order to the five system settings actions listed above.
            click.onMenuItemClick(menu.getItem(i + 1));
            assertEquals(settings[i], shadowOf(pinpad).getNextStartedActivity().getAction());
        }
        assertEquals("Exit", menu.getItem(6).getTitle().toString());
        // Item 6, Exit, finishes the pinpad screen.
        click.onMenuItemClick(menu.getItem(6));
        assertTrue(pinpad.isFinishing());
    }
}
