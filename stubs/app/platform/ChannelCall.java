// Stand-in for the Flutter embedding's PlatformChannel (not served here): holds the "flutter/platform" method channel.
package app.platform;

import io.flutter.plugin.common.MethodChannel;

public final class ChannelCall {
    public final MethodChannel channel;

    public ChannelCall(MethodChannel channel) {
        this.channel = channel;
    }
}
