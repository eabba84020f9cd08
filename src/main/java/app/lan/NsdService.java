/*
 * Plain value holder for one matched NSD service, built by NsdDiscovery from a resolved host and
 * port.
 */
package app.lan;

import java.util.List;

/** One resolved NSD service of the paired A: its addresses and port. */
public final class NsdService {
    public final List<String> addresses;
    public final int port;

    public NsdService(List<String> addresses, int port) {
        this.addresses = addresses;
        this.port = port;
    }
}
