/*
 * Covers screens reached from Setup, DB operations and sign-in that other tests do not drive, plus
 * activities that no button opens. The global values test shows that a margin edited there
 * survives Setup's save into the "pulsarmobileConfiguration" shared preferences. The hub test
 * checks that each DB operations button starts the expected activity, and the DSM test loads the
 * clerk page, calls its JavaScript bridge and simulates a dying renderer. The last test builds the
 * unopened activities directly to prove they are declared in the manifest and start.
 */
package com.synetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import com.synetia.activity.DbOperationsActivity;
import com.synetia.activity.DepartmentActivity;
import com.synetia.activity.DsmActivity;
import com.synetia.activity.GlobalValuesActivity;
import com.synetia.activity.MixAndMatchActivity;
import com.synetia.activity.MixAndMatchUpdate;
import com.synetia.activity.ProductListActivity;
import com.synetia.activity.ScanBarcodeBlueActivity;
import com.synetia.activity.SetupActivity;
import com.synetia.activity.SupplierActivity;
import com.synetia.activity.WebSiteActivity;
import com.synetia.sb.R;

import app.printer2.BluetoothPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubs.pulsar.PulsarServer;

/** Global values, the DB operations hub, DSM and the screens nothing opens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void globalProfitMarginIsSavedToPrefs() {
        PulsarServer server = TestSupport.startServer("pulsar");
        SetupActivity setup = PrintingTest.openSetup();
        setup.globalValuesButton.performClick();
        GlobalValuesActivity values = (GlobalValuesActivity) TestSupport.next(setup);
        // 40 is the margin the session holds before any edit.
        assertEquals("40", values.globalProfitMarginEdit.getText().toString());
        values.globalProfitMarginEdit.setText("25");
        values.updateButton.performClick();
        // Update finishes the values screen at once; the margin only reaches the preferences when
        // Setup saves.
        assertTrue(values.isFinishing());
        // Setup's Save writes the session's configuration back whole: the new margin stays
        setup.printerTypeSpinner.setSelection(4);
        TestSupport.waitUntil(() -> "Inner Printer".equals(setup.selectedPrinterType));
        setup.confPrinterSetupButton.performClick();
        assertTrue(setup.isFinishing());
        // Reading with a default of 0 means a missing key fails against 25 instead of passing
        // unnoticed.
        assertEquals(25, TestSupport.app().getSharedPreferences("pulsarmobileConfiguration", Context.MODE_PRIVATE)
                .getInt("globalProfitMargin", 0));
        server.stop();
    }

    @Test
    public void dbOperationsOpensItsScreens() {
        PulsarServer server = TestSupport.startServer("pulsar");
        Activity main = TestSupport.signIn("manager", "manager1");
        main.findViewById(R.id.dbOperationsButton).performClick();
        DbOperationsActivity hub = (DbOperationsActivity) TestSupport.next(main);
        hub.listProductButton.performClick();
        // Each click is checked against the activity TestSupport.next reports from the hub before
        // the next button is pressed.
        assertEquals(ProductListActivity.class, TestSupport.next(hub).getClass());
        hub.mixAndMatchButton.performClick();
        assertEquals(MixAndMatchActivity.class, TestSupport.next(hub).getClass());
        hub.departmentButton.performClick();
        assertEquals(DepartmentActivity.class, TestSupport.next(hub).getClass());
        hub.supplierButton.performClick();
        assertEquals(SupplierActivity.class, TestSupport.next(hub).getClass());
        server.stop();
    }

    @Test
    public void dsmLoadsTheClerksPageAndItsPrintBridgeReachesTheReceiptPrinter() {
        // Clearing the static socket keeps a connection left by an earlier test from letting the
        // print succeed.
        BluetoothPrinter.socket = null;
        PulsarServer server = TestSupport.startServer("pulsar");
        // Signing in as the seller lands on DsmActivity instead of Main, which the cast relies on.
        DsmActivity dsm = (DsmActivity) TestSupport.signIn("seller", "seller1");
        ShadowWebView web = shadowOf(dsm.webView);
        // The URL is built from the test server's listening port with a clerkCode parameter.
        assertEquals("http://127.0.0.1:" + server.getListeningPort() + "/pulsar/dispatcher/pagenavi/dsm?clerkCode=1003",
                web.getLastLoadedUrl());
        ((DsmActivity.JavascriptBridge) web.getJavascriptInterface("Android")).printReceipt("DSM sale");
        // no printer is set up, so ReceiptPrinter's failure comes back to the page's user
        TestSupport.waitUntil(() -> ShadowToast.showedToast("Print failed: Could not connect to printer"));

        // a renderer that dies takes its WebView off the screen with it
        WebView page = dsm.webView;
        // Calling onRenderProcessGone directly with didCrash true mimics a renderer crash without
        // one happening.
        web.getWebViewClient().onRenderProcessGone(page, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        });
        // The client clears the activity's webView field and detaches the view from its parent, so
        // later code must treat webView as possibly null.
        assertNull(dsm.webView);
        assertNull(page.getParent());
        server.stop();
    }

    @Test
    public void screensThatNothingOpensAreDeclaredAndOpen() throws Exception {
        // These three activities are built directly because no button in the app leads to them.
        for (Class<? extends Activity> type : java.util.List.of(WebSiteActivity.class, MixAndMatchUpdate.class, ScanBarcodeBlueActivity.class)) {
            // getActivityInfo throws NameNotFoundException for an activity missing from the
            // manifest, which is why the test declares throws Exception.
            TestSupport.app().getPackageManager().getActivityInfo(new ComponentName(TestSupport.app(), type), 0);
            Activity screen = Robolectric.buildActivity(type, new Intent(TestSupport.app(), type)).setup().get();
            assertFalse(screen.isFinishing());
            // isShown is true only if the decor view is attached and visible after setup.
            assertTrue(screen.getWindow().getDecorView().isShown());
            if (screen instanceof WebSiteActivity) {
                // WebSiteActivity also loads its fixed start page as soon as it is created.
                assertEquals("https://shop.example/", shadowOf(((WebSiteActivity) screen).webView).getLastLoadedUrl());
            }
        }
    }
}
