package app.lan;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * One WebSocket between the WebView (RFC 6455 on the loopback socket) and A (websocket_* frames on
 * a LoopbackChannel). BackgroundTask kind 8 pumps A's messages to the socket; forward() sends the
 * WebView's messages to A, split into fragments of at most 65536 bytes whose sequence restarts at
 * 0 for every message.
 */
public final class LanWebSocketBridge {
    static final int MAX_FRAGMENT = 65536;
    public final Socket socket;
    public final AtomicBoolean closed = new AtomicBoolean();
    public final long maxMessageSize = 16L * 1024 * 1024;
    final OutputStream output;
    final LoopbackChannel channel;
    final AtomicBoolean closeSent = new AtomicBoolean();

    public LanWebSocketBridge(Socket socket, OutputStream output, LoopbackChannel channel) {
        this.socket = socket;
        this.output = output;
        this.channel = channel;
    }

    /** Writes one unmasked frame to the WebView. */
    public synchronized void deliverFrame(int opcode, boolean fin, byte[] data) throws IOException {
        int length = data.length;
        byte[] head;
        if (length < 126) {
            head = new byte[]{(byte) ((fin ? 0x80 : 0) | opcode), (byte) length};
        } else if (length < 65536) {
            head = new byte[]{(byte) ((fin ? 0x80 : 0) | opcode), 126, (byte) (length >>> 8), (byte) length};
        } else {
            head = new byte[10];
            head[0] = (byte) ((fin ? 0x80 : 0) | opcode);
            head[1] = 127;
            for (int i = 0; i < 8; i++) head[9 - i] = (byte) ((long) length >>> (8 * i));
        }
        output.write(head);
        output.write(data);
        output.flush();
    }

    /** Sends the WebView a close frame with this code and reason, once. */
    public void notifyClosed(String reason, int code) throws IOException {
        if (!closeSent.compareAndSet(false, true)) return;
        byte[] text = reason.getBytes(StandardCharsets.UTF_8);
        byte[] payload = new byte[2 + Math.min(text.length, 123)];
        payload[0] = (byte) (code >>> 8);
        payload[1] = (byte) code;
        System.arraycopy(text, 0, payload, 2, payload.length - 2);
        deliverFrame(8, true, payload);
    }

    /** Tells A the WebSocket is closed; a channel that can no longer send is left as it is. */
    public static void sendClose(LoopbackChannel channel, int code, String reason) {
        try {
            channel.send("websocket_close", new JSONObject().put("code", code).put("reason", reason));
        } catch (Exception ignored) {
            // The channel or the relay is already closed.
        }
    }

    /** Reads the WebView's frames until the socket ends, and forwards them to A. */
    public void forward(InputStream input) {
        DataInputStream in = new DataInputStream(input);
        boolean inMessage = false;
        boolean binary = false;
        long sequence = 0;
        long messageSize = 0;
        try {
            while (true) {
                Frame frame = readFrame(in);
                if (frame.opcode == 8) {
                    int code = frame.payload.length >= 2
                            ? ((frame.payload[0] & 0xff) << 8) | (frame.payload[1] & 0xff) : 1000;
                    String reason = frame.payload.length > 2 ? new String(frame.payload, 2,
                            frame.payload.length - 2, StandardCharsets.UTF_8) : "";
                    sendClose(channel, code, reason);
                    continue;
                }
                if (frame.opcode == 9) {
                    deliverFrame(10, true, frame.payload);
                    continue;
                }
                if (frame.opcode == 10) continue;
                if (frame.opcode == 1 || frame.opcode == 2) {
                    if (inMessage) throw new IOException("WebSocket message interrupted");
                    inMessage = true;
                    binary = frame.opcode == 2;
                    sequence = 0;
                    messageSize = 0;
                } else if (frame.opcode != 0 || !inMessage) {
                    throw new IOException("Unexpected WebSocket frame");
                }
                messageSize += frame.payload.length;
                if (messageSize > maxMessageSize) {
                    closed.set(true);
                    sendClose(channel, 1009, "WebSocket message is too large");
                    notifyClosed("WebSocket message is too large", 1009);
                    return;
                }
                int offset = 0;
                do {
                    int end = Math.min(frame.payload.length, offset + MAX_FRAGMENT);
                    boolean last = end == frame.payload.length;
                    channel.send("websocket_message", new JSONObject()
                            .put("sequence", sequence++)
                            .put("data", LanCodec.toBase64Url(Arrays.copyOfRange(frame.payload, offset, end)))
                            .put("binary", binary)
                            .put("end", last && frame.fin));
                    offset = end;
                } while (offset < frame.payload.length);
                if (frame.fin) inMessage = false;
            }
        } catch (Exception e) {
            // Once the pump has closed both sides (closeSent), the socket's end sends nothing more.
            if (!closeSent.get() && closed.compareAndSet(false, true)) {
                sendClose(channel, 1011, "LAN WebSocket failed");
                try {
                    notifyClosed("LAN WebSocket failed", 1011);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /** Reads one client frame, unmasking its payload. */
    Frame readFrame(DataInputStream in) throws IOException {
        int first = in.read();
        if (first == -1) throw new EOFException("WebSocket ended");
        int second = in.readUnsignedByte();
        long length = second & 0x7f;
        if (length == 126) length = in.readUnsignedShort();
        else if (length == 127) length = in.readLong();
        if (length < 0 || length > maxMessageSize) {
            closed.set(true);
            sendClose(channel, 1009, "WebSocket message is too large");
            notifyClosed("WebSocket message is too large", 1009);
            throw new IOException("WebSocket frame is too large");
        }
        byte[] mask = new byte[4];
        if ((second & 0x80) != 0) in.readFully(mask);
        byte[] payload = new byte[(int) length];
        in.readFully(payload);
        for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i & 3];
        return new Frame(first & 0x0f, (first & 0x80) != 0, payload);
    }
}
