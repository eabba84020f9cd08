/*
 * Routes many unrelated callbacks through one class: each instance plays a single role, picked by
 * its constructor, and every method casts the shared `target` field to the type that role needs.
 * The roles include a registry of start tokens keyed by work id, Flutter method-channel handlers
 * for localization, platform views and stylus handwriting, barcode-scanner launch, text-input
 * editing updates, a WebView message listener, profile-install result logging, component-registrar
 * discovery, pointer icons, and MediaStore screenshot lookup. Calling a method on an instance
 * built for a different role fails with a ClassCastException at its first cast. The only state
 * kept across calls is `target` itself, plus static fields on BarcodeScanClient and PluginHolder
 * that all instances share.
 */
package plugin.bridge;

import app.boundary.BoundaryCasts;

import app.binder.BaseProxy;
import app.binder.ParcelUtils;

import app.cache.InterceptorCache;

import app.channel.ChannelSettings;
import app.channel.SurfaceUtils;
import app.channel.ViewFactory;

import app.channel2.LazyProvider;

import kotlin.collections.CollectionsKt;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.util.Size;
import android.view.PointerIcon;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import androidx.profileinstaller.ProfileInstallReceiver;
import androidx.webkit.WebViewFeature;

import com.google.mlkit.common.internal.MlKitComponentDiscoveryService;
import com.google.mlkit.vision.codescanner.internal.GmsBarcodeScanningDelegateActivity;

import app.lan.DownloadResult;
import app.lan.LanEndpointListener;
import app.lan.MessageDispatcher;
import io.flutter.plugin.common.BinaryMessenger;

import app.screenshots.ScreenshotRecord;

import app.message.ResultStatus;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.JSONMessageCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;

import app.modules.ModuleStatus;

import app.options.ServiceOptions;

import app.webview.AttachmentState;
import app.webview.QuoteListener;
import app.webview.SelectionQuoteController;
import app.webview.WebViewAttachment;

import app.pairing.LanPairingHandler;

import app.pointer.CursorMap;
import app.pointer.PointerTarget;

import app.profile.InstallCallback;

import app.query.Query;
import app.query.QueryArgs;

import app.remote.RemoteApi;
import app.remote.RemoteClient;
import app.remote.RemoteRequest;
import app.remote.RemoteService;
import app.remote.ResultCallback;

import app.runtime.RuntimeContext;

import app.scanner.BarcodeScanClient;
import app.scanner.ScanCompletionListener;

import app.store.CursorFunction;
import app.storage.EventStore;
import app.store.MetadataEntry;

import com.google.android.datatransport.Encoding;

import com.google.mlkit.common.MlKitException;

import javax.inject.Provider;

import app.input.EditState;
import app.input.InputConfiguration;
import app.input.TouchEvent;

import app.install.ModuleInstaller;

import app.discovery.NsdDiscovery;

import app.core.LanKeyPair;
import app.core.PlatformChannel;
import app.core.PluginHolder;
import app.core.WorkId;

import app.support.SupportBridge;

import app.surface.ClientNotifier;
import app.surface.RenderSurface;
import app.surface.RendererListener;

import app.tasks.BoundsTracker;
import app.tasks.CancelSource;
import app.tasks.ListenerEntry;
import app.tasks.PendingTask;
import app.tasks.TaskExecutor;
import app.tasks.TaskExecutors;
import app.tasks.TaskSource;

import app.transport.TransportCallback;

import app.work.StartToken;

import kotlin.jvm.internal.Intrinsics;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.plugin.platform.PlatformView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.chromium.support_lib_boundary.IsomorphicObjectBoundaryInterface;
import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface;
import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every interface method here is meaningful only for the instance whose constructor stored a
 * matching `target`; no method checks `kind` before casting, except onMethodCall, which branches
 * on it.
 */
public class ChannelHandler implements
        WebMessageListenerBoundaryInterface,
        Query,
        Provider,
        TransportCallback,
        RendererListener,
        BinaryMessenger,
        CursorFunction,
        InstallCallback,
        MethodChannel.MethodCallHandler {
    /**
     * Fixed at construction. Only onMethodCall reads it (23, 24 or any other value), while the
     * convenience constructors set their own values such as 1, 3, 9, 18 or 27.
     */
    public final int kind;
    /**
     * Its runtime type depends on the role: a LinkedHashMap for work entries, a String for the
     * query, a ContentResolver for screenshots, a Context for registrar discovery, and so on. Each
     * method casts it without a type check.
     */
    public Object target;

    /**
     * The caller must pair `kind` with a `target` of the type that the methods it will call cast
     * to.
     */
    public ChannelHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Kind 8 starts with a fresh PendingTask. Every other kind gets an empty LinkedHashMap, which
     * is the store that getOrCreateEntry, removeEntry and removeWorkSpecs cast to.
     */
    public ChannelHandler(int kind) {
        this.kind = kind;
        switch (kind) {
            case 8:
                this.target = new PendingTask();
                break;
            default:
                this.target = new LinkedHashMap();
                break;
        }
    }

    /**
     * The options argument is not kept; only the context is stored, for discoverRegistrars.
     */
    public ChannelHandler(Context context, ServiceOptions options) {
        this.kind = 9;
        this.target = context;
    }

    /**
     * Returns the token already stored for `id`, or creates one and stores it, so repeated calls
     * with equal ids return the same StartToken instance. Equality of ids is decided by WorkId's
     * equals/hashCode, and the check-then-put is not synchronized.
     */
    public StartToken getOrCreateEntry(WorkId id) {
        LinkedHashMap map = (LinkedHashMap) target;
        Object entry = map.get(id);
        if (entry == null) {
            entry = new StartToken(id);
            map.put(id, entry);
        }
        return (StartToken) entry;
    }

    /**
     * Returns the removed token, or null when no entry exists for `id`. A null `id` is rejected
     * with an exception before the map is touched.
     */
    public StartToken removeEntry(WorkId id) {
        Intrinsics.checkNotNullParameter(id, "id");
        return (StartToken) ((LinkedHashMap) target).remove(id);
    }

    /**
     * Removes every entry whose WorkId has the given workSpecId and returns their tokens in map
     * insertion order, or an empty list when none match.
     */
    public List removeWorkSpecs(String str) {
        Intrinsics.checkNotNullParameter(str, "workSpecId");
        LinkedHashMap entries = (LinkedHashMap) target;
        // Matches are first copied into a separate map so that the source map is not modified
        // while its entrySet is being iterated, which would throw ConcurrentModificationException.
        LinkedHashMap filtered = new LinkedHashMap();
        for (Map.Entry e : (Set<Map.Entry>) entries.entrySet()) {
            if (Intrinsics.areEqual(((WorkId) e.getKey()).workSpecId, str)) {
                filtered.put(e.getKey(), e.getValue());
            }
        }
        Iterator iterator = filtered.keySet().iterator();
        while (iterator.hasNext()) {
            entries.remove((WorkId) iterator.next());
        }
        return CollectionsKt.toList(filtered.values());
    }

    /**
     * The target is an empty CopyOnWriteArrayList; the settings argument is not kept.
     */
    public ChannelHandler(ChannelSettings settings) {
        this.kind = 18;
        this.target = new CopyOnWriteArrayList();
        new HashMap();
    }

    /**
     * The query string is stored as the target and later returned by getValue; a null query throws
     * immediately.
     */
    public ChannelHandler(String str) {
        this.kind = 1;
        Intrinsics.checkNotNullParameter(str, "query");
        this.target = str;
    }

    /**
     * With kind 27, the target becomes a JSON-codec channel named "flutter/system". With any other
     * kind, a standard-codec "flutter/sensitivecontent" channel is created and given a
     * LanPairingHandler that holds this instance, and `target` stays null.
     */
    public ChannelHandler(BinaryMessenger messenger, int kind) {
        this.kind = kind;
        switch (kind) {
            case 27:
                this.target = new PlatformChannel(messenger, "flutter/system", JSONMessageCodec.INSTANCE, 19);
                break;
            default:
                LanPairingHandler lanPairingHandler = new LanPairingHandler(24, this);
                new PlatformChannel(messenger, "flutter/sensitivecontent", StandardMethodCodec.INSTANCE, 20).setHandler(lanPairingHandler);
                break;
        }
    }

    /**
     * Only the request is kept; accept() later writes it into the outgoing parcel.
     */
    public ChannelHandler(RemoteApi remoteApi, RemoteRequest remoteRequest) {
        this.kind = 3;
        target = remoteRequest;
    }

    /**
     * Forwards status codes 1 to 10 to the listener unchanged. Any other value reaches `throw
     * null`, which throws a NullPointerException.
     */
    public void setConnectionStatus(String str, int i) {
        LanEndpointListener listener = (LanEndpointListener) target;
        switch (i) {
            case 1:
                listener.onStatusChanged(str, 1);
                break;
            case 2:
                listener.onStatusChanged(str, 2);
                break;
            case 3:
                listener.onStatusChanged(str, 3);
                break;
            case 4:
                listener.onStatusChanged(str, 4);
                break;
            case 5:
                listener.onStatusChanged(str, 5);
                break;
            case 6:
                listener.onStatusChanged(str, 6);
                break;
            case 7:
                listener.onStatusChanged(str, 7);
                break;
            case 8:
                listener.onStatusChanged(str, 8);
                break;
            case 9:
                listener.onStatusChanged(str, 9);
                break;
            case 10:
                listener.onStatusChanged(str, 10);
                break;
            default:
                throw null;
        }
    }

    /**
     * Drops the renderer reference that setRenderer stored on the same ClientNotifier.
     */
    @Override
    public void clearListener() {
        ((ClientNotifier) target).renderer = null;
    }

    /**
     * Uses the scanner activity only when the module reports itself available and an activity in
     * the com.google.android.gms package resolves the scan action. Otherwise it returns a task
     * already failed with code 200. On the success path the returned task is the one that whoever
     * later receives the scan result completes.
     */
    public PendingTask startBarcodeScan(Object moduleStatus) {
        BarcodeScanClient client = (BarcodeScanClient) target;
        int useGmsScanner;
        if (((ModuleStatus) moduleStatus).available) {
            PackageManager packageManager = client.context.getApplicationContext().getPackageManager();
            // resolveActivity returns null when no installed activity handles this explicit
            // package and action, so the scanner is treated as missing even though the module flag
            // said it was available.
            if (new Intent().setPackage("com.google.android.gms")
                    .setAction("com.google.android.gms.mlkit.ACTION_SCAN_BARCODE").resolveActivity(packageManager)
                    != null) {
                useGmsScanner = 1;
            } else {
                useGmsScanner = 0;
            }
        } else {
            useGmsScanner = 0;
        }
        PendingTask failedTask;
        // The class-wide lock makes the swap of the pending scan and the one-time download flag
        // atomic across concurrent callers.
        synchronized (BarcodeScanClient.LOCK) {
            // Both clocks are read once and handed to the completion listener or to logResult, so
            // the measured durations start from the moment the scan was requested.
            long elapsedRealtime = SystemClock.elapsedRealtime();
            long currentTimeMillis = System.currentTimeMillis();
            if (useGmsScanner != 0) {
                AtomicReference pendingScan = BarcodeScanClient.pendingScan;
                // Only one scan may be pending; the previous one is cancelled.
                Pair previous = (Pair) pendingScan.getAndSet(null);
                // A displaced scan's task is completed with a null result, so anyone waiting on
                // the older scan is not left hanging.
                if (previous != null) {
                    ((PendingTask) ((CancelSource) previous.second).token.task).trySetResult(null);
                }
                CancelSource cancelSource = new CancelSource();
                TaskSource taskSource = new TaskSource(cancelSource.token);
                // The pending pair holds the task source first and its cancel source second; a
                // replacement scan reads `.second` of this pair to cancel it.
                pendingScan.set(new Pair<>(taskSource, cancelSource));
                Intent intent = new Intent(client.context, GmsBarcodeScanningDelegateActivity.class);
                intent.putExtra("extra_supported_formats", client.options.formats);
                intent.putExtra("extra_allow_manual_input", false);
                intent.putExtra("extra_enable_auto_zoom", true);
                // Starting an activity from a Context that may not be an Activity requires
                // FLAG_ACTIVITY_NEW_TASK, otherwise Android throws.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                client.context.startActivity(intent);
                PendingTask scanTask = taskSource.task;
                ScanCompletionListener listener = new ScanCompletionListener(client, elapsedRealtime, currentTimeMillis);
                TaskExecutor mainExecutor = TaskExecutors.MAIN;
                // The listener is attached after startActivity. flushIfComplete is then called so
                // the listener is not missed if the task has already finished by this point.
                scanTask.listeners.add(new ListenerEntry(mainExecutor, listener));
                scanTask.flushIfComplete();
                return scanTask;
            }
            // The static flag means the module download is requested at most once per process,
            // even if scans keep failing while it is still downloading.
            if (!BarcodeScanClient.downloadRequested) {
                ModuleInstaller.requestDownload(client.context);
                BarcodeScanClient.downloadRequested = true;
            }
            // The same code, 200, goes into the log entry and into the MlKitException that fails
            // the returned task.
            client.logResult(200, elapsedRealtime, currentTimeMillis);
            MlKitException exception = new MlKitException("Waiting for the Barcode UI module to be downloaded.", 200);
            failedTask = new PendingTask();
            failedTask.setException(exception);
        }
        return failedTask;
    }

    /**
     * Stores the renderer on the ClientNotifier; clearListener sets it back to null.
     */
    @Override
    public void setRenderer(io.flutter.embedding.engine.renderer.k_2 renderer) {
        ((ClientNotifier) target).renderer = renderer;
    }

    @Override
    public void onEvent(QueryArgs args) {
    }

    /**
     * All outgoing messages go through the MessageDispatcher held as the target.
     */
    @Override
    public void send(String str, ByteBuffer byteBuffer, BinaryMessenger.BinaryReply reply) {
        ((MessageDispatcher) this.target).send(str, byteBuffer, reply);
    }

    @Override
    public void send(String channel, ByteBuffer message) {
        // Sends with no reply callback, for callers that do not expect an answer.
        send(channel, message, null);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Kind 23 handles localization calls and kind 24 platform-view calls; every other kind is
        // treated as the Scribe channel. In each branch, if the required plugin or controller is
        // null, the method returns without answering `result` at all.
        switch (this.kind) {
            case 23: {
                PluginHolder holder = (PluginHolder) target;
                if ((NsdDiscovery) holder.plugin != null) {
                    String method = call.method;
                    if (!method.equals("Localization.getStringResource")) {
                        result.notImplemented();
                    } else {
                        // Arguments arrive as a JSONObject. A missing "key" raises JSONException,
                        // which becomes an "error" reply, while "locale" is optional and is passed
                        // as null when absent.
                        JSONObject jSONObject = (JSONObject) call.arguments;
                        try {
                            String string = jSONObject.getString("key");
                            String string2 = jSONObject.has("locale") ? jSONObject.getString("locale") : null;
                            NsdDiscovery localizationPlugin = (NsdDiscovery) holder.plugin;
                            String resourceName = localizationPlugin.getStringResource(string, string2);
                            result.success(resourceName);
                        } catch (JSONException e) {
                            result.error("error", e.getMessage(), null);
                        }
                    }
                }
                return;
            }
            case 24: {
                LanKeyPair platformViews = (LanKeyPair) target;
                // All platform-view calls are answered only while the controller pair holds a
                // second element.
                if ((io.flutter.plugin.platform.n_2) platformViews.second != null) {
                    String method = call.method;
                    Object arg = call.arguments;
                    switch (method) {
                        case "create": {
                            Map<String, Object> args = (Map<String, Object>) arg;
                            ByteBuffer b = null;
                            // "params" is optional. Without it, the factory receives null creation
                            // arguments instead of decoded ones.
                            if (args.containsKey("params")) {
                                b = ByteBuffer.wrap((byte[]) args.get("params"));
                            }
                            try {
                                // Only IllegalStateException is caught, so a missing or
                                // non-Integer "id" or "direction" fails with an unchecked
                                // exception outside the error reply.
                                int id = ((Integer) args.get("id")).intValue();
                                String viewType = (String) args.get("viewType");
                                int direction = ((Integer) args.get("direction")).intValue();
                                io.flutter.plugin.platform.o_2 platformViewsController = (io.flutter.plugin.platform.o_2) ((io.flutter.plugin.platform.n_2) platformViews.second).d;
                                // The factory is looked up by the viewType string in the registry
                                // map; an unknown type becomes an "error" reply that carries the
                                // stack trace.
                                ViewFactory factory = (ViewFactory) ((HashMap) platformViewsController.c.d).get(viewType);
                                if (factory == null) {
                                    throw new IllegalStateException("Trying to create a platform view of unregistered type: " + viewType);
                                }
                                // The creation parameters are decoded with the factory's own
                                // codec, so the Dart side must encode them with that same codec.
                                PlatformView embeddedView = factory.create(b != null ? factory.codec.decodeMessage(b) : null);
                                View platformView = embeddedView.getView();
                                if (platformView == null) {
                                    throw new IllegalStateException("PlatformView#getView() returned null, but an Android view reference was expected.");
                                }
                                // The layout direction is applied before the view is stored, so
                                // the view is already oriented when later calls reach it.
                                platformView.setLayoutDirection(direction);
                                // The view is stored under the id the Flutter side chose; the
                                // later calls in this switch pass that id back.
                                platformViewsController.k.put(id, embeddedView);
                                result.success(null);
                            } catch (IllegalStateException exception) {
                                result.error("error", Log.getStackTraceString(exception), null);
                            }
                            break;
                        }
                        case "clearFocus": {
                            // Unlike "dispose" and "setDirection", "clearFocus" takes the bare id
                            // as its argument rather than a map.
                            int id2 = ((Integer) arg).intValue();
                            try {
                                ((io.flutter.plugin.platform.n_2) platformViews.second).i(id2);
                                result.success(null);
                            } catch (IllegalStateException exception2) {
                                result.error("error", Log.getStackTraceString(exception2), null);
                            }
                            break;
                        }
                        case "touch": {
                            // The list is read by position and must have 16 entries: positions 9
                            // and 10 must be Doubles (narrowed to float), 15 may be any Number
                            // (read as long), 5 and 6 are passed through as-is, and most others
                            // must be Integers.
                            List<Object> touch = (List<Object>) arg;
                            TouchEvent touchEvent = new TouchEvent(
                                    ((Integer) touch.get(0)).intValue(),
                                    (Number) touch.get(1),
                                    (Number) touch.get(2),
                                    ((Integer) touch.get(3)).intValue(),
                                    ((Integer) touch.get(4)).intValue(),
                                    touch.get(5),
                                    touch.get(6),
                                    ((Integer) touch.get(7)).intValue(),
                                    ((Integer) touch.get(8)).intValue(),
                                    (float) ((Double) touch.get(9)).doubleValue(),
                                    (float) ((Double) touch.get(10)).doubleValue(),
                                    (Integer) touch.get(11),
                                    (Integer) touch.get(12),
                                    (Integer) touch.get(13),
                                    (Integer) touch.get(14),
                                    ((Number) touch.get(15)).longValue());
                            try {
                                ((io.flutter.plugin.platform.n_2) platformViews.second).g(touchEvent);
                                result.success(null);
                            } catch (IllegalStateException exception5) {
                                result.error("error", Log.getStackTraceString(exception5), null);
                            }
                            break;
                        }
                        case "setDirection": {
                            Map<String, Object> args2 = (Map<String, Object>) arg;
                            int id4 = ((Integer) args2.get("id")).intValue();
                            int direction2 = ((Integer) args2.get("direction")).intValue();
                            try {
                                ((io.flutter.plugin.platform.n_2) platformViews.second).e(id4, direction2);
                                result.success(null);
                            } catch (IllegalStateException exception4) {
                                result.error("error", Log.getStackTraceString(exception4), null);
                            }
                            break;
                        }
                        case "isSurfaceControlEnabled": {
                            // Replies false when no FlutterJNI is attached, instead of failing.
                            FlutterJNI jniAccessor = ((io.flutter.plugin.platform.o_2) ((io.flutter.plugin.platform.n_2) platformViews.second).d).g;
                            result.success(jniAccessor != null && jniAccessor.IsSurfaceControlEnabled());
                            break;
                        }
                        case "dispose": {
                            // The argument must be a map with an Integer "id"; the removal itself
                            // is delegated to the controller.
                            int id3 = ((Integer) ((Map) arg).get("id")).intValue();
                            try {
                                ((io.flutter.plugin.platform.n_2) platformViews.second).l(id3);
                                result.success(null);
                            } catch (IllegalStateException exception3) {
                                result.error("error", Log.getStackTraceString(exception3), null);
                            }
                            break;
                        }
                        default:
                            result.notImplemented();
                            break;
                    }
                }
                return;
            }
            default: {
                // For the Scribe role, `value` holds an InputMethodManager first and the target
                // View second; with no pair set, calls go unanswered.
                NsdDiscovery scribe = (NsdDiscovery) target;
                if ((LanKeyPair) scribe.value != null) {
                    String method = call.method;
                    switch (method) {
                        case "Scribe.startStylusHandwriting":
                            // InputMethodManager.startStylusHandwriting exists only from API 33,
                            // so older devices get an "error" reply instead.
                            if (Build.VERSION.SDK_INT >= 33) {
                                try {
                                    LanKeyPair inputPair = (LanKeyPair) scribe.value;
                                    InputMethodManager inputMethodManager = (InputMethodManager) inputPair.first;
                                    View view = (View) inputPair.second;
                                    inputMethodManager.startStylusHandwriting(view);
                                    result.success(null);
                                    break;
                                } catch (IllegalStateException e4) {
                                    result.error("error", e4.getMessage(), null);
                                    break;
                                }
                            } else {
                                result.error("error", "Requires API level 33 or higher.", null);
                                break;
                            }
                        case "Scribe.isStylusHandwritingAvailable":
                            // isStylusHandwritingAvailable exists only from API 34; below that
                            // this call returns an "error" reply.
                            if (Build.VERSION.SDK_INT >= 34) {
                                try {
                                    result.success(Boolean.valueOf(((InputMethodManager) ((LanKeyPair) scribe.value).first).isStylusHandwritingAvailable()));
                                    break;
                                } catch (IllegalStateException e1) {
                                    result.error("error", e1.getMessage(), null);
                                    break;
                                }
                            } else {
                                result.error("error", "Requires API level 34 or higher.", null);
                                break;
                            }
                        case "Scribe.isFeatureAvailable":
                            try {
                                LanKeyPair inputPair2 = (LanKeyPair) scribe.value;
                                boolean available = false;
                                // Unlike the call above, this one never errors on older devices:
                                // below API 34 it simply reports false.
                                if (Build.VERSION.SDK_INT >= 34) {
                                    if (((InputMethodManager) inputPair2.first).isStylusHandwritingAvailable()) {
                                        available = true;
                                    }
                                }
                                result.success(Boolean.valueOf(available));
                                break;
                            } catch (IllegalStateException e3) {
                                result.error("error", e3.getMessage(), null);
                                break;
                            }
                        default:
                            result.notImplemented();
                            break;
                    }
                }
                return;
            }
        }
    }

    @Override
    public Object get() {
        // Builds a new RuntimeContext, with a fresh bridge and interceptor cache, on every call;
        // nothing is cached between calls.
        Context context = (Context) ((NsdDiscovery) target).value;
        SupportBridge bridge = new SupportBridge();
        InterceptorCache interceptorCache = new InterceptorCache();
        return new RuntimeContext(context, bridge, interceptorCache);
    }

    @Override
    public String getValue() {
        // Returns the query string stored by the String constructor.
        return (String) target;
    }

    /**
     * The target must be the WebView settings boundary object; the flag is passed straight
     * through.
     */
    public void setPaymentEnabled(boolean enabled) {
        ((WebSettingsBoundaryInterface) target).setPaymentRequestEnabled(enabled);
    }

    @Override
    public void accept(Object obj, Object obj2) throws android.os.RemoteException {
        RemoteRequest request = (RemoteRequest) target;
        com.google.android.gms.common.internal.a_2 client = (RemoteClient) obj;
        TaskSource taskSource = (TaskSource) obj2;
        // The callback wraps the task source, so the remote reply completes the caller's task; it
        // travels as the first binder in the parcel.
        ResultCallback callback = new ResultCallback(taskSource, 1);
        BaseProxy service = (RemoteService) client.q();
        Parcel _data = Parcel.obtain();
        // The write order must match the order in which the remote service reads: interface token,
        // callback binder, request, then a null binder. Transaction code 2 selects the remote
        // method.
        _data.writeInterfaceToken(service.descriptor);
        int marker = ParcelUtils.marker;
        _data.writeStrongBinder(callback);
        ParcelUtils.writeObject(_data, request);
        _data.writeStrongBinder(null);
        service.transact(_data, 2);
    }

    @Override
    public Object apply(Object obj) {
        HashMap metadataByMessage = (HashMap) target;
        Cursor cursor = (Cursor) obj;
        Encoding encoding = EventStore.DEFAULT_ENCODING;
        while (cursor.moveToNext()) {
            long messageId = cursor.getLong(0);
            Set set = (Set) metadataByMessage.get(Long.valueOf(messageId));
            // A message id gets its set on its first row only; later rows for the same id add to
            // that same set.
            if (set == null) {
                set = new HashSet();
                metadataByMessage.put(Long.valueOf(messageId), set);
            }
            set.add(new MetadataEntry(cursor.getString(1), cursor.getString(2)));
        }
        return null;
    }

    /**
     * Sets `i` to true, so the next updateEditingValue call restarts input for the view. It also
     * clears `m`, the rectangle stored by updateViewRect, so a rectangle from the previous client
     * is not reused.
     */
    public void startEditing(int textInputId, InputConfiguration c) {
        io.flutter.plugin.editing.k_2 textInput = (io.flutter.plugin.editing.k_2) target;
        textInput.d();
        textInput.f = c;
        textInput.e = new DownloadResult(2, textInputId, 1);
        textInput.h.e(textInput);
        textInput.h = new io.flutter.plugin.editing.g_2(c.autofill != null ? (EditState) c.autofill.editState : null, textInput.a);
        textInput.e(c);
        textInput.i = true;
        int i = textInput.e.code;
        // Only when the new client's code is 3 is `p` reset; other codes leave it unchanged.
        if (i == 3) {
            textInput.p = false;
        }
        textInput.m = null;
        textInput.h.a(textInput);
    }

    /**
     * Maps the local rectangle (0,0) to (right,bottom) through a 4x4 matrix and keeps its
     * axis-aligned bounding box in pixels. For example, an identity matrix translated by (10,20),
     * with right=100, bottom=50 and density 2, gives bounds x 10..110 and y 20..70, and so
     * Rect(20,40,220,140).
     */
    public void updateViewRect(double right, double bottom, double[] transform) {
        io.flutter.plugin.editing.k_2 textInput = (io.flutter.plugin.editing.k_2) target;
        // minX, maxX, minY, maxY, widened by the tracker below
        double[] bounds = new double[4];

        boolean isAffine;
        // The matrix is treated as affine when its perspective entries 3 and 7 are zero and entry
        // 15 is 1; the tracker receives this flag along with the matrix.
        if (transform[3] == 0.0d && transform[7] == 0.0d && transform[15] == 1.0d) {
            isAffine = true;
        } else {
            isAffine = false;
        }

        // Entries 12 and 13 divided by entry 15 are where the origin corner lands; they seed both
        // the minimum and the maximum before the other three corners widen them.
        double x1 = transform[12];
        double x2 = transform[15];
        bounds[0] = bounds[1] = x1 / x2;
        bounds[2] = bounds[3] = transform[13] / x2;
        BoundsTracker tracker = new BoundsTracker(isAffine, transform, bounds);
        tracker.include(right, 0.0d);
        tracker.include(right, bottom);
        tracker.include(0.0d, bottom);
        float density = textInput.a.getContext().getResources().getDisplayMetrics().density;
        // The left and top edges are truncated while the right and bottom are rounded up, so the
        // pixel rectangle covers the fractional extent of the box.
        textInput.m = new Rect((int) (bounds[0] * ((double) density)), (int) (bounds[2] * ((double) density)), (int) Math.ceil(bounds[1] * ((double) density)), (int) Math.ceil(bounds[3] * ((double) density)));
    }

    public void updateEditingValue(EditState editState) {
        io.flutter.plugin.editing.k_2 textInput = (io.flutter.plugin.editing.k_2) target;
        View view = textInput.a;
        // If a restart is already pending, the composing-region comparison is skipped.
        if (!textInput.i) {
            EditState lastState = textInput.o;
            if (lastState != null) {
                int oldStart = lastState.composingStart;
                // A comparison happens only when the previous state had a non-empty composing
                // region; otherwise the flag stays false.
                if (oldStart >= 0 && lastState.composingEnd > oldStart) {
                    int length = lastState.composingEnd - oldStart;
                    int newStart = editState.composingStart;
                    // Restart input unless the composing text is unchanged.
                    boolean restart = true;
                    // A restart is avoided only when the new composing region has the same length
                    // and the same characters. For example, "hel" at 0..3 followed by "hel" at
                    // 2..5 keeps the flag false, while "hel" followed by "help" sets it.
                    if (length == editState.composingEnd - newStart) {
                        int index = 0;
                        while (true) {
                            if (index >= length) {
                                restart = false;
                                break;
                            }
                            if (lastState.text.charAt(index + oldStart) != editState.text.charAt(index + newStart)) {
                                break;
                            }
                            index++;
                        }
                    }
                    textInput.i = restart;
                }
            }
        }
        // The new state is recorded before the restart check, so the next call compares against
        // this state.
        textInput.o = editState;
        textInput.h.f(editState);
        if (textInput.i) {
            textInput.b.restartInput(view);
            // Clearing the flag right after restartInput makes each trigger cause exactly one
            // restart.
            textInput.i = false;
        }
    }

    @Override
    public void logProfileCompressed() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    /**
     * Codes 6, 7 and 8 are logged as errors, with `data` cast to Throwable, so for those codes it
     * must be a Throwable or null. Every other code is logged at debug level, with an empty name
     * for codes outside the table, such as 9. The code is then stored as the receiver's broadcast
     * result.
     */
    @Override
    public void onInstallResult(int code, Object data) {

        String resultName = "";
        switch (code) {
            case 1:
                resultName = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                resultName = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                resultName = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                resultName = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                resultName = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                resultName = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                resultName = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                resultName = "RESULT_PARSE_EXCEPTION";
                break;
            case 10:
                resultName = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                resultName = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
        }
        switch (code) {
            case 6:
            case 7:
            case 8:
                Log.e("ProfileInstaller", resultName, (Throwable) data);
                break;
            default:
                Log.d("ProfileInstaller", resultName);
                break;
        }
        ((ProfileInstallReceiver) target).setResultCode(code);
    }

    @Override
    public String[] getSupportedFeatures() {
        // Advertises the two WebView features that onPostMessage relies on: message listeners and
        // ArrayBuffer payloads.
        return new String[]{"WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER"};
    }

    @Override
    public void setMessageHandler(String channelName, BinaryMessenger.BinaryMessageHandler channelCallback) {
        ((MessageDispatcher) target).setHandler(channelName, channelCallback);
    }

    /**
     * Reads the meta-data of the discovery service and returns one lazy provider per registrar
     * class name. It returns an empty list when there is no PackageManager, no service info, no
     * meta-data, or the component is not found.
     */
    public ArrayList discoverRegistrars() {
        ArrayList registrarNames = new ArrayList();

        List discoveredRegistrars;
        Context packageContext = (Context) target;

        BaseBundle registrarsBundle = null;
        try {
            PackageManager packageManager = packageContext.getPackageManager();
            if (packageManager == null) {
                Log.w("ComponentDiscovery", "Context has no PackageManager.");
            } else {
                ServiceInfo componentDiscoveryServiceInfo =
                        packageManager.getServiceInfo(new ComponentName(packageContext, MlKitComponentDiscoveryService.class), PackageManager.GET_META_DATA);
                if (componentDiscoveryServiceInfo == null) {
                    Log.w("ComponentDiscovery", MlKitComponentDiscoveryService.class + " has no service info.");
                } else {
                    registrarsBundle = componentDiscoveryServiceInfo.metaData;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("ComponentDiscovery", "Application info not found.");
        }

        if (registrarsBundle == null) {
            Log.w("ComponentDiscovery", "Could not retrieve metadata, returning empty list of registrars.");
            discoveredRegistrars = Collections.emptyList();
        } else {
            discoveredRegistrars = new ArrayList();

            for (String key : registrarsBundle.keySet()) {
                // A key counts only when its value is the registrar marker and the key carries the
                // prefix. The prefix "com.google.firebase.components:" is 31 characters long, so
                // "com.google.firebase.components:a.b.Reg" yields "a.b.Reg".
                if ("com.google.firebase.components.ComponentRegistrar".equals(registrarsBundle.get(key)) && key.startsWith("com.google.firebase.components:")) {
                    discoveredRegistrars.add(key.substring(31));
                }
            }
        }

        // Providers follow the Bundle's key order, which is not guaranteed to be stable.
        for (Object object : discoveredRegistrars) {
            String className = (String) object;
            registrarNames.add(new LazyProvider(2, className));
        }

        return registrarNames;
    }

    public void setPointerIconByName(String cursorName) {
        // The holder's view is used both as the pointer target and as the RenderSurface whose
        // context loads the system icon.
        PointerTarget pointerView = (PointerTarget) ((PluginHolder) target).view;
        Integer basic = PointerIcon.TYPE_ARROW;
        // The name-to-icon map is built once and kept in a static field, so every instance shares
        // it after the first call.
        if (PluginHolder.cursorTypes == null) {
            CursorMap map = new CursorMap(0);
            map.put("alias", PointerIcon.TYPE_ALIAS);
            map.put("allScroll", PointerIcon.TYPE_ALL_SCROLL);
            map.put("basic", basic);
            map.put("cell", PointerIcon.TYPE_CELL);
            map.put("click", PointerIcon.TYPE_HAND);
            map.put("contextMenu", PointerIcon.TYPE_CONTEXT_MENU);
            map.put("copy", PointerIcon.TYPE_COPY);
            map.put("forbidden", PointerIcon.TYPE_NO_DROP);
            map.put("grab", PointerIcon.TYPE_GRAB);
            map.put("grabbing", PointerIcon.TYPE_GRABBING);
            map.put("help", PointerIcon.TYPE_HELP);
            // Several names share an icon: "move" reuses all-scroll, and the column, row and
            // diagonal resize names map onto the four double-arrow types.
            map.put("move", PointerIcon.TYPE_ALL_SCROLL);
            map.put("none", PointerIcon.TYPE_NULL);
            map.put("noDrop", PointerIcon.TYPE_NO_DROP);
            map.put("precise", PointerIcon.TYPE_CROSSHAIR);
            map.put("text", PointerIcon.TYPE_TEXT);
            map.put("resizeColumn", PointerIcon.TYPE_HORIZONTAL_DOUBLE_ARROW);
            map.put("resizeDown", PointerIcon.TYPE_VERTICAL_DOUBLE_ARROW);
            map.put("resizeDownLeft", PointerIcon.TYPE_TOP_RIGHT_DIAGONAL_DOUBLE_ARROW);
            map.put("resizeDownRight", PointerIcon.TYPE_TOP_LEFT_DIAGONAL_DOUBLE_ARROW);
            map.put("resizeLeft", PointerIcon.TYPE_HORIZONTAL_DOUBLE_ARROW);
            map.put("resizeLeftRight", PointerIcon.TYPE_HORIZONTAL_DOUBLE_ARROW);
            map.put("resizeRight", PointerIcon.TYPE_HORIZONTAL_DOUBLE_ARROW);
            map.put("resizeRow", PointerIcon.TYPE_VERTICAL_DOUBLE_ARROW);
            map.put("resizeUp", PointerIcon.TYPE_VERTICAL_DOUBLE_ARROW);
            map.put("resizeUpDown", PointerIcon.TYPE_VERTICAL_DOUBLE_ARROW);
            map.put("resizeUpLeft", PointerIcon.TYPE_TOP_LEFT_DIAGONAL_DOUBLE_ARROW);
            map.put("resizeUpRight", PointerIcon.TYPE_TOP_RIGHT_DIAGONAL_DOUBLE_ARROW);
            map.put("resizeUpLeftDownRight", PointerIcon.TYPE_TOP_LEFT_DIAGONAL_DOUBLE_ARROW);
            map.put("resizeUpRightDownLeft", PointerIcon.TYPE_TOP_RIGHT_DIAGONAL_DOUBLE_ARROW);
            map.put("verticalText", PointerIcon.TYPE_VERTICAL_TEXT);
            map.put("wait", PointerIcon.TYPE_WAIT);
            map.put("zoomIn", PointerIcon.TYPE_ZOOM_IN);
            map.put("zoomOut", PointerIcon.TYPE_ZOOM_OUT);
            PluginHolder.cursorTypes = map;
        }
        // Unknown names fall back to the arrow icon; for example, "resizeLeft" gives the
        // horizontal double arrow and "foo" gives the arrow.
        int pointerIconId = (Integer) PluginHolder.cursorTypes.getOrDefault(cursorName, basic);
        pointerView.setPointerIcon(
                PointerIcon.getSystemIcon(((RenderSurface) pointerView).getContext(), pointerIconId));
    }

    @Override
    public void onPostMessage(WebView view, InvocationHandler invocationHandler, Uri uri, boolean isMainFrame, InvocationHandler invocationHandler2) {
        // Each incoming port is wrapped in a LanPairingHandler whose delegate is the port's
        // boundary object.
        WebMessageBoundaryInterface webMessage = (WebMessageBoundaryInterface) BoundaryCasts.cast(WebMessageBoundaryInterface.class, invocationHandler);
        InvocationHandler[] invocationHandlerArr = webMessage.getPorts();
        LanPairingHandler[] webMessagePortArray = new LanPairingHandler[invocationHandlerArr.length];

        int i = 0;
        while (i < invocationHandlerArr.length) {
            InvocationHandler invocationHandler3 = invocationHandlerArr[i];
            LanPairingHandler port = new LanPairingHandler(3);
            port.delegate = (WebMessagePortBoundaryInterface) BoundaryCasts.cast(WebMessagePortBoundaryInterface.class, invocationHandler3);
            webMessagePortArray[i] = port;
            i++;
        }
        ResultStatus resultStatus;
        // When the WebView supports ArrayBuffer payloads, the payload type decides the conversion:
        // 0 means a String and 1 an ArrayBuffer, and any other type drops the message. Without
        // that support, the message is read with getData() as a string.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_ARRAY_BUFFER)) {
            WebMessagePayloadBoundaryInterface webMessagePayloadBoundaryInterface = (WebMessagePayloadBoundaryInterface) BoundaryCasts.cast(
                    WebMessagePayloadBoundaryInterface.class, webMessage.getMessagePayload());
            int i2 = webMessagePayloadBoundaryInterface.getType();
            if (i2 != 0) {
                if (i2 != 1) {
                    resultStatus = null;
                } else {
                    byte[] asArrayBuffer = webMessagePayloadBoundaryInterface.getAsArrayBuffer();
                    resultStatus = new ResultStatus();
                    Objects.requireNonNull(asArrayBuffer);
                    resultStatus.data = null;
                    resultStatus.type = 1;
                }
            } else {
                resultStatus = new ResultStatus(webMessagePayloadBoundaryInterface.getAsString());
            }
        } else {
            resultStatus = new ResultStatus(webMessage.getData());
        }
        if (resultStatus == null) {
            return;
        }
        IsomorphicObjectBoundaryInterface jsReplyProxyBoundaryInterface = (JsReplyProxyBoundaryInterface) BoundaryCasts.cast(
                JsReplyProxyBoundaryInterface.class, invocationHandler2);
        // The reply proxy is the peer attached to the boundary object; PeerFactory creates it the
        // first time that object is seen.
        ReplyProxy replyProxy = (ReplyProxy) jsReplyProxyBoundaryInterface.getOrCreatePeer(new PeerFactory(0, jsReplyProxyBoundaryInterface));
        QuoteListener webMessageListener = (QuoteListener) target;
        SelectionQuoteController controller = webMessageListener.controller;
        long attachmentId = webMessageListener.attachmentId;
        long attachmentToken = webMessageListener.attachmentToken;
        WebView listenerView = webMessageListener.webView;
        AttachmentState state = webMessageListener.state;
        // These checks throw on a null source view, URI or reply proxy before any listener state
        // is changed.
        Intrinsics.checkNotNullParameter(view, "sourceView");
        Intrinsics.checkNotNullParameter(uri, "<unused var>");
        Intrinsics.checkNotNullParameter(replyProxy, "<unused var>");
        WebViewAttachment attachment = controller.attachment;
        // Only messages from the main frame of the currently attached WebView are accepted.
        if (attachment != null && attachment.sessionId == attachmentId && attachment.generation == attachmentToken
                && attachment.webView == listenerView && isMainFrame && view == listenerView) {
            int type = resultStatus.type;
            if (type == 0) {
                if (type != 0) {
                    String message = new StringBuilder("Wrong data accessor type detected. ")
                            .append(type != 0 ? type != 1 ? "Unknown" : "ArrayBuffer" : "String")
                            .append(" expected, but got ").append("String").toString();
                    throw new IllegalStateException(message);
                }
                String json = resultStatus.data;
                if (json == null) {
                    json = "";
                }
                // The flag is reset before parsing, so invalid JSON or an unexpected shape leaves
                // it false.
                state.active = false;
                try {
                    JSONObject object = new JSONObject(json);
                    // Only a JSON object whose single key is "available" with a boolean value
                    // counts. For example, {"available":true} sets the flag, while
                    // {"available":true,"x":1} or "yes" leave it false.
                    if (object.length() == 1 && object.has("available")
                            && object.opt("available") instanceof Boolean) {
                        state.active = object.getBoolean("available");
                    }
                } catch (JSONException ignored) {
                }
                // The controller is refreshed after every accepted string message, whatever the
                // flag ends up as.
                controller.refresh();
            }
        }
    }

    @Override
    public void onEmpty() {
    }

    /**
     * Accepts only indexes 0, 1 and 2, returning them unchanged; any other value throws
     * IllegalArgumentException naming the index.
     */
    public static int checkSensitivityIndex(ChannelHandler handler, int contentSensitivityIndex) {
        if (contentSensitivityIndex != 0) {
            if (contentSensitivityIndex != 1) {
                if (contentSensitivityIndex != 2) {
                    throw new IllegalArgumentException("contentSensitivityIndex " + contentSensitivityIndex
                            + " not known to the SensitiveContentChannel.");
                }
                return 2;
            }
            return 1;
        }
        return 0;
    }

    public static boolean isScreenshot(String fileName, String path) {
        // Null parts become empty strings before they are joined with "/". For example, path
        // "Pictures/Screenshots/" and name "IMG_1.png" give "pictures/screenshots//img_1.png",
        // which matches.
        String sourceText = (path == null ? "" : path) + "/" + (fileName == null ? "" : fileName);
        // Locale.ROOT keeps the lowercasing independent of the device locale, so the keyword match
        // behaves the same everywhere.
        String lowerCaseText = sourceText.toLowerCase(Locale.ROOT);
        return lowerCaseText.contains("screenshot")
                || lowerCaseText.contains("screenshots")
                || lowerCaseText.contains("\u622a\u5c4f")
                || lowerCaseText.contains("\u622a\u56fe");
    }

    /**
     * Scans images added in the last 120 seconds, newest first, and returns a thumbnail of the
     * first screenshot whose id is above `lastSeenId`. It returns null when none is found, or when
     * that screenshot's id equals `skipId`.
     */
    public ScreenshotRecord findLatestScreenshot(long lastSeenId, long skipId) throws IOException {
        ContentResolver resolver = (ContentResolver) this.target;
        int mediaIdColumn = 0;
        int fileNameColumn = 1;
        int mimeTypeColumn = 2;
        int dataColumn = 4;

        // From API 29 the folder is read from relative_path; older releases expose the full file
        // path in _data.
        String dataPath = Build.VERSION.SDK_INT >= 29 ? "relative_path" : "_data";

        String[] projection = new String[]{"_id", "_display_name", "mime_type", "date_added", dataPath};
        // Only images added during the last two minutes, newest first.
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, "date_added>=?", new String[]{
                String.valueOf(System.currentTimeMillis() / 1000L - 120L)}, "date_added DESC");
        ScreenshotRecord screenshot = null;
        try {
            while (cursor != null && cursor.moveToNext()) {
                long thisMediaId = cursor.getLong(mediaIdColumn);
                // Stops at the first row whose id is not newer than `lastSeenId`, on the premise
                // that every older row has already been seen.
                if (thisMediaId <= lastSeenId) {
                    break;
                }

                String thisFileName = cursor.getString(fileNameColumn);
                if (isScreenshot(thisFileName, cursor.getString(dataColumn))) {
                    // A screenshot equal to `skipId` ends the search with null rather than falling
                    // through to older rows.
                    if (thisMediaId != skipId) {
                        screenshot = loadScreenshotThumbnail(thisMediaId, thisFileName, cursor.getString(mimeTypeColumn));
                    }
                    break;
                }
            }
        } catch (Throwable throwable) {
            // On failure the cursor is closed and the original throwable is rethrown, with any
            // close failure attached as suppressed.
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Throwable throwable2) {
                throwable.addSuppressed(throwable2);
            }
            throw throwable;
        }
        if (cursor != null) {
            cursor.close();
        }
        return screenshot;
    }

    public ScreenshotRecord loadScreenshotThumbnail(long mediaId, String fileName, String mimeType) throws IOException {
        ContentResolver resolver = (ContentResolver) this.target;
        Uri imageUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaId);

        Bitmap thumbnail;
        if (Build.VERSION.SDK_INT >= 29) {
            // From API 29 a 320x320 thumbnail is requested; older releases use the MediaStore
            // MINI_KIND thumbnail for the same id.
            thumbnail = SurfaceUtils.loadThumbnail(resolver, imageUri, new Size(320, 320));
        } else {
            thumbnail = MediaStore.Images.Thumbnails.getThumbnail(resolver, mediaId, MediaStore.Images.Thumbnails.MINI_KIND, null);
        }

        if (thumbnail == null) {
            throw new IOException("Screenshot thumbnail is unavailable");
        }

        try {
            ByteArrayOutputStream imageOutput = new ByteArrayOutputStream();
            // The image is re-encoded as JPEG at quality 75; a false return from compress becomes
            // an IOException.
            if (!thumbnail.compress(Bitmap.CompressFormat.JPEG, 75, imageOutput)) {
                throw new IOException("Screenshot thumbnail encoding failed");
            }
            String requestFileName;
            if (fileName == null) {
                requestFileName = "";
            } else {
                // The name is trimmed, a blank name becomes "screenshot", and names longer than
                // 160 characters are cut to their first 160.
                requestFileName = fileName.trim();
            }
            if (requestFileName.isEmpty()) {
                requestFileName = "screenshot";
            } else if (requestFileName.length() > 160) {
                requestFileName = requestFileName.substring(0, 160);
            }
            // The bytes were re-encoded as JPEG above, whatever type the file has.
            String requestMimeType = "image/jpeg";
            String encodedImage = Base64.encodeToString(imageOutput.toByteArray(), Base64.NO_WRAP);
            return new ScreenshotRecord(
                    mediaId,
                    requestFileName,
                    requestMimeType,
                    "data:image/jpeg;base64," + encodedImage
            );
        } finally {
            // The bitmap is recycled in the finally block, so its memory is released whether
            // encoding succeeds or throws.
            thumbnail.recycle();
        }
    }

    /**
     * Reads the full image rather than a thumbnail and returns it as plain Base64 without the
     * data-URL prefix the thumbnail path adds. Its name is "screenshot-" followed by the media id.
     */
    public ScreenshotRecord loadScreenshotImage(long mediaId) throws IOException {
        String resolvedMimeType;
        Uri imageUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaId);
        ContentResolver resolver = (ContentResolver) this.target;

        // try-with-resources closes the stream on every path; a null stream is reported as
        // unavailable.
        try (InputStream inputStream = resolver.openInputStream(imageUri)) {
            if (inputStream == null) {
                throw new IOException("Screenshot is unavailable");
            }

            ByteArrayOutputStream imageOutput = new ByteArrayOutputStream();
            byte[] buffer = new byte[32768];
            int totalBytes = 0;

            while (true) {
                int bytesRead = inputStream.read(buffer);
                if (bytesRead == -1) {
                    break;
                }
                totalBytes += bytesRead;
                // 10 MiB
                if (totalBytes > 10485760) {
                    throw new IOException("Screenshot exceeds byte limit");
                }
                imageOutput.write(buffer, 0, bytesRead);
            }

            // A stream that ends before delivering any byte is rejected instead of returning an
            // empty image.
            if (totalBytes == 0) {
                throw new IOException("Screenshot is empty");
            }

            String mimeType = resolver.getType(imageUri);
            // Only PNG and WebP keep their reported type; anything else, including a null type, is
            // labelled image/jpeg.
            if (!"image/png".equals(mimeType) && !"image/webp".equals(mimeType)) {
                resolvedMimeType = "image/jpeg";
            } else {
                resolvedMimeType = mimeType;
            }

            return new ScreenshotRecord(
                    mediaId,
                    "screenshot-" + mediaId,
                    resolvedMimeType,
                    Base64.encodeToString(imageOutput.toByteArray(), Base64.NO_WRAP)
            );
        }
    }
}
