// Stand-in for androidx.concurrent's SafeFuture (R8 name): concurrent-futures is served, but SafeFuture is private there.
package i;

import java.util.concurrent.Future;

public final class l_2 {
    /** The delegate future. */
    public final Future d;

    public l_2(Future delegate) {
        // Only holds the delegate; androidx's SafeFuture also implements ListenableFuture by
        // forwarding to it.
        this.d = delegate;
    }
}
