package app.webview;

import app.channel.CallDispatcher;
import app.messaging.ChannelEndpoint;

import com.rensania.app.rensania_mobile.MainActivity;

import kotlin.jvm.internal.Intrinsics;

import plugin.bridge.ChannelHandler;

public final class WebFileSelector implements AutoCloseable {
    public final MainActivity activity;
    public final ChannelEndpoint channel;
    public ResultSink reply;
    public boolean active;
    public boolean closed;

    public WebFileSelector(MainActivity activity, ChannelHandler messenger) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(messenger, "messenger");
        this.activity = activity;
        channel = new ChannelEndpoint(messenger, "rensania/web-file-selector");
        channel.setHandler(new CallDispatcher(12, this));
    }

    @Override
    public void close() {
        // Idempotent: a second close does nothing.
        if (closed) {
            return;
        }
        closed = true;
        // The handler is detached first so no new call can set reply. Then any pending reply is
        // failed with bridge_closed so its caller is not left waiting.
        channel.setHandler(null);
        ResultSink pending = reply;
        if (pending != null) {
            pending.error("bridge_closed", "文件选择服务已关闭。", null);
        }
        reply = null;
        active = false;
    }
}
