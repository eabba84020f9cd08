/*
 * One WebViewClient with two behaviours, fixed by which constructor ran. Kind 0 sits on a popup
 * window and sends its navigations back to the WebView that opened it, and kind 1 watches the page
 * a ConversationOutboxWorker loads, counting down the worker's latch. owner and target hold
 * different types per kind and are cast at each use, so they are valid only with their own kind.
 */
package app.channel;

import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.notification.Origins;
import app.notification.OutboxState;
import com.rensania.app.conversation.ConversationOutboxWorker;

import java.net.URI;
import java.util.regex.Pattern;

/** Kind 0 serves popup windows of a {@link PopupChromeClient}; kind 1 serves the outbox worker's page. */
public final class OutboxWebViewClient extends WebViewClient {
    public final int kind;
    public final Object owner;
    public final Object target;

    public OutboxWebViewClient(ConversationOutboxWorker conversationOutboxWorker, String baseUrl) {
        this.kind = 1;
        this.owner = conversationOutboxWorker;
        this.target = baseUrl;
    }

    public OutboxWebViewClient(PopupChromeClient chromeClient, WebView webView) {
        this.kind = 0;
        this.owner = chromeClient;
        this.target = webView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String str) {
        // The older String overload applies only the outbox rules; popups fall back to the default
        // handling.
        switch (this.kind) {
            case 1:
                return overrideUrl(str);
            default:
                return super.shouldOverrideUrlLoading(webView, str);
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        switch (this.kind) {
            case 0:
                {
                    WebViewClient webViewClient = ((PopupChromeClient) this.owner).webViewClient;
                    WebView parentView = (WebView) this.target;
                    // The parent WebView's own client decides first. If that client does not take
                    // the URL, the parent loads it, and returning true keeps the popup itself from
                    // navigating.
                    if (!webViewClient.shouldOverrideUrlLoading(parentView, webResourceRequest)) {
                        parentView.loadUrl(webResourceRequest.getUrl().toString());
                    }
                    return true;
                }
            default:
                return overrideUrl(webResourceRequest.getUrl().toString());
        }
    }

    @Override
    public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        switch (this.kind) {
            case 1:
                // Errors on subresources are ignored; only a failed main-frame load releases the
                // worker.
                if (webResourceRequest.isForMainFrame()) {
                    ((ConversationOutboxWorker) this.owner).latch.countDown();
                    return;
                }
                return;
            default:
                super.onReceivedError(webView, webResourceRequest, webResourceError);
                return;
        }
    }

    @Override
    public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
        switch (this.kind) {
            case 1:
                ((ConversationOutboxWorker) this.owner).latch.countDown();
                // Returning true tells the WebView the renderer's exit was handled, so the app
                // process is not killed with it.
                return true;
            default:
                return super.onRenderProcessGone(webView, renderProcessGoneDetail);
        }
    }

    /**
     * Outbox callback URLs release the worker; any other URL may only load when it has the
     * base URL's scheme, host and port.
     */
    public boolean overrideUrl(String str) {
        // 18 is the length of the prefix, compared without regard to case.
        if (str != null && str.regionMatches(true, 0, "rensania://outbox/", 0, 18)) {
            ConversationOutboxWorker conversationOutboxWorker = (ConversationOutboxWorker) this.owner;
            try {
                // A state with pending still above zero is consumed without releasing the latch,
                // so the worker keeps waiting for a later callback.
                if (OutboxState.parse(str).pending == 0) {
                    conversationOutboxWorker.delivered = true;
                    conversationOutboxWorker.latch.countDown();
                }
                return true;
            } catch (IllegalArgumentException unused) {
                // An unparsable callback releases the worker without setting delivered.
                conversationOutboxWorker.latch.countDown();
                return true;
            }
        }
        String baseUrl = (String) this.target;
        Pattern pattern = Origins.LAN_ORIGIN_PATTERN;
        boolean sameOrigin = false;
        try {
            URI uri = new URI(str);
            URI baseUri = new URI(Origins.canonicalOrigin(baseUrl));
            // Scheme and host are compared ignoring case, and ports through Origins.effectivePort.
            // A malformed URL throws into the empty catch, and then the URL counts as another
            // origin.
            if (baseUri.getScheme().equalsIgnoreCase(uri.getScheme()) && baseUri.getHost().equalsIgnoreCase(uri.getHost()) && Origins.effectivePort(baseUri) == Origins.effectivePort(uri)) {
                sameOrigin = true;
            }
        } catch (Exception unused) {
        }
        // Returning true blocks the load, so only same-origin URLs stay in the WebView.
        return !sameOrigin;
    }
}
