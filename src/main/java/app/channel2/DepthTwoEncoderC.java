/*
 * A stateless MessageHandler singleton whose onMessage throws the error that Errors.errorFor
 * builds for the destination. Its static initializer seals three bind calls on
 * TagAnnotation.class, with nest levels 2 and 3 between them, around TagValue 1.
 */
package app.channel2;

import static app.common.NotifyCodes.bind;
import static app.common.NotifyCodes.nest;
import static app.common.NotifyCodes.seal;

import app.errors.Errors;
import app.messaging.MessageHandler;

public final class DepthTwoEncoderC implements MessageHandler {
    public static final DepthTwoEncoderC INSTANCE = new DepthTwoEncoderC();

    static {
        // cls0 and cls1 are the same Class object as the outer bind's argument.
        Class<TagAnnotation> cls0 = TagAnnotation.class;
        Class<TagAnnotation> cls1 = TagAnnotation.class;
        // Runs once at class load, after INSTANCE is built. TagValue 1 is innermost, and nest
        // levels 2 and 3 wrap it.
        seal(bind(TagAnnotation.class, nest(bind(cls0, nest(bind(cls1, new TagValue(1)), 2)), 3)));
    }

    /**
     * Always throws; the message is never read.
     */
    @Override
    public final void onMessage(Object destination, Object message) {
        throw Errors.errorFor(destination);
    }
}
