/*
 * Immutable value passed from the MediaStore reader to ScreenshotStore and ScreenshotTask.
 * ScreenshotStore.script writes its four fields into the page event's detail.
 */
package app.screenshots;

/**
 * One screenshot read by the screenshot reader (plugin.bridge.ChannelHandler): its MediaStore id,
 * file name, MIME type and image data (raw Base64 for the full image, a data URI for the thumbnail).
 */
public final class ScreenshotRecord {
    public final long mediaId;
    public final String fileName;
    public final String mimeType;
    public final String data;

    public ScreenshotRecord(long mediaId, String fileName, String mimeType, String data) {
        this.mediaId = mediaId;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.data = data;
    }
}
