/*
 * Provides a shared MessageHandler that throws the ErrorFactory error for its first argument on
 * every call and ignores the second.
 */
package app.channel2;

import app.common.NotifyCodes;
import app.errors.ErrorFactory;
import app.handler.MessageHandler;

public final class ThrowingHandler2 implements MessageHandler {
	public static final ThrowingHandler2 INSTANCE = new ThrowingHandler2();

	static {
		// Nests bind calls around IndexedTag(1), passing 2 through 6 to indexed level by level.
		// The outermost bind is what gets registered when the class loads.
		NotifyCodes.register(NotifyCodes.bind(ConnectCallback.class, NotifyCodes.indexed(NotifyCodes.bind(ConnectCallback.class, NotifyCodes.indexed(NotifyCodes.bind(ConnectCallback.class, NotifyCodes.indexed(NotifyCodes.bind(ConnectCallback.class, NotifyCodes.indexed(NotifyCodes.bind(ConnectCallback.class, NotifyCodes.indexed(NotifyCodes.bind(ConnectCallback.class, new IndexedTag(1)), 2)), 3)), 4)), 5)), 6)));
	}

	@Override
	public void onMessage(Object initializer, Object remaining) {
		throw ErrorFactory.forValue(initializer);
	}
}
