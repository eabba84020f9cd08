/*
 * A stateless MessageHandler singleton whose onMessage throws the error that Errors.errorFor
 * builds for the destination. Its static initializer passes to seal a chain of five bind calls and
 * four nest calls built around TagValue 1.
 */
package app.channel2;

import static app.common.NotifyCodes.bind;
import static app.common.NotifyCodes.nest;
import static app.common.NotifyCodes.seal;

import app.errors.Errors;
import app.messaging.MessageHandler;

public final class DepthFourEncoder implements MessageHandler {
    public static final DepthFourEncoder INSTANCE = new DepthFourEncoder();

    static {
        // cls0 to cls3 all refer to one Class object, so which local feeds which bind does not
        // change the chain.
        Class<TagAnnotation> cls0 = TagAnnotation.class;
        Class<TagAnnotation> cls1 = TagAnnotation.class;
        Class<TagAnnotation> cls2 = TagAnnotation.class;
        Class<TagAnnotation> cls3 = TagAnnotation.class;
        // Runs once at class load, after INSTANCE is built. Every bind gets TagAnnotation.class:
        // TagValue 1 is innermost, and nest levels 2 to 5 wrap it.
        seal(bind(TagAnnotation.class, nest(bind(cls0, nest(bind(cls1, nest(bind(cls2, nest(bind(cls3, new TagValue(1)), 2)), 3)), 4)), 5)));
    }

    /**
     * Always throws; the message is never read.
     */
    @Override
    public final void onMessage(Object destination, Object message) {
        // The error depends only on the destination, so every message sent to one destination
        // fails the same way.
        throw Errors.errorFor(destination);
    }
}
