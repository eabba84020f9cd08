// Stand-in for the Flutter embedding (not served here).
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface MethodCodec {
    ByteBuffer encodeMethodCall(MethodCall call);

    MethodCall decodeMethodCall(ByteBuffer message);

    ByteBuffer encodeSuccessEnvelope(Object result);

    /**
     * Flutter's interface also has encodeErrorEnvelopeWithStacktrace, which this stub lacks.
     */
    ByteBuffer encodeErrorEnvelope(String code, String message, Object details);

    /** Returns the result of a success envelope; throws FlutterException for an error envelope. */
    Object decodeEnvelope(ByteBuffer envelope);
}
