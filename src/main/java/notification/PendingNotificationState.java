package notification;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import app.notification.SessionNotifier;
import webview.NotificationHandler;

/**
 * The notification side of NotificationHandler: the session a tapped notification asks for (kept
 * until the activity is resumed), the event the page has not heard yet, and the POST_NOTIFICATIONS
 * request (code 4202, answered in MainActivity).
 */
public final class PendingNotificationState {
    public String projectId;
    public String sessionId;
    public String scopeId;
    public boolean resumed;
    public boolean requestInFlight;
    public boolean rationaleShown;
    public final Activity activity;
    public final SharedPreferences preferences;
    public final NotificationHandler eventSink;
    /** An "openSession" event held until the activity is resumed and the launch handler ready. */
    public Object pendingEvent;

    public PendingNotificationState(Activity activity, SharedPreferences preferences, NotificationHandler eventSink) {
        this.activity = activity;
        this.preferences = preferences;
        this.eventSink = eventSink;
    }

    /** The notifier's rule for ids: not blank, at most 200 characters. */
    public static boolean isValid(String value) {
        return SessionNotifier.isValidText(value);
    }

    public boolean isSystemNotificationsEnabled() {
        return ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled();
    }
}
