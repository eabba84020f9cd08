// Stand-in for webview_flutter_android (not served here): the no-op `reply -> null` callback of
// the Dart calls whose answer the host does not use.
package E1;

import kotlin.jvm.functions.Function1;

public class t_2 implements Function1<Object, Object> {
    public t_2(int kind) {
    }

    @Override
    public Object invoke(Object result) {
        return null;
    }
}
