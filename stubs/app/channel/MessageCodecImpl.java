// Stand-in for webview_flutter_android (not served here): the lazy initializer of the instance
// manager API's codec.
package app.channel;

import kotlin.jvm.functions.Function0;

public final class MessageCodecImpl implements Function0<Object> {
    @Override
    public Object invoke() {
        return new EnumAwareCodec();
    }
}
