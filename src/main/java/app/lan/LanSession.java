package app.lan;

import app.channel2.TransportContextUpdater;
import app.config.RelaySlot;
import app.channel.WebViewTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public final class LanSession implements Closeable, LanSessionListener {
    /**
     * Cap on registered channels, checked by openChannel.
     */
    private static final int MAX_CHANNELS = 64;
    /**
     * Capacity of each channel's inbound frame queue.
     */
    static final int MAX_FRAMES = 256;
    public final RelaySlot state;
    public final ConcurrentHashMap<String, LoopbackChannel> channels =
            new ConcurrentHashMap<>();
    /**
     * Holds up to four device_revoked frames for a consumer; when it is full, handleFrame fails
     * the whole session.
     */
    public final ArrayBlockingQueue<JSONObject> controlReplies = new ArrayBlockingQueue<>(4);
    public final ExecutorService workers = Executors.newFixedThreadPool(16);
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    public final AtomicBoolean closed = new AtomicBoolean();
    public final LanSecureSession session;
    public final ServerSocket serverSocket;
    public final String hostLabel;
    public final String baseUrl;
    /**
     * Shared byte budget for queued data frames across all channels: LoopbackChannel.offer
     * reserves bytes, and drain or release returns them.
     */
    public final TransportContextUpdater flow =
            new TransportContextUpdater();

    /**
     * Creates and starts a session on the given secure session; a secure session that already has
     * a reader thread is refused.
     */
    public static LanSession start(LanSecureSession session, RelaySlot state)
            throws IOException {
        ServerSocket server = new ServerSocket(0, 32,
                InetAddress.getByName("127.0.0.1"));
        // 20 random bytes are 160 bits, which base32 turns into exactly 32 lowercase characters
        // used as a hostname label.
        byte[] random = new byte[20];
        new SecureRandom().nextBytes(random);
        String label = base32(random);
        LanSession result = new LanSession(session, state, server, label);
        try {
            // Only one reader may run per secure session; a second start fails here, and the catch
            // below closes the new server socket.
            if (session.readerThread != null) {
                throw new IllegalStateException("LAN channel already started");
            }
            // The listener is assigned before the reader thread starts, so it is in place for any
            // frame the reader delivers.
            session.listener = result;
            session.readerThread = new Thread(new WebViewTask(5, session), "rensania-lan-reader");
            session.readerThread.start();
            new Thread(new AcceptTask(result, 0),
                    "rensania-loopback-accept").start();
            // An accept task with argument 1 repeats every 30 seconds, after a first 30-second
            // delay, until the scheduler is shut down.
            result.scheduler.scheduleWithFixedDelay(new AcceptTask(result, 1), 30, 30,
                    TimeUnit.SECONDS);
        } catch (RuntimeException exception) {
            result.close();
            throw exception;
        }
        return result;
    }

    public LanSession(LanSecureSession session, RelaySlot state, ServerSocket serverSocket,
            String hostLabel) {
        this.session = session;
        this.state = state;
        this.serverSocket = serverSocket;
        this.hostLabel = hostLabel;
        baseUrl = "http://" + hostLabel + ".localhost:" + serverSocket.getLocalPort();
    }

    @Override
    public void close() {
        // compareAndSet lets only the first caller of close or fail run shutdown.
        if (!closed.compareAndSet(false, true)) return;
        shutdown();
    }

    /**
     * Has no guard of its own; close and fail call it only after they win the closed flag.
     */
    public void shutdown() {
        session.close();
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        for (LoopbackChannel channel : channels.values()) {
            // Each channel is closed under its own monitor, the same one offer and
            // closeBackpressured use, so no frame can be queued between the drain and the cancel;
            // channels that are already closed are skipped.
            synchronized (channel) {
                if (!channel.closed.compareAndSet(false, true)) continue;
                // drain empties the queue and returns its bytes to flow, so the cancel frame
                // always fits, and a reader blocked in poll gets it instead of timing out.
                channel.drain();
                if (!channel.frames.offer(cancelFrame(channel.channelId, "LAN connection closed"))) {
                    throw new IllegalStateException(
                            "Cleared LAN channel queue remained full");
                }
            }
            // The two-argument remove unregisters only this exact channel instance.
            channel.relay.channels.remove(channel.channelId, channel);
        }
        // shutdownNow interrupts running workers and cancels the periodic accept task.
        workers.shutdownNow();
        scheduler.shutdownNow();
    }

    /**
     * Closes after an error. If the slot's current session is still the controller's active
     * client, it clears that client and asks for a new connection; otherwise the controller is
     * left alone.
     */
    public void fail() {
        if (!closed.compareAndSet(false, true)) return;
        shutdown();
        LanConnector controller = (LanConnector) state.controller;
        LanSession current = ((LanSession[]) state.sessionRef)[0];
        synchronized (controller.lock) {
            // Checking and clearing under controller.lock keeps another thread from changing
            // activeClient between the comparison and the reset.
            if (current == null || current != controller.activeClient) return;
            controller.activeClient = null;
        }
        controller.requestConnect();
    }
    /**
     * Probes the endpoint end to end by sending HTTP to its own port. It returns true only for a
     * 200 status line, and any exception, timeouts included, gives false.
     */
    public boolean healthCheck() {
        ServerSocket server = serverSocket;
        try (Socket socket = new Socket()) {
            // The connect times out after 3 s, and each later read after 5 s.
            socket.connect(new InetSocketAddress("127.0.0.1", server.getLocalPort()), 3000);
            socket.setSoTimeout(5000);
            OutputStream output = new BufferedOutputStream(socket.getOutputStream());
            // The Host header carries the random label, as a request made through baseUrl would.
            String host = hostLabel + ".localhost:" + server.getLocalPort();
            output.write(("GET /api/health HTTP/1.1\r\nHost: " + host
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            output.flush();
            BufferedInputStream input = new BufferedInputStream(socket.getInputStream());
            // Reads only the status line, up to 4096 bytes.
            String status = HttpHead.readLine(input, 4096);
            byte[] discard = new byte[4096];
            //noinspection StatementWithEmptyBody
            while (input.read(discard) != -1) {
            }
            return status.startsWith("HTTP/1.1 200 ");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Routes one decoded inbound frame; any exception, such as a missing type or channelId, fails
     * the whole session.
     */
    public void handleFrame(JSONObject frame) {
        try {
            String type = frame.getString("type");
            // An expiry notice triggers a reconnect only when this slot's session is the
            // controller's active client; otherwise the frame is dropped.
            if ("session_expiring".equals(type)) {
                // throws if the payload lacks expiresAt
                frame.getJSONObject("payload").getString("expiresAt");
                if (((LanSession[]) state.sessionRef)[0] == ((LanConnector) state.controller).activeClient) {
                    ((LanConnector) state.controller).requestConnect();
                }
                return;
            }
            if ("device_revoked".equals(type)) {
                // Revocation notices queue for a reader of controlReplies, and a full queue of
                // four ends the session.
                if (!controlReplies.offer(frame)) {
                    new IOException("LAN control response queue overflow");
                    fail();
                }
                return;
            } else if (!"pong".equals(type)) {
                LoopbackChannel channel = channels.get(frame.getString("channelId"));
                // Frames for unknown channels are dropped. When a channel refuses a frame because
                // its queue or the byte budget is full, it is closed with a backpressure signal,
                // and a channel that is already closed ignores that call.
                if (channel != null && !channel.offer(frame)) channel.closeBackpressured();
            }
        } catch (Exception ignored) {
            fail();
        }
    }

    /**
     * Registers a new channel with a random UUID id; it fails once the session is closed or 64
     * channels are registered.
     */
    public LoopbackChannel openChannel(boolean webSocket) throws IOException {
        if (closed.get() || channels.size() >= MAX_CHANNELS) {
            throw new IOException("LAN loopback channel limit reached");
        }
        LoopbackChannel channel = new LoopbackChannel(this, webSocket);
        // putIfAbsent keeps an existing channel from being replaced if two UUIDs ever match.
        if (channels.putIfAbsent(channel.channelId, channel) != null) {
            throw new IOException("LAN loopback channel ID collision");
        }
        return channel;
    }

    public void send(JSONObject frame) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        LanSecureSession session = this.session;
        // Holding the secure session's lock serializes the closed check, encryption and wire write
        // across threads, so frames reach the wire in the order they were encrypted.
        synchronized (session) {
            if (session.closed.get()) throw new IOException("LAN channel is closed");
            LanFrameValidator.validateFrame(frame);
            String type = frame.getString("type");
            // only client-originated frame types may be sent
            if (!type.startsWith("http_request_") && !"websocket_open".equals(type)
                    && !"websocket_message".equals(type) && !"websocket_close".equals(type)
                    && !"channel_cancel".equals(type) && !"device_revoke".equals(type) && !"ping".equals(type)) {
                throw new IllegalArgumentException("Android cannot send server-only LAN frame");
            }
            session.wire.send(session.outbound.encrypt(frame));
        }
    }

    /**
     * Gives a frame's budget weight. Only websocket_message and http_response_body count, at three
     * quarters of the base64 length, so 400 characters count as 300 bytes; every other type counts
     * zero.
     */
    public static int frameBytes(JSONObject frame) {
        String type = frame.optString("type");
        if (!"websocket_message".equals(type) && !"http_response_body".equals(type)) return 0;
        JSONObject payload = frame.optJSONObject("payload");
        String data = payload == null ? null : payload.optString("data", null);
        // A data frame with no payload or no data string is rejected rather than counted as zero.
        if (data == null) throw new IllegalArgumentException("LAN data frame is invalid");
        // approximate decoded size of the base64 data
        return data.length() * 3 / 4;
    }

    /**
     * Builds a websocket_close with status 1013 and a backpressure reason; JSON failures are
     * rethrown unchecked.
     */
    public static JSONObject closeFrame(String channelId) {
        try {
            return new JSONObject().put("type", "websocket_close").put("channelId", channelId)
                    .put("payload", new JSONObject().put("code", 1013)
                            .put("reason", "LAN relay is backpressured"));
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Builds a channel_cancel with the given reason, used both toward the peer and as the last
     * local frame of a closed channel.
     */
    public static JSONObject cancelFrame(String channelId, String reason) {
        try {
            return new JSONObject().put("type", "channel_cancel").put("channelId", channelId)
                    .put("payload", new JSONObject().put("reason", reason));
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Lowercase base32 with no padding, highest bits first; for example the single byte 0xff
     * becomes "74".
     */
    private static String base32(byte[] value) {
        final char[] ALPHABET = "abcdefghijklmnopqrstuvwxyz234567".toCharArray();
        StringBuilder output = new StringBuilder(32);
        int buffer = 0;
        int bits = 0;
        for (byte source : value) {
            // Bits gather in buffer and are emitted five at a time; only the low bits counted by
            // bits are read, so bits shifted past the top of the int do not matter.
            buffer = (buffer << 8) | (source & 0xff);
            bits += 8;
            while (bits >= 5) {
                output.append(ALPHABET[(buffer >>> (bits -= 5)) & 31]);
            }
        }
        // Leftover bits are left-aligned into one last character; with 20 input bytes the 160 bits
        // divide evenly, so this branch does not run.
        if (bits > 0) output.append(ALPHABET[(buffer << (5 - bits)) & 31]);
        return output.toString();
    }
}
