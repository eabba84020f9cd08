// Stand-in for webview_flutter_android (not served here): the no-op `reply -> null` callback (= E1.t_2).
package app.channel;

public final class SuccessCallback extends E1.t_2 {
    public SuccessCallback(int kind) {
        super(kind);
    }
}
