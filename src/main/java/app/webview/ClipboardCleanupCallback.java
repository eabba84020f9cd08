/*
 * Receives the result of the final clipboard-injection script, removes the temporary window global
 * that held the image chunks, and then answers the Flutter call if the bridge still considers this
 * session, reply and attachment current. A result of the string true means the page ran the event
 * dispatch to the end; any other result becomes a page_unavailable error.
 */
package app.webview;

import io.flutter.plugin.common.MethodChannel;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.Objects;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class ClipboardCleanupCallback implements ValueCallback {
    public final MethodChannel.Result reply;
    public final Attachment attachment;
    public final ClipboardImageBridge bridge;
    public final String scriptName;
    public final long sessionId;
    public final WebView webView;

    public ClipboardCleanupCallback(WebView webView,
            String scriptName,
            ClipboardImageBridge bridge,
            long sessionId,
            MethodChannel.Result reply,
            Attachment attachment) {
        this.webView = webView;
        this.scriptName = scriptName;
        this.bridge = bridge;
        this.sessionId = sessionId;
        this.reply = reply;
        this.attachment = attachment;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        String message;
        WebView webView = this.webView;
        String scriptName = this.scriptName;
        String evaluationResult = (String) obj;
        try {
            // The name is checked again before being spliced into the delete script; a failed
            // check or a failing evaluation is swallowed so reporting still happens.
            Pattern pattern = Pattern.compile("[A-Za-z][A-Za-z0-9]*");
            if (pattern.matcher(scriptName).matches()) {
                webView.evaluateJavascript("delete " + "window["
                        + JSONObject.quote(scriptName) + "]", null);
            } else {
                throw new IllegalArgumentException("Failed requirement.");
            }
        } catch (RuntimeException ignored) {
        }
        // 临时数组删除后，仅在会话和页面仍是当前的时候回报结果。
        ClipboardImageBridge bridge = this.bridge;
        long sessionId = this.sessionId;
        MethodChannel.Result reply = this.reply;
        Attachment attachment = this.attachment;
        if (bridge.isCurrent(sessionId, reply, attachment)) {
            // Cleared before answering so the bridge holds no pending callback once this reply is
            // used.
            bridge.pendingCallback = null;
            if (Objects.equals(evaluationResult, "true")) {
                reply.success(true);
            } else {
                message = "无法把剪贴板图片加入当前输入框，请重试。";
                Object detail = null;
                reply.error("page_unavailable", message, detail);
            }
        }
    }
}
