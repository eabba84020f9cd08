// Stand-in for webview_flutter_android's instance manager (not served here) under the name the
// WebViewClient callbacks use; E1.e is the manager.
package app.channel;

public interface InstanceManager {
    boolean containsInstance(Object instance);
}
