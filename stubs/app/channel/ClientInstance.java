// Stand-in for webview_flutter_android's WebViewClientProxyApi.WebViewClientImpl (not served
// here): the WebViewClient Dart creates. Its callbacks go to Dart on the main thread through
// CallbackRunnable (0 client certificate request, 1 requestLoading) and DoUpdateVisitedHistoryRunnable.
package app.channel;

import android.webkit.ClientCertRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ClientInstance extends WebViewClient {
    public final LanSession api;

    public ClientInstance(LanSession api) {
        this.api = api;
    }

    /** Dart decides; the page's own navigation goes on (returnValueForShouldOverrideUrlLoading stays false). */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        ((E1.U_2) api.registrar).c(new CallbackRunnable(this, view, request, 1));
        // Always false in this stub; webview_flutter_android returns the value Dart set for
        // shouldOverrideUrlLoading.
        return false;
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        ((E1.U_2) api.registrar).c(new DoUpdateVisitedHistoryRunnable(this, view, url, isReload));
    }

    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        ((E1.U_2) api.registrar).c(new CallbackRunnable(this, view, request, 0));
    }
}
