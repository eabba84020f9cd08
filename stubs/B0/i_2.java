// Stand-in for Play services' TaskApiCall.Builder (not served here; R8 name).
package B0;

public final class i_2 {
    public z0.c_2[] a;
    public boolean b;
    public int c;
    public Object d;

    /** build */
    public i_2 a() {
        if (d == null) {
            throw new IllegalArgumentException("execute parameter required");
        }
        // Returns itself, not a TaskApiCall.
        return this;
    }
}
