// Stand-in for ML Kit's Barcode (not served here; R8 name): a.d holds the value holder O0.f6.
package j1;

public final class a_2 {
    public static final class Source {
        public final Object d;

        Source(Object value) {
            this.d = value;
        }
    }

    public final Source a;

    public a_2(String rawValue) {
        this.a = new Source(new O0.f6(rawValue));
    }
}
