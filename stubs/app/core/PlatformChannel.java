// Stand-in for the Flutter embedding's merged channel holder (not served here): kind 19 is a
// BasicMessageChannel, kind 20 a MethodChannel, on the stand-in Flutter API.
package app.core;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodCodec;

public class PlatformChannel {
    public final Object channel;

    @SuppressWarnings("unchecked")
    public PlatformChannel(BinaryMessenger messenger, String name, Object codec, int kind) {
        this.channel = kind == 19
                ? new BasicMessageChannel<>(messenger, name, (MessageCodec<Object>) codec)
                : new MethodChannel(messenger, name, (MethodCodec) codec);
    }

    @SuppressWarnings("unchecked")
    public void setHandler(Object handler) {
        if (channel instanceof MethodChannel) {
            ((MethodChannel) channel).setMethodCallHandler((MethodChannel.MethodCallHandler) handler);
        } else {
            ((BasicMessageChannel<Object>) channel).setMessageHandler((BasicMessageChannel.MessageHandler<Object>) handler);
        }
    }
}
