/*
 * Immutable record of one attachment's listener identity: the controller, the WebView, the
 * attachment state and the id/token pair that ChannelHandler compares. It does no work itself.
 */
package app.webview;

import android.webkit.WebView;

/**
 * The "RensaNiaSelectionQuote" web message listener of one attachment. Its message handling is in
 * plugin.bridge.ChannelHandler.onPostMessage, which holds this listener as its target: a message
 * counts only while the controller's attachment is still (attachmentId, attachmentToken) =
 * (sessionId, generation) on this WebView.
 */
public final class QuoteListener {
    public final SelectionQuoteController controller;
    /**
     * If this pair differs from the controller's current attachment, the message is ignored.
     */
    public final long attachmentId;
    public final long attachmentToken;
    public final WebView webView;
    public final AttachmentState state;

    public QuoteListener(SelectionQuoteController controller, long attachmentId, long attachmentToken, WebView webView,
            AttachmentState state) {
        this.controller = controller;
        this.attachmentId = attachmentId;
        this.attachmentToken = attachmentToken;
        this.webView = webView;
        this.state = state;
    }
}
