// Stand-in for the Flutter embedding's DartMessenger (not served here).
package app.lan;

import io.flutter.plugin.common.BinaryMessenger;

import java.nio.ByteBuffer;

public interface MessageDispatcher {
    void send(String channel, ByteBuffer message, BinaryMessenger.BinaryReply reply);

    void setHandler(String channel, BinaryMessenger.BinaryMessageHandler handler);
}
