/*
 * Stand-in for the card-bridge relay, the till's server that commands the card terminal, which
 * can't be had here: a WebSocket server on 127.0.0.1 (Java-WebSocket does the WebSocket work)
 * speaking the JSON frames that com.synetia.service.CardBridgeService reads and writes. It confirms
 * REGISTER with REGISTERED {tillCount}, answers PAIR_CODE_REQUEST with a fresh code and UNPAIR_ALL
 * with UNPAIR_ALL_ACK, lets a run join a till with a shown code (PAIR_RESULT) and send a till's
 * PAYMENT_REQUEST or command, and keeps every frame the terminal sent.
 */
package stubs.relay;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class RelayServer extends WebSocketServer {

    /** Every frame the terminal sent, in order. */
    public final List<JsonObject> received = Collections.synchronizedList(new ArrayList<>());

    // serial -> names of the tills paired to it; pairing code -> serial that asked for it
    private final Map<String, Set<String>> tills = new ConcurrentHashMap<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, WebSocket> terminals = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private final SecureRandom random = new SecureRandom();

    public RelayServer() {
        super(new InetSocketAddress("127.0.0.1", 0));
        setReuseAddr(true);
    }

    /** Starts the server on a free port and waits until it listens. */
    public RelayServer startAndWait() throws InterruptedException {
        start();
        if (!started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("relay did not start");
        return this;
    }

    /** The address a terminal connects to (the app's relayUrl setting). */
    public String url() {
        return "ws://127.0.0.1:" + getPort() + "/ws/terminal";
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        terminals.values().remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        JsonObject msg = JsonParser.parseString(text).getAsJsonObject();
        received.add(msg);
        String serial = msg.has("serial") && !msg.get("serial").isJsonNull() ? msg.get("serial").getAsString() : null;
        JsonObject reply = new JsonObject();
        switch (msg.get("type").getAsString()) {
            case "REGISTER":
                terminals.put(serial, conn);
                reply.addProperty("type", "REGISTERED");
                reply.addProperty("tillCount", tillsOf(serial).size());
                break;
            case "PAIR_CODE_REQUEST":
                String code = String.format("%06d", random.nextInt(1_000_000));
                codes.put(code, serial);
                reply.addProperty("type", "PAIR_CODE_RESPONSE");
                reply.addProperty("pairCode", code);
                break;
            case "UNPAIR_ALL":
                tillsOf(serial).clear();
                reply.addProperty("type", "UNPAIR_ALL_ACK");
                reply.addProperty("tillCount", 0);
                break;
            default:
                return;
        }
        conn.send(reply.toString());
    }

    private Set<String> tillsOf(String serial) {
        return tills.computeIfAbsent(String.valueOf(serial), s -> ConcurrentHashMap.newKeySet());
    }

    /** A till enters the code the terminal shows; false when no terminal asked for that code. */
    public boolean join(String code, String tillName) {
        String serial = codes.remove(code);
        if (serial == null) return false;
        Set<String> paired = tillsOf(serial);
        paired.add(tillName);
        JsonObject result = new JsonObject();
        result.addProperty("type", "PAIR_RESULT");
        result.addProperty("tillName", tillName);
        result.addProperty("tillCount", paired.size());
        return send(serial, result.toString());
    }

    /** Sends a till's frame (PAYMENT_REQUEST, CANCEL, ...) to the terminal with that serial. */
    public boolean send(String serial, String json) {
        WebSocket conn = terminals.get(serial);
        if (conn == null || !conn.isOpen()) return false;
        conn.send(json);
        return true;
    }

    /** Drops the terminal's connection without a close handshake, as a lost network does. */
    public void drop(String serial) {
        WebSocket conn = terminals.remove(serial);
        if (conn != null) conn.closeConnection(1006, "dropped");
    }

    /** The last frame of that type (and requestId, unless null) the terminal sent, or null. */
    public JsonObject last(String type, String requestId) {
        synchronized (received) {
            for (int i = received.size() - 1; i >= 0; i--) {
                JsonObject msg = received.get(i);
                if (type.equals(msg.get("type").getAsString()) && (requestId == null
                        || msg.has("requestId") && !msg.get("requestId").isJsonNull()
                        && requestId.equals(msg.get("requestId").getAsString()))) {
                    return msg;
                }
            }
        }
        return null;
    }

    /** How many frames of that type the terminal sent. */
    public int count(String type) {
        synchronized (received) {
            return (int) received.stream().filter(m -> type.equals(m.get("type").getAsString())).count();
        }
    }
}
