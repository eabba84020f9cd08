package webview;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import app.channel.ChannelHandler;
import app.channel2.ValidatedCallParser0;
import app.webview.BridgeException;
import app.webview.PendingRequest;

import com.rensania.app.rensania_mobile.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Locale;

/**
 * Microphone permission for chat pages on "rensania/microphone-permission" (ChannelHandler kind 8).
 * "attach"/"detach" {sessionId} set the page that may ask; "request" {sessionId} answers "granted"
 * at once when RECORD_AUDIO is held, "blocked" when it was asked before and the system no longer
 * shows a rationale, "error" while another request is open, and otherwise asks with code 5106,
 * whose result MainActivity answers.
 */
public final class MicrophonePermissionHandler implements AutoCloseable {
    public static final String PERMISSION = "android.permission.RECORD_AUDIO";
    public final MainActivity activity;
    public final SharedPreferences preferences;
    public final MethodChannel channel;
    public boolean closed;
    public boolean requestInFlight;
    public PendingRequest pendingRequest;
    public Long activePageId;

    public MicrophonePermissionHandler(MainActivity activity, BinaryMessenger messenger) {
        this.activity = activity;
        preferences = activity.getSharedPreferences("rensania_native_permissions", Context.MODE_PRIVATE);
        channel = new MethodChannel(messenger, "rensania/microphone-permission");
        channel.setMethodCallHandler(new ChannelHandler(8, this));
    }

    /**
     * {sessionId} -> null: this page may ask from now on. A request still waiting for its result is
     * answered stale_page by MainActivity when its page is no longer the attached one.
     */
    public void attach(MethodCall call, MethodChannel.Result result) throws BridgeException {
        activePageId = ValidatedCallParser0.parseCall(call).requireSessionId();
        result.success(null);
    }

    /** {sessionId} -> true if it was the attached page, else false. */
    public void detach(MethodCall call, MethodChannel.Result result) throws BridgeException {
        long sessionId = ValidatedCallParser0.parseCall(call).requireSessionId();
        if (activePageId == null || activePageId.longValue() != sessionId) {
            result.success(false);
            return;
        }
        activePageId = null;
        result.success(true);
    }

    public void request(MethodCall call, MethodChannel.Result result) throws BridgeException {
        long sessionId = ValidatedCallParser0.parseCall(call).requireSessionId();
        if (activePageId == null || activePageId.longValue() != sessionId) {
            throw new BridgeException("stale_page", "麦克风权限请求来自已关闭的聊天页面。");
        }
        if (activity.checkSelfPermission(PERMISSION) == PackageManager.PERMISSION_GRANTED) {
            result.success(MicrophonePermission.GRANTED.name().toLowerCase(Locale.ROOT));
            return;
        }
        // One system request at a time: while it is open, another request is answered "error".
        if (requestInFlight) {
            result.success(MicrophonePermission.ERROR.name().toLowerCase(Locale.ROOT));
            return;
        }
        if (preferences.getBoolean("microphone_permission_requested", false)
                && !activity.shouldShowRequestPermissionRationale(PERMISSION)) {
            result.success(MicrophonePermission.BLOCKED.name().toLowerCase(Locale.ROOT));
            return;
        }
        pendingRequest = new PendingRequest(sessionId, result);
        requestInFlight = true;
        activity.requestPermissions(new String[]{PERMISSION}, 5106);
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        channel.setMethodCallHandler(null);
        PendingRequest pending = pendingRequest;
        pendingRequest = null;
        activePageId = null;
        if (pending != null) {
            pending.result.error("bridge_closed", "麦克风权限服务已关闭。", null);
        }
    }
}
