// Stand-in for androidx.webkit's boundary interfaces (not served here): a WebView object that keeps
// one support-library peer, made by the factory on first use.
package org.chromium.support_lib_boundary;

import java.util.concurrent.Callable;

public interface IsomorphicObjectBoundaryInterface {
    Object getOrCreatePeer(Callable<Object> creationCallable);
}
