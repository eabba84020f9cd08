/*
 * Posts and cancels per-session Android notifications. Each notification uses id 0 and a tag from
 * tagFor, so a new notice for a session replaces the previous one, and lookup and cancel can find
 * it again. post records each notice's event id both in the notification extras and in
 * store.latestEventIds. cancelIfCurrent reads both to decide whether a viewed marker still refers
 * to the notification on screen. The group summary is refreshed after every post and cancel.
 */
package app.notification;

import app.channel2.ConversationScopes;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import session.ViewedSessionNotice;
import session.SessionNotifierState;
import session.SessionGroupSummary;

import labels.NoticeTexts;
import compat.ChannelCompat;
import notice.SessionNotice;

import com.rensania.app.rensania_mobile.MainActivity;
import com.rensania.app.nativeclient.R;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.UUID;

public final class SessionNotifier {
    public final SessionNotifierState store;
    public final Activity activity;
    public final Class<?> activityClass;
    public final SessionGroupSummary groupHelper;
    public final int smallIconRes;
    public final int importance;
    public final NotificationManager notificationManager;
    public final SharedPreferences prefs;
    /**
     * When set, this changes every tag from tagFor, so notifications posted under a different
     * value are no longer matched.
     */
    public String conversationScopeId;
    public boolean notifiedOnce;
    public boolean sessionActive;
    public boolean promptPending;
    public boolean attentionVisible;
    public String lastSessionId;
    public String lastProjectId;
    public String lastEventId;

    public SessionNotifier(Activity activity) {
        SessionNotifierState state = new SessionNotifierState();
        state.sessionStates = new HashMap<>();
        state.latestEventIds = new HashMap<>();
        store = state;
        this.activity = activity;
        this.activityClass = MainActivity.class;
        this.smallIconRes = R.drawable.ic_notification;
        this.importance = NotificationManager.IMPORTANCE_DEFAULT;
        prefs = activity.getSharedPreferences("rensania_conversation_client",
                Context.MODE_PRIVATE);
        notificationManager = (NotificationManager)
                activity.getSystemService(Context.NOTIFICATION_SERVICE);
        SessionGroupSummary helper = new SessionGroupSummary();
        helper.context = activity;
        // All session notifications share this group key, which post sets on each builder.
        helper.groupKey = activity.getPackageName() + ".SESSION_ACTIVITY";
        groupHelper = helper;
        // Channels exist only from Android 8.0; older versions instead get priority and defaults
        // per notification in post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = ChannelCompat.createChannel();
            ChannelCompat.configureChannel(channel);
            ChannelCompat.configureChannelBadge(channel);
            ChannelCompat.configureChannelVibration(channel);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static boolean isValidText(String value) {
        // Unlike requireText in the parser, the 200 limit here is checked on the untrimmed value.
        return value != null && !value.trim().isEmpty() && value.length() <= 200;
    }

    public String findAttentionEventId(String sessionId) {
        String tag = tagFor(sessionId);
        for (StatusBarNotification notification : notificationManager.getActiveNotifications()) {
            // Matches the id 0 and tag that post uses; returns null when nothing is shown or the
            // notice had no event id.
            if (notification.getId() == 0
                    && tag.equals(notification.getTag())) {
                return notification.getNotification().extras.getString(
                        "com.rensania.app.ATTENTION_EVENT_ID"
                );
            }
        }
        return null;
    }

    public boolean canPostNotifications() {
        return notificationManager.areNotificationsEnabled()
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == android.content.pm.PackageManager.PERMISSION_GRANTED);
    }

    public void cancelIfCurrent(ViewedSessionNotice slot) {
        String sessionId = slot.sessionId;
        String tag = tagFor(sessionId);
        String eventId = slot.eventId;
        String activeEventId = findAttentionEventId(sessionId);
        boolean allowed;
        // A marker without an event id cancels whatever is shown for the session.
        if (eventId == null) {
            allowed = true;
        } else {
            // A newer event recorded for this tag supersedes the viewed one.
            String latestEventId = store.latestEventIds.get(tag);
            // Trace: with latest "b" and viewed "a", the notification stays. With latest "a" or
            // absent and viewed "a", it is cancelled only if the shown extra is also "a". A post
            // without an event id stores null, so an older viewed id then meets a null extra and
            // nothing is cancelled.
            allowed = latestEventId != null && !eventId.equals(latestEventId)
                    ? false
                    : eventId.equals(activeEventId);
        }
        if (!allowed) return;
        String cancelTag = tagFor(sessionId);
        notificationManager.cancel(cancelTag, 0);
        groupHelper.refreshSummary(notificationManager, cancelTag);
    }

    public String tagFor(String sessionId) {
        if (conversationScopeId == null) return "session:" + sessionId;
        ConversationScopes.requireScope(conversationScopeId);
        // Scoped tags are hashed so they stay unique per conversation scope.
        return "session:"
                + UUID.nameUUIDFromBytes((conversationScopeId + "\0" + sessionId)
                .getBytes(StandardCharsets.UTF_8));
    }

    public void post(SessionNotice notice) {
        String sessionId = notice.sessionId;
        String eventId = notice.eventId;
        String tag = tagFor(sessionId);
        Intent intent = new Intent(activity, activityClass)
                .setAction(activity.getPackageName() + ".OPEN_SESSION")
                .setData(new Uri.Builder().scheme("rensania")
                        .authority("session-notification").appendPath(tag).build())
                .putExtra("project_id", notice.projectId)
                .putExtra("session_id", sessionId)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (conversationScopeId != null) {
            intent.putExtra("conversation_scope_id", conversationScopeId);
        }
        // The data URI carries the tag, so intents for different sessions differ under
        // Intent.filterEquals and each gets its own PendingIntent despite request code 0.
        // FLAG_UPDATE_CURRENT refreshes the extras when the same session is posted again.
        PendingIntent openIntent = PendingIntent.getActivity(
                activity, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? ChannelCompat.newBuilder(activity)
                : new Notification.Builder(activity);
        builder.setGroup(groupHelper.groupKey);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ChannelCompat.applyChannel(builder);
        }
        builder.setSmallIcon(smallIconRes).setContentTitle(notice.title)
                .setContentText(NoticeTexts.text(notice.kind))
                .setStyle(new Notification.BigTextStyle()
                        .bigText(NoticeTexts.text(notice.kind)))
                .setContentIntent(openIntent).setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setCategory(notice.kind == 2
                        ? Notification.CATEGORY_ERROR
                        : Notification.CATEGORY_STATUS);
        // Storing the event id here lets findAttentionEventId read it back later from the active
        // notification.
        if (eventId != null) {
            builder.getExtras().putString("com.rensania.app.ATTENTION_EVENT_ID",
                    eventId);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setPriority(Notification.PRIORITY_HIGH)
                    .setDefaults(Notification.DEFAULT_ALL);
        }
        Notification notification = builder.build();
        notificationManager.notify(tag, 0, notification);
        // The id is recorded even when eventId is null, replacing the previous id for this tag;
        // the map starts empty with each new instance.
        store.latestEventIds.put(tag, eventId);
        groupHelper.refreshSummary(notificationManager, null);
    }

}
