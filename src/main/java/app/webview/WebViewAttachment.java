/*
 * Immutable link between a session, a generation number and the WebView it runs in, plus the
 * AttachmentState flag that SelectionQuoteController reads and clears. Two attachments are equal
 * only when all four fields match; since AttachmentState does not override equals, its part of the
 * check is by identity, so copies with separate state objects differ.
 */
package app.webview;

import android.webkit.WebView;

import kotlin.jvm.internal.Intrinsics;

public final class WebViewAttachment {
    public final long sessionId;
    public final long generation;
    public final WebView webView;
    public final AttachmentState state;

    public WebViewAttachment(long sessionId, long generation, WebView webView, AttachmentState state) {
        this.sessionId = sessionId;
        this.generation = generation;
        this.webView = webView;
        this.state = state;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof WebViewAttachment)) {
            return false;
        }
        WebViewAttachment that = (WebViewAttachment) other;
        if (sessionId != that.sessionId) {
            return false;
        }
        if (generation != that.generation) {
            return false;
        }
        if (!Intrinsics.areEqual(webView, that.webView)) {
            return false;
        }
        if (!Intrinsics.areEqual(state, that.state)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // The hash combines the four fields with multiplier 31, in the same order that equals
        // checks them.
        int result = Long.hashCode(sessionId);
        result = result * 31 + Long.hashCode(generation);
        result = result * 31 + webView.hashCode();
        result = result * 31 + state.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // The label reads Attachment, not the class name.
        return "Attachment(sessionId=" + sessionId + ", generation=" + generation + ", webView=" + webView
            + ", state=" + state + ")";
    }
}
