// Stand-in for ML Kit's barcode value holder (not served here; R8 name): e = the raw value.
package O0;

public final class f6 {
    public final String e;

    public f6(String rawValue) {
        this.e = rawValue;
    }
}
