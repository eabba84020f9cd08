/*
 * Provides a shared MessageHandler that throws the ErrorFactory error for its first argument on
 * every call and ignores the second.
 */
package app.channel2;

import app.common.NotifyCodes;
import app.errors.ErrorFactory;
import app.handler.MessageHandler;

public final class ThrowingHandler6 implements MessageHandler {
	public static final ThrowingHandler6 INSTANCE = new ThrowingHandler6();

	static {
		// Nests bind calls around IndexedTag(1), passing 2 and then 3 to indexed, and registers
		// the result.
		NotifyCodes.register(NotifyCodes.bind(ConnectCallback.class, NotifyCodes.indexed(NotifyCodes.bind(ConnectCallback.class, NotifyCodes.indexed(NotifyCodes.bind(ConnectCallback.class, new IndexedTag(1)), 2)), 3)));
	}

	@Override
	public void onMessage(Object value, Object context) {
		throw ErrorFactory.forValue(value);
	}
}
