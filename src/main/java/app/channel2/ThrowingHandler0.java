/*
 * Provides a shared MessageHandler that throws the ErrorFactory error for the first argument on
 * every message and ignores the second. Loading the class registers one ConnectCallback binding.
 */
package app.channel2;

import app.common.NotifyCodes;
import app.errors.ErrorFactory;
import app.handler.MessageHandler;

public final class ThrowingHandler0 implements MessageHandler {
	public static final ThrowingHandler0 INSTANCE = new ThrowingHandler0();

	static {
		NotifyCodes.register(NotifyCodes.bind(ConnectCallback.class, new IndexedTag(1)));
	}

	@Override
	public void onMessage(Object value, Object context) {
		throw ErrorFactory.forValue(value);
	}
}
