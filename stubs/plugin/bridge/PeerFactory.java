// Stand-in for androidx.webkit's peer-creating lambda (not served here, R8-merged in this app):
// kind 0 makes the ReplyProxy peer of a JS reply proxy.
package plugin.bridge;

import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;

public final class PeerFactory implements Callable<Object> {
    public final int kind;
    public final Object target;

    public PeerFactory(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public Object call() {
        return new ReplyProxy((JsReplyProxyBoundaryInterface) target);
    }
}
