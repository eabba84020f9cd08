// Stand-in for ML Kit's LazyInstanceMap (not served here; R8 name): a creates the instance for a key.
package h1;

public abstract class e {
    public final int kind;

    public e(int kind) {
        this.kind = kind;
    }

    /** create */
    public abstract Object a(Object key);
}
