/*
 * UI-thread task that reports clipboard_image_unavailable for a failed clipboard read, but only if
 * the session is still current, clearing the bridge's pending callback first.
 */
package app.webview;

import io.flutter.plugin.common.MethodChannel;

public final class ClipboardUnavailableTask implements Runnable {
    public final ClipboardImageBridge bridge;
    public final long sessionId;
    public final MethodChannel.Result reply;

    public ClipboardUnavailableTask(ClipboardImageBridge bridge, long sessionId, MethodChannel.Result reply) {
        this.bridge = bridge;
        this.sessionId = sessionId;
        this.reply = reply;
    }

    @Override
    public final void run() {
        ClipboardImageBridge bridge = this.bridge;
        long sessionId = this.sessionId;
        MethodChannel.Result reply = this.reply;
        // No attachment is stored in this task, so the bridge's current session is passed as the
        // attachment.
        Attachment attachment = bridge.currentSession;
        if (bridge.isCurrent(sessionId, reply, attachment)) {
            bridge.pendingCallback = null;
            Object detail = null;
            reply.error("clipboard_image_unavailable", "无法读取剪贴板图片，请重新复制后再试。", detail);
        }
    }
}
