/*
 * Keeps the screenshot-reminder state in step with the activity lifecycle, the permission flow and
 * a background MediaStore reader. Callers set the public flags and then call syncState or
 * tryStart, which register or drop the observer to match. captureLatest snapshots the fields on
 * the main thread, reads on the single worker, and applies the result back on the UI thread only
 * if the snapshots still match. All fields except pending are plain and are used from the main
 * thread; pending is volatile because ScreenshotTask reads it on a worker.
 */
package app.screenshots;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import app.webview.ScreenshotBridgeHandler;

import com.rensania.app.rensania_mobile.MainActivity;

import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import plugin.bridge.ChannelHandler;

/**
 * State of the recent-screenshots feature. While a page is attached (active), it asked for the
 * feature (enableRequested), the activity is resumed and photo access is granted, a MediaStore
 * observer looks for the newest screenshot; it becomes the pending reminder (pendingId) and is
 * announced to the page with a script. Session changes and close bump generation, and every pause
 * bumps pauseCount, so results of work started before are dropped.
 */
public final class ScreenshotStore {
    public final MainActivity activity;
    public final SharedPreferences preferences;
    /** Sends scripts to the attached page. */
    public final ScreenshotBridgeHandler bridge;
    /** The screenshot reader role of the plugin bridge, over the activity's ContentResolver. */
    public final ChannelHandler reader;
    /** Reads MediaStore off the main thread, one job at a time. */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(job -> {
        // A daemon thread does not hold up runtime shutdown while a read is pending.
        Thread thread = new Thread(job, "rensania-screenshots");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Callbacks run on the main looper, so captureLatest and its field reads stay on the UI
     * thread; any change under the images URI starts a fresh look.
     */
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            captureLatest();
        }
    };

    /**
     * Bumped in close; captureLatest and ScreenshotTask compare it to drop results from an earlier
     * session.
     */
    public int generation;
    /**
     * captureLatest snapshots this and compares it again when the result arrives on the UI thread.
     */
    public int pauseCount;
    /** A page session is attached (MainActivity's "started"). */
    public boolean active;
    /** The page asked for the feature (MainActivity's "enabled"). */
    public boolean enableRequested;
    /**
     * The activity is resumed; the observer is registered only while this is true.
     */
    public boolean resumed;
    /**
     * True while a permission request is out, so a second requestEnable does not stack another
     * dialog.
     */
    public boolean waitingForPermission;
    public boolean closed;
    /** The observer is registered. */
    public boolean observing;
    /** The screenshot offered to the page, or -1. */
    public long pendingId = -1L;
    /**
     * Volatile because ScreenshotTask reads it on a worker thread to reuse the file name and MIME
     * type.
     */
    public volatile ScreenshotRecord pending;
    /** The last dismissed screenshot, which is not offered again. */
    public long dismissedId = -1L;

    public ScreenshotStore(MainActivity activity, SharedPreferences preferences, ScreenshotBridgeHandler bridge) {
        this.activity = activity;
        this.preferences = preferences;
        this.bridge = bridge;
        this.reader = new ChannelHandler(25, activity.getContentResolver());
    }

    static String permission() {
        // From API 33 on, image access has its own permission, READ_MEDIA_IMAGES; older versions
        // use READ_EXTERNAL_STORAGE.
        return Build.VERSION.SDK_INT >= 33 ? "android.permission.READ_MEDIA_IMAGES" : "android.permission.READ_EXTERNAL_STORAGE";
    }

    public boolean hasCapturePermission() {
        return activity.checkSelfPermission(permission()) == PackageManager.PERMISSION_GRANTED;
    }

    /** Registers or unregisters the MediaStore observer to match the fields. */
    public void syncState() {
        // All five conditions must hold; as soon as one is false, for example on pause, the next
        // call unregisters the observer.
        boolean watch = !closed && active && enableRequested && resumed && hasCapturePermission();
        // The observing flag makes repeated calls idempotent, so the same observer is never
        // registered twice.
        if (watch && !observing) {
            // true for notifyForDescendants, so changes to individual image rows under the
            // collection URI also fire.
            activity.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
            observing = true;
        } else if (!watch && observing) {
            activity.getContentResolver().unregisterContentObserver(observer);
            observing = false;
        }
    }

    /**
     * Starts watching when granted; otherwise asks for photo access with request code 5204, unless
     * a request is under way, or it was asked before and the system no longer shows the dialog.
     */
    public void requestEnable() {
        if (hasCapturePermission()) {
            tryStart();
            return;
        }
        if (waitingForPermission) {
            return;
        }
        // The stored flag tells a first request, where the rationale is also false, apart from a
        // later one after the user refused for good.
        if (preferences.getBoolean("screenshot_permission_requested", false)
                && !activity.shouldShowRequestPermissionRationale(permission())) {
            showHint("请在系统设置的 RensaNia 照片权限中允许访问所有照片；仍可使用图片选择按钮", Toast.LENGTH_LONG);
            return;
        }
        // Set before the request, so a repeat call while the dialog is open returns early above.
        waitingForPermission = true;
        activity.requestPermissions(new String[]{permission()}, 5204);
    }

    /** Starts watching if the fields allow it, and then looks for the newest screenshot. */
    public void tryStart() {
        syncState();
        // Runs an initial look right after registration, so the first check does not wait for a
        // MediaStore change.
        if (observing) {
            captureLatest();
        }
    }

    /**
     * Looks for a screenshot newer than the pending one (skipping the dismissed one) off the main
     * thread, and offers it to the page unless the session or pause count changed meanwhile.
     */
    public void captureLatest() {
        // Syncing first means a change that arrives after a pause or close unregisters the
        // observer instead of starting a read.
        syncState();
        if (!observing) {
            return;
        }
        // The fields are copied into locals on the main thread, so the worker uses one consistent
        // snapshot and the UI callback can compare it with the live values.
        int generation = this.generation;
        int pauseCount = this.pauseCount;
        long lastSeenId = pendingId;
        long skipId = dismissedId;
        executor.execute(() -> {
            ScreenshotRecord found;
            try {
                found = reader.findLatestScreenshot(lastSeenId, skipId);
            } catch (Exception e) {
                return;
            }
            if (found == null) {
                return;
            }
            activity.runOnUiThread(() -> {
                // A strictly newer id is also required, so a slower read cannot replace a newer
                // reminder: with pendingId 40, a found 42 is shown and a 41 that arrives later is
                // ignored.
                if (!closed && generation == this.generation && pauseCount == this.pauseCount && found.mediaId > pendingId) {
                    pendingId = found.mediaId;
                    pending = found;
                    bridge.runScript(script("rensania:android-screenshot-preview", found));
                }
            });
        });
    }

    /**
     * ScreenshotTask calls this on the UI thread to drop an image whose reminder was replaced or
     * dismissed.
     */
    public boolean isCurrent(long id) {
        return pendingId == id;
    }

    /**
     * The remembered id is passed as skipId to later reads; resetting pendingId to -1 lets any
     * newer screenshot be offered next.
     */
    public void dismiss(long id) {
        dismissedId = id;
        pendingId = -1L;
        pending = null;
    }

    /** A toast of the given duration (Toast.LENGTH_SHORT or LENGTH_LONG). Dropped once closed. */
    public void showHint(String message, int duration) {
        if (!closed) {
            activity.runOnUiThread(() -> Toast.makeText(activity, message, duration).show());
        }
    }

    /**
     * Order matters: closed and the cleared flags make syncState unregister the observer, and the
     * generation bump makes queued UI callbacks and ScreenshotTasks drop their results.
     */
    public void close() {
        closed = true;
        generation++;
        active = false;
        enableRequested = false;
        pendingId = -1L;
        pending = null;
        syncState();
        // captureLatest submits nothing after this, because syncState leaves observing false once
        // closed; a read already running finishes and its result is dropped by the closed check.
        executor.shutdown();
    }

    /** A script that dispatches the event with the screenshot as its detail. */
    static String script(String eventName, ScreenshotRecord record) {
        // JSONObject.quote turns each string into a quoted, escaped literal, and the long id is
        // written as a bare number, for example {detail: {"id": 42, "name": "a.png", ...}}.
        return "window.dispatchEvent(new CustomEvent(" + JSONObject.quote(eventName) + ", {detail: {\"id\": "
                + record.mediaId + ", \"name\": " + JSONObject.quote(record.fileName) + ", \"mimeType\": "
                + JSONObject.quote(record.mimeType) + ", \"data\": " + JSONObject.quote(record.data) + "}}));";
    }
}
