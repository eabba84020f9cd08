/*
 * One-shot job created with the generation that was current at that time. run reads through the
 * store's reader on the calling thread and posts the outcome with runOnUiThread, where it is
 * checked against the live store state.
 */
package app.screenshots;

import android.widget.Toast;

/**
 * Reads one screenshot off the main thread, the full image or its thumbnail, and hands it to the
 * page under eventName if the session (generation) is unchanged and the screenshot is still the
 * pending one. A failed read shows a toast.
 */
public final class ScreenshotTask implements Runnable {
    public final ScreenshotStore store;
    public final long id;
    public final int generation;
    public final String eventName;
    public final boolean fullImage;

    public ScreenshotTask(ScreenshotStore store, long id, int generation, String eventName, boolean fullImage) {
        this.store = store;
        this.id = id;
        this.generation = generation;
        this.eventName = eventName;
        this.fullImage = fullImage;
    }

    @Override
    public void run() {
        ScreenshotStore store = this.store;
        ScreenshotRecord record;
        try {
            if (fullImage) {
                record = store.reader.loadScreenshotImage(id);
            } else {
                // pending is read once into a local because the main thread may clear it in
                // between; when it is present, its name and MIME type are reused.
                ScreenshotRecord pending = store.pending;
                record = pending == null ? store.reader.loadScreenshotThumbnail(id, null, null)
                        : store.reader.loadScreenshotThumbnail(id, pending.fileName, pending.mimeType);
            }
        } catch (Exception e) {
            store.activity.runOnUiThread(() -> {
                // Only the generation is checked for the toast, so a failure is still reported
                // after the reminder changed, but not after close.
                if (store.generation == generation) {
                    store.showHint("最近截图操作失败。", Toast.LENGTH_SHORT);
                }
            });
            return;
        }
        store.activity.runOnUiThread(() -> {
            // Both checks run on the UI thread against live state: a new session, or a reminder
            // that was dismissed or replaced, drops the image.
            if (store.generation == generation && store.isCurrent(id)) {
                store.bridge.runScript(ScreenshotStore.script(eventName, record));
            }
        });
    }
}
