// Stand-in for the Flutter embedding's PlatformChannel (not served here): holds the "flutter/platform" method channel.
package io.flutter.embedding.engine.systemchannels;

import io.flutter.plugin.common.MethodChannel;

public final class PlatformChannel {
    public final MethodChannel channel;

    /**
     * Takes any channel; Flutter's constructor takes a DartExecutor and builds "flutter/platform"
     * with the JSON method codec.
     */
    public PlatformChannel(MethodChannel channel) {
        this.channel = channel;
    }
}
