/*
 * Exercises the connection-route channel from a freshly built MainActivity. Calls go through
 * DartSide, and the app's "event" messages on the channel are collected and searched by status or
 * route. A DesktopPeer on a loopback port is paired through scanAndPair and l1.c_2.scan, after
 * which start should report a LAN origin whose port accepts raw HTTP and WebSocket requests that
 * carry that origin as Host. Replies and events come from background threads, so call() and
 * await() poll while idling the main looper, and each wait counts only events after an index taken
 * before the action. Between steps the stored endpoint record is rewritten to force discovery,
 * identity and version failures.
 */
package app.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import com.rensania.app.rensania_mobile.MainActivity;

import dart.DartSide;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import app.config.ConfigStore;
import app.keystore.KeyStoreHelper;
import app.lan.LanCodec;
import app.lan.LanEndpointInfo;
import app.nsd.NsdDiscovery;
import keystore.AndroidKeyStoreProvider;
import peer.DesktopPeer;
import peer.PeerSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNsdManager;

/** The connection route from the app's start: start, stop, retry, keep-alive, with the stand-in A. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionRouteTest {
    private static final String CHANNEL = "rensania/connection-route";
    private static final String GATEWAY = "https://gateway.example";

    private ActivityController<MainActivity> controller;
    private DartSide dart;
    private DesktopPeer peer;
    /**
     * Peer sessions are answered by PeerSession(1); refusedSessionsGiveTheirStatuses swaps in
     * PeerSession(2) to get an incompatible answer.
     */
    private PeerSession sessions = new PeerSession(1);

    @Before
    public void setUp() throws Exception {
        // Every alias is deleted so keys left by an earlier test's pairing cannot carry over into
        // this one.
        AndroidKeyStoreProvider.install();
        KeyStore keys = KeyStoreHelper.loadKeyStore();
        for (String alias : Collections.list(keys.aliases())) keys.deleteEntry(alias);
        // Reset before the activity is built, so state from an earlier test's scan is gone when
        // the activity starts.
        l1.c_2.reset();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        dart = new DartSide(controller.get().getFlutterEngine());
    }

    @After
    public void tearDown() throws Exception {
        // The handler is closed before the peer and the session handler it may still be connected
        // to.
        controller.get().localNetworkHandler.close();
        if (peer != null) peer.close();
        sessions.close();
    }

    private DartSide.Reply call(String method, Map<String, Object> args) throws InterruptedException {
        DartSide.Reply reply = dart.invoke(CHANNEL, method, args);
        // The reply may come from another thread, so the loop idles the main looper every 5 ms for
        // up to 20 s.
        for (long end = System.currentTimeMillis() + 20_000; !reply.done && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        assertTrue("no reply to " + method, reply.done);
        return reply;
    }

    private List<Map<?, ?>> events() {
        List<Map<?, ?>> events = new ArrayList<>();
        for (DartSide.Message message : dart.received()) {
            if (CHANNEL.equals(message.channel) && "event".equals(message.method)) events.add((Map<?, ?>) message.arguments);
        }
        return events;
    }

    /** Waits for an event at index from or later whose status or route is value. */
    private Map<?, ?> await(int from, String value) throws InterruptedException {
        // Each poll rescans from index from, so an event that arrived before the call is still
        // found; order between separate awaits is not checked.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            List<Map<?, ?>> events = events();
            for (int i = from; i < events.size(); i++) {
                Map<?, ?> event = events.get(i);
                if (value.equals(event.get("status")) || value.equals(event.get("route"))) return event;
            }
            Thread.sleep(10);
        }
        // The failure message lists the events seen since from, to show which status came instead.
        fail("no " + value + " event in " + events().subList(from, events().size()));
        return null;
    }

    private static Map<String, Object> start(long sessionId) {
        // sessionId is boxed as Long, and events report it back as Long, hence 7L in the
        // assertions.
        return Map.of("profileId", "p1", "gatewayOrigin", GATEWAY, "sessionId", sessionId);
    }

    /** Pairs profile p1 with a running A and starts its route; returns the LAN origin. */
    private URI pairAndStart(long sessionId) throws Exception {
        // Port 0 makes the peer listen on a free ephemeral port.
        peer = new DesktopPeer(0).start();
        peer.sessionHandler = sessions;
        // scanAndPair is invoked and the looper idled before the offer is scanned, so the pairing
        // is already waiting when the offer arrives.
        DartSide.Reply paired = dart.invoke(CHANNEL, "scanAndPair", Map.of("profileId", "p1", "gatewayOrigin", GATEWAY));
        ShadowLooper.idleMainLooper();
        l1.c_2.scan(peer.makeOffer(60_000));
        for (long end = System.currentTimeMillis() + 20_000; !paired.done && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        assertEquals(Map.of("paired", true, "cancelled", false), paired.result);
        // Events from pairing are skipped, so the "lan" match below comes from this start.
        int from = events().size();
        assertNull(call("start", start(sessionId)).result);
        Map<?, ?> ready = await(from, "lan");
        assertEquals(sessionId, ready.get("sessionId"));
        String origin = (String) ready.get("origin");
        // The origin host is 32 characters of the base32 alphabet (a–z, 2–7) under .localhost,
        // with an explicit port.
        assertTrue(origin, origin.matches("http://[a-z2-7]{32}\\.localhost:[0-9]+"));
        return URI.create(origin);
    }

    private static Socket open(URI origin, String head) throws IOException {
        Socket socket = new Socket("127.0.0.1", origin.getPort());
        socket.setSoTimeout(20_000);
        socket.getOutputStream().write((head + "Host: " + origin.getAuthority() + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        return socket;
    }

    @Test
    public void startWithoutPairingOpensTheGateway() throws Exception {
        assertNull(call("start", start(7)).result);
        assertEquals(Map.of("sessionId", 7L, "type", "status", "status", "unpaired", "detail", "扫描 A 上的配对码后即可自动连接"),
                await(0, "unpaired"));
        assertEquals(Map.of("sessionId", 7L, "type", "routeReady", "origin", GATEWAY, "route", "gateway"), await(0, "gateway"));
    }

    @Test
    public void pairedStartCarriesHttpAndWebSocketToAUntilStop() throws Exception {
        URI origin = pairAndStart(3);
        assertEquals("已通过局域网安全连接 A", await(0, "connected_lan").get("detail"));

        try (Socket socket = open(origin, "GET /notes?x=1 HTTP/1.1\r\n")) {
            String answer = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // readAllBytes returns only when the server closes the connection, so this also checks
            // that the response ends.
            assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK\r\n"));
            // The chunk size 11 is hex for 17: "A GET /notes?x=1\n" is 1 + 1 + 3 + 1 + 10 + 1
            // bytes.
            assertTrue(answer, answer.contains("\r\nTransfer-Encoding: chunked\r\n\r\n11\r\nA GET /notes?x=1\n\r\n0\r\n\r\n"));
        }
        try (Socket socket = open(origin, "GET /live HTTP/1.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n")) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) head.append((char) in.readUnsignedByte());
            // The accept value must be the one the WebSocket handshake derives from the
            // Sec-WebSocket-Key sent above.
            assertTrue(head.toString(), head.toString().contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n"));
            byte[] text = "hello A".getBytes(StandardCharsets.UTF_8);
            byte[] frame = new byte[6 + text.length];
            // 0x81 is a final text frame. The second byte 0x80 | 7 = 0x87 sets the mask bit with a
            // length under 126, and the mask key is 0x5a, 0, 0, 0, so only every fourth payload
            // byte changes.
            frame[0] = (byte) 0x81;
            frame[1] = (byte) (0x80 | text.length);
            frame[2] = 0x5a;
            for (int i = 0; i < text.length; i++) frame[6 + i] = (byte) (text[i] ^ frame[2 + (i & 3)]);
            OutputStream out = socket.getOutputStream();
            out.write(frame);
            // Server frames are unmasked, so the byte after 0x81 is the payload length itself.
            assertEquals(0x81, in.readUnsignedByte());
            byte[] echo = new byte[in.readUnsignedByte()];
            in.readFully(echo);
            assertEquals("hello A", new String(echo, StandardCharsets.UTF_8));
        }

        // stop answers false for a session that does not own the route and true for the owner.
        assertEquals(false, call("stop", Map.of("sessionId", 4L)).result);
        assertEquals(true, call("stop", Map.of("sessionId", 3L)).result);
        try (Socket socket = open(origin, "GET /notes HTTP/1.1\r\n")) {
            // After stop, the port either closes at once (-1) or refuses the connection; both mean
            // nothing answers there.
            assertEquals(-1, socket.getInputStream().read());
        } catch (IOException refused) {
            // the loopback server is gone
        }
        // With the route stopped, retry has nothing to act on and answers false.
        assertEquals(false, call("retry", Map.of("sessionId", 3L)).result);
    }

    @Test
    public void retryWithAStoppedEndsOnTheGateway() throws Exception {
        pairAndStart(5);
        peer.close();
        // A's going away fails the session, which reconnects on its own and falls back.
        await(0, "gateway");
        int from = events().size();
        assertEquals(true, call("retry", Map.of("sessionId", 5L)).result);
        // Each await searches from the same index, so these check that every status was sent, not
        // their order.
        await(from, "authenticating_lan");
        await(from, "discovering");
        assertEquals("局域网不可用，已切换到 G", await(from, "connected_gateway").get("detail"));
        assertEquals(GATEWAY, await(from, "gateway").get("origin"));
    }

    @Test
    public void resumeKeepsALiveRouteAndReconnectsADeadOne() throws Exception {
        URI first = pairAndStart(6);
        // Only resume may reconnect here: the 15 s timer is stopped.
        ((app.lan.LanRouteClient) controller.get().localNetworkHandler.routeOwner.activeRoute.client.delegate).core.scheduler.shutdownNow();
        int from = events().size();
        controller.pause().resume();
        // After pause and resume the first origin still serves requests.
        try (Socket socket = open(first, "GET /notes HTTP/1.1\r\n")) {
            String answer = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK\r\n"));
        }
        ShadowLooper.idleMainLooper();
        // A live route survives resume without a single new event.
        assertEquals(List.of(), events().subList(from, events().size()));

        peer.close();
        await(from, "gateway");
        // A new peer is built from the closed one and started.
        peer = new DesktopPeer(peer).start();
        from = events().size();
        controller.pause().resume();
        Map<?, ?> ready = await(from, "lan");
        // Resume reconnects the dead route with a new origin, still for session 6.
        assertNotEquals(first.toString(), ready.get("origin"));
        assertEquals(6L, ready.get("sessionId"));
    }

    private ConfigStore store() {
        // Opens profile p1's record in the "rensania_native_routes" preferences, which hold the
        // endpoint saved at pairing.
        return new ConfigStore(controller.get().getSharedPreferences("rensania_native_routes", 0), "p1");
    }

    /** Rewrites p1's stored endpoint with another port and A identity key; returns the record before. */
    private LanEndpointInfo resave(int port, byte[] identity) {
        // Every field is copied except the port and the public key slot, so only reachability or
        // identity changes.
        LanEndpointInfo saved = store().loadEndpoint();
        store().saveEndpoint(new LanEndpointInfo(saved.state, saved.endpointId, saved.deviceId, saved.deviceName,
                identity, saved.fingerprint, port, saved.routes, saved.gatewayOrigin, saved.pairedAt));
        return saved;
    }

    @Test
    public void discoveryFindsAWhenTheSavedAddressFails() throws Exception {
        pairAndStart(9);
        call("stop", Map.of("sessionId", 9L));
        // The saved record now points at a port where nothing listens.
        int deadPort;
        // The port is bound and then freed when the socket closes, so nothing is left listening on
        // it.
        try (ServerSocket unused = new ServerSocket(0)) {
            deadPort = unused.getLocalPort();
        }
        LanEndpointInfo saved = store().loadEndpoint();
        resave(deadPort, saved.publicKey);
        int from = events().size();
        call("start", start(10));
        await(from, "discovering");
        // The network answers each search with A's service, then its address, until the route
        // is on the LAN (a search missed on a slow machine is answered on the next one).
        ShadowNsdManager nsd = shadowOf(controller.get().getSystemService(NsdManager.class));
        // The service mirrors the running peer: its endpointId as name, loopback host, its real
        // port, and the saved fingerprint as base64url under "fp".
        NsdServiceInfo service = new NsdServiceInfo();
        service.setServiceName(peer.endpointId);
        service.setServiceType(NsdDiscovery.SERVICE_TYPE);
        service.setHost(InetAddress.getByName("127.0.0.1"));
        service.setPort(peer.port());
        service.setAttribute("fp", LanCodec.toBase64Url(saved.fingerprint));
        // An identity set answers each listener object once, even if two listeners compare equal,
        // while searches started later are still answered.
        Set<Object> answered = Collections.newSetFromMap(new IdentityHashMap<>());
        Thread network = new Thread(() -> {
            try {
                while (!Thread.interrupted()) {
                    try {
                        List<NsdManager.DiscoveryListener> searches = nsd.getDiscoveryListeners(NsdDiscovery.SERVICE_TYPE);
                        // The lists are copied because the app adds and removes listeners from
                        // other threads; null means there are none yet.
                        for (NsdManager.DiscoveryListener search : searches == null ? List.<NsdManager.DiscoveryListener>of() : new ArrayList<>(searches)) {
                            if (answered.add(search)) search.onServiceFound(service);
                        }
                        List<NsdManager.ResolveListener> resolving = nsd.getResolveListeners(service);
                        for (NsdManager.ResolveListener resolve : resolving == null ? List.<NsdManager.ResolveListener>of() : new ArrayList<>(resolving)) {
                            if (answered.add(resolve)) resolve.onServiceResolved(service);
                        }
                    } catch (ConcurrentModificationException searchChanging) {
                        // Read again on the next round.
                    }
                    Thread.sleep(5);
                }
            } catch (InterruptedException stopped) {
                // The test is over.
            }
        });
        network.start();
        try {
            assertEquals(10L, await(from, "lan").get("sessionId"));
        } finally {
            // Interrupted in finally so the thread stops even when the await fails.
            network.interrupt();
        }
        // The address that worked is saved.
        assertEquals(peer.port(), store().loadEndpoint().port);
    }

    @Test
    public void refusedSessionsGiveTheirStatuses() throws Exception {
        pairAndStart(8);
        // An A of another session version.
        peer.sessionHandler = new PeerSession(2);
        int from = events().size();
        call("retry", Map.of("sessionId", 8L));
        assertEquals("A 与 Android 的局域网协议版本不兼容，请升级后重试。", await(from, "incompatible").get("detail"));
        await(from, "gateway");
        // A revoked this device.
        peer.sessionHandler = sessions;
        // With every device marked revoked, the peer refuses the device as unknown.
        peer.devices.values().forEach(device -> device.revoked = true);
        from = events().size();
        call("retry", Map.of("sessionId", 8L));
        assertEquals("A 已撤销或不再识别此设备，请在 A 上重新生成二维码。", await(from, "authentication_failed").get("detail"));
        await(from, "gateway");
        // The A at the saved address cannot prove the identity saved at pairing.
        peer.devices.values().forEach(device -> device.revoked = false);
        // The other peer is never started; only its identity key is used, and try-with-resources
        // closes it.
        try (DesktopPeer other = new DesktopPeer(0)) {
            resave(peer.port(), other.identitySpki);
        }
        from = events().size();
        call("retry", Map.of("sessionId", 8L));
        assertEquals("发现的 A 身份与已保存记录不一致；为避免连接到伪装设备，已停止局域网连接。", await(from, "key_invalid").get("detail"));
        await(from, "gateway");
    }
}
