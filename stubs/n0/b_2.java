// Stand-in for datatransport's TransportContext (not served here; R8 name).
package n0;

public final class b_2 {
    /** backendName */
    public final String a;
    /** priority */
    public final Object c;

    public b_2(String backendName, Object priority) {
        this.a = backendName;
        this.c = priority;
    }
}
