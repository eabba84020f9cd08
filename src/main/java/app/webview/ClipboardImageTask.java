/*
 * Runs in two modes chosen by constructor. Mode 0 reads a ClipData into a ClipboardImage through
 * the bridge's image source and posts the outcome to the UI thread: a mode 1 task on success, a
 * ClipboardExceptionTask for a ClipboardException, or a ClipboardUnavailableTask for other runtime
 * errors or running out of memory. Mode 1 checks the session is still current, pushes the image's
 * base64 into a temporary page array in chunks, and evaluates a final script that joins them,
 * dispatches a custom window event and returns true to a ClipboardCleanupCallback.
 */
package app.webview;

import io.flutter.plugin.common.MethodChannel;

import android.app.Activity;
import android.content.ClipData;
import android.webkit.WebView;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

import app.channel2.ProgressionUtils;
import app.clipboard.ClipboardExceptionTask;
import app.script.ScriptLines;
import app.util.ScriptBatcher;
import app.util.ScriptBatches;

public final class ClipboardImageTask implements Runnable {
    public final ClipboardImageBridge bridge;
    public final long sessionId;
    /**
     * Selects the branch in run; 0 and 1 are set only by the two constructors.
     */
    public final int kind;
    // kind 0 时为待读取的 ClipData，kind 1 时为已读出的 ClipboardImage。
    public final Object data;
    public final MethodChannel.Result reply;
    public final Attachment attachment;

    // kind 0：读取剪贴板图片并把结果交回 UI 线程；kind 1：把图片注入页面。
    public ClipboardImageTask(ClipboardImageBridge bridge,
            ClipData data,
            long sessionId,
            MethodChannel.Result reply,
            Attachment attachment) {
        this.kind = 0;
        this.bridge = bridge;
        this.data = data;
        this.sessionId = sessionId;
        this.reply = reply;
        this.attachment = attachment;
    }

    public ClipboardImageTask(
            ClipboardImageBridge bridge,
            long sessionId,
            MethodChannel.Result reply,
            Attachment attachment,
            ClipboardImage data) {
        this.kind = 1;
        this.bridge = bridge;
        this.sessionId = sessionId;
        this.reply = reply;
        this.attachment = attachment;
        this.data = data;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1: {
                ClipboardImage image = (ClipboardImage) data;
                ClipboardImageBridge bridge = this.bridge;
                long sessionId = this.sessionId;
                MethodChannel.Result reply = this.reply;
                Attachment attachment = this.attachment;
                // 仅在会话、回调和页面仍是当前的时候继续。
                if (bridge.isCurrent(sessionId, reply, attachment)) {
                    // 用时间戳生成一次性的全局变量名，并确认它是合法的标识符。
                    WebView webView = attachment.webView;
                    // A fresh nanoTime suffix gives each injection a separate global, so the
                    // cleanup delete targets this injection's array.
                    String scriptName = "rensaniaClipboard" + System.nanoTime();
                    String base64 = image.base64;
                    Pattern pattern = Pattern.compile("[A-Za-z][A-Za-z0-9]*");
                    if (!pattern.matcher(scriptName).matches()) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    // JSONObject.quote turns the name into a quoted JavaScript string literal, and
                    // every chunk and the event payload are quoted the same way.
                    String referenceExpression = "window[" + JSONObject.quote(scriptName) + "]";
                    // 把 base64 按每段 131072 个字符推入页面数组，最后拼接并派发事件。
                    ScriptLines chunks = new ScriptLines(10);
                    chunks.add(referenceExpression + "=[]");
                    int lastIndex = base64.length() - 1;
                    int startIndex = 0;
                    // The start index of the last chunk. The loop ends only when startIndex
                    // reaches it exactly, so it must be a multiple of 131072.
                    int lastChunkStart = ProgressionUtils.lastInProgression(0, lastIndex, 131072);
                    // Worked case: for a 300000-character string with lastChunkStart 262144,
                    // chunks cover 0 to 131072, 131072 to 262144 and 262144 to 300000, breaking
                    // after the third; a negative lastChunkStart pushes nothing and the page joins
                    // an empty array.
                    if (lastChunkStart >= 0) {
                        while (true) {
                            int end = Math.min(base64.length(), startIndex + 131072);
                            String substring = base64.substring(startIndex, end);
                            chunks.add(referenceExpression + ".push(" + JSONObject.quote(substring) + ")");
                            if (startIndex == lastChunkStart) {
                                break;
                            }
                            startIndex = end;
                        }
                    }
                    // The trailing true makes the evaluated result the string true, which the
                    // cleanup callback checks to decide between success and page_unavailable.
                    chunks.add("window.dispatchEvent(" + "new CustomEvent(" + JSONObject.quote("rensania:android-clipboard-image") + ",{detail:" + "{name:"
                            + JSONObject.quote(image.name) + ",mimeType:" + JSONObject.quote(image.mimeType) + ",base64:" + referenceExpression + ".join(''"
                            + ")}}))" + ";" + "true");
                    ScriptLines scripts = ScriptBatcher.batch(chunks);
                    try {
                            // Batched statements run one by one with no callback; only the result
                            // expression reports back.
                            Iterator fragments = ((List) ScriptBatches.statements(scripts)).iterator();
                            while (true) {
                                if (!fragments.hasNext()) {
                                    String expression = (String) ScriptBatches.result(scripts);
                                    try {
                                            // Returning here hands cleanup and the reply to the
                                            // callback; an exception breaks out to the local
                                            // cleanup below.
                                            webView.evaluateJavascript(expression, new ClipboardCleanupCallback(webView, scriptName, bridge, sessionId, reply, attachment));
                                            return;
                                        } catch (RuntimeException e) {
                                            break;
                                        }
                                } else {
                                    webView.evaluateJavascript((String)fragments.next(), null);
                                }
                            }
                    } catch (RuntimeException e) {
                        }
                    // Failure path: the temporary global is deleted here, ignoring errors, because
                    // no callback will run.
                    try {
                        Pattern pattern2 = Pattern.compile("[A-Za-z][A-Za-z0-9]*");
                        if (!pattern2.matcher(scriptName).matches()) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        webView.evaluateJavascript("delete " + "window[" + JSONObject.quote(scriptName) + "]", null);
                    } catch (RuntimeException e) {
                    }
                    // 仅在页面仍是当前页面时报告失败。
                    if (bridge.isCurrent(sessionId, reply, bridge.currentSession)) {
                        // Reached only when the check above, which passes the bridge's current
                        // session as the attachment, succeeds; the pending callback is cleared and
                        // page_unavailable is reported.
                        bridge.pendingCallback = null;
                        Object detail = null;
                        reply.error("page_unavailable", "无法把剪贴板图片加入当前输入框，请重试。", detail);
                    }
                    return;
                }
                return;
            }
            case 0: {
                ClipboardImageBridge bridge = this.bridge;
                Activity activity = bridge.activity;
                ClipData clipData = (ClipData) this.data;
                long sessionId = this.sessionId;
                MethodChannel.Result reply = this.reply;
                ClipboardImage clipImage;
                try {
                    // Every outcome of the read is handed back through runOnUiThread, so replies
                    // and page work happen on the UI thread.
                    clipImage = bridge.imageSource.readClipboardImage(clipData);
                } catch (ClipboardException e) {
                    activity.runOnUiThread(new ClipboardExceptionTask(bridge, sessionId, reply, e));
                    return;
                } catch (RuntimeException | OutOfMemoryError e) {
                    activity.runOnUiThread(new ClipboardUnavailableTask(bridge, sessionId, reply));
                    return;
                }
                // The original attachment travels with the image so the injection can check the
                // page is unchanged.
                activity.runOnUiThread(new ClipboardImageTask(bridge, sessionId, reply, this.attachment, clipImage));
                return;
            }
        }
    }
}
