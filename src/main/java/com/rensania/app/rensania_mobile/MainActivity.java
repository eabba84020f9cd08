/*
 * Hosts the Flutter engine and connects Android activity callbacks to a set of native handlers
 * that talk to Dart over method channels. configureFlutterEngine builds the handlers on the
 * engine's messenger and stores them in public fields. Each lifecycle, action-mode,
 * activity-result and permission-result callback then passes its data to the matching handler.
 * Activity results and permission results are matched by request code. onDestroy closes every
 * handler and clears its field. Every callback checks for null, and most also check the handler's
 * closed flag, so a callback that arrives before setup or after teardown does nothing.
 */
package com.rensania.app.rensania_mobile;

import app.channel.CreateDocumentRequest;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ActionMode;
import android.webkit.CookieManager;
import android.widget.Toast;

import state.StateHolder;

import com.rensania.app.AuthenticatedDownloadService;

import app.lan.LanRouteClient;
import app.lan.ScreenshotController;
import app.lan.SessionRunnable;

import app.webview.ActiveRoute;
import app.webview.BridgeResource;
import app.webview.ClipboardImageBridge;
import webview.DownloadController;
import webview.MicrophonePermission;
import webview.MicrophonePermissionHandler;
import webview.NotificationHandler;
import app.webview.PairingCoordinator;
import app.webview.PendingPairing;
import app.webview.PendingRequest;
import app.webview.RouteController;
import app.webview.RouteOwner;
import app.webview.SelectionQuoteController;
import app.webview.SelectionQuoteScripts;
import app.webview.WebFileSelector;
import app.webview.WebViewAttachment;

import notification.PendingNotificationState;

import app.screenshots.ScreenshotStore;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import base.BaseActivity;

import app.channel.ChannelHandler;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;

import kotlin.text.StringsKt;

public final class MainActivity extends BaseActivity {

    /**
     * Each handler field is null until configureFlutterEngine runs and is set back to null in
     * onDestroy, so every callback below null-checks its handler before using it.
     */
    public RouteController localNetworkHandler;
    public WebFileSelector filePickerHandler;
    public ScreenshotController screenshotHandler;
    public ClipboardImageBridge actionModeHandler;
    public DownloadController downloadHandler;
    public MicrophonePermissionHandler microphoneHandler;
    public NotificationHandler notificationHandler;

    /**
     * The Flutter host calls this inside super.onCreate: each handler registers its channel on the
     * engine's messenger, and the "directory" channel answers with the client directory.
     */
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // All seven handlers and the client-directory channel share this one messenger, so their
        // channel names must not collide.
        BinaryMessenger messenger = flutterEngine.getDartExecutor();
        localNetworkHandler = new RouteController(this, messenger);
        filePickerHandler = new WebFileSelector(this, messenger);
        screenshotHandler = new ScreenshotController(this, messenger);
        // Unlike the other handlers, this bridge also receives the engine itself, not only the
        // messenger.
        actionModeHandler = new ClipboardImageBridge(this, flutterEngine, messenger);
        downloadHandler = new DownloadController(this, messenger);
        microphoneHandler = new MicrophonePermissionHandler(this, messenger);
        notificationHandler = new NotificationHandler(this, messenger);
        new MethodChannel(messenger, "rensania/client-directory").setMethodCallHandler(new ChannelHandler(7, this));
    }

    @Override
    public final void onActionModeFinished(ActionMode mode) {
        ClipboardImageBridge handler = this.actionModeHandler;
        if (handler != null && !handler.closed) {
            BridgeResource resource = handler.listenerRegistry;
            // Below API 28 the selection-quote controller is never consulted, so action modes go
            // untracked there.
            if (Build.VERSION.SDK_INT >= 28) {
                SelectionQuoteController controller = (SelectionQuoteController) resource.delegate;
                if (controller != null && controller.actionMode == mode) {
                    controller.actionMode = null;
                    WebViewAttachment attachment = controller.attachment;
                    if (attachment != null) {
                        attachment.state.active = false;
                    }
                }
            }
        }
        super.onActionModeFinished(mode);
    }

    @Override
    public final void onActionModeStarted(ActionMode mode) {
        // super runs first here, while onActionModeFinished calls it last.
        super.onActionModeStarted(mode);
        ClipboardImageBridge handler = this.actionModeHandler;
        if (handler != null && !handler.closed) {
            BridgeResource resource = handler.listenerRegistry;
            if (Build.VERSION.SDK_INT >= 28) {
                SelectionQuoteController controller = (SelectionQuoteController) resource.delegate;
                // Only floating (text selection) action modes are tracked
                if (controller != null && mode.getType() == ActionMode.TYPE_FLOATING) {
                    // Starting a different floating mode removes the menu item the controller
                    // added to the previous one before the new mode is stored.
                    if (controller.actionMode != mode) {
                        controller.removeMenuItem();
                    }
                    controller.actionMode = mode;
                    WebViewAttachment attachment = controller.attachment;
                    if (attachment != null) {
                        attachment.state.active = false;
                    }
                    controller.refresh();
                    WebViewAttachment current = controller.attachment;
                    if (current != null) {
                        // evaluateJavascript failures are swallowed so a WebView that is being
                        // torn down cannot crash the activity callback.
                        try {
                            current.webView.evaluateJavascript(SelectionQuoteScripts.syncScript, null);
                        } catch (RuntimeException ignored) {}
                    }
                }
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        DownloadController dl = this.downloadHandler;
        if (dl != null) {
            ScreenshotController sh = dl.controller;
            if (requestCode == 4202) {
                CreateDocumentRequest pending = (CreateDocumentRequest) sh.state;
                // The pending download is cleared before the result is checked, so a cancelled or
                // repeated result cannot enqueue it twice.
                sh.state = null;
                if (pending == null || resultCode != Activity.RESULT_OK) return;
                Uri documentUri = data == null ? null : data.getData();
                if (documentUri == null) {
                    sh.showMessage("下载失败：无法写入所选位置，请重新选择保存位置");
                    return;
                }
                try {
                    // The download is handed to the background service with the cookies and user
                    // agent captured when it was requested, writing into the document the user
                    // just created.
                    AuthenticatedDownloadService.enqueue((Activity) sh.host, pending.url, pending.userAgent, pending.cookies, pending.mimeType, pending.title, documentUri);
                    return;
                } catch (RuntimeException error) {
                    // If the service cannot start, the document the picker created is deleted, so
                    // no file without a download behind it is left; a failed delete is ignored and
                    // the message is still shown.
                    try {
                        ((Activity) sh.host).getContentResolver().delete(documentUri, null, null);
                    } catch (RuntimeException ignored) {}
                    sh.showMessage("下载失败：无法启动系统下载服务，请重试");
                    return;
                }
            }
        }
        WebFileSelector h2 = this.filePickerHandler;
        if (h2 == null || requestCode != 5105) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // A null reply means no pick is outstanding, so the result is dropped without calling
        // super.
        MethodChannel.Result result = h2.reply;
        if (result == null) return;
        boolean allowMultiple = h2.active;
        // The reply and the multiple-selection flag are cleared before any answer is sent, so a
        // repeated result cannot answer the same Dart call twice.
        h2.reply = null;
        h2.active = false;
        // Cancel is answered as a success, not an error.
        if (resultCode == Activity.RESULT_CANCELED) {
            result.success(CollectionsKt.emptyList());
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            result.error("file_selection_failed", "系统文件选择没有成功完成。", null);
            return;
        }
        List<Uri> uris = new ArrayList<>();
        ClipData clipData = data.getClipData();
        // With multiple selection the URIs arrive in ClipData; only when ClipData is absent is the
        // single getData URI used.
        if (clipData != null) {
            int n = clipData.getItemCount();
            for (int i = 0; i < n; ++i) {
                Uri uri = clipData.getItemAt(i).getUri();
                uris.add(uri);
            }
        } else {
            Uri u = data.getData();
            if (u != null) {
                uris.add(u);
            }
        }
        // Reject empty selections and duplicate entries
        if (!uris.isEmpty() && CollectionsKt.toList(new LinkedHashSet<>(uris)).size() == uris.size()) {
            for (Uri u : uris) {
                // Any URI whose scheme is neither content nor file fails the whole selection, even
                // if the other URIs are valid.
                if (Intrinsics.areEqual(u.getScheme(), "content") || Intrinsics.areEqual(u.getScheme(), "file")) continue;
                result.error("invalid_platform_result", "系统文件选择器返回了无效结果。", null);
                return;
            }
            // Example: with allowMultiple false and 2 URIs selected, this test fails and the
            // request ends in the error below.
            if (allowMultiple || uris.size() == 1) {
                // collectionSizeOrDefault returns the list's size here, so the list is pre-sized
                // to the URI count.
                List<String> paths = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(uris, 10));
                for (Uri u : uris) {
                    paths.add(u.toString());
                }
                result.success(paths);
                return;
            }
        }
        result.error("invalid_platform_result", "系统文件选择器返回了无效结果。", null);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Handler fields exist only after super.onCreate returns, so restoring pending
        // notification targets must come after it.
        super.onCreate(savedInstanceState);

        NotificationHandler handler = this.notificationHandler;
        if (handler != null && !handler.closed) {
            PendingNotificationState s = (PendingNotificationState) handler.stateHolder.state;
            if (savedInstanceState != null) {
                String projectId = savedInstanceState.getString("pending_notification_project_id");
                String sessionId = savedInstanceState.getString("pending_notification_session_id");
                String scopeId = savedInstanceState.getString("pending_notification_scope_id");
                // The project and session ids are restored only as a pair; the scope id is
                // optional and is stored as null when it is not valid.
                if (PendingNotificationState.isValid(projectId) && PendingNotificationState.isValid(sessionId)) {
                    s.projectId = projectId;
                    s.sessionId = sessionId;
                    s.scopeId = !PendingNotificationState.isValid(scopeId) ? null : scopeId;
                }
            }
            if (savedInstanceState != null) {
                String projectId = savedInstanceState.getString("native_conversation_pending_project_id");
                String sessionId = savedInstanceState.getString("native_conversation_pending_session_id");
                String scopeId = savedInstanceState.getString("native_conversation_pending_scope_id");
                // All three conversation ids must be non-blank. Example: a scope id of "  " counts
                // as blank, so no pending conversation is restored.
                if (projectId != null && !StringsKt.isBlank(projectId) && sessionId != null && !StringsKt.isBlank(sessionId) && scopeId != null && !StringsKt.isBlank(scopeId)) {
                    handler.pendingConversation = MapsKt.mapOf(new Pair("projectId", projectId), new Pair("sessionId", sessionId), new Pair("scopeId", scopeId));
                }
            }
        }
        NotificationHandler h2 = this.notificationHandler;
        if (h2 != null) {
            // The launch intent is processed after the restore, so it acts on any pending targets
            // recovered above.
            h2.handleIntent(this.getIntent());
        }
    }

    @Override
    public final void onDestroy() {
        NotificationHandler h = this.notificationHandler;
        if (h != null) {
            h.close();
        }
        this.notificationHandler = null;

        RouteController h2 = this.localNetworkHandler;
        if (h2 != null) {
            h2.close();
        }
        this.localNetworkHandler = null;

        WebFileSelector h3 = this.filePickerHandler;
        if (h3 != null) {
            h3.close();
        }
        this.filePickerHandler = null;

        ScreenshotController h4 = this.screenshotHandler;
        if (h4 != null) {
            h4.close();
        }
        this.screenshotHandler = null;

        ClipboardImageBridge h5 = this.actionModeHandler;
        if (h5 != null) {
            h5.close();
        }
        this.actionModeHandler = null;

        DownloadController h6 = this.downloadHandler;
        if (h6 != null) {
            h6.close();
        }
        this.downloadHandler = null;

        MicrophonePermissionHandler h7 = this.microphoneHandler;
        if (h7 != null) {
            h7.close();
        }
        this.microphoneHandler = null;
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the one that first
        // launched the activity.
        this.setIntent(intent);
        NotificationHandler handler = this.notificationHandler;
        if (handler != null) {
            handler.handleIntent(intent);
        }
    }

    @Override
    public final void onPause() {
        NotificationHandler handler = this.notificationHandler;
        // Marking the notification state as not resumed lets onResume know to emit and dispatch
        // pending work again.
        if (handler != null && !handler.closed) {
            ((PendingNotificationState) handler.stateHolder.state).resumed = false;
        }

        ScreenshotController h = this.screenshotHandler;
        if (h != null && !h.closed) {
            ScreenshotStore s = (ScreenshotStore) h.storage;
            // The pause counter is increased together with the resumed flag before syncState, so
            // the store can tell a pause apart from the first start.
            s.pauseCount++;
            s.resumed = false;
            s.syncState();
        }

        // Flushing writes WebView cookies to persistent storage, so a session survives if the
        // process is killed while in the background.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        NotificationHandler handler = this.notificationHandler;
        if (handler != null && !handler.closed) {
            PendingNotificationState s = (PendingNotificationState) handler.stateHolder.state;
            if (requestCode == 4202) {
                // The in-flight flag is cleared before the result is checked, so an interrupted
                // request with no results still allows a later request.
                s.requestInFlight = false;
                Activity activity = s.activity;
                if (grantResults.length != 1) {
                    return;
                }
                s.preferences.edit().putBoolean("notification_permission_requested", true).apply();
                // Permission counts as granted only if the system notification setting is also on;
                // a grant while notifications are switched off in settings is treated as denied.
                boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED && s.isSystemNotificationsEnabled();
                // Below API 33 this is always false, so a denial there can lead straight to the
                // toast.
                boolean showRationale = Build.VERSION.SDK_INT >= 33 && activity.shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS");
                // The toast is shown at most once, and only when permission was denied and the
                // system will not offer the dialog again.
                if (granted || showRationale || s.rationaleShown) {
                    return;
                }
                s.rationaleShown = true;
                Toast.makeText(activity, "通知权限已被系统禁止，请在系统设置的 RensaNia 应用权限中开启", Toast.LENGTH_LONG).show();
                return;
            }
        }
        MicrophonePermissionHandler h3 = this.microphoneHandler;
        if (h3 != null) {
            MainActivity activity = h3.activity;
            if (requestCode == 5106) {
                // The requested flag is saved only when there is exactly one answer; an empty
                // result leaves it unset and reports ERROR.
                h3.requestInFlight = false;
                boolean answered = grantResults.length == 1;
                if (answered) {
                    h3.preferences.edit().putBoolean("microphone_permission_requested", true).apply();
                }
                MicrophonePermission permission;
                if (answered) {
                    boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED && activity.checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED;
                    boolean shouldShowRationale = activity.shouldShowRequestPermissionRationale("android.permission.RECORD_AUDIO");
                    // Mapping: granted gives GRANTED; denied with rationale available gives
                    // DENIED; denied with no rationale gives BLOCKED.
                    permission = granted ? MicrophonePermission.GRANTED : shouldShowRationale ? MicrophonePermission.DENIED : MicrophonePermission.BLOCKED;
                } else {
                    permission = MicrophonePermission.ERROR;
                }
                PendingRequest pending = h3.pendingRequest;
                // The pending request is taken and cleared before replying, so each Dart call is
                // answered at most once.
                h3.pendingRequest = null;
                if (pending != null) {
                    MethodChannel.Result reply = pending.result;
                    Long activePageId = h3.activePageId;
                    long pageId = pending.sessionId;
                    // The request belongs to a chat page that is no longer open
                    if (activePageId == null || activePageId.longValue() != pageId) {
                        reply.error("stale_page", "麦克风权限请求来自已关闭的聊天页面。", null);
                        return;
                    }
                    // The enum name is sent in lower case; for example
                    // MicrophonePermission.BLOCKED reaches Dart as "blocked".
                    reply.success(permission.name().toLowerCase(Locale.ROOT));
                    return;
                }
                return;
            }
        }
        DownloadController h = this.downloadHandler;
        if (h != null) {
            ScreenshotController handler2 = h.controller;
            if (requestCode == 4212) {
                if (handler2.state != null && !handler2.closed) {
                    // A denial only shows a warning; the save-location dialog is launched either
                    // way, as long as a download is still pending and the controller is open.
                    if (grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        handler2.showMessage("通知权限未开启，下载仍会继续，但系统可能不显示完整进度");
                    }
                    handler2.launchSaveDocument();
                    return;
                }
                return;
            }
        }
        RouteController routeController = this.localNetworkHandler;
        if (routeController != null && !routeController.closed) {
            PairingCoordinator coordinator = routeController.pairingCoordinator;
            if (requestCode == 5104 && !coordinator.closed) {
                coordinator.permissionRequested = false;
                // Granted only when exactly one result arrived and it is PERMISSION_GRANTED; an
                // empty array counts as denied.
                boolean granted = grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    // Listeners are notified only on a grant, before any waiting pairing resumes.
                    coordinator.resultNotifier.notifyChanged();
                }
                PendingPairing pending = coordinator.pendingPairing;
                // Only a pairing that is waiting on this permission is resumed: it either starts
                // pairing or is completed with the local_network_denied error.
                if (pending != null && pending.waitingForPermission) {
                    pending.waitingForPermission = false;
                    if (granted) {
                        coordinator.beginPairing(pending);
                    } else {
                        coordinator.completePairing(pending, "local_network_denied", "需要“本地网络”权限才能与局域网中的 A 配对。");
                    }
                }
            }
        }
        ScreenshotController h2 = this.screenshotHandler;
        if (h2 != null && !h2.closed) {
            ScreenshotStore s = (ScreenshotStore) h2.storage;
            if (requestCode != 5204) {
                return;
            }
            s.waitingForPermission = false;
            Activity activity = s.activity;
            if (!s.closed) {
                // An empty result leaves the requested flag unset, so the permission will be
                // requested again next time.
                if (grantResults.length == 0) {
                    s.showHint("无法确认照片权限状态，再次启用最近截图时会重新申请", Toast.LENGTH_LONG);
                    return;
                }
                s.preferences.edit().putBoolean("screenshot_permission_requested", true).apply();
                // API 33 and later use the images-only media permission; older versions use
                // external storage read access.
                String permission = Build.VERSION.SDK_INT >= 33 ? "android.permission.READ_MEDIA_IMAGES" : "android.permission.READ_EXTERNAL_STORAGE";
                if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                    // Capture happens only when enabling was requested and the store is resumed,
                    // active and allowed to capture; otherwise the grant is just recorded.
                    if (s.enableRequested && s.resumed && s.active && s.hasCapturePermission()) {
                        s.captureLatest();
                    }
                } else if (Build.VERSION.SDK_INT >= 34 && activity.checkSelfPermission("android.permission.READ_MEDIA_VISUAL_USER_SELECTED") == PackageManager.PERMISSION_GRANTED) {
                    // Only partial photo access was granted
                    s.showHint("截图自动提醒需要允许访问所有照片；仍可使用图片选择按钮", Toast.LENGTH_LONG);
                } else {
                    // A rationale means the system can ask again, so the hint suggests
                    // re-enabling; without one the user is pointed to system settings.
                    boolean showRationale = activity.shouldShowRequestPermissionRationale(Build.VERSION.SDK_INT >= 33 ? "android.permission.READ_MEDIA_IMAGES" : "android.permission.READ_EXTERNAL_STORAGE");
                    if (showRationale) {
                        s.showHint("暂未允许照片权限，再次启用时可重新申请；仍可使用图片选择按钮", Toast.LENGTH_LONG);
                    } else {
                        s.showHint("请在系统设置的 RensaNia 照片权限中允许访问所有照片；仍可使用图片选择按钮", Toast.LENGTH_LONG);
                    }
                }
            }
        }
    }

    @Override
    public final void onResume() {
        // Handlers run in a fixed order after super.onResume: local-network route check,
        // screenshot watcher, then notifications.
        super.onResume();

        RouteController routeController = this.localNetworkHandler;
        if (routeController != null && !routeController.closed) {
            RouteOwner owner = routeController.routeOwner;
            BridgeResource resource;
            // The active route is read under the owner's lock; the connect check runs after the
            // lock is released and, like the 15 s timer, leaves a live session alone.
            synchronized (owner.lock) {
                ActiveRoute active = owner.activeRoute;
                if (active != null) {
                    resource = active.client;
                } else {
                    resource = null;
                }
            }
            if (resource != null) {
                // The session check runs synchronously on the main thread through a direct run()
                // call, outside the owner's lock.
                new SessionRunnable(((LanRouteClient) resource.delegate).core, 0).run();
            }
        }

        ScreenshotController h2 = this.screenshotHandler;
        if (h2 != null && !h2.closed) {
            ScreenshotStore s = (ScreenshotStore) h2.storage;
            if (!s.closed) {
                // Resumed is set before tryStart, so the store already sees the resumed state when
                // it starts.
                s.resumed = true;
                if (s.enableRequested && s.active) {
                    s.tryStart();
                }
            }
        }

        NotificationHandler handler = this.notificationHandler;
        if (handler != null) {
            StateHolder sh = handler.stateHolder;
            if (!handler.closed) {
                PendingNotificationState s = (PendingNotificationState) sh.state;
                s.resumed = true;
                // The pending event is emitted first, then the permission request, then dispatch
                // of pending targets; drain runs only when the handler asks for it.
                s.eventSink.emit(s.pendingEvent, null);
                handler.requestPermissionIfWanted();
                handler.dispatchPending();
                if (handler.needsDrain) {
                    sh.drain();
                }
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        NotificationHandler handler = this.notificationHandler;
        if (handler != null && !handler.closed) {
            PendingNotificationState s = (PendingNotificationState) handler.stateHolder.state;
            String startProjectId = s.projectId;
            if (startProjectId != null && s.sessionId != null) {
                outState.putString("pending_notification_project_id", startProjectId);
                outState.putString("pending_notification_session_id", s.sessionId);
                String startScopeId = s.scopeId;
                if (startScopeId != null) {
                    outState.putString("pending_notification_scope_id", startScopeId);
                }
            }

            Object conversation = handler.pendingConversation;
            if (conversation != null) {
                // MapsKt.getValue throws if a key is missing, so the pending conversation map must
                // contain projectId, sessionId and scopeId.
                outState.putString("native_conversation_pending_project_id", (String) MapsKt.getValue((Map) conversation, "projectId"));
                outState.putString("native_conversation_pending_session_id", (String) MapsKt.getValue((Map) conversation, "sessionId"));
                outState.putString("native_conversation_pending_scope_id", (String) MapsKt.getValue((Map) conversation, "scopeId"));
            }
        }
        super.onSaveInstanceState(outState);
    }
}
