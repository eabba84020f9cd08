// Stand-in for webview_flutter_android's ProxyApiRegistrar in its codec role (not served here).
package app.channel;

import io.flutter.plugin.common.MessageCodec;

public interface CodecSource {
    MessageCodec<Object> getCodec();
}
