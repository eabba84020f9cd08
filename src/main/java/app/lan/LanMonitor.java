package app.lan;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

/**
 * Wi-Fi watch of one LanConnector: BridgeResource.startNetworkMonitoring registers callback once
 * (registered); each Wi-Fi network that comes up runs onChange. close() unregisters it.
 */
public final class LanMonitor {
    public final ConnectivityManager connectivityManager;
    public final ConnectivityManager.NetworkCallback callback;
    public boolean registered;

    public LanMonitor(Context context, Runnable onChange) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) throw new IllegalStateException("ConnectivityManager unavailable");
        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                onChange.run();
            }
        };
    }

    public void close() {
        synchronized (this) {
            if (!registered) return;
            registered = false;
        }
        try {
            connectivityManager.unregisterNetworkCallback(callback);
        } catch (RuntimeException ignored) {
            // It was never registered with the system.
        }
    }
}
