// Stand-in for the Flutter embedding's merged channel holder (not served here); also the accessibility
// channel, whose messageHandler is the accessibility handler.
package app.core;

import io.flutter.plugin.common.BinaryMessenger;

public class PluginChannel extends PlatformChannel {
    public Object messageHandler;

    public PluginChannel(BinaryMessenger messenger, String name, Object codec, int kind) {
        super(messenger, name, codec, kind);
    }
}
