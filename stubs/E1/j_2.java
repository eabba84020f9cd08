// Stand-in for webview_flutter_android (not served here): the pigeon_newInstance callback lambda,
// which captures the instance (d) sent to Dart.
package E1;

public final class j_2 {
    public final Object d;

    public j_2(Object instance) {
        this.d = instance;
    }
}
