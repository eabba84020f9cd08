// Stand-in for the app's Dart side (not in this repo): it calls the host's channels and records
// what the host sends. The start program and the tests play the Dart UI through it.
package dart;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.common.StandardMethodCodec;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

public final class DartSide implements DartExecutor.DartSide {
    /** The answer to one call from the Dart side; filled when the host replies. */
    public static final class Reply {
        public boolean done;
        public boolean notImplemented;
        public Object result;
        public String errorCode;
        public String errorMessage;
        public Object errorDetails;

        @Override
        public String toString() {
            if (!done) return "(no reply yet)";
            if (notImplemented) return "notImplemented";
            if (errorCode != null) return "error " + errorCode + ": " + errorMessage + (errorDetails == null ? "" : " " + errorDetails);
            return "success " + result;
        }
    }

    /** One message the host sent: a method call on a method channel, or a decoded message. */
    public static final class Message {
        public final String channel;
        public final String method;
        public final Object arguments;

        Message(String channel, String method, Object arguments) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
        }

        @Override
        public String toString() {
            return channel + (method == null ? " message " : " " + method + " ") + arguments;
        }
    }

    private final DartExecutor executor;
    private final List<Message> received = Collections.synchronizedList(new ArrayList<>());
    private MessageCodec<Object> messageCodec = StandardMessageCodec.INSTANCE;
    private Consumer<Message> listener;
    private Function<Message, Object> answers;

    public DartSide(FlutterEngine engine) {
        executor = engine.getDartExecutor();
        executor.setDartSide(this);
    }

    /** The codec that decodes messages which are not method calls (the pigeon channels). */
    public void setMessageCodec(MessageCodec<Object> codec) {
        messageCodec = codec;
    }

    public void setListener(Consumer<Message> listener) {
        this.listener = listener;
    }

    /** What the Dart side answers to a message that is not a method call (default: an empty list). */
    public void setAnswers(Function<Message, Object> answers) {
        this.answers = answers;
    }

    public List<Message> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Calls a method on a host method channel. */
    public Reply invoke(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        executor.dispatch(channel, StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(method, arguments)), envelope -> {
            reply.done = true;
            if (envelope == null) {
                // Dart's invokeMethod throws MissingPluginException for a null reply; this stub
                // only records notImplemented.
                reply.notImplemented = true;
                return;
            }
            envelope.rewind();
            try {
                reply.result = StandardMethodCodec.INSTANCE.decodeEnvelope(envelope);
            } catch (FlutterException e) {
                reply.errorCode = e.code;
                reply.errorMessage = e.getMessage();
                reply.errorDetails = e.details;
            }
        });
        // Returns as soon as dispatch does, so the Reply is filled only if the host answered on
        // this thread; Dart's invokeMethod returns a Future that completes when the reply comes.
        return reply;
    }

    /** Sends a message on a host message channel and returns the decoded reply (null if none). */
    public Object send(String channel, Object message) {
        Object[] answer = new Object[1];
        executor.dispatch(channel, messageCodec.encodeMessage(message), bytes -> {
            if (bytes != null) {
                bytes.rewind();
                answer[0] = messageCodec.decodeMessage(bytes);
            }
        });
        // Null if the host has not answered by the time dispatch returns; Dart's
        // BasicMessageChannel.send returns a Future instead.
        return answer[0];
    }

    @Override
    public void onMessage(String channel, ByteBuffer message, BinaryMessenger.BinaryReply reply) {
        Message decoded = decode(channel, message);
        received.add(decoded);
        Consumer<Message> current = listener;
        if (current != null) {
            current.accept(decoded);
        }
        // A method call is answered with success(null); a message with an empty list, which the
        // plugin's generated callers read as success.
        reply.reply(decoded.method != null ? StandardMethodCodec.INSTANCE.encodeSuccessEnvelope(null)
                : messageCodec.encodeMessage(answers != null ? answers.apply(decoded) : new ArrayList<>()));
    }

    private Message decode(String channel, ByteBuffer message) {
        if (message == null) {
            return new Message(channel, null, null);
        }
        try {
            message.rewind();
            MethodCall call = StandardMethodCodec.INSTANCE.decodeMethodCall(message);
            return new Message(channel, call.method, call.arguments);
        } catch (RuntimeException notACall) {
            message.rewind();
            return new Message(channel, null, messageCodec.decodeMessage(message));
        }
    }
}
