// Stand-in for webview_flutter_android (not served here): the reply decoder (= E1.E_2) of the
// WebViewClient calls to Dart; kind 25 onReceivedClientCertRequest, 26 requestLoading.
package app.channel;

public final class ChannelReply extends E1.E_2 {
    public ChannelReply(int kind, SuccessCallback callback) {
        super(callback, kind == 25 ? "WebViewClient.onReceivedClientCertRequest" : "WebViewClient.requestLoading");
    }
}
