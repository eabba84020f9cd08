/*
 * Provides a shared MessageHandler that throws the ErrorFactory error for its first argument on
 * every call and ignores the second.
 */
package app.channel2;

import app.common.NotifyCodes;
import app.errors.ErrorFactory;
import app.handler.MessageHandler;

public final class ThrowingHandler1 implements MessageHandler {
	public static final ThrowingHandler1 INSTANCE = new ThrowingHandler1();

	static {
		// Nests bind calls around IndexedTag(1), passing 2, 3 and 4 to indexed on the way out, and
		// registers the result.
		NotifyCodes.register(NotifyCodes.bind(ConnectCallback.class, NotifyCodes.indexed(NotifyCodes.bind(ConnectCallback.class, NotifyCodes.indexed(NotifyCodes.bind(ConnectCallback.class, NotifyCodes.indexed(NotifyCodes.bind(ConnectCallback.class, new IndexedTag(1)), 2)), 3)), 4)));
	}

	@Override
	public void onMessage(Object data, Object action) {
		throw ErrorFactory.forValue(data);
	}
}
