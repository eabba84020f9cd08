/*
 * Runs authenticated downloads as a started service. enqueue reserves a notification id and sends
 * the request intent. onStartCommand validates the intent, records a progress notification and
 * hands the download to a single-thread executor. showResult posts the outcome and releases the
 * download's slot. The lock guards activeNotifications and foregroundId, which together decide
 * which download's notification holds the foreground position. The service stops itself once the
 * last tracked download has reported its result.
 */
package com.rensania.app;

import compat.ChannelCompat;

import notifications.BuilderCompat;

import app.channel.BackgroundTask;
import app.channel.SurfaceUtils;

import app.channel2.MimeTypes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.format.Formatter;

import app.lan.DownloadRequest;
import app.lan.DownloadResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public final class AuthenticatedDownloadService extends Service {
    public ExecutorService downloadExecutor;
    public NotificationManager notificationManager;
    public final Object lock = new Object();
    /**
     * Maps each notification id to its progress notification in insertion order, so iteration
     * starts at the earliest download still tracked.
     */
    public final LinkedHashMap activeNotifications = new LinkedHashMap();
    /**
     * Id whose notification was passed to startForeground. 0 means none, and request ids are never
     * 0 because they start above the offset.
     */
    public int foregroundId;

    public static void enqueue(Context context, String url, String userAgent, String cookie, String mimeType, String name, Uri uri) {
        int nextId;
        int notificationId;

        Intent intent = new Intent(context, AuthenticatedDownloadService.class).setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The class-level lock keeps two enqueue calls in this process from reserving the same
        // counter value.
        synchronized (AuthenticatedDownloadService.class) {
            // Reserve the next notification id, wrapping back to 1 after 65535.
            SharedPreferences prefs = context.getSharedPreferences("rensania-download-notifications", Context.MODE_PRIVATE);
            // A missing counter reads as 0, so the first id is 1. For example, stored 7 gives 8,
            // and stored 65535 gives 1.
            nextId = prefs.getInt("next-id", 0);
            if (nextId < 65535) {
                nextId++;
            } else {
                nextId = 1;
            }
            // commit() writes synchronously, so the reserved value is persisted before it is used;
            // a failed write aborts instead of reusing an id.
            if (!prefs.edit().putInt("next-id", nextId).commit()) {
                throw new IllegalStateException("Unable to reserve a download notification");
            }
            // The offset keeps download ids between 1288503297 and 1288568831, which is the range
            // onStartCommand accepts.
            notificationId = nextId + 1288503296;
        }
        Intent request = intent.putExtra("notificationId", notificationId).putExtra("url", url).putExtra("mimeType", mimeType).putExtra("name", name);
        if (userAgent != null) {
            request.putExtra("userAgent", userAgent);
        }
        if (cookie != null) {
            request.putExtra("cookie", cookie);
        }
        // From API 26 the service is started as a foreground service, and onStartCommand then
        // promotes a notification with startForeground.
        if (Build.VERSION.SDK_INT >= 26) {
            ChannelCompat.startForegroundService(context, request);
        } else {
            context.startService(request);
        }
    }

    public final Notification buildProgressNotification(DownloadRequest request, int progress, long downloaded, long total) {
        String text;
        // A negative progress marks a download that has not started yet. It gets placeholder text
        // and an indeterminate bar, and downloaded and total are ignored.
        boolean indeterminate = progress < 0;
        if (indeterminate) {
            text = "等待下载";
        } else {
            // For example, progress 42 gives "42% · <downloaded> / <total>", with both sizes
            // formatted for the current locale.
            text = progress + "% · " + Formatter.formatFileSize(this, downloaded) + " / " + Formatter.formatFileSize(this, total);
        }
        // Channels exist only from API 26, so older releases use the plain builder. Ongoing and
        // alert-once stop repeated progress updates from being dismissed or alerting again.
        Notification.Builder builder = (Build.VERSION.SDK_INT >= 26
            ? ChannelCompat.builder(this, "rensania-download-progress")
            : new Notification.Builder(this))
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(request.name)
            .setContentText(text)
            .setCategory(Notification.CATEGORY_PROGRESS)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setProgress(100, indeterminate ? 0 : progress, indeterminate);
        if (Build.VERSION.SDK_INT >= 31) {
            BuilderCompat.applyForeground(builder);
        }
        return builder.build();
    }

    public final void showResult(DownloadRequest request, DownloadResult result) {
        // Codes 1 and 2 keep the written file, and any other code deletes the content. A failing
        // delete is ignored so that the result is still reported.
        if (result.code != 1 && result.code != 2) {
            Uri uri = request.uri;
            try {
                getContentResolver().delete(uri, null, null);
            } catch (RuntimeException ignored) {
            }
        }
        boolean success = result.code == 1;
        String text;
        if (success) {
            String mimeType = MimeTypes.resolve(request.name, null);
            // The tap hint depends on whether the name alone resolves to the package-archive type;
            // the request's own mime type is not consulted here.
            text = request.name + ("application/vnd.android.package-archive".equals(mimeType) ? " · 点按安装" : " · 点按打开");
        } else {
            text = result.describe(request.name);
        }
        Notification.Builder builder = (Build.VERSION.SDK_INT >= 26
            ? ChannelCompat.builder(this, "rensania-download-results")
            : new Notification.Builder(this))
            .setSmallIcon(success ? android.R.drawable.stat_sys_download_done : android.R.drawable.stat_notify_error)
            .setContentTitle(success ? "下载完成" : "下载失败")
            .setContentText(text)
            .setStyle(new Notification.BigTextStyle().bigText(text))
            .setCategory(success ? Notification.CATEGORY_STATUS : Notification.CATEGORY_ERROR)
            .setAutoCancel(true)
            .setShowWhen(true);
        if (success) {
            Uri uri = request.uri;
            Intent viewIntent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, MimeTypes.resolve(request.name, request.mimeType))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The clip data carries the URI so that the read grant applies to the launched
            // activity. Using the notification id as request code keeps each download's
            // PendingIntent separate under FLAG_UPDATE_CURRENT.
            viewIntent.setClipData(ClipData.newRawUri("RensaNia download", uri));
            PendingIntent activity = PendingIntent.getActivity(this, request.notificationId, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(activity);
        }
        Notification notification = builder.build();

        boolean wasForeground;
        boolean stopService;
        int movedForegroundId = 0;
        Notification movedForegroundNotification = null;
        // Bookkeeping happens under the lock, but the foreground and notification calls below run
        // only after it is released.
        synchronized (this.lock) {
            this.activeNotifications.remove(request.notificationId);
            wasForeground = this.foregroundId == request.notificationId;
            if (wasForeground) {
                // Hand the foreground slot to the oldest download still running, if any.
                Map.Entry<Integer, Notification> candidate = (Map.Entry<Integer, Notification>)
                    this.activeNotifications.entrySet().stream().findFirst().orElse(null);
                // foregroundId becomes 0 when nothing is left, which lets the next onStartCommand
                // claim the foreground slot.
                this.foregroundId = candidate == null ? 0 : candidate.getKey();
                if (candidate != null) {
                    movedForegroundId = candidate.getKey();
                    movedForegroundNotification = candidate.getValue();
                }
            }
            // The service may stop only when this was the last tracked download.
            stopService = this.activeNotifications.isEmpty();
        }
        if (wasForeground) {
            if (movedForegroundNotification == null) {
                // With no download left, foreground state is dropped and its notification removed.
                // Otherwise the next download's stored notification is promoted under its own id.
                stopForeground(STOP_FOREGROUND_REMOVE);
            } else if (Build.VERSION.SDK_INT >= 29) {
                SurfaceUtils.startForegroundCompat(this, movedForegroundId, movedForegroundNotification);
            } else {
                startForeground(movedForegroundId, movedForegroundNotification);
            }
        }
        // Cancelling first removes the progress entry before the result is posted under the same
        // id. If posting is refused, the result notification is silently skipped.
        this.notificationManager.cancel(request.notificationId);
        try {
            this.notificationManager.notify(request.notificationId, notification);
        } catch (SecurityException ignored) {
        }
        // When notifications are turned off, the described message, if there is one, is handed to
        // the main thread instead.
        if (!this.notificationManager.areNotificationsEnabled()) {
            String message = result.describe(request.name);
            if (message != null) {
                new Handler(Looper.getMainLooper()).post(new BackgroundTask(this, 5, message));
            }
        }
        if (stopService) {
            // stopSelfResult stops the service only if request.startId is the newest start id, so
            // a request that arrived in the meantime keeps it running.
            stopSelfResult(request.startId);
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // A single thread means downloads run one after another, in submission order.
        this.downloadExecutor = Executors.newSingleThreadExecutor();
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Both channels must exist before any notification is posted on API 26 and later.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel progressChannel = ChannelCompat.newProgressChannel();
            ChannelCompat.configureProgressChannel(progressChannel);
            NotificationChannel resultsChannel = ChannelCompat.newResultsChannel();
            ChannelCompat.configureResultsChannel(resultsChannel);
            this.notificationManager.createNotificationChannel(progressChannel);
            this.notificationManager.createNotificationChannel(resultsChannel);
        }
    }

    @Override
    public final void onDestroy() {
        // shutdownNow interrupts the running download and discards queued ones without a result,
        // so their notifications are cancelled here.
        this.downloadExecutor.shutdownNow();
        ArrayList<Integer> activeIds;
        synchronized (this.lock) {
            // The ids are copied under the lock and cancelled after it is released.
            activeIds = new ArrayList<Integer>(this.activeNotifications.keySet());
            this.activeNotifications.clear();
            this.foregroundId = 0;
        }
        for (Integer activeId : activeIds) {
            this.notificationManager.cancel(activeId.intValue());
        }
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        DownloadRequest request = null;
        // A null intent, or any request that fails the checks below, leaves request null and is
        // dropped.
        if (intent != null) {
            int notificationId = intent.getIntExtra("notificationId", 0);
            String url = intent.getStringExtra("url");
            String mimeType = intent.getStringExtra("mimeType");
            String name = intent.getStringExtra("name");
            Uri uri = intent.getData();
            // A request needs an id from enqueue's range, a URL, a mime type containing a slash, a
            // non-empty name and a content URI. For example, an id of 5 or a file URI is rejected.
            if (notificationId >= 1288503296 && url != null && !url.isEmpty()
                && mimeType != null && mimeType.contains("/") && name != null
                && !name.isEmpty() && uri != null && "content".equals(uri.getScheme())) {
                request = new DownloadRequest(
                    startId,
                    notificationId,
                    url,
                    intent.getStringExtra("userAgent"),
                    intent.getStringExtra("cookie"),
                    mimeType,
                    name,
                    uri);
            }
        }
        if (request == null) {
            synchronized (this.lock) {
                // The service stops only when nothing else is tracked, so a bad intent never ends
                // downloads that are still running.
                if (this.activeNotifications.isEmpty()) {
                    stopSelf(startId);
                }
            }
            // START_NOT_STICKY means the system does not recreate the service for these requests
            // if the process is killed.
            return START_NOT_STICKY;
        }

        Notification progressNotification = buildProgressNotification(request, -1, 0L, 0L);
        int progressId;
        boolean makeForeground;
        synchronized (this.lock) {
            progressId = request.notificationId;
            this.activeNotifications.put(progressId, progressNotification);
            // The first tracked download claims the foreground slot; later ones only post their
            // own progress notification.
            makeForeground = this.foregroundId == 0;
            if (makeForeground) {
                this.foregroundId = progressId;
            }
        }
        if (makeForeground) {
            if (Build.VERSION.SDK_INT >= 29) {
                SurfaceUtils.startForegroundCompat(this, progressId, progressNotification);
            } else {
                startForeground(progressId, progressNotification);
            }
        } else {
            try {
                this.notificationManager.notify(progressId, progressNotification);
            } catch (SecurityException ignored) {
            }
        }
        try {
            // If the executor rejects the task because it has been shut down, the request is
            // reported as incomplete. That removes its tracked entry and lets the service stop.
            this.downloadExecutor.execute(new BackgroundTask(this, 6, request));
        } catch (RejectedExecutionException error) {
            showResult(request, DownloadResult.incompleteResult());
        }
        return START_NOT_STICKY;
    }
}
