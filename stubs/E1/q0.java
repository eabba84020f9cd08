// Stand-in for webview_flutter_android's WebViewProxyApi.WebViewPlatformView (not served here):
// the WebView Dart creates. Its WebChromeClient (a PopupChromeClient) hands popup navigations to
// its current WebViewClient.
package E1;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.channel.PopupChromeClient;

public class q0 extends WebView {
    private WebViewClient currentWebViewClient;
    private PopupChromeClient currentWebChromeClient;

    public q0(Context context) {
        super(context);
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        super.setWebViewClient(client);
        currentWebViewClient = client;
        if (currentWebChromeClient != null) {
            currentWebChromeClient.setWebViewClient(client);
        }
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        super.setWebChromeClient(client);
        currentWebChromeClient = (PopupChromeClient) client;
        if (client != null) {
            currentWebChromeClient.setWebViewClient(currentWebViewClient);
        }
    }
}
