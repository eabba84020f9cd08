// Stand-in for the Flutter embedding's PlatformViewFactory (not served here).
package app.channel;

import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.platform.PlatformView;

public abstract class ViewFactory {
    public final MessageCodec<Object> codec;

    protected ViewFactory(MessageCodec<Object> codec) {
        this.codec = codec;
    }

    /**
     * Only args here; Flutter's PlatformViewFactory.create also takes a Context and the view id.
     */
    public abstract PlatformView create(Object args);
}
