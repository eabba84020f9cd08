/*
 * Wraps notification calls that need API 26; NotificationChannel and these constructors do not
 * exist earlier, so calling any method here on an older device fails at run time. Three channels
 * are defined: progress, results and session. Each one is built by one factory and adjusted by its
 * configure methods before it is registered.
 */
package compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.content.Intent;

/** API-26 notification-channel and foreground-start calls, kept out of the callers' classes. */
public final class ChannelCompat {
    private ChannelCompat() {}

    public static void startForegroundService(Context context, Intent intent) {
        // The started service must call startForeground soon afterwards, or the system stops it
        // with an error.
        context.startForegroundService(intent);
    }

    public static Notification.Builder builder(Context context, String channelId) {
        // channelId must name a registered channel; from API 26 on, a notification on an unknown
        // channel is not shown.
        return new Notification.Builder(context, channelId);
    }

    /** Download progress: low importance, so the ongoing bar makes no sound. */
    public static NotificationChannel newProgressChannel() {
        return new NotificationChannel("rensania-download-progress", "下载进度", android.app.NotificationManager.IMPORTANCE_LOW);
    }

    public static void configureProgressChannel(NotificationChannel channel) {
        // Progress notifications add no launcher badge.
        channel.setShowBadge(false);
    }

    /** Download results: default importance, so a finished or failed download is noticed. */
    public static NotificationChannel newResultsChannel() {
        return new NotificationChannel("rensania-download-results", "下载结果", android.app.NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void configureResultsChannel(NotificationChannel channel) {
        // Result notifications do add a launcher badge, unlike progress.
        channel.setShowBadge(true);
    }

    /** Session notifications: high importance, as the pre-26 path sets PRIORITY_HIGH. */
    public static final String SESSION_CHANNEL_ID = "rensania-session-activity";

    public static NotificationChannel createChannel() {
        // Once a channel is registered, its importance and vibration belong to the user, so
        // changing them here does not affect a channel that already exists.
        return new NotificationChannel(SESSION_CHANNEL_ID, "会话通知", android.app.NotificationManager.IMPORTANCE_HIGH);
    }

    public static void configureChannel(NotificationChannel channel) {
        // The description shown in the system's channel settings.
        channel.setDescription("会话完成、失败或等待处理时提醒");
    }

    public static void configureChannelBadge(NotificationChannel channel) {
        channel.setShowBadge(true);
    }

    public static void configureChannelVibration(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    public static Notification.Builder newBuilder(Context context) {
        // newBuilder and applyChannel reach the same state by two routes: a builder created on the
        // session channel, or an existing builder moved onto it.
        return new Notification.Builder(context, SESSION_CHANNEL_ID);
    }

    public static void applyChannel(Notification.Builder builder) {
        builder.setChannelId(SESSION_CHANNEL_ID);
    }
}
