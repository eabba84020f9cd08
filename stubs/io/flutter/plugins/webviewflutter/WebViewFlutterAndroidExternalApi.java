// Stand-in for webview_flutter_android's WebViewFlutterAndroidExternalApi (not served here): the
// WebView Dart created under an identifier on an engine's plugin.
package io.flutter.plugins.webviewflutter;

import android.webkit.WebView;

import io.flutter.embedding.engine.FlutterEngine;

public interface WebViewFlutterAndroidExternalApi {
    /** The WebView with this identifier on the engine's webview plugin, or null. */
    static WebView getWebView(FlutterEngine engine, long identifier) {
        E1.U_2 plugin = engine.getPlugin(E1.U_2.class);
        Object instance = plugin == null ? null : ((E1.e) plugin.e).e(identifier);
        return instance instanceof WebView ? (WebView) instance : null;
    }
}
