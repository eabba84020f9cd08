/*
 * Routes Flutter method calls for the screenshot bridge to the ScreenshotController: attach,
 * detach and navigate go to startSession, endSession and handleNavigation, and any other name gets
 * notImplemented. Once the controller is closed every call is refused, and runScript forwards
 * JavaScript back to Flutter only while a session id is held.
 */
package app.webview;

import java.util.Objects;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import app.lan.ScreenshotController;
import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class ScreenshotBridgeHandler implements MethodChannel.MethodCallHandler {
    public final ScreenshotController controller;

    public ScreenshotBridgeHandler(ScreenshotController controller) {
        this.controller = controller;
    }

    public void runScript(String script) {
        Objects.requireNonNull(script);
        ScreenshotController controller = this.controller;
        // The controller's state is read as the active session id; null means no session, so the
        // script is dropped.
        Long activeSessionId = (Long) controller.state;
        if (activeSessionId != null && !controller.closed) {
            ((MethodChannel) controller.host).invokeMethod(  "javascript", MapsKt.mapOf(
                                                                      new Pair("sessionId", activeSessionId),
                                                                      new Pair("script", script) ), null);
        }
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result reply) {
        ScreenshotController controller = this.controller;
        if (controller.closed) {
            reply.error("bridge_closed", "最近截图服务已关闭。", null);
            return;
        }
        try {
            String command = call.method;
            if (command != null) {
                int hash = command.hashCode();
                // Each branch compares the method name's hash first and then confirms with equals,
                // so a name with a colliding hash still falls through to notImplemented.
                if (hash != -1407259067) {
                    if (hash != -1335224429) {
                        if (hash == 2102494577 && command.equals( "navigate")) {
                            controller.handleNavigation(call, reply);
                            return;
                        }
                    } else if (command.equals( "detach")) {
                        controller.endSession(call, reply);
                        return;
                    }
                } else if (command.equals( "attach")) {
                    controller.startSession(call, reply);
                    return;
                }
            }
            reply.notImplemented();
        } catch (BridgeException e) {
            // Validation failures keep their own code and message; any other exception becomes the
            // generic screenshot_operation_failed error.
            reply.error(e.code, e.message, null);
        } catch (Exception e) {
            reply.error("screenshot_operation_failed", "最近截图操作失败。", null);
        }
    }
}
