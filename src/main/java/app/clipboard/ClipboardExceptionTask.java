/*
 * Posted to the UI thread to finish a failed clipboard image read. It reads and writes the
 * bridge's session state there. A task whose read is no longer current ends without touching the
 * bridge or answering reply.
 */
package app.clipboard;

import app.webview.Attachment;
import app.webview.ClipboardException;
import app.webview.ClipboardImageBridge;

import io.flutter.plugin.common.MethodChannel;

/**
 * UI-thread Runnable: if the read is still current, clears the pending callback and answers with the
 * reader's own error code and message.
 */
public final class ClipboardExceptionTask implements Runnable {
    public final ClipboardImageBridge bridge;
    public final long sessionId;
    public final MethodChannel.Result reply;
    public final ClipboardException exception;

    public ClipboardExceptionTask(ClipboardImageBridge bridge, long sessionId, MethodChannel.Result reply,
            ClipboardException exception) {
        this.bridge = bridge;
        this.sessionId = sessionId;
        this.reply = reply;
        this.exception = exception;
    }

    @Override
    public void run() {
        // currentSession is read once, so isCurrent checks the same value this run saw.
        Attachment attachment = bridge.currentSession;
        if (bridge.isCurrent(sessionId, reply, attachment)) {
            // The callback is cleared only on the current path, so a stale task never drops the
            // callback of a newer read.
            bridge.pendingCallback = null;
            reply.error(exception.code, exception.message, null);
        }
    }
}
