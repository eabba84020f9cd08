package app.channel2;

import T1.h_2;
import app.channel.ChannelApi;
import app.channel.ChannelHandler;
import app.channel.CodecSource;
import app.channel.EnumAwareCodec;
import b0.m_2;
import z1.j_2;

/**
 * Message channel setup for the WebChromeClient API.
 */
public abstract class WebChromeClientApi {

	/**
	 * Sets the handlers of the WebChromeClient channels on the {@code binaryMessenger};
	 * with a null {@code api} each channel gets a null handler.
	 */
	public static void setUp(z1.f_2 binaryMessenger, ChannelApi api) {
		CodecSource codecSource;
		j_2 codec;
		h_2.e(binaryMessenger, "binaryMessenger");

		// The api's codec when it has one, otherwise the default codec.
		if (api != null && (codecSource = api.codecSource) != null) {
			codec = codecSource.getCodec();
		} else {
			codec = new EnumAwareCodec();
		}
		// All six channels share one codec. The ChannelHandler indices 0 to 5 follow the order of
		// the channels below. Keep each index paired with its channel name when adding or moving a
		// channel.
		m_2 channel = new m_2(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.pigeon_defaultConstructor", codec, 19);
		if (api != null) {
			channel.m(new ChannelHandler(api, 0));
		} else {
			// With a null api every channel is still created, and each one is given a null
			// handler.
			channel.m(null);
		}
		m_2 channel2 = new m_2(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.setSynchronousReturnValueForOnShowFileChooser", codec, 19);
		if (api != null) {
			channel2.m(new ChannelHandler(api, 1));
		} else {
			channel2.m(null);
		}
		m_2 channel3 = new m_2(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.setSynchronousReturnValueForOnConsoleMessage", codec, 19);
		if (api != null) {
			channel3.m(new ChannelHandler(api, 2));
		} else {
			channel3.m(null);
		}
		m_2 channel4 = new m_2(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.setSynchronousReturnValueForOnJsAlert", codec, 19);
		if (api != null) {
			channel4.m(new ChannelHandler(api, 3));
		} else {
			channel4.m(null);
		}
		m_2 channel5 = new m_2(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.setSynchronousReturnValueForOnJsConfirm", codec, 19);
		if (api != null) {
			channel5.m(new ChannelHandler(api, 4));
		} else {
			channel5.m(null);
		}
		m_2 channel6 = new m_2(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.setSynchronousReturnValueForOnJsPrompt", codec, 19);
		if (api != null) {
			channel6.m(new ChannelHandler(api, 5));
			// Returns early so the trailing null assignment is reached only when api is null.
			return;
		}
		channel6.m(null);
	}
}
