// Stand-in for androidx.work's WorkLauncherImpl (not served here; R8 name).
package b0;

public final class e {
    /** The Processor (T.e). */
    public final Object c;

    public e(Object processor) {
        this.c = processor;
    }
}
