// Stand-in for a merged Flutter embedding class (not served here): a message reply (target is the
// channel's Reply), the platform-views handler slot (target), and the keyboard channel's handler
// (target is the keyboard channel, values its pressed-key state).
package app.core;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

public final class RelaySlot implements MethodChannel.MethodCallHandler {
    public Object target;
    public HashMap values;

    @SuppressWarnings("unchecked")
    public void reply(Object value) {
        ((BasicMessageChannel.Reply<Object>) target).reply(value);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if ("getKeyboardState".equals(call.method)) {
            result.success(values);
        } else {
            result.notImplemented();
        }
    }
}
