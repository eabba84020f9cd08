/*
 * Provides a shared MessageHandler that throws the ErrorFactory error for its first argument and
 * ignores the second.
 */
package app.channel2;

import app.common.NotifyCodes;
import app.errors.ErrorFactory;
import app.handler.MessageHandler;

public final class ThrowingHandler4 implements MessageHandler {
	public static final ThrowingHandler4 INSTANCE = new ThrowingHandler4();

	static {
		// Binds IndexedTag(1), passes it to indexed with 2, binds again and registers it.
		NotifyCodes.register(NotifyCodes.bind(ConnectCallback.class, NotifyCodes.indexed(NotifyCodes.bind(ConnectCallback.class, new IndexedTag(1)), 2)));
	}

	@Override
	public void onMessage(Object response, Object data) {
		throw ErrorFactory.forValue(response);
	}
}
