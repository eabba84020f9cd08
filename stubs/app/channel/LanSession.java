// Stand-in for webview_flutter_android's WebViewClientProxyApi (not served here) under the name the
// WebViewClient callbacks use: registrar is the plugin's registrar (E1.U_2).
package app.channel;

public final class LanSession {
    public final ApiRegistrar registrar;

    public LanSession(ApiRegistrar registrar) {
        this.registrar = registrar;
    }
}
