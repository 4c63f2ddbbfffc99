/*
 * Drives the department and supplier screens through Robolectric. Each test either signs in or
 * opens the scan screen, then clicks through to the edit screen and waits for its asynchronous
 * lists to load. It then types, saves and checks both the row on the local test server and the
 * result handed back to the opening screen. The helpers chain together: dbOperations reaches the
 * DB operations screen, result waits for a screen to finish and delivers its result to its caller,
 * and position finds a spinner entry by its text. Each test starts its own server and stops it at
 * the end, so rows such as departments 1 and 2 hold the server's starting values.
 */
package com.synetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.synetia.activity.DepartmentActivity;
import com.synetia.activity.ScanBarcodeActivity;
import com.synetia.plugin.data.domain.entity.DepartmentEntity;
import com.synetia.sb.R;

import app.async.DepartmentAsync;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.pulsar.PulsarServer;

/** Department and supplier screens from DB operations, their result handed back to it. */
@RunWith(RobolectricTestRunner.class)
public class DepartmentTest {

    /**
     * Returns the screen started by the DB operations button on the main screen reached by signing
     * in as manager.
     */
    static Activity dbOperations() {
        Activity main = TestSupport.signIn("manager", "manager1");
        main.findViewById(R.id.dbOperationsButton).performClick();
        return TestSupport.next(main);
    }

    /** Waits for the screen to close and hands its result back to the screen that opened it. */
    static Intent result(Activity caller, Activity screen) {
        // Saving runs asynchronously, so the result code and intent are read only after the screen
        // has called finish.
        TestSupport.waitUntil(screen::isFinishing);
        Intent result = shadowOf(screen).getResultIntent();
        // Robolectric does not hand results back on its own, so without receiveResult the caller's
        // result handling never runs and checks on the caller would see nothing of the save.
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), result);
        return result;
    }

    /**
     * Compares each item's toString with name and returns the first matching position, or -1 when
     * none matches. A null name throws on equals.
     */
    static int position(Spinner spinner, String name) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (name.equals(spinner.getItemAtPosition(i).toString())) return i;
        }
        return -1;
    }

    @Test
    public void createAndEditReachTheServerAndComeBack() {
        PulsarServer server = TestSupport.startServer("pulsar");
        Activity db = dbOperations();
        db.findViewById(R.id.departmentButton).performClick();
        DepartmentActivity department = (DepartmentActivity) TestSupport.next(db);
        // both lists are bound before typing, so binding them clears nothing typed
        TestSupport.waitUntil(() -> department.taxTableSpinner.getCount() > 0);
        ((EditText) department.findViewById(R.id.departmentNameEdit)).setText("Frozen");
        department.findViewById(R.id.saveButton).performClick();
        // The created department comes back in the "DepartmentExtra" extra carrying its server id,
        // which the next line uses to read the server row.
        Intent created = result(db, department);
        DepartmentEntity saved = (DepartmentEntity) created.getSerializableExtra("DepartmentExtra");
        assertEquals("Frozen", server.row("departments", saved.getId()).get("name").getAsString());
        assertTrue(saved.isNewInstance()); // the product form adds a new department to its spinner
        // The toast text is compared exactly, spelling included.
        assertEquals("OPERATION IS SUCCESSFULL", ShadowToast.getTextOfLatestToast());

        // A second click starts a fresh department screen whose spinner must already hold the
        // department created above.
        db.findViewById(R.id.departmentButton).performClick();
        DepartmentActivity edit = (DepartmentActivity) TestSupport.next(db);
        Spinner departments = edit.findViewById(R.id.departmentSpinner);
        // the new department joined the list that DB operations' screens share
        assertTrue(position(departments, "Frozen") > 0);
        // Choosing Grocery fills the name field asynchronously; the wait keeps that late fill from
        // overwriting the name typed next.
        departments.setSelection(position(departments, "Grocery"));
        TestSupport.waitUntil(() -> "Grocery".equals(((EditText) edit.findViewById(R.id.departmentNameEdit)).getText().toString()));
        ((EditText) edit.findViewById(R.id.departmentNameEdit)).setText("Groceries");
        ((Spinner) edit.findViewById(R.id.taxTableSpinner)).setSelection(1);
        edit.findViewById(R.id.saveButton).performClick();
        result(db, edit);
        // Department id 1 is Grocery on the server, so the edit changed that row rather than
        // adding one.
        assertEquals("Groceries", server.row("departments", 1).get("name").getAsString());
        assertEquals("Reduced", server.row("departments", 1).getAsJsonObject("taxTable").get("name").getAsString());
        server.stop();
    }

    @Test
    public void editFromTheProductFormKeepsTheFormsDepartment() {
        PulsarServer server = TestSupport.startServer("pulsar");
        ScanBarcodeActivity scan = ProductFormTest.openScanScreen();
        ProductFormTest.lookUp(scan, "5000112637922");
        scan.newDepartmentButton.performClick();
        DepartmentActivity edit = (DepartmentActivity) TestSupport.next(scan);
        Spinner departments = edit.findViewById(R.id.departmentSpinner);
        // Four departments and a filled tax table are awaited before choosing, so a late load
        // cannot reset the selection or the typed name.
        TestSupport.waitUntil(() -> departments.getCount() == 4 && edit.taxTableSpinner.getCount() > 0);
        departments.setSelection(position(departments, "Fruit & Veg"));
        TestSupport.waitUntil(() -> "Fruit & Veg".equals(((EditText) edit.findViewById(R.id.departmentNameEdit)).getText().toString()));
        ((EditText) edit.findViewById(R.id.departmentNameEdit)).setText("Fresh Produce");
        edit.findViewById(R.id.saveButton).performClick();
        // The result goes to the scan screen, because that screen opened the department screen.
        result(scan, edit);
        // the edit re-sorts the list behind the form's spinner; the form still shows Grocery
        assertEquals("Grocery", ProductFormTest.selected(scan.departmentSpinner));
        // Id 2 is the Fruit & Veg row, now renamed on the server.
        assertEquals("Fresh Produce", server.row("departments", 2).get("name").getAsString());
        server.stop();
    }

    @Test
    public void supplierSaveAnswersWithItsError() {
        PulsarServer server = TestSupport.startServer("pulsar");
        Activity db = dbOperations();
        db.findViewById(R.id.supplierButton).performClick();
        Activity supplier = TestSupport.next(db);
        Spinner suppliers = supplier.findViewById(R.id.supplierSpinner);
        // Two suppliers are expected, and the entry at position 1 reads "none".
        TestSupport.waitUntil(() -> suppliers.getCount() == 2);
        assertEquals("none", suppliers.getItemAtPosition(1).toString());
        ((EditText) supplier.findViewById(R.id.supplierName)).setText("Fresh Farms");
        supplier.findViewById(R.id.saveButton).performClick();
        result(db, supplier);
        // The failed save still finishes the screen, but with RESULT_CANCELED, and the server's
        // message appears in an alert dialog.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(supplier).getResultCode());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Supplier management is not available"));
        server.stop();
    }

    @Test
    public void departmentLoadWithoutErrorDialogsStillFillsTheList() {
        PulsarServer server = TestSupport.startServer("pulsar");
        ScanBarcodeActivity scan = ProductFormTest.openScanScreen();
        // Clearing the adapter lets the wait below detect a list set by this task alone.
        scan.departmentSpinner.setAdapter(null);
        // With both boolean flags false, the load must still set a new adapter holding the four
        // departments.
        new DepartmentAsync<>(scan, false, false).execute();
        TestSupport.waitUntil(() -> scan.departmentSpinner.getAdapter() != null);
        assertEquals(4, scan.departmentSpinner.getCount());
        server.stop();
    }
}
