package app.lan;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON frames over one TCP connection with A: each frame is a 4-byte big-endian length and that
 * many bytes of UTF-8 JSON object text.
 */
public final class LanWireConnection implements Closeable {
    public static final int MAX_FRAME_BYTES = 4 << 20;
    public final Socket socket;
    private final DataInputStream input;
    private final OutputStream output;

    public LanWireConnection(Socket socket) throws IOException {
        this.socket = socket;
        this.input = new DataInputStream(socket.getInputStream());
        this.output = socket.getOutputStream();
    }

    /** Connects within timeoutMs; reads then also time out after timeoutMs. */
    public static LanWireConnection connect(int port, String host, int timeoutMs) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            socket.setSoTimeout(timeoutMs);
            socket.setTcpNoDelay(true);
            return new LanWireConnection(socket);
        } catch (IOException | RuntimeException e) {
            socket.close();
            throw e;
        }
    }

    public void send(JSONObject frame) throws IOException {
        byte[] text = frame.toString().getBytes(StandardCharsets.UTF_8);
        if (text.length > MAX_FRAME_BYTES) {
            throw new IOException("LAN frame is too large");
        }
        byte[] packet = new byte[4 + text.length];
        packet[0] = (byte) (text.length >>> 24);
        packet[1] = (byte) (text.length >>> 16);
        packet[2] = (byte) (text.length >>> 8);
        packet[3] = (byte) text.length;
        System.arraycopy(text, 0, packet, 4, text.length);
        synchronized (output) {
            output.write(packet);
            output.flush();
        }
    }

    /** The next frame; EOFException when A closed the connection. */
    public JSONObject receive() throws IOException, JSONException {
        int length = input.readInt();
        if (length < 0 || length > MAX_FRAME_BYTES) {
            throw new IOException("LAN frame length is invalid");
        }
        byte[] text = new byte[length];
        input.readFully(text);
        return new JSONObject(new String(text, StandardCharsets.UTF_8));
    }

    /** receive() under the name the LAN session reader (WebViewTask kind 5) uses. */
    public JSONObject readFrame() throws IOException, JSONException {
        return receive();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
