// Stand-in for merged Flutter embedding channel handlers (not served here): kind 19 is the mouse-cursor
// handler, kind 23 the spell-check handler. target is the channel's owner, whose delegate is the plugin;
// without a plugin a call gets no reply, as in the embedding.
package app.glue;

import app.pairing.LanPairingHandler;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class HandlerAdapter implements MethodChannel.MethodCallHandler {
    public final int kind;
    public final Object target;

    public HandlerAdapter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Object plugin = ((LanPairingHandler) target).delegate;
        if (plugin == null) {
            return;
        }
        if (kind == 19 && "activateSystemCursor".equals(call.method)) {
            try {
                ((plugin.bridge.ChannelHandler) plugin).setPointerIconByName((String) call.argument("kind"));
                result.success(true);
            } catch (Exception e) {
                result.error("error", "Error when setting cursors: " + e.getMessage(), null);
            }
            return;
        }
        // Every kind-23 call ends here, including SpellCheck.initiateSpellCheck, which Flutter's
        // spell-check channel passes to its plugin.
        result.notImplemented();
    }
}
