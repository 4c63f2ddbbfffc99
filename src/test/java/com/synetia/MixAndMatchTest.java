/*
 * Tests the mix & match campaign screen, opened from DB operations or from the product form:
 * creating, editing and deleting campaigns. Results are checked against server rows, the result
 * handed back, and DataManager's shared list. open is the common entry: it chooses a campaign by
 * spinner position and waits until that campaign's product list is filled. DepartmentTest's
 * dbOperations and result handle navigation and result delivery. Delete depends on the configured
 * server type: with "synetia" the campaign row is removed, otherwise the campaign is saved blank
 * and its products are unbound.
 */
package com.synetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.synetia.activity.MixAndMatchActivity;
import com.synetia.activity.ScanBarcodeActivity;
import com.synetia.plugin.data.domain.entity.MixMatchTypeOneEntity;
import com.synetia.sb.R;

import app.reference.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.pulsar.PulsarServer;

/** Mix & match create, edit and delete from DB operations. */
@RunWith(RobolectricTestRunner.class)
public class MixAndMatchTest {

    /** Opens the mix & match screen and chooses the campaign at position (0: none chosen). */
    static MixAndMatchActivity open(Activity db, int position) {
        db.findViewById(R.id.mixAndMatchButton).performClick();
        MixAndMatchActivity screen = (MixAndMatchActivity) TestSupport.next(db);
        Spinner campaigns = screen.findViewById(R.id.mixAndMatchSpinner);
        // Waits for the asynchronous campaign load to reach position. Products are awaited only
        // for a chosen campaign, because position 0 loads none.
        TestSupport.waitUntil(() -> campaigns.getCount() > position);
        campaigns.setSelection(position, false);
        ListView products = screen.findViewById(R.id.listView);
        TestSupport.waitUntil(() -> position == 0 || products.getAdapter() != null);
        return screen;
    }

    @Test
    public void createAndEditReachTheServerAndComeBack() {
        PulsarServer server = TestSupport.startServer("pulsar");
        Activity db = DepartmentTest.dbOperations();
        MixAndMatchActivity create = open(db, 0);
        ((EditText) create.findViewById(R.id.mixAndMatchNameEdit)).setText("Bread 2 for 5");
        ((EditText) create.findViewById(R.id.mixAndMatchAmountEdit)).setText("500");
        ((EditText) create.findViewById(R.id.mixAndMatchQuantityEdit)).setText("2");
        create.findViewById(R.id.saveButton).performClick();
        // The new campaign comes back in "MixAndMatchExtra" carrying its server id.
        MixMatchTypeOneEntity created = (MixMatchTypeOneEntity) DepartmentTest.result(db, create).getSerializableExtra("MixAndMatchExtra");
        JsonObject row = server.row("campaigns", created.getId());
        assertEquals("Bread 2 for 5", row.get("name").getAsString());
        // The typed amount of 500 is stored as a discount of 5.0, so the amount field is entered
        // in hundredths.
        assertEquals(5.0, row.get("discount").getAsDouble(), 0);
        assertEquals("OPERATION IS SUCCESSFULL", ShadowToast.getTextOfLatestToast());

        // "Fruit 10% off" (seed campaign 3, now after the new one) lists its two products
        MixAndMatchActivity edit = open(db, 5);
        // Position 5 rather than the 4 used by the other tests, because the new campaign is listed
        // before this one.
        assertEquals("Fruit 10% off", ((EditText) edit.findViewById(R.id.mixAndMatchNameEdit)).getText().toString());
        assertEquals(2, ((ListView) edit.findViewById(R.id.listView)).getAdapter().getCount());
        ((EditText) edit.findViewById(R.id.mixAndMatchQuantityEdit)).setText("3");
        edit.findViewById(R.id.saveButton).performClick();
        DepartmentTest.result(db, edit);
        // Campaign id 3 is the Fruit 10% off row, and the edited quantity of 3 reaches it.
        assertEquals(3, server.row("campaigns", 3).get("quantity").getAsInt());
        server.stop();
    }

    @Test
    public void campaignCreatedFromTheProductFormIsListedOnce() {
        PulsarServer server = TestSupport.startServer("pulsar");
        ScanBarcodeActivity scan = ProductFormTest.openScanScreen();
        scan.newMixAndMatchButton.performClick();
        MixAndMatchActivity create = (MixAndMatchActivity) TestSupport.next(scan);
        // The form is saved without choosing a campaign, so the save creates one.
        TestSupport.waitUntil(() -> ((Spinner) create.findViewById(R.id.mixAndMatchSpinner)).getCount() > 0);
        ((EditText) create.findViewById(R.id.mixAndMatchNameEdit)).setText("Tea 3 for 2");
        ((EditText) create.findViewById(R.id.mixAndMatchAmountEdit)).setText("300");
        ((EditText) create.findViewById(R.id.mixAndMatchQuantityEdit)).setText("3");
        create.findViewById(R.id.saveButton).performClick();
        DepartmentTest.result(scan, create);
        assertEquals("Tea 3 for 2", ProductFormTest.selected(scan.mixAndMatchSpinner));
        // Six entries mean the new campaign was added to the form's spinner only once.
        assertEquals(6, scan.mixAndMatchSpinner.getCount());
        server.stop();
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void editFormShowsSizesAmountsAndTheEntryAsTheyAre() {
        PulsarServer server = TestSupport.startServer("pulsar");
        Activity db = DepartmentTest.dbOperations();
        MixAndMatchActivity screen = open(db, 4);
        Spinner campaigns = screen.findViewById(R.id.mixAndMatchSpinner);
        MixMatchTypeOneEntity fruit = (MixMatchTypeOneEntity) campaigns.getSelectedItem();
        // the chosen row's text size is given in pixels, on any screen density
        assertEquals(screen.getResources().getDimensionPixelSize(R.dimen.default_text_size_for_programatically),
                ((TextView) campaigns.getSelectedView()).getTextSize(), 0);
        EditText amount = screen.findViewById(R.id.mixAndMatchAmountEdit);
        // Fifteen typed digits read back as 1234567890123.45: the last two digits become the
        // fraction, just as 500 became 5.0.
        amount.setText("123456789012345");
        assertEquals("1234567890123.45", amount.getText().toString());

        // back on the placeholder there is nothing to delete
        campaigns.setSelection(0);
        // Idling the main looper runs the selection callback before the visibility is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.deleteButton).getVisibility());

        // an edit the server never gets leaves the listed entry as it was
        campaigns.setSelection(4);
        shadowOf(Looper.getMainLooper()).idle();
        // Keeps the quantity from before the edit, for comparison after the failed save.
        java.math.BigDecimal quantity = fruit.getQuantity();
        ((EditText) screen.findViewById(R.id.mixAndMatchQuantityEdit)).setText("9");
        // Stopping the server makes the save fail; the screen still finishes, but with
        // RESULT_CANCELED.
        server.stop();
        screen.findViewById(R.id.saveButton).performClick();
        TestSupport.waitUntil(screen::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        // The entity taken from the spinner is unchanged, so the typed values never reached the
        // listed entry.
        assertEquals(quantity, fruit.getQuantity());
        assertEquals("Fruit 10% off", fruit.getName());
    }

    /** Presses Delete and confirms in the warning dialog. */
    static void confirmDelete(MixAndMatchActivity screen) {
        screen.findViewById(R.id.deleteButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void deleteOnSynetiaServerDeletesTheCampaign() {
        PulsarServer server = TestSupport.startServer("synetia");
        Activity db = DepartmentTest.dbOperations();
        MixAndMatchActivity screen = open(db, 4);
        confirmDelete(screen);
        // The result carries "DELETED" under "MIXMATCH_OPT", and campaign row 3 is gone from the
        // server.
        assertEquals("DELETED", DepartmentTest.result(db, screen).getStringExtra("MIXMATCH_OPT"));
        assertNull(server.row("campaigns", 3));
        // the chosen entry, not the one selected after it, leaves the shared list
        TestSupport.waitUntil(() -> DataManager.instance.getEntityHolder().mixMatches.size() == 4);
        // The name check proves the entry removed from the shared list was the chosen campaign.
        for (MixMatchTypeOneEntity m : DataManager.instance.getEntityHolder().mixMatches) assertFalse("Fruit 10% off".equals(m.getName()));
        server.stop();
    }

    /** Other servers: the campaign is saved blank and each of its products is unbound. */
    @Test
    public void deleteOnPulsarServerBlanksTheCampaignAndUnbindsItsProducts() {
        PulsarServer server = TestSupport.startServer("pulsar");
        Activity db = DepartmentTest.dbOperations();
        MixAndMatchActivity screen = open(db, 4);
        confirmDelete(screen);
        DepartmentTest.result(db, screen);
        // Products 6 and 5 belonged to the campaign and are unbound one at a time, so each is
        // awaited on its own.
        TestSupport.waitUntil(() -> server.row("products", 6).get("mixMatch").isJsonNull());
        TestSupport.waitUntil(() -> server.row("products", 5).get("mixMatch").isJsonNull());
        assertEquals("", server.row("campaigns", 3).get("name").getAsString());
        // Product 1 stays bound to campaign 2, so only the deleted campaign's products were
        // touched.
        assertEquals(2, server.row("products", 1).getAsJsonObject("mixMatch").get("id").getAsInt());
        server.stop();
    }
}
