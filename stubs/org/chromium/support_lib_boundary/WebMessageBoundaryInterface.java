// Stand-in for androidx.webkit's boundary interfaces (not served here): a web message as the WebView
// hands it over (androidx.webkit.WebViewCompat here plays the WebView side).
package org.chromium.support_lib_boundary;

import java.lang.reflect.InvocationHandler;

public interface WebMessageBoundaryInterface {
    String getData();

    InvocationHandler getMessagePayload();

    InvocationHandler[] getPorts();
}
