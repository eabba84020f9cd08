// Stand-in for webview_flutter_android's PigeonFinalizationListener (not served here): d is the
// instance-manager API that WebViewTask kind 0 tells Dart of each collected instance.
package q1;

public final class h_2 {
    public final Object d;

    public h_2(Object instanceManagerApi) {
        this.d = instanceManagerApi;
    }
}
