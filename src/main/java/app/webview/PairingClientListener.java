/*
 * No-op LanEndpointListener; both callbacks ignore their arguments.
 */
package app.webview;

import app.lan.LanEndpointListener;

/**
 * Listener of a pairing's own LAN client: the pairing reports through its TaskCallback, so the
 * client's status and route events are dropped.
 */
public final class PairingClientListener implements LanEndpointListener {
    /**
     * With both callbacks empty, the client's route status and readiness reach no listener.
     */
    @Override
    public void onRouteStatus(String detail, int status) {
    }

    @Override
    public void onRouteReady(String origin, int route) {
    }
}
