// Stand-in for the Flutter embedding (not served here): the engine's messenger. Host handlers are
// registered by channel name; what the host sends goes to the Dart side, which is played by the
// start program or a test.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class DartExecutor implements BinaryMessenger {
    /** The Dart side: receives every message the host sends. */
    public interface DartSide {
        void onMessage(String channel, ByteBuffer message, BinaryReply reply);
    }

    private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
    private DartSide dartSide;

    public void setDartSide(DartSide dartSide) {
        this.dartSide = dartSide;
    }

    /** The channels that have a host handler, by name. */
    public synchronized Set<String> channels() {
        return new TreeSet<>(handlers.keySet());
    }

    @Override
    public void send(String channel, ByteBuffer message) {
        send(channel, message, null);
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        // Runs the Dart side on the calling thread, so a reply can arrive before send returns;
        // Flutter's engine delivers replies later on the platform thread.
        DartSide side = dartSide;
        if (side != null) {
            // The Dart side's answer reaches the host from its start, as the engine delivers it.
            side.onMessage(channel, message, callback == null ? reply -> {} : reply -> {
                if (reply != null) {
                    reply.rewind();
                }
                callback.reply(reply);
            });
        } else if (callback != null) {
            callback.reply(null);
        }
    }

    @Override
    public synchronized void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** A message from the Dart side to the host handler of the channel; no handler replies null. */
    public void dispatch(String channel, ByteBuffer message, BinaryReply reply) {
        BinaryMessageHandler handler;
        synchronized (this) {
            handler = handlers.get(channel);
        }
        if (message != null) {
            message.rewind();
        }
        if (handler == null) {
            reply.reply(null);
        } else {
            // The handler runs on the caller's thread; Flutter's engine calls handlers on the
            // platform thread.
            handler.onMessage(message, reply);
        }
    }
}
