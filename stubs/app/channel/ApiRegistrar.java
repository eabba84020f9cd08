// Stand-in for webview_flutter_android's ProxyApiRegistrar (not served here) under the names the
// WebViewClient callbacks use; E1.U_2 is the registrar.
package app.channel;

public abstract class ApiRegistrar implements CodecSource {
    /** a BinaryMessenger */
    public final Object binaryMessenger;
    /** an E1.e */
    public final Object instanceManager;

    protected ApiRegistrar(Object binaryMessenger, Object instanceManager) {
        this.binaryMessenger = binaryMessenger;
        this.instanceManager = instanceManager;
    }
}
