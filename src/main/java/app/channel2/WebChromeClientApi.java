/*
 * Registers six Flutter BasicMessageChannels for WebChromeClient calls on one binary messenger,
 * and all six use a single codec chosen once. Each channel gets a ChannelHandler holding the api
 * and its own index, 0 to 5 in creation order. With a null api each channel gets a null handler,
 * which in Flutter removes any handler already set under that channel name. Calling setUp with
 * null therefore unhooks all six.
 */
package app.channel2;

import kotlin.jvm.internal.Intrinsics;
import app.channel.ChannelApi;
import app.channel.ChannelHandler;
import app.channel.CodecSource;
import app.channel.EnumAwareCodec;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MessageCodec;

/**
 * Message channel setup for the WebChromeClient API.
 */
public abstract class WebChromeClientApi {

	/**
	 * Sets the handlers of the WebChromeClient channels on the {@code binaryMessenger};
	 * with a null {@code api} each channel gets a null handler.
	 */
	public static void setUp(io.flutter.plugin.common.BinaryMessenger binaryMessenger, ChannelApi api) {
		CodecSource codecSource;
		MessageCodec<Object> codec;
		// Throws before any channel is created when binaryMessenger is null; a null api is allowed
		// and takes the unregister path.
		Intrinsics.checkNotNullParameter(binaryMessenger, "binaryMessenger");

		// The api's codec when it has one, otherwise the default codec.
		if (api != null && (codecSource = api.codecSource) != null) {
			// getCodec is called once here, so all six channels below use the same codec instance.
			codec = codecSource.getCodec();
		} else {
			codec = new EnumAwareCodec();
		}
		// Flutter pairs channels by name, so each name must match the one the Dart side sends on,
		// or its messages never reach this handler.
		BasicMessageChannel<Object> channel = new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.pigeon_defaultConstructor", codec);
		if (api != null) {
			// Index 0 sets this handler apart from those of the later channels, which get 1 to 5;
			// two channels with the same index would get the same ChannelHandler setup.
			channel.setMessageHandler(new ChannelHandler(0, api));
		} else {
			channel.setMessageHandler(null);
		}
		BasicMessageChannel<Object> channel2 = new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.setSynchronousReturnValueForOnShowFileChooser", codec);
		if (api != null) {
			channel2.setMessageHandler(new ChannelHandler(1, api));
		} else {
			channel2.setMessageHandler(null);
		}
		BasicMessageChannel<Object> channel3 = new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.setSynchronousReturnValueForOnConsoleMessage", codec);
		if (api != null) {
			channel3.setMessageHandler(new ChannelHandler(2, api));
		} else {
			channel3.setMessageHandler(null);
		}
		BasicMessageChannel<Object> channel4 = new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.setSynchronousReturnValueForOnJsAlert", codec);
		if (api != null) {
			channel4.setMessageHandler(new ChannelHandler(3, api));
		} else {
			channel4.setMessageHandler(null);
		}
		BasicMessageChannel<Object> channel5 = new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.setSynchronousReturnValueForOnJsConfirm", codec);
		if (api != null) {
			channel5.setMessageHandler(new ChannelHandler(4, api));
		} else {
			channel5.setMessageHandler(null);
		}
		BasicMessageChannel<Object> channel6 = new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.setSynchronousReturnValueForOnJsPrompt", codec);
		if (api != null) {
			channel6.setMessageHandler(new ChannelHandler(5, api));
			// Returning here skips the null-handler line below, so it runs only when api is null.
			return;
		}
		channel6.setMessageHandler(null);
	}
}
