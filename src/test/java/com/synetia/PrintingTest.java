package com.synetia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;

import com.synetia.activity.DsmActivity;
import com.synetia.activity.PinpadSalesActivity;
import com.synetia.activity.ScanBarcodeActivity;
import com.synetia.activity.SetupActivity;
import com.synetia.plugin.data.domain.dvo.ConfigurationDto;
import com.synetia.plugin.data.domain.entity.ProductEntity;
import com.synetia.sb.R;

import app.printer.PrinterManager;
import app.printer2.BluetoothPrinter;
import app.reference.DataManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.pulsar.PulsarServer;

/** Printer setup, test print, label printing after a save, and receipts from DSM and the pinpad. */
@RunWith(RobolectricTestRunner.class)
public class PrintingTest {

    static final String PRINTER = "00:11:22:33:44:55";

    static SetupActivity openSetup() {
        Activity main = TestSupport.signIn("manager", "manager1");
        main.findViewById(R.id.setupButton).performClick();
        return (SetupActivity) TestSupport.next(main);
    }

    @Test
    public void setupSavesPrinterConfiguration() {
        PulsarServer server = TestSupport.startServer("pulsar");
        SetupActivity setup = openSetup();
        // a Bluetooth printer needs an address: the screen refuses an empty one and stays open
        setup.printerTypeSpinner.setSelection(2);
        TestSupport.waitUntil(() -> "Bluetooth Printer".equals(setup.selectedPrinterType));
        setup.printerAddressEdit.setText("");
        setup.confPrinterSetupButton.performClick();
        assertTrue(setup.printerAddressEdit.getError().toString().contains("cannot be empty"));
        assertFalse(setup.isFinishing());

        setup.printerTypeSpinner.setSelection(4);
        TestSupport.waitUntil(() -> "Inner Printer".equals(setup.selectedPrinterType));
        setup.enableMobilePrinterSwitch.setChecked(true);
        setup.receiptCharsPerLineEdit.setText("42");
        setup.lineQuantityEdit.setText("5");
        setup.titleEdit.setText("Corner Shop");
        setup.bigPricePrintoutBox.setChecked(false);
        setup.confPrinterSetupButton.performClick();
        assertTrue(setup.isFinishing());

        ConfigurationDto saved = DataManager.instance.getConfigStore().loadConfiguration(setup);
        assertEquals("INNER_PRINTER", saved.getPrinterModel());
        assertEquals("Inner Printer", saved.getPrinterDeviceType());
        assertEquals("", saved.getPrinterAddress());
        assertTrue(saved.isMobilePrinterOn());
        assertEquals(42, saved.getReceiptCharsPerLine());
        assertEquals(576, saved.getPrinterDotWidth());
        assertEquals("5", saved.getLineQuantityOnPrinter());
        assertEquals("Corner Shop", saved.getTitle());
        assertFalse(saved.isBigPricePrintout());
        assertEquals("127.0.0.1", saved.getIp());
        server.stop();
    }

    @Test
    public void testPrintRunsItsTask() {
        PulsarServer server = TestSupport.startServer("pulsar");
        SetupActivity setup = openSetup();
        setup.printerTypeSpinner.setSelection(4);
        TestSupport.waitUntil(() -> "Inner Printer".equals(setup.selectedPrinterType));
        setup.testPrintButton.performClick();
        assertEquals("Printing...", setup.testPrintButton.getText().toString());
        // the task runs printTestPage, which stops at the page's hidden charset name
        TestSupport.waitUntil(() -> setup.testPrintButton.isEnabled());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Test print failed"));
        server.stop();
    }

    /** A bonded Bluetooth printer (Robolectric's shadow adapter and socket) stored as the app's printer. */
    static void bluetoothPrinterStored() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(ShadowBluetoothDevice.newInstance(PRINTER)));
        BluetoothPrinter.socket = null;
        // the setup screen's address check stops at its hidden pattern, so the printer is stored
        ConfigurationDto cfg = DataManager.instance.getConfigStore().loadConfiguration(TestSupport.app());
        cfg.setMobilePrinterOn(true);
        cfg.setPrinterModel("GENERIC_BLUETOOTH");
        cfg.setPrinterAddress(PRINTER);
        DataManager.instance.getConfigStore().saveConfiguration(TestSupport.app(), cfg);
    }

    /** Reads what the printer's socket was sent until at least size bytes have come. */
    static byte[] printed(int size) {
        TestSupport.waitUntil(() -> BluetoothPrinter.socket != null);
        InputStream sink = shadowOf(BluetoothPrinter.socket).getOutputStreamSink();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        TestSupport.waitUntil(() -> {
            try {
                while (sink.available() > 0) printed.write(sink.read());
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            return printed.size() >= size;
        });
        return printed.toByteArray();
    }

    @Test
    public void labelAfterSaveReachesBluetoothPrinter() {
        PulsarServer server = TestSupport.startServer("pulsar");
        bluetoothPrinterStored();
        ScanBarcodeActivity scan = ProductFormTest.openScanScreen();
        ProductFormTest.lookUp(scan, "8410188012344");
        assertEquals("Olive Oil 500ml", scan.nameField.getText().toString());
        scan.saveAndCloseButton.performClick();

        byte[] label = printed(2 + 8 + 48 * 280 + 3);
        // ESC @, then a GS v 0 raster of the 384-dot shelf-edge label, then the cut
        assertArrayEquals(new byte[]{0x1B, 0x40, 0x1D, 0x76, 0x30, 0, 48, 0, (byte) 280, 1},
                Arrays.copyOf(label, 10));
        assertArrayEquals(new byte[]{0x1D, 0x56, 0}, Arrays.copyOfRange(label, label.length - 3, label.length));
        server.stop();
    }

    @Test
    public void receiptsReachConfiguredPrinterOrSayWhyNot() {
        PulsarServer server = TestSupport.startServer("pulsar");
        bluetoothPrinterStored();
        DsmActivity dsm = (DsmActivity) TestSupport.signIn("seller", "seller1");
        DsmActivity.JavascriptBridge page = (DsmActivity.JavascriptBridge) shadowOf(dsm.webView).getJavascriptInterface("Android");
        page.printReceipt("Sale 1\nTotal 4.50\n");
        byte[] receipt = printed(8 + 18 + 6);
        assertEquals("\u001b@\u001ba\u0000\u001b!\u0000Sale 1\nTotal 4.50\n\n\n\n\u001dV\u0000",
                new String(receipt, StandardCharsets.UTF_8));
        TestSupport.waitUntil(() -> "Receipt sent to printer".equals(ShadowToast.getTextOfLatestToast()));

        // Bluetooth off: the pinpad's card receipt, printed from a plain thread, fails and says why
        BluetoothPrinter.disconnect(dsm);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        PinpadSalesActivity pinpad = Robolectric.buildActivity(PinpadSalesActivity.class).setup().get();
        Bundle result = new Bundle();
        result.putString("CardholderReceipt", "SALE");
        ShadowAlertDialog.reset();
        pinpad.printReceipt(result);
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Print failed: Could not connect to printer",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        server.stop();
    }

    @Test
    public void unitLabelOfAProductWithoutAUnitIsBuilt() {
        ConfigurationDto cfg = new ConfigurationDto();
        cfg.setPrinterModel("");
        cfg.setPrinterAddress("TCP:192.0.2.1");
        cfg.setPrinterDeviceType("Epson");
        cfg.setBigPricePrintout(false);
        cfg.setPrintUnitAndQuantity(true);
        DataManager.instance.getEntityHolder().configuration = cfg;
        ProductEntity flour = new ProductEntity();
        flour.setName("Flour");
        flour.setBarcode("2000000000039");
        flour.setPrice(new BigDecimal("1.20"));
        flour.setQuantityPerUnit(new BigDecimal("2"));
        new PrinterManager().printProductLabel(flour, TestSupport.app());
    }

    @Test
    public void droppedBluetoothLinkIsReleasedOnDisconnect() {
        // its stream can't be closed, the socket still is and is let go
        BluetoothSocket dropped = Shadow.newInstanceOf(BluetoothSocket.class);
        shadowOf(dropped).setOutputStream(new PipedOutputStream() {
            @Override
            public void close() throws IOException {
                throw new IOException("link down");
            }
        });
        BluetoothPrinter.socket = dropped;
        BluetoothPrinter.disconnect(TestSupport.app());
        assertNull(BluetoothPrinter.socket);
        assertEquals("CLOSED", String.valueOf((Object) ReflectionHelpers.getField(shadowOf(dropped), "state")));
    }
}
