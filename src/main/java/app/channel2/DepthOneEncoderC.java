/*
 * A stateless MessageHandler singleton whose onMessage throws the error Errors.errorFor returns
 * for the destination. Its static initializer seals one bind on TagAnnotation.class that wraps
 * nest level 2 around a second bind of TagValue 1.
 */
package app.channel2;

import static app.common.NotifyCodes.bind;
import static app.common.NotifyCodes.nest;
import static app.common.NotifyCodes.seal;

import app.errors.Errors;
import app.messaging.MessageHandler;

public final class DepthOneEncoderC implements MessageHandler {
    public static final DepthOneEncoderC INSTANCE = new DepthOneEncoderC();

    static {
        Class<TagAnnotation> cls0 = TagAnnotation.class;
        // Runs once at class load, after INSTANCE is built. TagValue 1 is wrapped by nest level 2.
        seal(bind(TagAnnotation.class, nest(bind(cls0, new TagValue(1)), 2)));
    }

    /**
     * Always throws; the message is ignored.
     */
    @Override
    public final void onMessage(Object destination, Object message) {
        throw Errors.errorFor(destination);
    }
}
