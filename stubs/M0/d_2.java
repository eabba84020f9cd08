// Stand-in for Play services' telemetry Features (not served here; R8 name).
package M0;

public final class d_2 {
    public static final z0.c_2 a = new z0.c_2("CLIENT_TELEMETRY", 1L);
    public static final z0.c_2[] b = {a};
}
