// Stand-in for androidx.webkit's BoundaryInterfaceReflectionUtil (not served here, R8-renamed in
// this app): views an InvocationHandler from the WebView as a boundary interface.
package app.boundary;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

public final class BoundaryCasts {
    private BoundaryCasts() {
    }

    public static <T> T cast(Class<T> boundaryInterface, InvocationHandler handler) {
        if (handler == null) {
            return null;
        }
        return boundaryInterface.cast(Proxy.newProxyInstance(boundaryInterface.getClassLoader(),
                new Class<?>[]{boundaryInterface}, handler));
    }
}
