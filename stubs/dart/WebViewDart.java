// Stand-in for the Dart side of the webview_flutter_android plugin (not in this repo). CODEC is its
// message codec: instances travel as type 128 + identifier (here an Instance), enums as the host's
// EnumAwareCodec writes them. createWebView makes a WebView with its clients as the Dart code does.
package dart;

import app.channel.EnumAwareCodec;

import io.flutter.plugin.common.MessageCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

public final class WebViewDart {
    public static final String PREFIX = "dev.flutter.pigeon.webview_flutter_android.";

    /** A Dart-side instance, by identifier. */
    public static final class Instance {
        public final long id;

        public Instance(long id) {
            this.id = id;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Instance && ((Instance) other).id == id;
        }

        @Override
        public int hashCode() {
            return Long.hashCode(id);
        }

        @Override
        public String toString() {
            return "#" + id;
        }
    }

    public static final MessageCodec<Object> CODEC = new EnumAwareCodec() {
        @Override
        public Object readValueOfType(byte type, ByteBuffer buffer) {
            return type == (byte) 128 ? new Instance((Long) readValue(buffer)) : super.readValueOfType(type, buffer);
        }

        @Override
        public void writeValue(ByteArrayOutputStream stream, Object value) {
            if (value instanceof Instance) {
                stream.write(128);
                writeValue(stream, ((Instance) value).id);
            } else if (value instanceof Integer) {
                // The plugin's Dart codec writes every int as a 64-bit integer.
                super.writeValue(stream, ((Integer) value).longValue());
            } else {
                super.writeValue(stream, value);
            }
        }
    };

    private WebViewDart() {}

    /** Sends {@code <Api>.<method>} with these arguments (the DartSide must use CODEC); returns the reply list. */
    public static Object call(DartSide dart, String method, Object... args) {
        return dart.send(PREFIX + method, Arrays.asList(args));
    }

    /**
     * As the Dart WebView widget does: creates WebView {@code webView}, WebViewClient {@code client}
     * and WebChromeClient {@code chromeClient}, and sets both clients on the WebView.
     */
    public static void createWebView(DartSide dart, long webView, long client, long chromeClient) {
        dart.setMessageCodec(CODEC);
        call(dart, "WebView.pigeon_defaultConstructor", webView);
        call(dart, "WebViewClient.pigeon_defaultConstructor", client);
        call(dart, "WebChromeClient.pigeon_defaultConstructor", chromeClient);
        call(dart, "WebView.setWebViewClient", new Instance(webView), new Instance(client));
        call(dart, "WebView.setWebChromeClient", new Instance(webView), new Instance(chromeClient));
    }
}
