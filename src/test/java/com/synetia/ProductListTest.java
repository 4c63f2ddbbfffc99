/*
 * Drives the product search and fruit and veg screens through Robolectric against a test server
 * that each test starts and stops. The helpers sign in as the manager, click a button on the
 * current screen and take the activity that click started from TestSupport.next, so each step
 * relies on the previous screen being the one the click leaves. Searches run in the background, so
 * results are read only after TestSupport.waitUntil sees the list's adapter set. One test instead
 * holds the background loads on a PausedExecutorService to check what the screen does before its
 * lookups arrive.
 */
package com.synetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.synetia.activity.ProductListActivity;
import com.synetia.activity.ScanBarcodeActivity;
import com.synetia.plugin.data.domain.entity.ProductEntity;
import com.synetia.sb.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.pulsar.PulsarServer;

/** Product search from DB operations and fruit & veg from Main; a chosen product opens the product form. */
@RunWith(RobolectricTestRunner.class)
public class ProductListTest {

    /**
     * Clicks the view with the given id and returns whatever activity TestSupport.next reports as
     * started from that screen; callers cast the result, so the button must open the screen they
     * expect.
     */
    static Activity open(Activity from, int button) {
        from.findViewById(button).performClick();
        return TestSupport.next(from);
    }

    /** Main, DB operations, product list, once its department and mix & match spinners are filled. */
    static ProductListActivity searchScreen() {
        Activity db = open(TestSupport.signIn("manager", "manager1"), R.id.dbOperationsButton);
        ProductListActivity list = (ProductListActivity) open(db, R.id.listProductButton);
        // Both spinners are filled from the server in the background; waiting until both counts
        // are above zero keeps later setSelection calls from pointing at positions that do not
        // exist yet.
        TestSupport.waitUntil(() -> list.mixAndMatchSpinner.getCount() > 0 && list.departmentSpinner.getCount() > 0);
        return list;
    }

    @Test
    public void searchByBarcodeOpensTheProduct() {
        PulsarServer server = TestSupport.startServer("pulsar");
        ProductListActivity list = searchScreen();
        ((EditText) list.findViewById(R.id.barcode)).setText("5010477348678");
        list.findViewById(R.id.searchProductButton).performClick();
        ListView rows = list.findViewById(R.id.listView);
        // The adapter stays null until a search returns, so a non-null adapter marks the search as
        // finished, including one that returns zero rows.
        TestSupport.waitUntil(() -> rows.getAdapter() != null);
        assertEquals(1, rows.getAdapter().getCount());
        // Tapping a row hands the found product to the next screen in the "PRODUCT" extra, which
        // the assertions below read back from the started activity's intent.
        shadowOf(rows).performItemClick(0);
        Activity form = TestSupport.next(list);
        assertEquals(ScanBarcodeActivity.class, form.getClass());
        assertEquals("Ready Salted Crisps", ((ProductEntity) form.getIntent().getSerializableExtra("PRODUCT")).getName());
        // The form fills its barcode field after it starts, so the test waits for the text instead
        // of checking it at once.
        TestSupport.waitUntil(() -> "5010477348678".equals(((EditText) form.findViewById(R.id.barcode)).getText().toString()));
        server.stop();
    }

    /** Without a barcode, a name under 3 characters or a department alone is refused; filters combine. */
    @Test
    public void searchBeforeTheListsLoadAsksForCriteria() {
        PulsarServer server = TestSupport.startServer("pulsar");
        Activity db = open(TestSupport.signIn("manager", "manager1"), R.id.dbOperationsButton);
        // the department and mix & match loads are held back until after the search
        PausedExecutorService loads = new PausedExecutorService();
        // Swapping the AsyncTask executor before the screen opens queues its spinner loads, so the
        // search click below runs with empty spinners and no criteria at all.
        ShadowPausedAsyncTask.overrideExecutor(loads);
        ProductListActivity list = (ProductListActivity) open(db, R.id.listProductButton);
        list.findViewById(R.id.searchProductButton).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please Select Query Criteria"));
        // Running the queued loads before stopping the server lets them complete against a live
        // server instead of staying pending.
        loads.runAll();
        server.stop();
    }

    @Test
    public void searchCriteria() {
        PulsarServer server = TestSupport.startServer("pulsar");
        ProductListActivity list = searchScreen();
        Spinner mixMatch = list.mixAndMatchSpinner;
        Spinner department = list.departmentSpinner;
        ListView rows = list.findViewById(R.id.listView);
        ((EditText) list.findViewById(R.id.productName)).setText("ap");
        // Position 2 picks a department; with a name of only two characters this is still refused,
        // so no result list is set and the adapter stays null.
        department.setSelection(2);
        list.findViewById(R.id.searchProductButton).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please Select Query Criteria"));
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        assertEquals(null, rows.getAdapter());

        // "Fruit 10% off" (campaign 3) holds two products, neither in department Grocery: both
        // filters go to the server, so none is found.
        mixMatch.setSelection(4);
        // Combined with mix & match position 4, the search is accepted; its empty result still
        // sets an adapter, which is what ends the wait below.
        department.setSelection(1);
        list.findViewById(R.id.searchProductButton).performClick();
        TestSupport.waitUntil(() -> rows.getAdapter() != null);
        assertEquals(0, rows.getAdapter().getCount());
        server.stop();
    }

    @Test
    public void fruitAndVegSuggestionOpensTheProduct() {
        PulsarServer server = TestSupport.startServer("pulsar");
        // The fruit and veg button opens the same ProductListActivity class, which here offers
        // names through an AutoCompleteTextView instead of the search form.
        ProductListActivity list = (ProductListActivity) open(TestSupport.signIn("manager", "manager1"), R.id.fruitAndVegsButton);
        AutoCompleteTextView names = list.findViewById(R.id.fruitAndVegsView);
        // The suggestion adapter is set only once the names have come back from the server.
        TestSupport.waitUntil(() -> names.getAdapter() != null);
        names.showDropDown();
        // Idling the main looper lets the drop-down filter and lay out its rows before a position
        // is selected.
        shadowOf(Looper.getMainLooper()).idle();
        names.setListSelection(4);
        // performCompletion takes the selected row, position 4, as if it were tapped; the product
        // form's intent is read from the shadow, so that activity is never built.
        names.performCompletion();
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals("Bananas", ((ProductEntity) opened.getSerializableExtra("PRODUCT")).getName());
        server.stop();
    }

    /** On a "synetia" server the screen searches as the name is typed and lists the results. */
    @Test
    public void synetiaFruitAndVegSearchesAsYouType() {
        PulsarServer server = TestSupport.startServer("synetia");
        ProductListActivity list = (ProductListActivity) open(TestSupport.signIn("manager", "manager1"), R.id.fruitAndVegsButton);
        ((EditText) list.findViewById(R.id.fruitAndVegsView)).setText("apple");
        ListView rows = list.findViewById(R.id.listView);
        TestSupport.waitUntil(() -> rows.getAdapter() != null);
        assertEquals(1, rows.getAdapter().getCount());
        shadowOf(rows).performItemClick(0);
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals("Apples Gala", ((ProductEntity) opened.getSerializableExtra("PRODUCT")).getName());
        server.stop();
    }
}
