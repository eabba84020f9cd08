/*
 * Owns the rensania/web-file-selector method channel for an activity and tracks one pending reply
 * with an active flag. close is idempotent: it unregisters the handler, fails any pending reply
 * with bridge_closed and clears the state.
 */
package app.webview;

import app.channel.ChannelHandler;
import io.flutter.plugin.common.MethodChannel;

import com.rensania.app.rensania_mobile.MainActivity;

import kotlin.jvm.internal.Intrinsics;

import io.flutter.plugin.common.BinaryMessenger;

public final class WebFileSelector implements AutoCloseable {
    public final MainActivity activity;
    public final MethodChannel channel;
    public MethodChannel.Result reply;
    public boolean active;
    public boolean closed;

    public WebFileSelector(MainActivity activity, BinaryMessenger messenger) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(messenger, "messenger");
        this.activity = activity;
        channel = new MethodChannel(messenger, "rensania/web-file-selector");
        channel.setMethodCallHandler(new ChannelHandler(12, this));
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        // The handler is removed before the pending reply is failed, so no further calls reach
        // this object.
        channel.setMethodCallHandler(null);
        MethodChannel.Result pending = reply;
        if (pending != null) {
            // The pending reply is answered once here and then dropped, so it is never answered
            // twice.
            pending.error("bridge_closed", "文件选择服务已关闭。", null);
        }
        reply = null;
        active = false;
    }
}
