/*
 * Provides a shared MessageHandler that throws the ErrorFactory error for its first argument on
 * every call and ignores the second.
 */
package app.channel2;

import app.common.NotifyCodes;
import app.errors.ErrorFactory;
import app.handler.MessageHandler;

public final class ThrowingHandler5 implements MessageHandler {
	public static final ThrowingHandler5 INSTANCE = new ThrowingHandler5();

	static {
		// Nests bind calls around IndexedTag(1), passing 2 through 5 to indexed. The result is
		// registered once, at class load.
		NotifyCodes.register(NotifyCodes.bind(ConnectCallback.class, NotifyCodes.indexed(NotifyCodes.bind(ConnectCallback.class, NotifyCodes.indexed(NotifyCodes.bind(ConnectCallback.class, NotifyCodes.indexed(NotifyCodes.bind(ConnectCallback.class, NotifyCodes.indexed(NotifyCodes.bind(ConnectCallback.class, new IndexedTag(1)), 2)), 3)), 4)), 5)));
	}

	@Override
	public void onMessage(Object value, Object context) {
		throw ErrorFactory.forValue(value);
	}
}
