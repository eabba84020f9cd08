/*
 * Adapter whose single target field holds a different object depending on use: a RouteOwnerToken
 * for the two LanEndpointListener callbacks, a MethodChannel.Result for sendPairingResult, or a
 * MainActivity from the second constructor. The route callbacks turn numeric status and route
 * codes into lowercase names and pass them, with the token's session id, to
 * RouteOwner.dispatchIfCurrent. Each method casts target, so calling one on a target of another
 * type throws ClassCastException.
 */
package app.webview;

import app.lan.LanEndpointListener;

import com.rensania.app.rensania_mobile.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.util.Locale;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

public final class ConnectionEventForwarder implements LanEndpointListener {
    public final Object target;

    public ConnectionEventForwarder(Object target) {
        this.target = target;
    }

    @Override
    public void onRouteStatus(String detail, int status) {
        Intrinsics.checkNotNullParameter(detail, "detail");
        RouteOwnerToken local = (RouteOwnerToken) this.target;
        String name;
        // Status codes 1 to 10 map to names; any other value reaches throw null, which throws
        // NullPointerException. For example, 5 becomes "connected_lan".
        switch (status) {
            case 1:
                name = "UNPAIRED";
                break;
            case 3:
                name = "DISCOVERING";
                break;
            case 4:
                name = "AUTHENTICATING_LAN";
                break;
            case 5:
                name = "CONNECTED_LAN";
                break;
            case 6:
                name = "CONNECTED_GATEWAY";
                break;
            case 2:
                name = "PAIRING";
                break;
            case 7:
                name = "OFFLINE";
                break;
            case 8:
                name = "KEY_INVALID";
                break;
            case 9:
                name = "AUTHENTICATION_FAILED";
                break;
            case 10:
                name = "INCOMPATIBLE";
                break;
            default:
                throw null;
        }
        // Lowercasing with Locale.ROOT keeps the result independent of the device locale, such as
        // one with a Turkish dotless i.
        Locale locale = Locale.ROOT;
        Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
        String statusName = name.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(statusName, "toLowerCase(...)");
        RouteOwner.dispatchIfCurrent(local.owner, local.token, new RouteStatusEvent(local.sessionId, statusName, detail));
    }

    @Override
    public void onRouteReady(String origin, int route) {
        Intrinsics.checkNotNullParameter(origin, "origin");
        RouteOwnerToken local = (RouteOwnerToken) this.target;
        String name;
        // Route 1 becomes "lan" and 2 becomes "gateway"; other values throw NullPointerException
        // through throw null.
        switch (route) {
            case 1:
                name = "LAN";
                break;
            case 2:
                name = "GATEWAY";
                break;
            default:
                throw null;
        }
        Locale locale = Locale.ROOT;
        Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
        String routeName = name.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(routeName, "toLowerCase(...)");
        RouteOwner.dispatchIfCurrent(local.owner, local.token, new RouteReadyEvent(local.sessionId, origin, routeName));
    }

    public ConnectionEventForwarder(MainActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        this.target = activity;
    }

    public void sendPairingResult(boolean paired, boolean cancelled) {
        // Answers a pending method call with a map of the two flags, for example {paired=true,
        // cancelled=false}.
        MethodChannel.Result reply = (MethodChannel.Result) this.target;
        Pair[] pairArray = new Pair[2];
        pairArray[0] = new Pair("paired", paired);
        pairArray[1] = new Pair("cancelled", cancelled);
        reply.success(kotlin.collections.MapsKt.mapOf(pairArray));
    }
}
