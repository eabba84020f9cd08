// Stand-in for Play services' Api descriptor (not served here; R8 name).
package b0;

public final class c_2 {
    public final String name;
    public final E0.b_2 clientBuilder;
    public final P0.q_2 clientKey;

    public c_2(String name, E0.b_2 clientBuilder, P0.q_2 clientKey) {
        this.name = name;
        this.clientBuilder = clientBuilder;
        this.clientKey = clientKey;
    }
}
