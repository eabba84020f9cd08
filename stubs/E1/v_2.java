// Stand-in for webview_flutter_android's JavaScriptChannelProxyApi (not served here): a is the registrar.
package E1;

public final class v_2 {
    public final U_2 a;

    public v_2(U_2 registrar) {
        this.a = registrar;
    }
}
