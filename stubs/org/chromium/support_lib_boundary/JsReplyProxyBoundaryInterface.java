// Stand-in for androidx.webkit's boundary interfaces (not served here): the channel back to the
// page's JS object.
package org.chromium.support_lib_boundary;

public interface JsReplyProxyBoundaryInterface extends IsomorphicObjectBoundaryInterface {
}
