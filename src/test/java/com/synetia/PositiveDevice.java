/*
 * Test application that prepares the card-terminal setup before PulsarApp starts: it clears the
 * static state of the card bridge, the pinpad and the manual-sale screen, registers the payment
 * package with Robolectric's package manager, installs PositiveApp, and only then runs PulsarApp's
 * own onCreate. Tests reach the payment app through the static positive field. startBridge
 * connects the card-bridge service to a relay server, and stopBridge tears both down. reset
 * restores the static fields to the values a new process would have, so one test cannot leak state
 * into the next.
 */
package com.synetia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.synetia.activity.ManualSaleActivity;
import com.synetia.activity.PinpadSalesActivity;
import com.synetia.service.CardBridgeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.positive.PositiveApp;
import stubs.relay.RelayServer;

/**
 * The app on a card terminal: the Positive payment app (stand-in) is installed before PulsarApp
 * starts. Use with @Config(application = PositiveDevice.class).
 */
public class PositiveDevice extends PulsarApp {

    /**
     * Sent to the bridge as cardBridgeTid; tests compare relay messages against it.
     */
    public static final String SERIAL = "TERMINAL-7";

    /**
     * Replaced each time the application is created, so it always refers to the current test's
     * payment app and the requests it recorded.
     */
    public static PositiveApp positive;

    @Override
    public void onCreate() {
        // The static fields are process-wide, so they are cleared before PulsarApp's startup can
        // read them.
        reset();
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.brivaro.positive";
        // Makes the package manager report the payment app's package as installed.
        shadowOf(getPackageManager()).installPackage(installed);
        positive = PositiveApp.install(this);
        // Runs last, so PulsarApp's startup already sees the package and the installed payment
        // app.
        super.onCreate();
    }

    /**
     * Points the app at a fresh relay stand-in (settings relayUrl and cardBridgeTid), runs the
     * CardBridgeService that PulsarApp started and waits until the relay confirmed its REGISTER.
     */
    public static ServiceController<CardBridgeService> startBridge(RelayServer relay) throws InterruptedException {
        // The relay must be listening before its url is stored, because the service connects as
        // soon as it is created.
        relay.startAndWait();
        // commit writes synchronously, so the values are in place before the service below reads
        // them.
        TestSupport.app().getSharedPreferences("pulsarmobileConfiguration", Context.MODE_PRIVATE).edit()
                .putString("relayUrl", relay.url()).putString("cardBridgeTid", SERIAL).commit();
        // Takes the service intent PulsarApp queued at startup; Robolectric hands out each started
        // intent only once, so a second startBridge in the same app would get null.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Only create runs, so the test relies on the connect and REGISTER work that onCreate
        // starts.
        ServiceController<CardBridgeService> bridge = Robolectric.buildService(CardBridgeService.class, started).create();
        TestSupport.waitUntil(() -> CardBridgeService.relayRegistered);
        return bridge;
    }

    /** Stops the service and the relay, and clears the process-wide card-bridge state. */
    public static void stopBridge(ServiceController<CardBridgeService> bridge, RelayServer relay) throws InterruptedException {
        // A null bridge is allowed, so the relay can still be stopped and the state reset when the
        // service never started.
        if (bridge != null) bridge.destroy();
        relay.stop(1000);
        // Resets after the service is destroyed, so flags the service sets while shutting down do
        // not survive into the next test.
        reset();
    }

    /** The card-bridge state a freshly started process has. */
    public static void reset() {
        CardBridgeService.connected = false;
        CardBridgeService.relayRegistered = false;
        CardBridgeService.registeredSerial = null;
        CardBridgeService.registrationBlocked = false;
        CardBridgeService.instance = null;
        CardBridgeService.pairingListener = null;
        CardBridgeService.lastPairingCode = null;
        CardBridgeService.pairedTillName = null;
        CardBridgeService.pairedTillCount = 0;
        PinpadSalesActivity.activeOperation = null;
        PinpadSalesActivity.activeReference = null;
        PinpadSalesActivity.receiptQueue.clear();
        PinpadSalesActivity.activeInstance = null;
        PinpadSalesActivity.pairingRedirected = false;
        ManualSaleActivity.instance = null;
        ManualSaleActivity.visible = false;
        ManualSaleActivity.pendingResults.clear();
    }
}
