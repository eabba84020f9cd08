// Stand-in for Play services' Api.AbstractClientBuilder (not served here; R8 name); only constructed.
package E0;

public final class b_2 {
    public final int kind;

    public b_2(int kind) {
        this.kind = kind;
    }
}
