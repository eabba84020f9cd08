// Stand-in for Play services' RemoteCall (not served here).
package app.transport;

import android.os.RemoteException;

public interface TransportCallback {
    void accept(Object client, Object taskSource) throws RemoteException;
}
