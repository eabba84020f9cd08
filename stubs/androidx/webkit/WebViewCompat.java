// Stand-in for androidx.webkit (not served here): WebViewCompat's web message listeners, with the
// WebView side played here. A listener is kept per WebView and JS object name with its allowed
// origins; postMessage does what the page's `<jsObjectName>.postMessage(text)` would: it hands the
// message, through the boundary interfaces, to the listener. The library's WebMessageListenerAdapter
// is in this app as plugin.bridge.ChannelHandler's onPostMessage role, so the listener given here is
// that boundary listener.
package androidx.webkit;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;

public class WebViewCompat {
    private static final Map<WebView, Map<String, Registration>> registrations = new WeakHashMap<>();

    private static final class Registration {
        final Set<String> allowedOriginRules;
        final WebMessageListenerBoundaryInterface listener;
        Object replyPeer;

        Registration(Set<String> allowedOriginRules, WebMessageListenerBoundaryInterface listener) {
            this.allowedOriginRules = new HashSet<>(allowedOriginRules);
            this.listener = listener;
        }
    }

    public static void addWebMessageListener(WebView webView, String jsObjectName, Set<String> allowedOriginRules,
            WebMessageListenerBoundaryInterface listener) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
        }
        synchronized (registrations) {
            Map<String, Registration> byName = registrations.computeIfAbsent(webView, view -> new HashMap<>());
            // As in the WebView, a JS object name can be taken only once.
            if (byName.containsKey(jsObjectName)) {
                throw new IllegalArgumentException(jsObjectName + " is already added.");
            }
            byName.put(jsObjectName, new Registration(allowedOriginRules, listener));
        }
    }

    public static void removeWebMessageListener(WebView webView, String jsObjectName) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
        }
        synchronized (registrations) {
            Map<String, Registration> byName = registrations.get(webView);
            if (byName != null) {
                byName.remove(jsObjectName);
            }
        }
    }

    /**
     * The page side: a frame of origin {@code sourceOrigin} calls {@code jsObjectName.postMessage(message)}.
     * The object exists only for allowed origins ("*" allows all); returns whether a listener got it.
     */
    public static boolean postMessage(WebView webView, String jsObjectName, String message, Uri sourceOrigin,
            boolean isMainFrame) {
        Registration registration;
        synchronized (registrations) {
            Map<String, Registration> byName = registrations.get(webView);
            registration = byName == null ? null : byName.get(jsObjectName);
        }
        String origin = sourceOrigin.getScheme() + "://" + sourceOrigin.getEncodedAuthority();
        if (registration == null || !(registration.allowedOriginRules.contains("*")
                || registration.allowedOriginRules.contains(origin))) {
            return false;
        }
        InvocationHandler payload = (proxy, method, args) -> {
            switch (method.getName()) {
                case "getType":
                    return 0;
                case "getAsString":
                    return message;
                default:
                    throw new IllegalStateException("Wrong data accessor type");
            }
        };
        InvocationHandler webMessage = (proxy, method, args) -> {
            switch (method.getName()) {
                case "getData":
                    return message;
                case "getMessagePayload":
                    return payload;
                case "getPorts":
                    return new InvocationHandler[0];
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        };
        InvocationHandler replyProxy = (proxy, method, args) -> {
            if (!method.getName().equals("getOrCreatePeer")) {
                throw new UnsupportedOperationException(method.getName());
            }
            // One peer per reply proxy, made on first use.
            synchronized (registration) {
                if (registration.replyPeer == null) {
                    registration.replyPeer = ((Callable<?>) args[0]).call();
                }
                return registration.replyPeer;
            }
        };
        // The listener runs synchronously on the calling thread, whereas the WebView calls it on
        // the UI thread.
        registration.listener.onPostMessage(webView, webMessage, sourceOrigin, isMainFrame, replyProxy);
        return true;
    }
}
