/*
 * Runs one of several unrelated jobs, chosen by the kind passed to the constructor, casting the
 * untyped target and argument to that job's types. Each instance is a Runnable handed to whatever
 * executor or thread posts it. The jobs are: forwarding a JavaScript message over a Flutter
 * message channel, notifying listeners, and showing toasts. Others perform an HTTP download and
 * report its outcome, proxy a loopback socket, and pump LAN WebSocket frames into a bridge. The
 * rest emit route events to Dart, start a background WebView for an outbox worker, and chain a
 * serial executor. No state is shared between kinds beyond the objects passed in.
 */
package app.channel;

import app.callbacks.TaskCallback;
import app.channel2.HttpStreams;
import app.lan.DownloadResult;
import app.lan.DownloadRequest;
import app.lan.DownloadTask;
import app.lan.LanCodec;
import app.lan.LanSession;
import app.lan.LanWebSocketBridge;
import app.lan.LoopbackChannel;
import app.lan.LoopbackProxy;
import app.lan.ScreenshotController;
import app.webview.RouteController;
import app.webview.RouteEvent;
import app.webview.RouteReadyEvent;
import app.webview.RouteStatusEvent;

import android.app.Activity;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.rensania.app.AuthenticatedDownloadService;
import com.rensania.app.conversation.ConversationOutboxWorker;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class BackgroundTask implements Runnable {
    /**
     * kind selects the branch in run; target and argument have no fixed type and are cast
     * according to that branch.
     */
    public final int kind;
    public final Object target;
    public final Object argument;

    public BackgroundTask(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // Any kind above 10 reaches default, which expects a Runnable target and a SerialExecutor
        // argument.
        switch (this.kind) {
            case 0: {
                JavaScriptChannel channel = (JavaScriptChannel) this.target;
                String message = (String) this.argument;
                E1.v_2 api = channel.host;
                E1.t_2 reply = new E1.t_2(0);
                E1.U_2 registrar = api.a;
                // A message is forwarded only while the instance manager still tracks this
                // channel; otherwise the missing-instance-error path is taken and nothing is sent.
                if (!((E1.e) registrar.e).d(channel)) {
                    A.a_2.p("missing-instance-error", "Callback to `JavaScriptChannel.postMessage` failed because native instance was not in the instance manager.", "");
                } else {
                    io.flutter.plugin.common.BinaryMessenger messenger = (io.flutter.plugin.common.BinaryMessenger) registrar.d;
                    io.flutter.plugin.common.MessageCodec<Object> codec = registrar.a();
                    // The arguments travel as a two-element list, channel first and message
                    // second.
                    new io.flutter.plugin.common.BasicMessageChannel<>(messenger, "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage", codec).send(kotlin.collections.CollectionsKt.listOf(new Object[]{channel, message}), new E1.E_2(5, reply));
                }
                return;
            }
            case 1: {
                T.e owner = (T.e) this.target;
                b0.j_2 state = (b0.j_2) this.argument;
                // Listeners are iterated by index while owner.k's monitor is held, and each
                // receives the same state with false.
                synchronized (owner.k) {
                    ArrayList listeners = owner.j;
                    int size = listeners.size();
                    int i = 0;
                    while (i < size) {
                        Object listener = listeners.get(i);
                        i++;
                        ((T.b_2) listener).c(state, false);
                    }
                }
                return;
            }
            case 2: {
                U.d_2 owner = (U.d_2) this.target;
                T.j_2 value = (T.j_2) this.argument;
                owner.b.l(value, 3);
                return;
            }
            case 3: {
                List<Y.a_2> listeners = (List<Y.a_2>) this.target;
                Z.f_2 source = (Z.f_2) this.argument;
                // Each listener receives the same field of the source, in list order.
                for (Y.a_2 listener : listeners) {
                    listener.a(source.e_2);
                }
                return;
            }
            case 4: {
                ScreenshotController controller = (ScreenshotController) this.target;
                String message = (String) this.argument;
                // A closed controller drops the message instead of showing a toast.
                if (!controller.closed) {
                    Toast.makeText((Activity) controller.host, message, Toast.LENGTH_LONG).show();
                }
                return;
            }
            case 5: {
                AuthenticatedDownloadService service = (AuthenticatedDownloadService) this.target;
                String message = (String) this.argument;
                Toast.makeText(service, message, Toast.LENGTH_LONG).show();
                return;
            }
            case 6: {
                AuthenticatedDownloadService service = (AuthenticatedDownloadService) this.target;
                DownloadRequest task = (DownloadRequest) this.argument;
                DownloadTask session = new DownloadTask(service, task);
                String url = task.url;
                String userAgent = task.userAgent;
                String cookie = task.cookie;
                // Both callbacks are handed only to copyResponse, so they are used only for a 200
                // response that passes the encoding and length check.
                TaskCallback taskCallback = new TaskCallback(service, 2, task);
                ChannelHandler downloadCallback = new ChannelHandler(4, session);
                DownloadResult result;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    // Redirects are not followed, so a 3xx status comes back as its own code and
                    // ends as a kind-3 result below.
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(30000);
                    connection.setReadTimeout(60000);
                    // Requesting an uncompressed body matches the later Content-Encoding check,
                    // which rejects anything but identity.
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    if (userAgent != null && !userAgent.isEmpty()) {
                        connection.setRequestProperty("User-Agent", userAgent);
                    }
                    if (cookie != null && !cookie.isEmpty()) {
                        connection.setRequestProperty("Cookie", cookie);
                    }
                    connection.connect();
                    int responseCode = connection.getResponseCode();
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        // Any status other than 200, e.g. 302, 206 or 404, yields
                        // DownloadResult(3, status, 0). A non-positive code such as -1, which
                        // HttpURLConnection returns when there is no valid status line, yields
                        // DownloadResult(5, 0, 0), the same as an I/O error.
                        result = responseCode > 0
                                ? new DownloadResult(3, responseCode, 0)
                                : new DownloadResult(5, 0, 0);
                    } else {
                        long contentLength = HttpStreams.contentLength(connection);
                        String contentEncoding = connection.getHeaderField("Content-Encoding");
                        // Only uncompressed bodies with a known length are accepted
                        result = contentLength >= 0L && (contentEncoding == null
                                || contentEncoding.trim().isEmpty()
                                || "identity".equals(contentEncoding.trim().toLowerCase(Locale.ROOT)))
                                ? HttpStreams.copyResponse(connection, taskCallback, contentLength, downloadCallback)
                                : new DownloadResult(7, 0, 0);
                    }
                } catch (SocketTimeoutException e) {
                    // SocketTimeoutException is an IOException, so it has to be caught first to
                    // map to result 4 rather than 5.
                    result = new DownloadResult(4, 0, 0);
                } catch (IOException e) {
                    result = new DownloadResult(5, 0, 0);
                } finally {
                    // disconnect runs on every path, and a RuntimeException from it is swallowed
                    // so the computed result still reaches showResult.
                    if (connection != null) {
                        try {
                            connection.disconnect();
                        } catch (RuntimeException ignored) {
                        }
                    }
                }
                // Each IOException or non-200 outcome is reported here, but a RuntimeException
                // thrown inside the try skips this call and propagates out of run after
                // disconnect.
                service.showResult(task, result);
                return;
            }
            case 7: {
                LanSession relay = (LanSession) this.target;
                Socket socket = (Socket) this.argument;
                // The proxy runs on the current thread until its run returns.
                new LoopbackProxy(socket, relay).run();
                return;
            }
            case 8: {
                LanWebSocketBridge bridge = (LanWebSocketBridge) this.target;
                LoopbackChannel channel = (LoopbackChannel) this.argument;
                // Frames are read until the bridge's closed flag is set, reassembling WebSocket
                // messages that arrive split into sequenced chunks.
                Socket socket = bridge.socket;
                AtomicBoolean closed = bridge.closed;
                boolean inMessage = false;
                try {
                    int expectedSequence = 0;
                    boolean binary = false;
                    long messageSize = 0L;
                    while (!closed.get()) {
                        JSONObject frame = channel.poll(130000L);
                        try {
                            String type = frame.getString("type");
                            if ("channel_cancel".equals(type)) {
                                // Both close paths return; the inner finally releases the frame
                                // and the outer finally marks the bridge closed and shuts socket
                                // input.
                                bridge.notifyClosed(frame.getJSONObject("payload").getString("reason"), 1011);
                                return;
                            }
                            if ("websocket_close".equals(type)) {
                                JSONObject payload = frame.getJSONObject("payload");
                                int code = payload.getInt("code");
                                bridge.notifyClosed(payload.getString("reason"), code);
                                return;
                            }
                            if (!"websocket_message".equals(type)) {
                                // The IOException reaches the outer catch, which sends a 1011
                                // close unless the bridge is already closed.
                                throw new IOException("A sent an unexpected WebSocket frame");
                            }
                            JSONObject payload = frame.getJSONObject("payload");
                            int sequence = payload.getInt("sequence");
                            boolean frameBinary = payload.getBoolean("binary");
                            // A new message has to start with sequence 0
                            if (!inMessage) {
                                if (sequence != 0) {
                                    throw new IOException("WebSocket sequence did not start at 0");
                                }
                                binary = frameBinary;
                                messageSize = 0L;
                                inMessage = true;
                                expectedSequence = 0;
                            }
                            int nextSequence = expectedSequence + 1;
                            // Each chunk must carry the next sequence and the same binary flag as
                            // the first chunk, e.g. text chunks 0, 1, 2 pass, while 0 then 2, or a
                            // binary chunk 1 inside a text message, throws.
                            if (sequence != expectedSequence || binary != frameBinary) {
                                throw new IOException("WebSocket response sequence mismatch");
                            }
                            byte[] data = LanCodec.fromBase64Url(payload.getString("data"));
                            // messageSize counts decoded bytes across all chunks of one message
                            // and resets only at a new first chunk. The limit is checked before
                            // delivery, so an oversize chunk never reaches deliverFrame.
                            messageSize += data.length;
                            if (messageSize > bridge.maxMessageSize) {
                                closed.set(true);
                                LanWebSocketBridge.sendClose(channel, 1009, "WebSocket message is too large");
                                bridge.notifyClosed("WebSocket message is too large", 1009);
                                return;
                            }
                            boolean end = payload.getBoolean("end");
                            // Opcodes: 0 continuation, 1 text, 2 binary
                            bridge.deliverFrame(sequence == 0 ? binary ? 2 : 1 : 0, end, data);
                            // After the end chunk the next frame must start again at sequence 0,
                            // e.g. a binary message in chunks 0 and 1 delivers opcode 2 then 0,
                            // with end true only on the last.
                            if (end) {
                                inMessage = false;
                            }
                            expectedSequence = nextSequence;
                        } finally {
                            // Each polled frame is released whether it is delivered, rejected or
                            // ends the loop.
                            channel.release(frame);
                        }
                    }
                } catch (Exception e) {
                    // When closed is already true the failure is treated as part of shutdown, and
                    // no 1011 close is sent.
                    if (!closed.get()) {
                        LanWebSocketBridge.sendClose(channel, 1011, "LAN WebSocket failed");
                        try {
                            bridge.notifyClosed("LAN WebSocket failed", 1011);
                        } catch (Exception ignored) {
                        }
                    }
                } finally {
                    // On every exit path closed is left true and socket input is shut down, so the
                    // loop cannot resume.
                    closed.set(true);
                    try {
                        socket.shutdownInput();
                    } catch (IOException ignored) {
                    }
                }
                return;
            }
            case 9: {
                RouteController controller = (RouteController) this.target;
                RouteEvent event = (RouteEvent) this.argument;
                // Events that arrive after the controller is closed are dropped.
                if (!controller.closed) {
                    Map map;
                    if (event instanceof RouteStatusEvent) {
                        // Both event kinds become a four-entry map holding sessionId and type plus
                        // two kind-specific keys.
                        kotlin.Pair[] pairs = new kotlin.Pair[4];
                        RouteStatusEvent status = (RouteStatusEvent) event;
                        Long sessionId = status.sessionId;
                        pairs[0] = new kotlin.Pair("sessionId", sessionId);
                        pairs[1] = new kotlin.Pair("type", "status");
                        String statusText = status.status;
                        pairs[2] = new kotlin.Pair("status", statusText);
                        String detail = status.detail;
                        pairs[3] = new kotlin.Pair("detail", detail);
                        map = kotlin.collections.MapsKt.mapOf(pairs);
                    } else {
                        // Only status and routeReady events are supported; any other subtype
                        // throws NoWhenBranchMatchedException.
                        if (!(event instanceof RouteReadyEvent)) {
                            throw new kotlin.NoWhenBranchMatchedException();
                        }
                        kotlin.Pair[] pairs = new kotlin.Pair[4];
                        RouteReadyEvent ready = (RouteReadyEvent) event;
                        Long sessionId = ready.sessionId;
                        pairs[0] = new kotlin.Pair("sessionId", sessionId);
                        pairs[1] = new kotlin.Pair("type", "routeReady");
                        String origin = ready.origin;
                        pairs[2] = new kotlin.Pair("origin", origin);
                        String route = ready.route;
                        pairs[3] = new kotlin.Pair("route", route);
                        map = kotlin.collections.MapsKt.mapOf(pairs);
                    }
                    // The map is sent to Dart as the "event" method, with no result callback.
                    controller.messageChannel.invokeMethod("event", map, null);
                }
                return;
            }
            case 10: {
                ConversationOutboxWorker worker = (ConversationOutboxWorker) this.target;
                String origin = (String) this.argument;
                // -256: the worker has not been stopped
                if (worker.getStopReason() != -256) {
                    // Otherwise the wait on the latch is released and nothing is loaded.
                    worker.latch.countDown();
                } else {
                    WebView view = new WebView(worker.getApplicationContext());
                    // Storing the view on the worker keeps a reference to it after this task
                    // returns.
                    worker.webView = view;
                    WebSettings settings = view.getSettings();
                    settings.setJavaScriptEnabled(true);
                    settings.setDomStorageEnabled(true);
                    settings.setAllowFileAccess(false);
                    settings.setAllowContentAccess(false);
                    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                    // Fixed tokens are appended to the default user agent rather than replacing
                    // it.
                    settings.setUserAgentString(settings.getUserAgentString()
                            + " RensaNiaAndroid RensaNiaAndroidOutbox/1");
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.setAcceptCookie(true);
                    cookieManager.setAcceptThirdPartyCookies(view, false);
                    view.setWebViewClient(new OutboxWebViewClient(worker, origin));
                    // The timestamp makes every load URL distinct, e.g. origin +
                    // "/?rensania_android_background_outbox=12345".
                    view.loadUrl(origin + "/?rensania_android_background_outbox=" + System.currentTimeMillis());
                }
                return;
            }
            default: {
                // The command runs on the current thread.
                Runnable command = (Runnable) this.target;
                app.work.core.SerialExecutor executor = (app.work.core.SerialExecutor) this.argument;
                try {
                    command.run();
                } finally {
                    // scheduleNext runs even when the command throws; the exception still
                    // propagates afterwards.
                    executor.scheduleNext();
                }
                return;
            }
        }
    }
}
