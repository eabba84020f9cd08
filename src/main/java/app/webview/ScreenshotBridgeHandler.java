package app.webview;

import java.util.Objects;

import app.handler.BridgeHandler;
import app.lan.ScreenshotController;
import app.messaging.ConfigStore;
import app.messaging.MessageChannel;
import app.tuple.Pair;
import app.util.JsonMaps;

public final class ScreenshotBridgeHandler implements BridgeHandler {
    public final ScreenshotController controller;

    public ScreenshotBridgeHandler(ScreenshotController controller) {
        this.controller = controller;
    }

    /**
     * Sends only while a session is active and the controller is open; otherwise the script is
     * dropped without notice.
     */
    public void runScript(String name) {
        Objects.requireNonNull(name);
        ScreenshotController controller = this.controller;
        Long activeSessionId = (Long) controller.activeSessionId;
        if (activeSessionId != null && !controller.closed) {
            ((MessageChannel) controller.channel).send(  "javascript", JsonMaps.of(
                                                                      new Pair("sessionId", activeSessionId),
                                                                      new Pair("script", name) ), null);
        }
    }

    @Override
    public void handleMessage(ConfigStore config, Reply reply) {
        ScreenshotController controller = this.controller;
        // A closed controller answers bridge_closed before the command is read.
        if (controller.closed) {
            reply.error("bridge_closed", "最近截图服务已关闭。", null);
            return;
        }
        try {
            String command = (String) config.command;
            if (command != null) {
                // Each hash test is paired with an equals on the command name, so a hash match
                // alone never dispatches. A null or unknown command gets notSupported.
                int hash = command.hashCode();
                if (hash != -1407259067) {
                    if (hash != -1335224429) {
                        if (hash == 2102494577 && command.equals( "navigate")) {
                            controller.handleNavigation(config, reply);
                            return;
                        }
                    } else if (command.equals( "detach")) {
                        controller.endSession(config, reply);
                        return;
                    }
                } else if (command.equals( "attach")) {
                    controller.startSession(config, reply);
                    return;
                }
            }
            reply.notSupported();
        } catch (BridgeException e) {
            reply.error(e.code, e.message, null);
        } catch (Exception e) {
            reply.error("screenshot_operation_failed", "最近截图操作失败。", null);
        }
    }
}
