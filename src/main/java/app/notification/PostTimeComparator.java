/*
 * Orders status-bar notifications newest first by comparing their post times with the arguments
 * swapped.
 */
package app.notification;

import android.service.notification.StatusBarNotification;

import java.util.Comparator;

public final class PostTimeComparator implements Comparator<StatusBarNotification> {
    @Override
    public int compare(StatusBarNotification first, StatusBarNotification second) {
        return Long.compare(second.getPostTime(), first.getPostTime());
    }
}
