/*
 * Runs one of several deferred tasks chosen by caseId, with arg1 to arg3 holding that task's
 * objects, which run() casts back to the types the case expects. Cases 0 and 1 forward a
 * WebViewClient event over a BasicMessageChannel, but only when the instance is registered. Cases
 * 2 and 3 run a block and complete a CallbackToFutureAdapter completer unless a shared cancel flag
 * is set. Cases 4 to 6 handle work execution results, start requests and cancelling by unique
 * name. Case 7 runs a task and posts case 8 to report its outcome, and the default case finishes a
 * pending pairing.
 */
package app.channel;

import O0.B3;
import app.channel2.ConversionsKt;
import app.lan.LanRouteClient;
import app.webview.ConnectionEventForwarder;
import app.webview.PairingCallback;
import app.webview.PairingCoordinator;
import app.webview.PendingPairing;
import app.webview.RouteController;

import android.database.Cursor;
import android.webkit.ClientCertRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.impl.WorkDatabase;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

/** Runs one of several deferred tasks, selected by {@code caseId}. */
public final class CallbackRunnable implements Runnable {
    public final int caseId;
    public final Object arg1;
    public final Object arg2;
    public final Object arg3;

    /**
     * caseId is passed last here, and each argument must match the type its case casts to, or
     * run() throws ClassCastException.
     */
    public CallbackRunnable(Object arg1, Object arg2, Object arg3, int caseId) {
        this.caseId = caseId;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
    }

    /**
     * Always builds a case 3 task. The block is cast to Lambda here, so a Function0 that is not a
     * Lambda fails at construction, not later in run().
     */
    public CallbackRunnable(AtomicBoolean cancelled, CallbackToFutureAdapter.Completer completer, kotlin.jvm.functions.Function0 block) {
        this.caseId = 3;
        this.arg1 = cancelled;
        this.arg2 = completer;
        this.arg3 = (kotlin.jvm.internal.Lambda) block;
    }

    @Override
    public final void run() {
        switch (this.caseId) {
            case 0: {
                ClientInstance instance = (ClientInstance) this.arg1;
                WebView webView = (WebView) this.arg2;
                ClientCertRequest request = (ClientCertRequest) this.arg3;
                LanSession webViewClientFlutterApi = instance.api;
                // The channel's reply is handed to a ChannelReply that wraps this callback, so the
                // callback only ever sees replies from the send below.
                SuccessCallback success = new SuccessCallback(2);
                Intrinsics.checkNotNullParameter(webView, "viewArg");
                Intrinsics.checkNotNullParameter(request, "requestArg");
                ApiRegistrar registrar = webViewClientFlutterApi.registrar;
                // An instance unknown to the registrar's InstanceManager is not sent at all;
                // A.a_2.p is called with the missing-instance code and the event is dropped.
                if (!((InstanceManager) registrar.instanceManager).containsInstance(instance)) {
                    A.a_2.p(
                            "missing-instance-error",
                            "Callback to `WebViewClient.onReceivedClientCertRequest` failed because native instance was not in the instance manager.",
                            ""
                    );
                } else {
                    // A new channel is built on every call from the registrar's messenger and
                    // codec, and its name must match the handler on the receiving side.
                    BasicMessageChannel<Object> channel = new BasicMessageChannel<>(
                            (BinaryMessenger) registrar.binaryMessenger,
                            "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedClientCertRequest",
                            registrar.getCodec()
                    );
                    // The arguments go as an ordered list of instance, view and request, so the
                    // codec must be able to encode each of them.
                    channel.send(CollectionsKt.listOf(new Object[]{instance, webView, request}), new ChannelReply(25, success));
                }
                return;
            }
            // Same flow as case 0, but for requestLoading, with a WebResourceRequest as the third
            // argument.
            case 1: {
                ClientInstance instance = (ClientInstance) this.arg1;
                WebView webView = (WebView) this.arg2;
                WebResourceRequest request = (WebResourceRequest) this.arg3;
                LanSession webViewClientFlutterApi = instance.api;
                SuccessCallback success = new SuccessCallback(2);
                Intrinsics.checkNotNullParameter(webView, "webViewArg");
                Intrinsics.checkNotNullParameter(request, "requestArg");
                ApiRegistrar registrar = webViewClientFlutterApi.registrar;
                if (!((InstanceManager) registrar.instanceManager).containsInstance(instance)) {
                    A.a_2.p(
                            "missing-instance-error",
                            "Callback to `WebViewClient.requestLoading` failed because native instance was not in the instance manager.",
                            ""
                    );
                } else {
                    BasicMessageChannel<Object> channel = new BasicMessageChannel<>(
                            (BinaryMessenger) registrar.binaryMessenger,
                            "dev.flutter.pigeon.webview_flutter_android.WebViewClient.requestLoading",
                            registrar.getCodec()
                    );
                    channel.send(CollectionsKt.listOf(new Object[]{instance, webView, request}), new ChannelReply(26, success));
                }
                return;
            }
            case 2: {
                AtomicBoolean cancelled = (AtomicBoolean) this.arg1;
                CallbackToFutureAdapter.Completer completer = (CallbackToFutureAdapter.Completer) this.arg2;
                c0.m_2 block = (c0.m_2) this.arg3;
                // The flag is read once, before the block starts, so a later cancel does not stop
                // a running block; when already cancelled, the completer is never set.
                if (!cancelled.get()) {
                    try {
                        block.b();
                        // Completes with null because b() returns nothing; compare case 3, which
                        // passes the block's return value on.
                        completer.set(null);
                    } catch (Throwable t) {
                        // Any Throwable, including an Error, becomes the future's failure instead
                        // of escaping run().
                        completer.setException(t);
                    }
                }
                return;
            }
            case 3: {
                AtomicBoolean cancelled = (AtomicBoolean) this.arg1;
                CallbackToFutureAdapter.Completer completer = (CallbackToFutureAdapter.Completer) this.arg2;
                kotlin.jvm.internal.Lambda block = (kotlin.jvm.internal.Lambda) this.arg3;
                if (!cancelled.get()) {
                    try {
                        // The block's return value becomes the future's result.
                        completer.set(((kotlin.jvm.functions.Function0) block).invoke());
                    } catch (Throwable t) {
                        completer.setException(t);
                    }
                }
                return;
            }
            case 4: {
                T.e processor = (T.e) this.arg1;
                i.l_2 futureHolder = (i.l_2) this.arg2;
                T.G_2 workerWrapper = (T.G_2) this.arg3;
                // Reschedule when the worker's result cannot be read.
                boolean needsReschedule;
                try {
                    // get() blocks this thread until the future is done, and the unboxed value is
                    // the reschedule flag.
                    needsReschedule = ((Boolean) futureHolder.d.get()).booleanValue();
                } catch (InterruptedException | ExecutionException e) {
                    needsReschedule = true;
                }

                // Comparing, removing and notifying all happen under processor.k, so no other code
                // holding that lock can see these steps half done.
                synchronized (processor.k) {
                    b0.j_2 id = ConversionsKt.toPair(workerWrapper.a);
                    String workSpecId = id.a;
                    // An identity check: processor.b is called only when processor.c returns this
                    // exact wrapper, so a different wrapper stored under the same id is left in
                    // place.
                    if (processor.c(workSpecId) == workerWrapper) {
                        processor.b(workSpecId);
                    }
                    androidx.work.Logger.get().debug(T.e.l,
                            T.e.class.getSimpleName() + " " + workSpecId + " executed; reschedule = " + needsReschedule);

                    // Each listener receives the id pair and the flag while the lock is still
                    // held.
                    for (Object listener : processor.j) {
                        ((T.b_2) listener).c(id, needsReschedule);
                    }
                }
                return;
            }
            case 5: {
                b0.e runnable = (b0.e) this.arg1;
                T.j_2 startStopToken = (T.j_2) this.arg2;
                S.l_2 runtimeExtras = (S.l_2) this.arg3;
                ((T.e) runnable.c).f(startStopToken, runtimeExtras);
                return;
            }
            case 6: {
                WorkDatabase database = (WorkDatabase) this.arg1;
                String name = (String) this.arg2;
                T.s_2 workManager = (T.s_2) this.arg3;
                // Cancel every unfinished work spec enqueued under this unique name.
                b0.q_2 workSpecDao = database.t();
                w.p_2 query = w.p_2.a(
                        "SELECT id FROM workspec WHERE state NOT IN (2, 3, 5) AND id IN (SELECT work_spec_id FROM workname WHERE name=?)",
                        1);
                // Binds the unique name to the query's single placeholder, which is index 1.
                query.h(name, 1);
                WorkDatabase db = workSpecDao.a;
                db.b();
                Cursor cursor = db.m(query);
                ArrayList<String> ids;
                try {
                    ids = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        ids.add(cursor.getString(0));
                    }
                } finally {
                    cursor.close();
                    query.b();
                }
                // Ids are all read before any cancel starts, so the cursor is already closed while
                // B3.a runs; an empty result cancels nothing.
                for (String workSpecId : ids) {
                    B3.a(workManager, workSpecId);
                }
                return;
            }
            case 7: {
                kotlin.jvm.functions.Function0 task = (kotlin.jvm.functions.Function0) this.arg1;
                RouteController controller = (RouteController) this.arg2;
                MethodChannel.Result result = (MethodChannel.Result) this.arg3;
                // outcome.element stays null when the task succeeds, and case 8 reads that as success.
                kotlin.jvm.internal.Ref.ObjectRef outcome = new kotlin.jvm.internal.Ref.ObjectRef();
                try {
                    task.invoke();
                } catch (Exception e) {
                    outcome.element = e;
                }
                // The outcome is reported on the controller's handler through case 8, not on the
                // thread that ran the task.
                controller.mainHandler.post(new CallbackRunnable(controller, outcome, result, 8));
                return;
            }
            case 8: {
                RouteController controller = (RouteController) this.arg1;
                kotlin.jvm.internal.Ref.ObjectRef outcome = (kotlin.jvm.internal.Ref.ObjectRef) this.arg2;
                MethodChannel.Result result = (MethodChannel.Result) this.arg3;
                // Once the controller is disposed, neither success nor error is reported.
                if (controller.closed) {
                    return;
                }
                Exception error = (Exception) outcome.element;
                if (error == null) {
                    // Success carries no value; the caller only learns that the task finished.
                    result.success(null);
                } else {
                    String message = error.getMessage();
                    // When the message is null or blank, the simple class name is
                    // sent instead. For example, a NullPointerException with no message reports
                    // "NullPointerException".
                    String errorMsg = message != null && !kotlin.text.StringsKt.isBlank(message) ? message : error.getClass().getSimpleName();
                    // Every failure shares the route_storage_failed code and sends no details
                    // object.
                    result.error("route_storage_failed", errorMsg, null);
                }
                return;
            }
            default: {
                PairingCoordinator coordinator = (PairingCoordinator) this.arg1;
                PendingPairing pending = (PendingPairing) this.arg2;
                Exception error = (Exception) this.arg3;
                // A result for a pairing that has since been replaced or cleared is dropped
                // without touching the current one.
                if (coordinator.pendingPairing != pending) {
                    return;
                }

                LanRouteClient client = pending.client;
                ConnectionEventForwarder callback = pending.callback;
                // Client and pending state are cleared before reporting, so code running from the
                // callback finds no pairing pending.
                if (client != null) {
                    client.close();
                }
                pending.client = null;
                coordinator.pendingPairing = null;
                if (error == null) {
                    callback.sendPairingResult(true, false);
                } else {
                    // An IllegalArgumentException selects the first fixed message and any other
                    // exception the second; the exception's own message is never sent.
                    String message = error instanceof IllegalArgumentException
                            ? "局域网配对码无效或已过期，请在 A 上重新生成后再试。"
                            : "无法建立局域网配对，请确认二维码未过期且手机与 A 在同一网络。";
                    ((MethodChannel.Result) callback.target).error("pairing_failed", message, null);
                }
                return;
            }
        }
    }
}
