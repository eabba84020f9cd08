/*
 * Value object pairing a session id with the WebView it is attached to; two instances are equal
 * only when the ids match and the WebViews are equal.
 */
package app.webview;

import android.webkit.WebView;

import java.util.Objects;

public final class Attachment {
    public final long sessionId;
    public final WebView webView;

    public Attachment(long sessionId, WebView webView) {
        this.sessionId = sessionId;
        this.webView = webView;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Attachment)) return false;
        Attachment other = (Attachment) obj;
        if (this.sessionId != other.sessionId) return false;
        if (!Objects.equals(this.webView, other.webView)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        int hashCode = Long.hashCode(this.sessionId);
        // Combines as 31 times the id hash plus the WebView hash, and dereferences webView, so it
        // needs a non-null view.
        return this.webView.hashCode() + (hashCode * 31);
    }

    @Override
    public final String toString() {
        return "Attachment(sessionId=" + this.sessionId + ", webView=" + this.webView + ")";
    }
}
