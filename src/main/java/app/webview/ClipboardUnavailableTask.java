package app.webview;

public final class ClipboardUnavailableTask implements Runnable {
    public final ClipboardImageBridge bridge;
    public final long sessionId;
    public final Reply reply;

    public ClipboardUnavailableTask(ClipboardImageBridge bridge, long sessionId, Reply reply) {
        this.bridge = bridge;
        this.sessionId = sessionId;
        this.reply = reply;
    }

    /**
     * Checks against the bridge's current session. A request that is no longer current gets no
     * reply.
     */
    @Override
    public final void run() {
        ClipboardImageBridge bridge = this.bridge;
        long sessionId = this.sessionId;
        Reply reply = this.reply;
        Attachment attachment = bridge.currentSession;
        if (bridge.isCurrent(sessionId, reply, attachment)) {
            bridge.pendingCallback = null;
            Object detail = null;
            reply.error("clipboard_image_unavailable", "无法读取剪贴板图片，请重新复制后再试。", detail);
        }
    }
}
