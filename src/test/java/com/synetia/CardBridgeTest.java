/*
 * Drives the card bridge service end to end against a test relay server. The test plays the till,
 * sending JSON messages through the relay and waiting for the bridge's answers.
 * PositiveDevice.positive plays the terminal, which hold keeps from answering and release lets
 * answer. The tests cover registration and reconnection, repeated and competing payment requests,
 * cancelling, lock clearing, reports, last-transaction queries and the library's request building.
 * Each test starts the bridge itself, and the @After method stops it together with the relay.
 */
package com.synetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.widget.TextView;

import com.brivaro.libpositive.PosIntegrate;
import com.brivaro.libpositive.PositiveLib;
import com.brivaro.libpositive.events.PositiveEvent;
import com.brivaro.libpositive.messages.Messages;
import com.brivaro.libpositive.wrappers.PositiveError;
import com.google.gson.JsonObject;
import com.synetia.activity.ManualSaleActivity;
import com.synetia.activity.PairingActivity;
import com.synetia.activity.PinpadSalesActivity;
import com.synetia.sb.R;
import com.synetia.service.CardBridgeService;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import stubs.relay.RelayServer;

/** The card bridge (started when Positive is installed), relay payments and relay commands. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PositiveDevice.class)
public class CardBridgeTest {

    /**
     * The serial the bridge registers under; every till message is addressed to it.
     */
    private static final String SERIAL = PositiveDevice.SERIAL;
    private final RelayServer relay = new RelayServer();
    /**
     * Set by each test that starts the bridge. positiveLibraryRequestsAreCheckedAndAddressed never
     * sets it, so stopBridge also receives null.
     */
    private ServiceController<CardBridgeService> bridge;

    @After
    public void stop() throws InterruptedException {
        PositiveDevice.stopBridge(bridge, relay);
    }

    private JsonObject await(String type, String requestId) {
        // Polls until the relay has seen a message of that type and request id, then returns the
        // latest such message.
        TestSupport.waitUntil(() -> relay.last(type, requestId) != null);
        return relay.last(type, requestId);
    }

    private void till(String json) {
        // Fails at once if the relay reports that it could not deliver the message to the serial.
        assertTrue(relay.send(SERIAL, json));
    }

    @Test
    public void bridgeRegistersAnswersAndReconnects() throws Exception {
        // Starting the application already queued the bridge service, before the test starts it by
        // hand.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(CardBridgeService.class.getName(), started.getComponent().getClassName());
        bridge = PositiveDevice.startBridge(relay);
        // Registration is the bridge's first message, and it carries the device serial.
        assertEquals(SERIAL, await("REGISTER", null).get("serial").getAsString());
        PinpadSalesActivity pinpad = Robolectric.buildActivity(PinpadSalesActivity.class).setup().get();
        // no till is paired yet: the pinpad screen opens the pairing screen, then shows the status
        assertEquals(PairingActivity.class.getName(), shadowOf(pinpad).getNextStartedActivity().getComponent().getClassName());
        // Advances the main looper three seconds so that delayed status updates run before the
        // text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Serial: " + SERIAL + "  •  Connected", ((TextView) pinpad.findViewById(R.id.statusBar)).getText().toString());

        // A PING is acknowledged with MESSAGE_ACK under its request id and answered with a PONG.
        till("{\"type\":\"PING\",\"requestId\":\"p1\"}");
        await("MESSAGE_ACK", "p1");
        await("PONG", null);

        // After the relay drops the link, the bridge sees the disconnect and registers again, so
        // REGISTER is counted twice.
        relay.drop(SERIAL);
        TestSupport.waitUntil(() -> !CardBridgeService.connected);
        TestSupport.waitUntil(() -> relay.count("REGISTER") == 2 && CardBridgeService.relayRegistered);
        // the connection that opened starts the backoff again
        assertEquals(5000, bridge.get().reconnectDelayMs);

        // the serial is gone at the next reconnect: the manual-sale status line keeps no colour
        ManualSaleActivity manual = Robolectric.buildActivity(ManualSaleActivity.class).setup().get();
        // While registered, the manual-sale status line has the connected colour 0xFF2ECC71.
        assertEquals(0xFF2ECC71, ((ColorDrawable) manual.statusBar.getBackground()).getColor());
        // The stored terminal id is removed, with commit writing at once, before the next drop, so
        // the reconnect finds no serial.
        TestSupport.app().getSharedPreferences("pulsarmobileConfiguration", Context.MODE_PRIVATE).edit().remove("cardBridgeTid").commit();
        relay.drop(SERIAL);
        TestSupport.waitUntil(() -> CardBridgeService.registeredSerial == null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Terminal not configured", manual.statusBar.getText().toString());
        // With no serial, the line reads "Terminal not configured" and its colour is 0.
        assertEquals(0, ((ColorDrawable) manual.statusBar.getBackground()).getColor());
    }

    @Test
    public void relayPaymentIsRelayedOnceAndBusyIsRefused() throws Exception {
        bridge = PositiveDevice.startBridge(relay);
        // hold keeps the terminal from answering, so r1 stays in progress for the rest of the
        // checks.
        PositiveDevice.positive.hold();
        String sale = "{\"type\":\"PAYMENT_REQUEST\",\"requestId\":\"r1\",\"tillIdentity\":\"till-1\","
                + "\"transType\":\"SALE\",\"amount\":1250,\"merchantReference\":\"web-order-17\"}";
        till(sale);
        await("PAYMENT_ACK", "r1");
        till(sale); // the relay's retry of the same request
        // A second till's sale while r1 runs is refused in two ways: a RELAY_ERROR with the busy
        // text, and a PAYMENT_RESULT marked Cancelled that echoes its amount of 700.
        till("{\"type\":\"PAYMENT_REQUEST\",\"requestId\":\"r2\",\"tillIdentity\":\"till-2\",\"amount\":700}");
        assertEquals("Terminal busy — transaction in progress", await("RELAY_ERROR", "r2").get("error").getAsString());
        JsonObject refused = await("PAYMENT_RESULT", "r2");
        assertTrue(refused.get("Cancelled").getAsBoolean());
        assertEquals(700, refused.get("Amount").getAsInt());
        // Commands are refused while the terminal is busy too, and the error names the till that
        // asked.
        till("{\"type\":\"CLOSE_BATCH\",\"requestId\":\"c1\",\"tillIdentity\":\"till-2\"}");
        assertEquals("till-2", await("COMMAND_ERROR", "c1").get("tillIdentity").getAsString());
        // a late result of an earlier sale is relayed, but is not kept as this sale's last result
        TestSupport.app().sendBroadcast(new Intent("com.brivaro.TRANSACTION_RESULT")
                .putExtra("reference", "OLD-SALE").putExtra("Approved", true).putExtra("Amount", 300L));
        // The late result is forwarded, making it the second PAYMENT_RESULT after r2's refusal.
        // Even so, the query for web-order-17 still finds nothing.
        TestSupport.waitUntil(() -> relay.count("PAYMENT_RESULT") == 2);
        till("{\"type\":\"QUERY_LAST_TX\",\"requestId\":\"q1\",\"merchantReference\":\"web-order-17\",\"tillIdentity\":\"till-1\"}");
        assertFalse(await("QUERY_LAST_TX_RESULT", "q1").get("found").getAsBoolean());

        // Once released, the terminal answers r1 with an acknowledgement, an approved result for
        // 1250 addressed to till-1, and a finished status.
        PositiveDevice.positive.release();
        // Positive hands the reference back upper-cased: the answers still carry the till's requestId
        await("TERMINAL_ACK", "r1");
        JsonObject result = await("PAYMENT_RESULT", "r1");
        assertTrue(result.get("Approved").getAsBoolean());
        assertEquals(1250, result.get("Amount").getAsInt());
        assertEquals("till-1", result.get("tillIdentity").getAsString());
        assertEquals("Transaction Finished", await("PAYMENT_STATUS", "r1").get("StatusEvent").getAsString());
        // The repeated request reached the terminal only once and was acknowledged only once.
        assertEquals(1, PositiveDevice.positive.requests.size());
        assertEquals(1, relay.count("PAYMENT_ACK"));
        // The bridge frees its current request once the result has been sent.
        TestSupport.waitUntil(() -> bridge.get().currentRequestId == null);
    }

    @Test
    public void relayCommandsReachTheTerminal() throws Exception {
        bridge = PositiveDevice.startBridge(relay);
        // Held again so that r1 is still running when the cancel arrives.
        PositiveDevice.positive.hold();
        till("{\"type\":\"PAYMENT_REQUEST\",\"requestId\":\"r1\",\"tillIdentity\":\"till-1\",\"amount\":900,\"merchantReference\":\"REF9\"}");
        await("PAYMENT_ACK", "r1");
        // A CANCEL with r1's id is acknowledged and closes r1 with a Cancelled result.
        till("{\"type\":\"CANCEL\",\"requestId\":\"r1\",\"tillIdentity\":\"till-1\"}");
        await("CANCEL_ACK", "r1");
        assertTrue(await("PAYMENT_RESULT", "r1").get("Cancelled").getAsBoolean());

        // an amount in major units with decimals
        till("{\"type\":\"PAYMENT_REQUEST\",\"requestId\":\"r2\",\"tillIdentity\":\"till-1\",\"amount\":4.00,\"merchantReference\":\"REF2\"}");
        await("PAYMENT_ACK", "r2");
        // CLEAR_TERMINAL_LOCK frees the bridge's current request even though the held terminal has
        // not answered. The result still follows on release, as the second PAYMENT_RESULT overall.
        till("{\"type\":\"CLEAR_TERMINAL_LOCK\",\"requestId\":\"r2\"}");
        TestSupport.waitUntil(() -> bridge.get().currentRequestId == null);
        PositiveDevice.positive.release();
        TestSupport.waitUntil(() -> relay.count("PAYMENT_RESULT") == 2);

        // A Z report for no particular till counts one sale, r2, since r1 was cancelled.
        till("{\"type\":\"Z_REPORT\",\"requestId\":\"z1\",\"tillIdentity\":null}");
        assertEquals(1, await("Z_REPORT_RESULT", "z1").get("SaleCount").getAsInt());
        till("{\"type\":\"CLOSE_BATCH\",\"requestId\":\"c1\",\"tillIdentity\":\"till-1\"}");
        JsonObject batch = await("CLOSE_BATCH_RESULT", "c1");
        // The 4.00 sent in major units is reported as 400, the same figure the last-transaction
        // query gives below.
        assertEquals(400, batch.get("SaleAmount").getAsInt());
        assertEquals("ZReport", batch.get("ReportType").getAsString());

        till("{\"type\":\"QUERY_LAST_TX\",\"requestId\":\"q1\",\"merchantReference\":\"REF2\",\"tillIdentity\":\"till-1\"}");
        JsonObject last = await("QUERY_LAST_TX_RESULT", "q1");
        assertTrue(last.get("found").getAsBoolean());
        assertEquals(400, last.get("Amount").getAsInt());
        // The cancelled REF9 sale is not found as a last transaction.
        till("{\"type\":\"QUERY_LAST_TX\",\"requestId\":\"q2\",\"merchantReference\":\"REF9\",\"tillIdentity\":\"till-1\"}");
        assertFalse(await("QUERY_LAST_TX_RESULT", "q2").get("found").getAsBoolean());
        // No command remains active after the reports and queries.
        assertNull(bridge.get().activeCommand);
    }

    @Test
    public void positiveLibraryRequestsAreCheckedAndAddressed() {
        HashMap<PosIntegrate.CONFIG_TYPE, String> user = new HashMap<>();
        // A user edit carrying an id, a name and a password passes the library's checks and
        // returns NO_ERROR.
        user.put(PosIntegrate.CONFIG_TYPE.CT_USERID, "7");
        user.put(PosIntegrate.CONFIG_TYPE.CT_USERNAME, "ann");
        user.put(PosIntegrate.CONFIG_TYPE.CT_USERPWD, "secret");
        assertEquals(PositiveError.NO_ERROR, PosIntegrate.editUser(TestSupport.app(), false, user));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The broadcast the edit sends is addressed explicitly to the payment app's package.
        assertEquals("com.brivaro.positive", sent.get(sent.size() - 1).getPackage());

        // runReversal refuses these arguments and returns false.
        assertFalse(PositiveLib.runReversal(TestSupport.app(), 100, "", false, false));
        // no update folder: nothing to share
        Messages.getInstance().sendAppUpdateRequest(TestSupport.app(), "/no/such/folder");

        PositiveEvent event = new PositiveEvent(PositiveEvent.EventType.RUN_TRANS);
        event.setGenericBool(true);
        // Writes the event to a parcel and reads it back. Resetting the data position to 0 is
        // needed, or the read would start after the written data.
        Parcel parcel = Parcel.obtain();
        event.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The generic boolean survives the round trip.
        assertTrue(PositiveEvent.CREATOR.createFromParcel(parcel).isGenericBool());
    }
}
