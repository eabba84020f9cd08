// Stand-in for androidx.webkit's JavaScriptReplyProxyImpl (not served here, R8-renamed in this app):
// answers the page's JS object.
package plugin.bridge;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;

/**
 * Unlike androidx.webkit's JavaScriptReplyProxyImpl, this stub only holds the boundary and has no
 * postMessage.
 */
public final class ReplyProxy {
    public final JsReplyProxyBoundaryInterface boundary;

    public ReplyProxy(JsReplyProxyBoundaryInterface boundary) {
        this.boundary = boundary;
    }
}
