/*
 * A stateless MessageHandler singleton whose onMessage always throws the error Errors.errorFor
 * builds for the destination and never reads the message.
 */
package app.channel2;

import static app.common.NotifyCodes.bind;
import static app.common.NotifyCodes.nest;
import static app.common.NotifyCodes.seal;

import app.errors.Errors;
import app.messaging.MessageHandler;

public final class DepthTwoEncoderG implements MessageHandler {
    public static final DepthTwoEncoderG INSTANCE = new DepthTwoEncoderG();

    static {
        Class<TagAnnotation> cls0 = TagAnnotation.class;
        Class<TagAnnotation> cls1 = TagAnnotation.class;
        // This runs once at class load: TagValue 1 sits innermost, nest levels 2 and 3 wrap it,
        // and every bind gets TagAnnotation.class.
        seal(bind(TagAnnotation.class, nest(bind(cls0, nest(bind(cls1, new TagValue(1)), 2)), 3)));
    }

    @Override
    public final void onMessage(Object destination, Object message) {
        throw Errors.errorFor(destination);
    }
}
