// Stand-in for webview_flutter_android (not served here): the reply decoder of a pigeon call to
// Dart. A list of one value is a success, a list of three an error (code, message, details), and
// anything else means Dart never answered on the channel; the callback gets the H1.e result.
package E1;

import io.flutter.plugin.common.BasicMessageChannel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.List;

public class E_2 implements BasicMessageChannel.Reply<Object> {
    private final Function1<Object, Object> callback;
    private final String channel;

    /** kind 5: JavaScriptChannel.postMessage */
    public E_2(int kind, t_2 callback) {
        this(callback, "JavaScriptChannel.postMessage");
    }

    protected E_2(Function1<Object, Object> callback, String method) {
        this.callback = callback;
        this.channel = U_2.PREFIX + method;
    }

    @Override
    public void reply(Object reply) {
        callback.invoke(result(reply, channel, 0));
    }

    /** returns: 0 nothing (Unit), 1 a nullable value, 2 a non-null value. */
    public static H1.e result(Object reply, String channel, int returns) {
        if (!(reply instanceof List)) {
            return failure("channel-error", "Unable to establish connection on channel: '" + channel + "'.", "");
        }
        List<?> list = (List<?>) reply;
        if (list.size() > 1) {
            return failure((String) list.get(0), (String) list.get(1), (String) list.get(2));
        }
        if (returns == 0) {
            return new H1.e(Unit.INSTANCE);
        }
        if (returns == 2 && list.get(0) == null) {
            return failure("null-error", "Flutter api returned null value for non-null return value.", "");
        }
        return new H1.e(list.get(0));
    }

    private static H1.e failure(String code, String message, String details) {
        return new H1.e(new H1.d_2(new a_2(code, message, details)));
    }
}
