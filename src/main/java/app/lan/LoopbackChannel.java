/*
 * Represents one logical HTTP exchange or WebSocket carried over a LanSession, named by a random
 * UUID channelId. LanSession.handleFrame pushes inbound frames through offer, which reserves each
 * data frame's bytes against the relay's shared flow budget before queuing it. A consumer takes
 * frames with poll and hands data frames back through release. Outbound frames are tagged with
 * channelId and go out through the relay's send. The closed flag and this object's monitor are
 * shared with LanSession.shutdown, and every close path drains the queue to return its bytes and
 * unregisters the channel.
 */
package app.lan;

import app.channel2.TransportContextUpdater;

import java.io.Closeable;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public final class LoopbackChannel implements Closeable {
    public final String channelId;
    public final ArrayBlockingQueue<JSONObject> frames = new ArrayBlockingQueue<>(LanSession.MAX_FRAMES);
    public final AtomicBoolean closed = new AtomicBoolean();
    public final LanSession relay;
    public final boolean webSocket;

    public LoopbackChannel(LanSession relay, boolean webSocket) {
        this.channelId = UUID.randomUUID().toString();
        this.relay = relay;
        this.webSocket = webSocket;
    }

    /**
     * Empties the queue and returns each frame's reserved bytes to the shared budget; every caller
     * holds this channel's monitor.
     */
    public void drain() {
        JSONObject frame;
        while ((frame = frames.poll()) != null) {
            relay.flow.releaseBytes(LanSession.frameBytes(frame));
        }
    }
    /**
     * Under the lock it marks the channel closed, drains it and queues a close frame (code 1013
     * for a WebSocket, a cancel otherwise) for any local reader. It then unregisters and sends the
     * same frame to the peer, and a failed send fails the whole relay.
     */
    public void closeBackpressured() {
        JSONObject close;
        synchronized (this) {
            if (!closed.compareAndSet(false, true)) return;
            drain();
            close = webSocket
                    ? LanSession.closeFrame(channelId)
                    : LanSession.cancelFrame(channelId, "LAN relay is backpressured");
            if (!frames.offer(close)) throw new IllegalStateException(
                    "Cleared LAN channel queue remained full");
        }
        relay.channels.remove(channelId, this);
        try {
            relay.send(close);
        } catch (Exception ignored) {
            relay.fail();
        }
    }
    @Override
    public synchronized void close() {
        if (!closed.compareAndSet(false, true)) return;
        drain();
        relay.channels.remove(channelId, this);
    }
    /**
     * Returns false without queuing when the channel is closed, the budget lacks room or the queue
     * is full.
     */
    public synchronized boolean offer(JSONObject frame) {
        if (closed.get()) return false;
        long requested = LanSession.frameBytes(frame);
        TransportContextUpdater flow = relay.flow;
        AtomicLong used = (AtomicLong) flow.backendResponse;
        if (requested < 0L) throw new IllegalArgumentException("requestedBytes is negative");
        // reserve the frame's bytes against the shared budget
        long current;
        do {
            current = used.get();
            // The limit comes from flow.nextRequestMs and the used total from
            // flow.backendResponse. With a limit of 1000 and 900 used, a 150-byte frame is
            // refused, while a 100-byte frame raises the total to 1000.
            if (requested > flow.nextRequestMs - current) return false;
        } while (!used.compareAndSet(current, current + requested));
        if (frames.offer(frame)) return true;
        // A full queue undoes the reservation so the budget is not left short.
        relay.flow.releaseBytes(requested);
        return false;
    }
    /**
     * Call this for each frame taken by poll, or its bytes stay reserved and later offers on every
     * channel may be refused.
     */
    public void release(JSONObject frame) {
        relay.flow.releaseBytes(LanSession.frameBytes(frame));
    }
    public void send(String type, JSONObject payload) throws IOException,
            InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        // Refused after close; otherwise the frame passes the relay's type filter and encryption.
        if (closed.get()) throw new IOException("LAN logical channel is closed");
        JSONObject frame = new JSONObject().put("type", type).put("channelId", channelId)
                .put("payload", payload);
        relay.send(frame);
    }
    /**
     * Waits up to timeoutMs. After shutdown or a backpressure close, it returns the queued close
     * or cancel frame.
     */
    public JSONObject poll(long timeoutMs) throws IOException, InterruptedException {
        JSONObject frame = frames.poll(timeoutMs, TimeUnit.MILLISECONDS);
        if (frame == null) throw new IOException("LAN channel response timed out");
        return frame;
    }
}
