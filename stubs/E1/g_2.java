// Stand-in for webview_flutter_android (not served here): the reply decoder of
// PigeonInternalInstanceManager.removeStrongReference sent to Dart (see E_2).
package E1;

public final class g_2 extends E_2 {
    public g_2(int kind, l_2 callback) {
        super(callback, "PigeonInternalInstanceManager.removeStrongReference");
    }
}
