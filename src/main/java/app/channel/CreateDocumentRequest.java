/*
 * Holds one WebView download that waits for a save location. The constructor stores its six
 * strings in parameter order into final fields and checks none of them, so any field may be null.
 */
package app.channel;

/**
 * A download the page's WebView started, waiting for a save location: title is the suggested file
 * name, cookies the page's cookies for url.
 */
public final class CreateDocumentRequest {
    public final String url;
    public final String userAgent;
    public final String contentDisposition;
    public final String mimeType;
    public final String cookies;
    public final String title;

    public CreateDocumentRequest(String url, String userAgent, String contentDisposition, String mimeType, String cookies, String title) {
        this.url = url;
        this.userAgent = userAgent;
        this.contentDisposition = contentDisposition;
        this.mimeType = mimeType;
        this.cookies = cookies;
        this.title = title;
    }
}
