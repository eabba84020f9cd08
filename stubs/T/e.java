// Stand-in for androidx.work's Processor (not served here; R8 name).
package T;

import java.util.ArrayList;

public abstract class e {
    public static final String l = androidx.work.Logger.tagWithPrefix("Processor");
    /** Execution listeners (T.b_2). */
    public final ArrayList j = new ArrayList();
    public final Object k = new Object();

    /** getWorkerWrapperUnsafe */
    public abstract Object c(String workSpecId);

    /** cleanUpWorkerUnsafe */
    public abstract Object b(String workSpecId);

    /** startWork */
    public abstract boolean f(j_2 token, S.l_2 runtimeExtras);
}
