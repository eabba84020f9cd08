// Stand-in for the desktop peer A (not served here): what A serves over the LAN relay once the
// session is up: pong to ping, GET /api/health -> 200, a small text answer to any other HTTP
// request (its method, path and body), and an echo of each WebSocket message.
package peer;

import app.lan.LanCodec;
import app.lan.LanSecureSession;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PeerRelay implements Runnable {
    final LanSecureSession session;
    final Map<String, JSONObject> requests = new HashMap<>();
    final Map<String, ByteArrayOutputStream> bodies = new HashMap<>();

    public PeerRelay(LanSecureSession session) {
        this.session = session;
    }

    /** Serves frames until the phone or A closes the session. */
    @Override
    public void run() {
        try {
            while (!session.closed.get()) {
                JSONObject frame = session.inbound.decrypt(session.wire.receive());
                String channel = frame.getString("channelId");
                JSONObject payload = frame.getJSONObject("payload");
                switch (frame.getString("type")) {
                    case "ping" -> send("pong", channel, new JSONObject().put("value", payload.getString("value")));
                    case "http_request_start" -> {
                        requests.put(channel, payload);
                        bodies.put(channel, new ByteArrayOutputStream());
                    }
                    case "http_request_body" -> bodies.get(channel).writeBytes(LanCodec.fromBase64Url(payload.getString("data")));
                    case "http_request_end" -> answer(channel, requests.remove(channel), bodies.remove(channel).toByteArray());
                    case "websocket_open" -> send("websocket_opened", channel, new JSONObject());
                    case "websocket_message" -> send("websocket_message", channel, payload);
                    case "websocket_close" -> send("websocket_close", channel, payload);
                    default -> {
                        requests.remove(channel);
                        bodies.remove(channel);
                    }
                }
            }
        } catch (Exception ended) {
            // The phone went away or A was stopped.
        } finally {
            session.close();
        }
    }

    void answer(String channel, JSONObject request, byte[] body) throws Exception {
        String path = request.getString("path");
        byte[] text = "/api/health".equals(path) ? "{\"ok\":true}".getBytes(StandardCharsets.UTF_8)
                : LanCodec.concat(("A " + request.getString("method") + " " + path + "\n").getBytes(StandardCharsets.UTF_8), body);
        String type = "/api/health".equals(path) ? "application/json" : "text/plain; charset=utf-8";
        send("http_response_start", channel, new JSONObject().put("statusCode", 200)
                .put("headers", new JSONArray().put(new JSONArray().put("Content-Type").put(type))));
        for (int offset = 0, sequence = 0; offset < text.length; offset += 65536) {
            send("http_response_body", channel, new JSONObject().put("sequence", sequence++)
                    .put("data", LanCodec.toBase64Url(Arrays.copyOfRange(text, offset, Math.min(text.length, offset + 65536)))));
        }
        send("http_response_end", channel, new JSONObject());
    }

    void send(String type, String channel, JSONObject payload) throws Exception {
        synchronized (session) {
            session.wire.send(session.outbound.encrypt(new JSONObject().put("type", type)
                    .put("channelId", channel).put("payload", payload)));
        }
    }
}
