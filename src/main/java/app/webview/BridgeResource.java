/*
 * Closable wrapper with two modes chosen by constructor: kind 0 owns a LanRouteClient, and kind 1
 * owns a SelectionQuoteController that is created only on API 28 and up and is null below. close
 * dispatches on kind to release whichever delegate it holds. startNetworkMonitoring works only in
 * kind 0: it registers a Wi-Fi network callback at most once, then starts a repeating connect task
 * and an immediate connection attempt.
 */
package app.webview;

import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import app.lan.LanConnector;
import app.lan.LanRouteClient;
import app.lan.LanMonitor;
import app.lan.SessionRunnable;

import java.util.concurrent.TimeUnit;

public final class BridgeResource implements AutoCloseable {
    public final int kind;
    public final AutoCloseable delegate;

    public BridgeResource() {
        this.kind = 1;
        this.delegate = Build.VERSION.SDK_INT >= 28 ? new SelectionQuoteController() : null;
    }

    @Override
    public void close() {
        switch (kind) {
            case 0:
                ((LanRouteClient) delegate).close();
                return;
            default:
                // Any kind other than 0 is treated as the selection-quote mode; below API 28 the
                // delegate is null, so nothing is closed.
                if (Build.VERSION.SDK_INT < 28) {
                    return;
                }
                SelectionQuoteController local = (SelectionQuoteController) this.delegate;
                if (local != null) {
                    local.close();
                }
                return;
        }
    }

    public BridgeResource(LanRouteClient delegate) {
        this.kind = 0;
        this.delegate = delegate;
    }

    public void startNetworkMonitoring() {
        // Valid only for kind 0 instances; on kind 1 this cast throws ClassCastException.
        LanRouteClient client = ((LanRouteClient) delegate);
        LanConnector connector = client.core;
        try {
            LanMonitor monitor = connector.lanMonitor;
            if (monitor != null) {
                synchronized (monitor) {
                    // Checking and setting registered inside the monitor's lock makes the callback
                    // registration happen at most once per monitor, even with concurrent callers.
                    if (!monitor.registered) {
                        monitor.registered = true;
                        NetworkRequest request = new NetworkRequest.Builder()
                            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                            .build();
                        monitor.connectivityManager.registerNetworkCallback(request, monitor.callback);
                    }
                }
            }
        } catch (RuntimeException ex) {
            // A failed registration is only reported, and the code falls through to the timer
            // below, which keeps retrying anyway.
            connector.sink.setConnectionStatus("系统网络监听不可用，将定时重试局域网", 3);
        }
        int interval = 15;
        // First run after 15 seconds, then 15 seconds after each run ends; requestConnect below
        // covers the first attempt without waiting.
        connector.scheduler.scheduleWithFixedDelay(new SessionRunnable(connector, 0), interval, interval, TimeUnit.SECONDS);
        connector.requestConnect();
    }
}
