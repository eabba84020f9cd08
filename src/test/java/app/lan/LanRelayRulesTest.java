package app.lan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import app.config.ConfigStore;
import app.config.RelaySlot;
import app.keystore.KeyStoreHelper;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The relay's rules, with the test playing A on the other end of a LanSecureSession: frame
 * schema, backpressure, the loopback proxy's 502 and WebSocket close codes, control frames.
 */
@RunWith(RobolectricTestRunner.class)
public class LanRelayRulesTest {
    private LanSecureSession peer;
    private LanSession relay;
    private LanConnector connector;
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void start() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        LanWireConnection phoneWire = LanWireConnection.connect(server.getLocalPort(), "127.0.0.1", 5000);
        phoneWire.socket.setSoTimeout(0);
        LanWireConnection aWire = new LanWireConnection(server.accept());
        aWire.socket.setSoTimeout(20000);
        server.close();
        byte[] key = new byte[32];
        peer = new LanSecureSession(aWire, key, "server", "client");
        Context context = RuntimeEnvironment.getApplication();
        LanEndpointListener listener = new LanEndpointListener() {
            @Override public void onRouteStatus(String detail, int status) {
                events.add("status " + status);
            }
            @Override public void onRouteReady(String origin, int route) {
                events.add("route " + route + " " + origin);
            }
        };
        connector = new LanConnector(context, new ConfigStore(context.getSharedPreferences("t", 0), "p"),
                new KeyStoreHelper(), "https://gw.example.com", new plugin.bridge.ChannelHandler(0, listener));
        LanSession[] ref = new LanSession[1];
        relay = LanSession.start(new LanSecureSession(phoneWire, key, "client", "server"), new RelaySlot(connector, ref));
        ref[0] = relay;
        assertTrue(connector.acceptSession(relay, connector.connectionGeneration));
    }

    @After
    public void stop() {
        connector.close();
        peer.close();
    }

    private JSONObject fromPhone() throws Exception {
        while (true) {
            JSONObject frame = peer.inbound.decrypt(peer.wire.receive());
            if (!"ping".equals(frame.getString("type"))) return frame;
        }
    }

    private JSONObject fromPhone(String type) throws Exception {
        JSONObject frame = fromPhone();
        assertEquals(frame.toString(), type, frame.getString("type"));
        return frame;
    }

    private void toPhone(String type, String channel, JSONObject payload) throws Exception {
        peer.wire.send(peer.outbound.encrypt(frame(type, channel, payload)));
    }

    private static JSONObject frame(String type, String channel, JSONObject payload) throws JSONException {
        return new JSONObject().put("type", type).put("channelId", channel).put("payload", payload);
    }

    private static JSONObject message(long sequence, byte[] data, boolean end) throws JSONException {
        return new JSONObject().put("sequence", sequence).put("data", LanCodec.toBase64Url(data))
                .put("binary", false).put("end", end);
    }

    private static void rejected(JSONObject frame) {
        try {
            LanFrameValidator.validateFrame(frame);
            fail("accepted " + frame);
        } catch (JSONException | IllegalArgumentException expected) {
            // refused as the schema says
        }
    }

    private static String repeat(char c, int n) {
        return String.valueOf(c).repeat(n);
    }

    @Test
    public void frameSchemaLimits() throws Exception {
        String id = UUID.randomUUID().toString();
        JSONArray headers = new JSONArray().put(new JSONArray().put("Accept").put("*/*"));
        LanFrameValidator.validateFrame(frame("http_request_start", id.toUpperCase(),
                new JSONObject().put("method", "GET").put("path", "/" + repeat('a', 16383)).put("headers", headers)));
        LanFrameValidator.validateFrame(frame("http_request_body", id,
                new JSONObject().put("sequence", 9007199254740991L).put("data", LanCodec.toBase64Url(new byte[65536]))));
        LanFrameValidator.validateFrame(frame("ping", "control", new JSONObject().put("value", repeat('v', 128))));

        rejected(frame("ping", id, new JSONObject().put("value", "x")));
        rejected(frame("websocket_opened", id.substring(1), new JSONObject()));
        rejected(frame("http_request_end", id, new JSONObject().put("extra", 1)));
        rejected(frame("http_request_start", id, new JSONObject().put("method", "get").put("path", "/").put("headers", headers)));
        rejected(frame("http_request_start", id, new JSONObject().put("method", "GET").put("path", "/" + repeat('a', 16384)).put("headers", headers)));
        JSONArray many = new JSONArray();
        for (int i = 0; i < 201; i++) many.put(new JSONArray().put("X-" + i).put("v"));
        rejected(frame("websocket_open", id, new JSONObject().put("path", "/").put("headers", many)));
        rejected(frame("websocket_open", id, new JSONObject().put("path", "/")
                .put("headers", new JSONArray().put(new JSONArray().put("Bad Name").put("v")))));
        rejected(frame("http_request_body", id, new JSONObject().put("sequence", 0).put("data", LanCodec.toBase64Url(new byte[65537]))));
        rejected(frame("http_request_body", id, new JSONObject().put("sequence", 0).put("data", "AB")));
        rejected(frame("http_request_body", id, new JSONObject().put("sequence", -1).put("data", "")));
        rejected(frame("websocket_close", id, new JSONObject().put("code", 999).put("reason", "")));
        rejected(frame("websocket_close", id, new JSONObject().put("code", 1000).put("reason", repeat('r', 124))));
        rejected(frame("channel_cancel", id, new JSONObject().put("reason", repeat('r', 257))));
        rejected(frame("ping", "control", new JSONObject().put("value", repeat('v', 129))));
        rejected(frame("session_expiring", "control", new JSONObject().put("expiresAt", repeat('9', 65))));

        // The phone sends only the client's frame types.
        try {
            relay.send(frame("pong", "control", new JSONObject().put("value", "x")));
            fail("sent a server-only frame");
        } catch (IllegalArgumentException expected) {
            assertEquals("Android cannot send server-only LAN frame", expected.getMessage());
        }
    }

    @Test
    public void backpressureClosesTheChannel() throws Exception {
        LoopbackChannel socket = relay.openChannel(true);
        for (int i = 0; i < LanSession.MAX_FRAMES + 1; i++) {
            toPhone("websocket_message", socket.channelId, message(i, new byte[]{1}, false));
        }
        JSONObject close = fromPhone("websocket_close");
        assertEquals(socket.channelId, close.getString("channelId"));
        assertEquals(1013, close.getJSONObject("payload").getInt("code"));
        assertEquals("LAN relay is backpressured", close.getJSONObject("payload").getString("reason"));
        // The reader waiting on the channel wakes on the close, and the queued frames' bytes are back.
        assertEquals("websocket_close", socket.poll(1000).getString("type"));
        assertFalse(relay.channels.containsKey(socket.channelId));
        assertEquals(0, ((AtomicLong) relay.flow.backendResponse).get());

        // An HTTP channel that would pass the 32 MiB budget is cancelled instead.
        LoopbackChannel http = relay.openChannel(false);
        ((AtomicLong) relay.flow.backendResponse).set(33554432L - 8);
        toPhone("http_response_body", http.channelId,
                new JSONObject().put("sequence", 0).put("data", LanCodec.toBase64Url(new byte[12])));
        JSONObject cancel = fromPhone("channel_cancel");
        assertEquals(http.channelId, cancel.getString("channelId"));
        assertEquals("LAN relay is backpressured", cancel.getJSONObject("payload").getString("reason"));
    }

    private Socket loopback(String head) throws Exception {
        Socket socket = new Socket("127.0.0.1", relay.serverSocket.getLocalPort());
        socket.setSoTimeout(20000);
        socket.getOutputStream().write((head + "Host: " + relay.hostLabel + ".localhost\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        return socket;
    }

    @Test
    public void proxyAnswers502WhenTheRequestFails() throws Exception {
        try (Socket socket = loopback("GET /page HTTP/1.1\r\n")) {
            JSONObject start = fromPhone("http_request_start");
            assertEquals("/page", start.getJSONObject("payload").getString("path"));
            fromPhone("http_request_end");
            toPhone("channel_cancel", start.getString("channelId"), new JSONObject().put("reason", "gone"));
            String answer = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(answer, answer.startsWith("HTTP/1.1 502 Bad Gateway\r\n"));
            assertTrue(answer, answer.endsWith("\r\n\r\nLAN proxy request failed"));
        }
        // A malformed request never reaches A.
        try (Socket socket = loopback("GET //twice HTTP/1.1\r\n")) {
            String answer = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(answer, answer.startsWith("HTTP/1.1 502 "));
        }
    }

    @Test
    public void proxyDropsAHeaderWhoseNameHasALineBreak() throws Exception {
        try (Socket socket = loopback("GET /page HTTP/1.1\r\n")) {
            JSONObject start = fromPhone("http_request_start");
            fromPhone("http_request_end");
            JSONArray headers = new JSONArray().put(new JSONArray().put("X-One\r\nX-Two").put("v"))
                    .put(new JSONArray().put("Content-Type").put("text/plain"));
            toPhone("http_response_start", start.getString("channelId"),
                    new JSONObject().put("statusCode", 200).put("headers", headers));
            toPhone("http_response_end", start.getString("channelId"), new JSONObject());
            String answer = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nConnection: close\r\n"
                    + "Transfer-Encoding: chunked\r\n\r\n0\r\n\r\n", answer);
        }
    }

    /** Opens a WebSocket through the loopback proxy; returns its channel id. */
    private String openWebSocket(Socket socket) throws Exception {
        JSONObject open = fromPhone("websocket_open");
        toPhone("websocket_opened", open.getString("channelId"), new JSONObject());
        DataInputStream in = new DataInputStream(socket.getInputStream());
        StringBuilder head = new StringBuilder();
        while (!head.toString().endsWith("\r\n\r\n")) head.append((char) in.readUnsignedByte());
        assertTrue(head.toString(), head.toString().startsWith("HTTP/1.1 101 "));
        return open.getString("channelId");
    }

    /** Reads the WebView's frames up to the close frame; returns its code. */
    private static int closeCode(Socket socket) throws Exception {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        while (true) {
            int opcode = in.readUnsignedByte() & 0x0f;
            long length = in.readUnsignedByte() & 0x7f;
            if (length == 126) length = in.readUnsignedShort();
            else if (length == 127) length = in.readLong();
            byte[] payload = new byte[(int) length];
            in.readFully(payload);
            if (opcode == 8) return ((payload[0] & 0xff) << 8) | (payload[1] & 0xff);
        }
    }

    @Test
    public void webSocketCloseCodes() throws Exception {
        String upgrade = "GET /socket HTTP/1.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n";
        // A message from A over the size limit: 1009 both ways.
        try (Socket socket = loopback(upgrade)) {
            String channel = openWebSocket(socket);
            byte[] fragment = new byte[2 << 20];
            for (int i = 0; i < 9; i++) toPhone("websocket_message", channel, message(i, fragment, false));
            assertEquals(1009, closeCode(socket));
            JSONObject close = fromPhone("websocket_close");
            assertEquals(1009, close.getJSONObject("payload").getInt("code"));
        }
        // A message that does not start at sequence 0: 1011 both ways.
        try (Socket socket = loopback(upgrade)) {
            String channel = openWebSocket(socket);
            toPhone("websocket_message", channel, message(1, new byte[]{1}, true));
            JSONObject close = fromPhone("websocket_close");
            assertEquals(1011, close.getJSONObject("payload").getInt("code"));
            assertEquals("LAN WebSocket failed", close.getJSONObject("payload").getString("reason"));
            assertEquals(1011, closeCode(socket));
        }
        // The WebView's close reaches A with its code; A's answer closes the WebView side.
        try (Socket socket = loopback(upgrade)) {
            String channel = openWebSocket(socket);
            OutputStream out = socket.getOutputStream();
            out.write(new byte[]{(byte) 0x88, (byte) 0x82, 0, 0, 0, 0, 0x0f, (byte) 0xa0});
            JSONObject close = fromPhone("websocket_close");
            assertEquals(4000, close.getJSONObject("payload").getInt("code"));
            toPhone("websocket_close", channel, close.getJSONObject("payload"));
            assertEquals(4000, closeCode(socket));
        }
    }

    @Test
    public void controlFrames() throws Exception {
        toPhone("device_revoked", "control", new JSONObject());
        long deadline = System.currentTimeMillis() + 10000;
        while (relay.controlReplies.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(10);
        assertEquals("device_revoked", relay.controlReplies.peek().getString("type"));

        // session_expiring on the active relay asks the connector for a new session; with no
        // pairing stored, that reconnect ends on the gateway.
        toPhone("session_expiring", "control", new JSONObject().put("expiresAt", "2030-01-01T00:00:00Z"));
        while (!events.contains("route 2 https://gw.example.com") && System.currentTimeMillis() < deadline) Thread.sleep(10);
        assertEquals(List.of("status 1", "route 2 https://gw.example.com"), events);
    }

    @Test
    public void clientOnlyFrameFromAFailsTheSession() throws Exception {
        toPhone("ping", "control", new JSONObject().put("value", "x"));
        long deadline = System.currentTimeMillis() + 10000;
        // The session closes first, then leaves the connector.
        while ((!relay.closed.get() || connector.activeClient != null) && System.currentTimeMillis() < deadline) Thread.sleep(10);
        assertTrue(relay.closed.get());
        assertNull(connector.activeClient);
        while (events.size() < 2 && System.currentTimeMillis() < deadline) Thread.sleep(10);
        assertEquals(List.of("status 1", "route 2 https://gw.example.com"), events);
    }
}
