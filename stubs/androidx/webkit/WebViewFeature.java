// Stand-in for androidx.webkit (not served here): the WebView features that the stand-in WebView
// side in WebViewCompat implements.
package androidx.webkit;

public class WebViewFeature {
    public static final String WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER";
    public static final String WEB_MESSAGE_ARRAY_BUFFER = "WEB_MESSAGE_ARRAY_BUFFER";

    public static boolean isFeatureSupported(String feature) {
        // The answer is fixed here, where androidx.webkit asks the installed WebView.
        return WEB_MESSAGE_LISTENER.equals(feature) || WEB_MESSAGE_ARRAY_BUFFER.equals(feature);
    }
}
