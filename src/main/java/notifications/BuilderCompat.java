package notifications;

import android.app.Notification;

/** API-31 notification builder calls, kept out of the callers' classes. */
public final class BuilderCompat {
    private BuilderCompat() {}

    /** Shows a foreground service's notification at once instead of after the system's delay. */
    public static void applyForeground(Notification.Builder builder) {
        builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    }
}
