// Stand-in for datatransport's TransportFactory (not served here; R8 name); no transport backend is available here.
package b0;

public abstract class m_2 {
    /** getTransport(encoding, transformer) */
    public abstract Object e(k0.b_2 encoding, Object transformer);
}
