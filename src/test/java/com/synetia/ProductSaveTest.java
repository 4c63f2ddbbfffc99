/*
 * Checks that the product form sends its saves to the test server, and how it reacts to missing
 * fields and refused saves, by reading the stored product rows back as JSON. Each test opens the
 * scan screen through ProductFormTest helpers, or builds it from an intent carrying a product,
 * edits fields and presses a save button. It then waits until the screen finishes or the server
 * row appears before asserting. ref pulls the id out of a nested reference object, and
 * dialogMessage reads the latest alert dialog, which is where validation and server errors
 * surface.
 */
package com.synetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.synetia.activity.ScanBarcodeActivity;

import app.mobile.MobileApiFactory;
import app.mobile.MobileApiHelper;
import app.pulsar.compat.PulsarCompatUtils;
import app.reference.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.pulsar.PulsarServer;

/** Saving the product form. */
@RunWith(RobolectricTestRunner.class)
public class ProductSaveTest {

    /**
     * Reads the "id" inside the object stored under key, so every key passed must name a reference
     * object with an id on the saved row.
     */
    static long ref(JsonObject product, String key) {
        return product.getAsJsonObject(key).get("id").getAsLong();
    }

    @Test
    public void saveAndCloseSendsTheChangedPriceAndKeepsTheRest() {
        PulsarServer server = TestSupport.startServer("pulsar");
        // The update timestamp is taken before the save so the test can show that saving moved it
        // forward.
        long readAt = server.row("products", 1).getAsJsonObject("audit").get("updateDate").getAsLong();
        ScanBarcodeActivity scan = ProductFormTest.openScanScreen();
        ProductFormTest.lookUp(scan, "5000112637922");
        // The entered value is scaled by a hundred on save, so 135 becomes "1.35" below.
        scan.priceField.setText("135");
        scan.saveAndCloseButton.performClick();
        // Save and close finishes the screen once the write is done, so isFinishing marks the
        // point where the row can be read.
        TestSupport.waitUntil(scan::isFinishing);

        JsonObject saved = server.row("products", 1);
        // The new value goes to bufferPrice while price keeps its stored 1.20; name, unit and
        // every reference id below must survive the save unchanged.
        assertEquals("1.35", saved.get("bufferPrice").getAsString());
        assertEquals("1.20", saved.get("price").getAsString());
        assertEquals("Cola 330ml", saved.get("name").getAsString());
        assertEquals("each", saved.get("unit").getAsString());
        assertEquals(1, ref(saved, "country"));
        assertEquals(2, ref(saved, "productClass"));
        assertEquals(2, ref(saved, "mixMatch"));
        assertEquals(1, ref(saved, "taxTable"));
        assertEquals(1, saved.getAsJsonObject("audit").get("updateUserId").getAsLong());
        assertTrue(saved.getAsJsonObject("audit").get("updateDate").getAsLong() > readAt);
        // no printer is set up, so no label is printed
        assertNull(DataManager.instance.printerService);
        server.stop();
    }

    @Test
    public void saveAndNextCreatesTheProductAndClearsTheForm() {
        PulsarServer server = TestSupport.startServer("pulsar");
        ScanBarcodeActivity scan = ProductFormTest.openScanScreen();
        // The pending counts must be on screen before the lookup so the later change to BCode:2
        // can be credited to the product created here.
        TestSupport.waitUntil(() -> "nonBCode:1,BCode:1".equals(scan.messageView.getText().toString()));
        // This barcode has no row on the server, so the form stays open for a new product with
        // name and price to be filled in.
        ProductFormTest.lookUp(scan, "4006381333931");

        // name, price and a department are required
        scan.saveAndNextButton.performClick();
        // Validation runs in order: name and price are checked first, and only once both are
        // filled does the missing department produce its own dialog.
        assertEquals("Please enter product name and price.", dialogMessage());
        scan.nameField.setText("Oat Drink 1L");
        scan.priceField.setText("189");
        scan.saveAndNextButton.performClick();
        assertEquals("Please select a department.", dialogMessage());

        scan.departmentSpinner.setSelection(1);
        scan.saveAndNextButton.performClick();
        // The new product is expected as row 8; waiting also for the barcode field to be enabled
        // again means the form has finished resetting after the save.
        TestSupport.waitUntil(() -> server.row("products", 8) != null && scan.barcodeField.isEnabled());
        JsonObject created = server.row("products", 8);
        assertEquals("4006381333931", created.get("barcode").getAsString());
        assertEquals("Oat Drink 1L", created.get("name").getAsString());
        // 189 in the price field is stored as 1.89, the same scaling as on an update.
        assertEquals("1.89", created.get("bufferPrice").getAsString());
        assertEquals(1, ref(created, "department"));
        assertEquals(1, created.getAsJsonObject("audit").get("createUserId").getAsLong());
        // the form is cleared for the next barcode, the pending counts take the new product in
        assertEquals("", scan.barcodeField.getText().toString());
        assertEquals("", scan.nameField.getText().toString());
        // On the cleared form the save button is disabled and the screen stays open, unlike save
        // and close.
        assertFalse(scan.saveAndNextButton.isEnabled());
        assertFalse(scan.isFinishing());
        TestSupport.waitUntil(() -> "nonBCode:1,BCode:2".equals(scan.messageView.getText().toString()));
        server.stop();
    }

    @Test
    public void aSaveTheServerRefusesShowsItsError() throws Exception {
        PulsarServer server = TestSupport.startServer("pulsar");
        ScanBarcodeActivity scan = ProductFormTest.openScanScreen();
        ProductFormTest.lookUp(scan, "5000112637922");
        // meanwhile the product's mix & match is deleted elsewhere
        MobileApiHelper.deleteCampaignById(MobileApiFactory.createApi(TestSupport.app()), 2, 1L);
        scan.priceField.setText("135");
        scan.saveAndCloseButton.performClick();
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The dialog text doubles as the assertion message, so a failure shows what the server
        // actually said.
        assertTrue(dialogMessage(), dialogMessage().contains("No mixMatch 2"));
        assertFalse(scan.isFinishing());
        // After the refusal the stored row still has no bufferPrice and the form is left open for
        // another try.
        assertNull(server.row("products", 1).get("bufferPrice"));
        server.stop();
    }

    @Test
    public void productHandedInByTheListKeepsItsLookupsOnSave() throws Exception {
        PulsarServer server = TestSupport.startServer("pulsar");
        TestSupport.signIn("manager", "manager1");
        // as ProductListActivity opens a product it found, with no lookups loaded yet
        Intent intent = new Intent(TestSupport.app(), ScanBarcodeActivity.class).putExtra("PRODUCT", PulsarCompatUtils.applyProductToEntity(
                MobileApiHelper.fetchProductByCode(MobileApiFactory.createApi(TestSupport.app()), "8410188012344"), null));
        ScanBarcodeActivity scan = Robolectric.buildActivity(ScanBarcodeActivity.class, intent).setup().get();
        // Waiting for the save button gives the form time to load its own lookups; the spinners
        // must then show the product's country, class and tax table by name.
        TestSupport.waitUntil(() -> scan.saveAndCloseButton.isEnabled());
        assertEquals("Spain", ProductFormTest.selected(scan.countryOfOriginSpinner));
        assertEquals("Food", ProductFormTest.selected(scan.productClassSpinner));
        assertEquals("Reduced", ProductFormTest.selected(scan.taxTableSpinner));

        scan.priceField.setText("475");
        scan.saveAndCloseButton.performClick();
        TestSupport.waitUntil(scan::isFinishing);
        JsonObject saved = server.row("products", 3);
        assertEquals("4.75", saved.get("bufferPrice").getAsString());
        // Saving keeps the references the product came with, country 2 and product class 1,
        // matching the names selected above.
        assertEquals(2, ref(saved, "country"));
        assertEquals(1, ref(saved, "productClass"));
        server.stop();
    }

    static String dialogMessage() {
        // String.valueOf turns a null message into the text "null" instead of throwing, so a
        // dialog with no message fails the equality checks cleanly.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
