// Stand-in for webview_flutter_android's ProxyApiRegistrar and its plugin attachment (not served
// here): d the BinaryMessenger, e the instance manager (E1.e), a() the proxy-API codec (instances
// as type 128 + identifier), c(runnable) runOnMainThread, b(throwable) logError. The constructor
// sets up the host handlers of the parts the app's copy holds, as attaching the plugin does.
package E1;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.ClientCertRequest;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.channel.ApiRegistrar;
import app.channel.CacheCleaner;
import app.channel.ChannelApi;
import app.channel.ClientInstance;
import app.channel.EnumAwareCodec;
import app.channel.JavaScriptChannel;
import app.channel.LanSession;
import app.channel2.WebChromeClientApi;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;

import kotlin.jvm.functions.Function1;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class U_2 extends ApiRegistrar {
    public static final String PREFIX = "dev.flutter.pigeon.webview_flutter_android.";
    public final Object d;
    public final Object e;
    private final MessageCodec<Object> codec = new EnumAwareCodec() {
        @Override
        public Object readValueOfType(byte type, ByteBuffer buffer) {
            return type == (byte) 128 ? manager().e((Long) readValue(buffer)) : super.readValueOfType(type, buffer);
        }

        @Override
        public void writeValue(ByteArrayOutputStream stream, Object value) {
            if (value == null || value instanceof Boolean || value instanceof Number || value instanceof CharSequence
                    || value instanceof List || value instanceof Map || value instanceof Enum || value.getClass().isArray()) {
                super.writeValue(stream, value);
                return;
            }
            if (!manager().d(value)) {
                newInstance(value);
            }
            stream.write(128);
            writeValue(stream, manager().getIdentifierForStrongReference(value));
        }
    };

    public U_2(BinaryMessenger messenger, Context context) {
        super(messenger, new e(new q1.h_2(new i_2(messenger))));
        this.d = messenger;
        this.e = instanceManager;
        e manager = manager();
        // Only the channels and host methods set up from here on get handlers, whereas the
        // library's setup registers every proxy API, so Dart calls to any other method find no
        // handler here.
        new BasicMessageChannel<>(messenger, PREFIX + "PigeonInternalInstanceManager.removeStrongReference", i_2.codec())
                .setMessageHandler(new CacheCleaner(manager, 0));
        new BasicMessageChannel<>(messenger, PREFIX + "PigeonInternalInstanceManager.clear", i_2.codec())
                .setMessageHandler(new CacheCleaner(manager, 1));
        WebChromeClientApi.setUp(messenger, new ChannelApi(this));
        LanSession webViewClientApi = new LanSession(this);
        v_2 javaScriptChannelApi = new v_2(this);
        handle("WebView.pigeon_defaultConstructor", args -> manager.addDartCreatedInstance(new q0(context), (Long) args.get(0)));
        handle("WebView.setWebViewClient", args -> ((WebView) args.get(0)).setWebViewClient((WebViewClient) args.get(1)));
        handle("WebView.setWebChromeClient", args -> ((WebView) args.get(0)).setWebChromeClient((WebChromeClient) args.get(1)));
        handle("WebView.addJavaScriptChannel", args -> {
            JavaScriptChannel channel = (JavaScriptChannel) args.get(1);
            ((WebView) args.get(0)).addJavascriptInterface(channel, channel.channelName);
        });
        handle("WebViewClient.pigeon_defaultConstructor",
                args -> manager.addDartCreatedInstance(new ClientInstance(webViewClientApi), (Long) args.get(0)));
        handle("JavaScriptChannel.pigeon_defaultConstructor", args -> manager.addDartCreatedInstance(
                new JavaScriptChannel((String) args.get(1), javaScriptChannelApi), (Long) args.get(0)));
    }

    private e manager() {
        return (e) e;
    }

    @Override
    public MessageCodec<Object> getCodec() {
        return codec;
    }

    public MessageCodec<Object> a() {
        return codec;
    }

    /** runOnMainThread */
    public void c(Runnable runnable) {
        if (Looper.getMainLooper().isCurrentThread()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /** logError */
    public static void b(Throwable exception) {
        Log.e("ProxyApiRegistrar", exception.getClass().getSimpleName() + ", Message: " + exception.getMessage()
                + ", Stacktrace: " + Log.getStackTraceString(exception));
    }

    /** A host handler's error reply (wrapError). */
    public static List<Object> wrapError(Throwable exception) {
        if (exception instanceof a_2) {
            a_2 error = (a_2) exception;
            return Arrays.asList(error.c, error.d, error.e);
        }
        return Arrays.asList(exception.getClass().getSimpleName(), exception.toString(),
                "Cause: " + exception.getCause() + ", Stacktrace: " + Log.getStackTraceString(exception));
    }

    private void handle(String method, Consumer<List<Object>> body) {
        new BasicMessageChannel<>((BinaryMessenger) d, PREFIX + method, codec).setMessageHandler((message, reply) -> {
            List<Object> wrapped;
            try {
                @SuppressWarnings("unchecked")
                List<Object> args = (List<Object>) message;
                body.accept(args);
                wrapped = Collections.singletonList(null);
            } catch (Throwable exception) {
                wrapped = wrapError(exception);
            }
            reply.reply(wrapped);
        });
    }

    /**
     * Calls a Dart method of a proxy API on {@code instance}, unless the instance manager no longer
     * holds it; {@code callback} (may be null) gets the H1.e result, decoded as E_2.result does.
     */
    public void send(String method, Object instance, List<Object> args, Function1<Object, Object> callback, int returns) {
        // Unlike the library's registrar, there is no ignoreCallsToDart switch here, so every call
        // on a held instance goes to Dart.
        if (!manager().d(instance)) {
            Object failure = A.a_2.p("missing-instance-error",
                    "Callback to `" + method + "` failed because native instance was not in the instance manager.", "");
            if (callback != null) {
                callback.invoke(new H1.e(failure));
            }
            return;
        }
        String channel = PREFIX + method;
        new BasicMessageChannel<>((BinaryMessenger) d, channel, codec)
                .send(args, callback == null ? null : reply -> callback.invoke(E_2.result(reply, channel, returns)));
    }

    /** pigeon_newInstance: adds a host-created instance and tells Dart of it with its fields. */
    private void newInstance(Object value) {
        // Only these four types get a pigeon_newInstance here; the library's codec also creates
        // Dart instances of its other proxy types, such as WebView and WebViewClient, where this
        // throws.
        String api = value instanceof WebResourceRequest ? "WebResourceRequest"
                : value instanceof ConsoleMessage ? "ConsoleMessage"
                : value instanceof WebChromeClient.FileChooserParams ? "FileChooserParams"
                : value instanceof ClientCertRequest ? "ClientCertRequest" : null;
        if (api == null) {
            throw new IllegalArgumentException("Unsupported value: '" + value + "' of type '" + value.getClass().getName() + "'");
        }
        long id = manager().addHostCreatedInstance(value);
        List<Object> args;
        if (value instanceof WebResourceRequest) {
            WebResourceRequest request = (WebResourceRequest) value;
            args = Arrays.asList(id, request.getUrl().toString(), request.isForMainFrame(), request.isRedirect(),
                    request.hasGesture(), request.getMethod(), request.getRequestHeaders());
        } else if (value instanceof ConsoleMessage) {
            ConsoleMessage message = (ConsoleMessage) value;
            args = Arrays.asList(id, (long) message.lineNumber(), message.message(),
                    n_2.valueOf(message.messageLevel().name()), message.sourceId());
        } else if (value instanceof WebChromeClient.FileChooserParams) {
            WebChromeClient.FileChooserParams params = (WebChromeClient.FileChooserParams) value;
            int mode = params.getMode();
            args = Arrays.asList(id, params.isCaptureEnabled(), Arrays.asList(params.getAcceptTypes()),
                    mode == 0 ? w_2.OPEN : mode == 1 ? w_2.OPEN_MULTIPLE : mode == 3 ? w_2.SAVE : w_2.UNKNOWN, params.getFilenameHint());
        } else {
            args = Collections.singletonList(id);
        }
        new BasicMessageChannel<>((BinaryMessenger) d, PREFIX + api + ".pigeon_newInstance", codec).send(args);
    }
}
