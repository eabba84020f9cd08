// Stand-in for datatransport's Encoding (not served here; R8 name).
package k0;

public final class b_2 {
    public final String a;

    public b_2(String name) {
        this.a = name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof b_2 && ((b_2) other).a.equals(a);
    }

    @Override
    public int hashCode() {
        return a.hashCode();
    }
}
