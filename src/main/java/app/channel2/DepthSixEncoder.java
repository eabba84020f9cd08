/*
 * A stateless MessageHandler singleton whose onMessage throws the error that Errors.errorFor
 * builds for the destination. Its static initializer seals a chain of seven bind calls and six
 * nest calls around TagValue 1.
 */
package app.channel2;

import static app.common.NotifyCodes.bind;
import static app.common.NotifyCodes.nest;
import static app.common.NotifyCodes.seal;

import app.errors.Errors;
import app.messaging.MessageHandler;

public final class DepthSixEncoder implements MessageHandler {
    public static final DepthSixEncoder INSTANCE = new DepthSixEncoder();

    static {
        // cls0 through cls5 all refer to one Class object, so the order in which the binds use
        // them does not matter.
        Class<TagAnnotation> cls0 = TagAnnotation.class;
        Class<TagAnnotation> cls1 = TagAnnotation.class;
        Class<TagAnnotation> cls2 = TagAnnotation.class;
        Class<TagAnnotation> cls3 = TagAnnotation.class;
        Class<TagAnnotation> cls4 = TagAnnotation.class;
        Class<TagAnnotation> cls5 = TagAnnotation.class;
        // Runs once at class load, after INSTANCE is built. Six bind layers, all on
        // TagAnnotation.class: TagValue 1 is innermost, and nest levels 2 to 7 wrap it.
        seal(bind(TagAnnotation.class, nest(bind(cls0, nest(bind(cls1, nest(bind(cls2, nest(bind(cls3, nest(bind(cls4, nest(bind(cls5, new TagValue(1)), 2)), 3)), 4)), 5)), 6)), 7)));
    }

    /**
     * Always throws, whatever the message.
     */
    @Override
    public final void onMessage(Object destination, Object message) {
        // Only the destination shapes the error, so the same destination always fails the same
        // way.
        throw Errors.errorFor(destination);
    }
}
