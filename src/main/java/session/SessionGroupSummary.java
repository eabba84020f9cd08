package session;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import app.notification.PostTimeComparator;
import com.rensania.app.nativeclient.R;
import compat.ChannelCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the summary of the session notification group: one line per showing session, newest
 * first; tapping it opens the newest session. With no session left the summary is cancelled.
 */
public final class SessionGroupSummary {
    public Context context;
    /** The group key; the summary is posted under it as tag, with id 0. */
    public String groupKey;

    /** removedTag: a session just cancelled, which the manager may still list. */
    public void refreshSummary(NotificationManager manager, String removedTag) {
        List<StatusBarNotification> sessions = new ArrayList<>();
        for (StatusBarNotification showing : manager.getActiveNotifications()) {
            String tag = showing.getTag();
            if (showing.getId() == 0 && tag != null && tag.startsWith("session:") && !tag.equals(removedTag)) {
                sessions.add(showing);
            }
        }
        if (sessions.isEmpty()) {
            manager.cancel(groupKey, 0);
            return;
        }
        Collections.sort(sessions, new PostTimeComparator());
        Notification.InboxStyle lines = new Notification.InboxStyle();
        for (StatusBarNotification showing : sessions) {
            lines.addLine(showing.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE));
        }
        Notification newest = sessions.get(0).getNotification();
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? ChannelCompat.newBuilder(context)
                : new Notification.Builder(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ChannelCompat.applyChannel(builder);
        }
        builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(newest.extras.getCharSequence(Notification.EXTRA_TITLE))
                .setContentText(newest.extras.getCharSequence(Notification.EXTRA_TEXT))
                .setStyle(lines).setNumber(sessions.size())
                .setGroup(groupKey).setGroupSummary(true)
                .setContentIntent(newest.contentIntent).setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE);
        manager.notify(groupKey, 0, builder.build());
    }
}
