package app.channel;

import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Opens popup windows whose navigations are handed to {@link #webViewClient}. */
public class PopupChromeClient extends WebChromeClient {
    public WebViewClient webViewClient;

    /** Sets the client that popup windows' navigations are handed to (the WebView's own client). */
    public void setWebViewClient(WebViewClient webViewClient) {
        this.webViewClient = webViewClient;
    }

    @Override
    public final boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        WebView popupView = new WebView(webView.getContext());
        // Without a client there is nothing to route popup navigations to, so no window is opened.
        if (this.webViewClient == null) {
            return false;
        }
        // The popup's client forwards each navigation to the parent webView.
        popupView.setWebViewClient(new OutboxWebViewClient(this, webView));
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(popupView);
        // This must follow setWebView so the receiver gets the popup already attached.
        resultMsg.sendToTarget();
        return true;
    }
}
