// Stand-in for a Play services RemoteCall lambda (not served here; R8 name).
package A1;

public final class b_2 {
    public final int kind;
    public final Object value;

    public b_2(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }
}
