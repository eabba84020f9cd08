/*
 * Holds the messenger used by the WebView APIs, while one codec is shared by every instance and
 * built on first access.
 */
package app.channel;

import io.flutter.plugin.common.BinaryMessenger;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

public final class WebViewApis {
    public final BinaryMessenger binaryMessenger;
    public static final Lazy lazyCodec;

    static {
        // LazyKt.lazy defers creating the codec until lazyCodec's value is first read.
        lazyCodec = LazyKt.lazy(new MessageCodecImpl());
    }

    public WebViewApis(BinaryMessenger binaryMessenger) {
        Intrinsics.checkNotNullParameter(binaryMessenger, "binaryMessenger");
        this.binaryMessenger = binaryMessenger;
    }
}
