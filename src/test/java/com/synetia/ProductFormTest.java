/*
 * Tests the product form that Main's scan button opens, running it against PulsarServer: a barcode
 * lookup, typed or returned by the camera scanner, fills the form from the server's products, and
 * an unknown barcode starts a new product. The form also works out prices from cost, box quantity,
 * margin and tax rate, generates in-store barcodes, and adds supplier quotation rows to the
 * product. openScanScreen and lookUp are package-level, so other tests use them to reach a filled
 * form. Every step that depends on server data waits for it through TestSupport.waitUntil, because
 * lookups finish in the background after the click or key press returns.
 */
package com.synetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Editable;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.synetia.activity.ScanBarcodeActivity;
import com.synetia.plugin.data.domain.entity.ProductSupplierEntity;
import com.synetia.sb.R;


import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import stubs.pulsar.PulsarServer;

/** The product form opened from Main's scan button. */
@RunWith(RobolectricTestRunner.class)
public class ProductFormTest {

    /** Signs in, presses Main's scan button and waits until every lookup has filled its spinner. */
    static ScanBarcodeActivity openScanScreen() {
        // Signs in as manager, the role the other tests here save and edit products with.
        Activity main = TestSupport.signIn("manager", "manager1");
        main.findViewById(R.id.scanButton).performClick();
        ScanBarcodeActivity scan = (ScanBarcodeActivity) TestSupport.next(main);
        // Spinners fill in the background, one per lookup; the counts include the prompt row at
        // position 0, and waiting on all six keeps later selections from racing the loads.
        TestSupport.waitUntil(() -> scan.departmentSpinner.getCount() == 4 && scan.mixAndMatchSpinner.getCount() == 5
                && scan.supplierSpinner.getCount() == 2 && scan.taxTableSpinner.getCount() == 3
                && scan.countryOfOriginSpinner.getCount() == 4 && scan.productClassSpinner.getCount() == 4);
        // barcodes are typed: the camera, on by default, is switched off
        scan.cameraScannerCheckBox.setChecked(false);
        // The camera is off when this returns, so scanNextButton and typed barcodes use the text
        // field; the camera test switches it back on.
        return scan;
    }

    static void typeBarcode(ScanBarcodeActivity scan, String barcode) {
        // Setting the text alone does not start a lookup.
        scan.barcodeField.setText(barcode);
        // Only the Enter key-down starts the lookup; this helper does not wait, so the server-down
        // case can check the error path itself.
        scan.barcodeField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** Types the barcode and presses Enter; waits until the form is enabled for editing. */
    static void lookUp(ScanBarcodeActivity scan, String barcode) {
        typeBarcode(scan, barcode);
        // Waits for both the loaded product and the enabled save button, so callers can edit and
        // save straight away.
        TestSupport.waitUntil(() -> scan.product != null && scan.saveAndCloseButton.isEnabled());
    }

    /** Waits until the screen opens the scanner (zxing's request 49374) and returns that request. */
    static IntentForResult scanRequest(Activity screen) {
        // A one-element array lets the lambda store what it finds.
        IntentForResult[] found = {null};
        TestSupport.waitUntil(() -> {
            // Each call takes the next started intent off Robolectric's list, so other started
            // activities are skipped and dropped while polling.
            IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
            if (started != null && started.requestCode == 49374) found[0] = started;
            return found[0] != null;
        });
        return found[0];
    }

    static String selected(android.widget.Spinner spinner) {
        // String.valueOf returns "null" when nothing is selected, instead of throwing.
        return String.valueOf(spinner.getSelectedItem());
    }

    @Test
    public void typedBarcodeFillsFormAndUnknownOneStartsNewProduct() {
        PulsarServer server = TestSupport.startServer("pulsar");
        ScanBarcodeActivity scan = openScanScreen();
        assertEquals("Select Department", selected(scan.departmentSpinner));

        // A known barcode fills every field from the server's product row.
        lookUp(scan, "5000112637922");
        assertEquals("Cola 330ml", scan.nameField.getText().toString());
        assertEquals("1.20", scan.priceField.getText().toString());
        assertEquals("24", scan.boxQuantityField.getText().toString());
        assertEquals("48.00", scan.stockField.getText().toString());
        assertEquals("Grocery", selected(scan.departmentSpinner));
        assertEquals("Standard", selected(scan.taxTableSpinner));
        assertEquals("United Kingdom", selected(scan.countryOfOriginSpinner));
        assertEquals("Drink", selected(scan.productClassSpinner));
        // Mix-and-match is filled after the other fields and is waited for, not read at once.
        TestSupport.waitUntil(() -> "Drinks 2 for 50p off".equals(selected(scan.mixAndMatchSpinner)));
        // After a lookup the barcode field is locked until the next scan.
        assertFalse(scan.barcodeField.isEnabled());

        // an unknown barcode opens an empty form for a new product that holds it
        scan.scanNextButton.performClick();
        // An unknown barcode gives a product with no id that already holds the typed barcode.
        lookUp(scan, "4006381333931");
        assertNull(scan.product.getId());
        assertEquals("4006381333931", scan.product.getBarcode());
        assertEquals("4006381333931", scan.barcodeField.getText().toString());
        assertEquals("", scan.nameField.getText().toString());
        assertTrue(scan.nameField.isEnabled());

        // with the server gone the lookup tells so and keeps the barcode for another try
        server.stop();
        scan.scanNextButton.performClick();
        typeBarcode(scan, "5000112637922");
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(ProductSaveTest.dialogMessage().startsWith("Server Error!"));
        assertEquals("5000112637922", scan.barcodeField.getText().toString());
        assertTrue(scan.barcodeField.isEnabled());
        // A failed lookup leaves no product, and the barcode stays editable for a retry.
        assertNull(scan.product);
    }

    @Test
    public void cameraScanRelaunchesWithTheScannedProduct() throws Exception {
        PulsarServer server = TestSupport.startServer("pulsar");
        // Registers an activity that answers the zxing SCAN action, so the screen finds a scanner
        // to launch.
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        ShadowPackageManager packages = shadowOf(TestSupport.app().getPackageManager());
        packages.addActivityIfNotPresent(scanner);
        IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(scanner, filter);
        ScanBarcodeActivity scan = openScanScreen();

        scan.cameraScannerCheckBox.setChecked(true);
        scan.scanNextButton.performClick();
        IntentForResult request = scanRequest(scan);
        assertEquals("com.google.zxing.client.android.SCAN", request.intent.getAction());
        assertEquals("com.google.zxing.client.android", request.intent.getPackage());

        // The result carries the scanned code in SCAN_RESULT, as zxing returns it.
        shadowOf(scan).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("SCAN_RESULT", "8410188012344").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        // A successful scan finishes this screen and opens a new one with the code in
        // BARCODE_VALUE.
        assertTrue(scan.isFinishing());
        ScanBarcodeActivity relaunched = (ScanBarcodeActivity) TestSupport.next(scan);
        assertEquals("8410188012344", relaunched.getIntent().getStringExtra("BARCODE_VALUE"));
        TestSupport.waitUntil(() -> relaunched.product != null && relaunched.saveAndCloseButton.isEnabled());
        assertEquals("Olive Oil 500ml", relaunched.nameField.getText().toString());
        // Id 3 is the same server row that the save below updates.
        assertEquals(Long.valueOf(3), relaunched.product.getId());

        // Save & Next in camera mode saves, clears the form and opens the scanner again
        relaunched.priceField.setText("465");
        relaunched.saveAndNextButton.performClick();
        request = scanRequest(relaunched);
        // The new price is stored in the row's bufferPrice field.
        assertEquals("4.65", server.row("products", 3).get("bufferPrice").getAsString());
        assertEquals("", relaunched.nameField.getText().toString());
        // a scan left without a code relaunches nothing
        shadowOf(relaunched).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertFalse(relaunched.isFinishing());
        server.stop();
    }

    @Test
    public void generatedBarcodeFillsTheLockedBarcodeField() {
        PulsarServer server = TestSupport.startServer("pulsar");
        ScanBarcodeActivity scan = openScanScreen();
        scan.barcodeGenerateButton.performClick();
        TestSupport.waitUntil(() -> scan.barcodeField.getText().length() > 0);
        String barcode = scan.barcodeField.getText().toString();
        // the next in-store EAN-13 that no product holds yet (2000000000015 is the loaf's)
        assertEquals("2000000000022", barcode);
        // A generated barcode is locked like a looked-up one, and the form can be saved at once.
        assertFalse(scan.barcodeField.isEnabled());
        assertTrue(scan.saveAndCloseButton.isEnabled());
        server.stop();
    }

    @Test
    public void priceHelperWorksOutRetailPriceAndActualMargin() {
        PulsarServer server = TestSupport.startServer("pulsar");
        ScanBarcodeActivity scan = openScanScreen();
        lookUp(scan, "5000112637922");
        // Grocery at the Standard 20% rate: a box of 6 costing 12.00 is 2.00 each
        scan.costPriceField.setText("1200");
        scan.boxQuantityField.setText("6");
        scan.profitMarginField.setText("50");
        scan.priceField.setText("300");
        assertEquals("12.00", scan.costPriceField.getText().toString());
        // 2.00 per unit plus the 50% margin is 3.00, and 20% VAT on that is 3.60.
        assertEquals("3.60", scan.retailPriceField.getText().toString());
        // The 3.00 price is taken as including VAT: 3.00 / 1.2 = 2.50, and 2.50 over the 2.00 unit
        // cost is a 25% margin.
        assertEquals("25", scan.actualMarginField.getText().toString());

        // the Zero rate adds no VAT
        scan.taxTableSpinner.setSelection(2);
        TestSupport.waitUntil(() -> "3.00".equals(scan.retailPriceField.getText().toString()));
        assertEquals("50", scan.actualMarginField.getText().toString());

        // without a department or a box quantity nothing is worked out
        scan.boxQuantityField.setText("");
        // An empty box quantity clears the retail price, because no unit cost can be worked out.
        assertEquals("", scan.retailPriceField.getText().toString());
        scan.boxQuantityField.setText("6");
        // Position 0 is the Select Department prompt, which also clears the figures.
        scan.departmentSpinner.setSelection(0);
        TestSupport.waitUntil(() -> scan.retailPriceField.getText().length() == 0);
        assertEquals("", scan.actualMarginField.getText().toString());

        // the margin's 0-1000 check reads the text as the edit leaves it
        scan.profitMarginField.setText("100");
        Editable margin = scan.profitMarginField.getText();
        // Replacing the whole text with 5 keeps it, because 5 is within 0 to 1000.
        margin.replace(0, margin.length(), "5");
        assertEquals("5", margin.toString());
        margin.insert(0, "2");
        assertEquals("25", margin.toString());
        // Inserting 99 would give 9925, above 1000, so the edit is refused and 25 stays.
        margin.insert(0, "99");
        assertEquals("25", margin.toString());
        server.stop();
    }

    @Test
    public void supplierQuotationAddsARowToTheProduct() {
        PulsarServer server = TestSupport.startServer("pulsar");
        ScanBarcodeActivity scan = openScanScreen();
        lookUp(scan, "5000112637922");
        ListView rows = scan.findViewById(R.id.list_view);

        // the prompt row chooses no supplier, so nothing is added
        scan.newSupplierButton.performClick();
        assertTrue(scan.product.getProductSupplier().isEmpty());

        // choosing a supplier clears what was typed for the one before
        scan.productCodeField.setText("XX-1");
        scan.supplierSpinner.setSelection(1);
        // Choosing a supplier clears the product code typed for the one before.
        TestSupport.waitUntil(() -> scan.productCodeField.getText().length() == 0);
        scan.productCodeField.setText("CC-330");
        scan.quantityField.setText("12");
        // Quotation digits are pence: 550 becomes 5.50.
        scan.quotationField.setText("550");
        scan.quotationPersonField.setText("Ann");
        scan.personPhoneField.setText("0123");
        scan.newSupplierButton.performClick();

        assertEquals(1, rows.getAdapter().getCount());
        ProductSupplierEntity row = (ProductSupplierEntity) rows.getAdapter().getItem(0);
        // compareTo ignores scale, so 12 and 12.00 count as equal.
        assertEquals(0, new BigDecimal("12").compareTo(row.getQuantity()));
        assertEquals(0, new BigDecimal("5.50").compareTo(row.getQuotation()));
        assertEquals("CC-330", row.getProductcode());
        // The row's creator is the signed-in user.
        assertEquals("manager", row.getCreateUser().getUsername());
        assertEquals(1, scan.product.getProductSupplier().size());
        TextView date = rows.getAdapter().getView(0, null, rows).findViewById(R.id.date);
        // The row is dated today, shown as dd-MM-yyyy.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(new Date()), date.getText().toString());

        // a generated barcode starts a new product, which takes the quotation
        scan.barcodeGenerateButton.performClick();
        // A generated barcode drops the looked-up product, so the next quotation belongs to a new
        // product.
        TestSupport.waitUntil(() -> scan.barcodeField.getText().length() > 0 && scan.product == null);
        // Selecting 0 first makes the reselection of 1 a real change; a Spinner does not report
        // selecting the position it already shows.
        scan.supplierSpinner.setSelection(0);
        scan.supplierSpinner.setSelection(1);
        scan.productCodeField.setText("CC-331");
        scan.quantityField.setText("6");
        scan.quotationField.setText("300");
        scan.quotationPersonField.setText("Ann");
        scan.personPhoneField.setText("0123");
        scan.newSupplierButton.performClick();
        // The new product holds only its own row; the row added to the earlier product does not
        // carry over.
        assertEquals(1, scan.product.getProductSupplier().size());
        assertEquals(1, rows.getAdapter().getCount());
        server.stop();
    }
}
