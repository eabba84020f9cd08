package webview;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.channel.ChannelHandler;
import app.channel2.ConversationScopes;
import app.notification.Origins;
import app.notification.OutboxState;
import app.notification.SessionNoticeParser;
import app.notification.SessionNotifier;

import com.rensania.app.conversation.ConversationOutboxWorker;
import com.rensania.app.rensania_mobile.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import notification.PendingNotificationState;
import state.StateHolder;

/**
 * Background send and session notifications on "rensania/native-conversation" (ChannelHandler
 * kind 9). The page attaches with its origin and conversation scope, hands on the rensania://
 * URLs it navigates to (session notices, viewed markers, its outbox state), and hears through
 * "openSession" {projectId, sessionId, scopeId} which session a tapped notification asks for.
 */
public final class NotificationHandler {
    public static final String CHANNEL = "rensania/native-conversation";
    public static final String OUTBOX_WORK = "rensania-conversation-outbox";

    public final MainActivity activity;
    public final MethodChannel channel;
    public final SessionNotifier notifier;
    public final StateHolder stateHolder;
    public boolean closed;
    /** {projectId, sessionId, scopeId} of the session to open, until the page takes it. */
    public Object pendingConversation;
    /** True while the state holds an event the page has not heard. */
    public boolean needsDrain;
    public boolean launchHandlerReady;
    /** A notice found that notifications cannot be shown: ask for the permission when resumed. */
    public boolean permissionWanted;
    /** Origin of the attached page, where the outbox worker sends from. */
    public String origin;

    public NotificationHandler(MainActivity activity, BinaryMessenger messenger) {
        this.activity = activity;
        notifier = new SessionNotifier(activity);
        stateHolder = new StateHolder(new PendingNotificationState(activity, notifier.prefs, this));
        channel = new MethodChannel(messenger, CHANNEL);
        channel.setMethodCallHandler(new ChannelHandler(9, this));
    }

    private PendingNotificationState state() {
        return (PendingNotificationState) stateHolder.state;
    }

    private static String text(MethodCall call, String key) {
        Object value = call.argument(key);
        if (value != null && !(value instanceof String)) {
            throw new IllegalArgumentException(key + " must be a string");
        }
        return (String) value;
    }

    /** "attach" {origin, scopeId?}: origin must be canonical (Origins), the scope valid if given. */
    public void attach(MethodCall call, MethodChannel.Result result) {
        String pageOrigin = Origins.canonicalOrigin(text(call, "origin"));
        String scopeId = text(call, "scopeId");
        if (scopeId != null) {
            ConversationScopes.requireScope(scopeId);
        }
        origin = pageOrigin;
        notifier.conversationScopeId = scopeId;
        result.success(null);
    }

    /** "detach": the page is gone; later outbox states cannot be sent for it. */
    public void detach(MethodCall call, MethodChannel.Result result) {
        origin = null;
        result.success(null);
    }

    /** "pageReady": answers the session to open (or null) and forgets it. */
    public void pageReady(MethodCall call, MethodChannel.Result result) {
        takeTappedSession();
        Object conversation = pendingConversation;
        pendingConversation = null;
        result.success(conversation);
    }

    /** "launchHandlerReady": from now on events are sent; answers the session to open, or null. */
    public void markLaunchHandlerReady(MethodCall call, MethodChannel.Result result) {
        launchHandlerReady = true;
        takeTappedSession();
        state().pendingEvent = null;
        needsDrain = false;
        result.success(pendingConversation);
    }

    /**
     * "navigate" {url}: rensania://session-notice posts a notification, rensania://session-notice-viewed
     * cancels one, rensania://outbox/state with pending messages schedules the outbox worker. The
     * parsers' IllegalArgumentException ends as invalid_arguments.
     */
    public void navigate(MethodCall call, MethodChannel.Result result) {
        String url = text(call, "url");
        if (url == null) {
            throw new IllegalArgumentException("url is required");
        }
        String host = URI.create(url).getHost();
        if ("session-notice".equalsIgnoreCase(host)) {
            notifier.post(SessionNoticeParser.parseNotice(url));
            if (!notifier.canPostNotifications()) {
                permissionWanted = true;
                requestPermissionIfWanted();
            }
        } else if ("session-notice-viewed".equalsIgnoreCase(host)) {
            notifier.cancelIfCurrent(SessionNoticeParser.parseViewed(url));
        } else if (OutboxState.parse(url).pending > 0) {
            if (origin == null) {
                throw new IllegalStateException("No page is attached");
            }
            WorkManager.getInstance(activity).enqueueUniqueWork(OUTBOX_WORK, ExistingWorkPolicy.KEEP,
                    new OneTimeWorkRequest.Builder(ConversationOutboxWorker.class)
                            .setInputData(new Data.Builder().putString(ConversationOutboxWorker.ORIGIN, origin).build())
                            .build());
        }
        result.success(null);
    }

    /** A tap on a session notification: the session waits in the state until resumed. */
    public void handleIntent(Intent intent) {
        if (closed || intent == null || !(activity.getPackageName() + ".OPEN_SESSION").equals(intent.getAction())) {
            return;
        }
        String projectId = intent.getStringExtra("project_id");
        String sessionId = intent.getStringExtra("session_id");
        String scopeId = intent.getStringExtra("conversation_scope_id");
        if (!PendingNotificationState.isValid(projectId) || !PendingNotificationState.isValid(sessionId)) {
            return;
        }
        PendingNotificationState s = state();
        s.projectId = projectId;
        s.sessionId = sessionId;
        s.scopeId = PendingNotificationState.isValid(scopeId) ? scopeId : null;
        dispatchPending();
    }

    /** Once resumed, the tapped session becomes the pending conversation and the page is told. */
    public void dispatchPending() {
        if (closed || !state().resumed || !takeTappedSession()) {
            return;
        }
        emit(pendingConversation, null);
    }

    private boolean takeTappedSession() {
        PendingNotificationState s = state();
        if (s.projectId == null) {
            return false;
        }
        Map<String, String> conversation = new HashMap<>();
        conversation.put("projectId", s.projectId);
        conversation.put("sessionId", s.sessionId);
        conversation.put("scopeId", s.scopeId);
        s.projectId = null;
        s.sessionId = null;
        s.scopeId = null;
        pendingConversation = conversation;
        return true;
    }

    /** The event sink: sends "openSession" when resumed and the launch handler is ready, else holds it. */
    public void emit(Object event, MethodChannel.Result callback) {
        if (event == null) {
            return;
        }
        PendingNotificationState s = state();
        if (closed || !s.resumed || !launchHandlerReady) {
            s.pendingEvent = event;
            needsDrain = true;
            return;
        }
        s.pendingEvent = null;
        needsDrain = false;
        channel.invokeMethod("openSession", event, callback);
    }

    /**
     * Asks for POST_NOTIFICATIONS (4202) when a notice wanted it and the activity is resumed:
     * never twice at once, and again only while the system still shows a rationale.
     */
    public void requestPermissionIfWanted() {
        PendingNotificationState s = state();
        if (closed || !permissionWanted || !s.resumed || s.requestInFlight) {
            return;
        }
        permissionWanted = false;
        if (Build.VERSION.SDK_INT < 33
                || activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (s.preferences.getBoolean("notification_permission_requested", false)
                && !activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            return;
        }
        s.requestInFlight = true;
        activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 4202);
    }

    /** Unregisters the channel; a worker already scheduled keeps running. */
    public void close() {
        if (!closed) {
            closed = true;
            channel.setMethodCallHandler(null);
        }
    }
}
