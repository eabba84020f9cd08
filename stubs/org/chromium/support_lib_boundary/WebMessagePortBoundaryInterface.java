// Stand-in for androidx.webkit's boundary interfaces (not served here): a message port. The stand-in
// WebView posts no ports, so no member is called.
package org.chromium.support_lib_boundary;

public interface WebMessagePortBoundaryInterface {
}
