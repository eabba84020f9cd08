/*
 * Adapts a single Function1 entry point to three unrelated callbacks, chosen by the kind fixed at
 * construction. The target and the invoke argument are cast to the types that kind expects, so a
 * mismatched pair fails with ClassCastException. The scan branch first checks that the scanned
 * text is non-empty. It then confirms its pairing is still the coordinator's current, open one,
 * builds a LanRouteClient and sends the pair request with a device label. Any exception raised
 * while setting up that client or request ends the pairing through completePairing.
 */
package app.channel;

import app.callbacks.TaskCallback;
import app.lan.LanRouteClient;
import kotlin.text.StringsKt;
import app.webview.PairingClientListener;
import app.webview.PairingCoordinator;
import app.webview.PairingScan;
import app.webview.PendingPairing;
import app.webview.RouteController;

import android.os.Build;

/**
 * Kind 0 wraps a result for a callback, kind 1 closes the active route of a profile, and any other kind
 * handles a scanned QR code.
 */
public final class ActionHandler implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final Object target;

    public ActionHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object p) {
        switch (this.kind) {
            case 0: {
                kotlin.jvm.functions.Function1 callback = (kotlin.jvm.functions.Function1) this.target;
                H1.e result = (H1.e) p;
                // Only the c field of the result is passed on, wrapped so the target callback
                // receives a single ResultWrapper value.
                callback.invoke(new ResultWrapper(result.c));
                break;
            }
            case 1: {
                RouteController controller = (RouteController) this.target;
                String message = (String) p;
                controller.routeOwner.closeProfile(message);
                break;
            }
            default: {
                PairingScan request = (PairingScan) this.target;
                // The scanned text is read from nested fields of the argument; a null or empty
                // string sends the request to fail instead of pairing.
                String rawValue = ((O0.f6) ((j1.a_2) p).a.d).e;
                if (rawValue != null && rawValue.length() != 0) {
                    PairingCoordinator coordinator = (PairingCoordinator) request.coordinator;
                    PendingPairing pairing = (PendingPairing) request.pending;
                    // Only the pairing that is still current may proceed
                    if (coordinator.pendingPairing == pairing && !coordinator.closed) {
                        try {
                            // The new client is assigned to pairing.client in the same expression,
                            // so it is attached to the pairing before pair is called.
                            LanRouteClient client = pairing.client = new LanRouteClient(coordinator.activity, coordinator.preferences, pairing.profileId, pairing.gatewayOrigin, new PairingClientListener());
                            // Manufacturer and model are joined by a space and trimmed; an empty
                            // result falls back to "Android", and take keeps at most the first 80
                            // characters, e.g. a 95-character label is cut to 80.
                            String deviceName = StringsKt.trim(Build.MANUFACTURER + " " + Build.MODEL).toString();
                            client.pair(rawValue, StringsKt.take(deviceName.length() == 0 ? "Android" : deviceName, 80), new TaskCallback(coordinator, 3, pairing));
                        } catch (Exception e) {
                            // Both exception cases end the pairing with the "pairing_failed" code;
                            // only the user message differs, with IllegalArgumentException getting
                            // its own text.
                            coordinator.completePairing(pairing, "pairing_failed",
                                    e instanceof IllegalArgumentException
                                    ? "\u5c40\u57df\u7f51\u914d\u5bf9\u7801\u65e0\u6548\u6216\u5df2\u8fc7\u671f\uff0c\u8bf7\u5728 A \u4e0a\u91cd\u65b0\u751f\u6210\u540e\u518d\u8bd5\u3002"
                                    : "\u65e0\u6cd5\u5efa\u7acb\u5c40\u57df\u7f51\u914d\u5bf9\uff0c\u8bf7\u786e\u8ba4\u4e8c\u7ef4\u7801\u672a\u8fc7\u671f\u4e14\u624b\u673a\u4e0e A \u5728\u540c\u4e00\u7f51\u7edc\u3002");
                        }
                    }
                } else {
                    request.fail(new IllegalArgumentException("\u4e8c\u7ef4\u7801\u6ca1\u6709\u53ef\u8bfb\u5185\u5bb9"));
                }
                return kotlin.Unit.INSTANCE;
            }
        }
        return kotlin.Unit.INSTANCE;
    }
}
