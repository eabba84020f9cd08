// Stand-in for webview_flutter_android's AndroidWebkitLibraryPigeonInstanceManagerApi (not served
// here): a the BinaryMessenger, b the lazy codec (the one app.channel.WebViewApis holds).
package E1;

import app.channel.WebViewApis;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;

import kotlin.Lazy;

public final class i_2 {
    public static final Lazy b = WebViewApis.lazyCodec;
    public final BinaryMessenger a;

    public i_2(BinaryMessenger binaryMessenger) {
        this.a = binaryMessenger;
    }

    @SuppressWarnings("unchecked")
    static MessageCodec<Object> codec() {
        return (MessageCodec<Object>) b.getValue();
    }
}
