/*
 * Method-channel entry point for LAN route commands, dispatching on the method name to the
 * RouteController's route owner, pairing coordinator and profile helpers. Unknown or null method
 * names get notImplemented. Once the controller is closed, every call fails with bridge_closed. A
 * thrown BridgeException keeps its own code, while any other exception becomes
 * route_operation_failed.
 */
package app.webview;

import android.os.Build;

import app.channel2.SetHelpers;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import app.lan.LanRouteClient;
import io.flutter.plugin.common.MethodCall;
import app.channel2.ValidatedCallParser0;

import com.rensania.app.rensania_mobile.MainActivity;

public final class WebBridgeHandler implements MethodCallHandler {
    public final RouteController controller;

    public WebBridgeHandler(RouteController controller) {
        this.controller = controller;
    }

    @Override
    public void onMethodCall(MethodCall call, io.flutter.plugin.common.MethodChannel.Result reply) {
        RouteOwner local = controller.routeOwner;
        // Checked before any argument parsing, so a closed bridge rejects even malformed calls
        // with the same error.
        if (controller.closed) {
            reply.error("bridge_closed", "连接服务已关闭。", null);
            return;
        }
        try {
            String method = call.method;
            if (method != null) {
                switch (method) {
                    case "stop": {
                        // stop and retry take only a session id and reply with whatever
                        // closeSession or keepAlive returns.
                        ArgumentReader args = ValidatedCallParser0.parseCall(call);
                        reply.success(local.closeSession(args.requireSessionId()));
                        return;
                    }
                    case "retry": {
                        ArgumentReader args = ValidatedCallParser0.parseCall(call);
                        reply.success(local.keepAlive(args.requireSessionId()));
                        return;
                    }
                    case "start": {
                        // Arguments are checked against the key set profileId, gatewayOrigin and
                        // sessionId.
                        ArgumentReader args = app.channel2.ValidatedCallParser1.parseCall(call, SetHelpers.setOf("profileId", "gatewayOrigin", "sessionId"));
                        String profileId = bridge.BridgeArguments.normalizeProfileId(args.requireString("profileId"));
                        String gatewayOrigin = args.requireGatewayOrigin();
                        long sessionId = args.requireSessionId();
                        // The session is opened before the permission check, and
                        // requestPermissions is asynchronous, so start replies null without
                        // waiting for the user's answer.
                        local.open(sessionId, profileId, gatewayOrigin);
                        PairingCoordinator coordinator = controller.pairingCoordinator;
                        MainActivity activity = coordinator.activity;
                        // Ask once for local network access when this profile has a stored LAN endpoint.
                        if (coordinator.preferences.contains("lan_endpoint_v1.profile.".concat(LanRouteClient.encode(LanRouteClient.encode(profileId))))
                                && Build.VERSION.SDK_INT >= 37
                                && activity.checkSelfPermission("android.permission.ACCESS_LOCAL_NETWORK") != 0
                                && !coordinator.permissionRequested) {
                            // The flag is set before requesting, so later starts never prompt
                            // again, even if this prompt is dismissed. The check applies only on
                            // API 37 and up, where ACCESS_LOCAL_NETWORK exists.
                            coordinator.permissionRequested = true;
                            activity.requestPermissions(new String[]{"android.permission.ACCESS_LOCAL_NETWORK"}, 5104);
                        }
                        reply.success(null);
                        return;
                    }
                    case "scanAndPair": {
                        // These three pass the reply on to the controller and send nothing here.
                        controller.startPairing(call, reply);
                        return;
                    }
                    case "reconcileProfiles": {
                        controller.retainProfiles(call, reply);
                        return;
                    }
                    case "clearPairing": {
                        controller.disconnect(call, reply);
                        return;
                    }
                }
            }
            reply.notImplemented();
        } catch (BridgeException error) {
            reply.error(error.code, error.message, null);
        } catch (Exception exception) {
            // Null or blank messages fall back to the exception's simple class name: a
            // NullPointerException with no message, or an IllegalStateException whose message is "
            // ", is reported as its class name.
            String message = exception.getMessage();
            if (message == null) {
                message = exception.getClass().getSimpleName();
            } else if (kotlin.text.StringsKt.isBlank(message)) {
                message = null;
            }
            if (message == null) {
                message = exception.getClass().getSimpleName();
            }
            reply.error("route_operation_failed", message, null);
        }
    }
}
