/*
 * An immutable download job: the constructor stores all eight values as given and checks none.
 * TaskCallback.openOutputStream opens uri through the service's ContentResolver as the place the
 * download is written.
 */
package app.lan;

import android.net.Uri;

/** One queued download of AuthenticatedDownloadService: the URL fetched into the document uri. */
public final class DownloadRequest {
    public final int startId;
    public final int notificationId;
    public final String url;
    public final String userAgent;
    public final String cookie;
    public final String mimeType;
    public final String name;
    public final Uri uri;

    public DownloadRequest(int startId, int notificationId, String url, String userAgent, String cookie, String mimeType, String name, Uri uri) {
        this.startId = startId;
        this.notificationId = notificationId;
        this.url = url;
        this.userAgent = userAgent;
        this.cookie = cookie;
        this.mimeType = mimeType;
        this.name = name;
        this.uri = uri;
    }
}
