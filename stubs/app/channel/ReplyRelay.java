// Stand-in for webview_flutter_android (not served here): the reply decoder (= E1.E_2) of
// WebViewClient.doUpdateVisitedHistory (kind 4).
package app.channel;

public final class ReplyRelay extends E1.E_2 {
    public ReplyRelay(int kind, SuccessCallback callback) {
        super(callback, "WebViewClient.doUpdateVisitedHistory");
    }
}
