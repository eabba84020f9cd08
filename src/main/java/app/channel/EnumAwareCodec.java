/*
 * Extends Flutter's StandardMessageCodec so that six enum types cross a message channel as one
 * custom type byte followed by a nested Long holding the enum's numeric code. writeValue picks the
 * tag by instanceof and then calls itself with the code, so the base codec encodes the number.
 * readValueOfType matches the tag, reads that nested value back with readValue and scans the
 * enum's values() for the entry whose code field equals it. Any other value or tag is left to the
 * base codec, so standard types keep their usual encoding.
 */
package app.channel;

import E1.Y_2;
import E1.n_2;
import E1.r0_2;
import E1.w_2;

import io.flutter.plugin.common.StandardMessageCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import kotlin.jvm.internal.Intrinsics;

/** Message codec that writes the enums as type bytes 129 to 134 followed by their code. */
public class EnumAwareCodec extends StandardMessageCodec {
    /**
     * Type bytes arrive signed, so MIN_VALUE + 1 is -127, the signed form of 129 written by writeValue. The
     * same holds up to MIN_VALUE + 6 for 134.
     */
    @Override
    public Object readValueOfType(byte type, ByteBuffer buffer) {
        // Throws at once when buffer is null, before any tag is checked.
        Intrinsics.checkNotNullParameter(buffer, "buffer");
        if (type == Byte.MIN_VALUE + 1) {
            // The nested value is a complete tagged value of its own. The cast requires it to
            // decode as a Long, so any other non-null type fails here with a ClassCastException.
            Long raw = (Long) readValue(buffer);
            // A null code decodes to a null enum instead of an error.
            if (raw == null) {
                return null;
            }
            // Narrowed to int before matching, so only the low 32 bits of the Long are compared
            // with the code fields.
            int code = (int) raw.longValue();
            w_2.d.getClass();
            w_2[] values = w_2.values();
            int length = values.length;
            int i = 0;
            // Linear scan that returns the first entry whose c equals the code. A code no entry
            // carries, say 99 when none has c == 99, ends the loop and yields null rather than an
            // exception.
            while (i < length) {
                w_2 entry = values[i];
                if (entry.c != code) {
                    i++;
                } else {
                    return entry;
                }
            }
            return null;
        } else if (type == Byte.MIN_VALUE + 2) {
            Long raw = (Long) readValue(buffer);
            if (raw == null) {
                return null;
            }
            // Same decoding as tag 129, here matched against n_2.c.
            int code = (int) raw.longValue();
            n_2.d.getClass();
            n_2[] values = n_2.values();
            int length = values.length;
            int i = 0;
            while (i < length) {
                n_2 entry = values[i];
                if (entry.c != code) {
                    i++;
                } else {
                    return entry;
                }
            }
            return null;
        } else if (type == Byte.MIN_VALUE + 3) {
            Long raw = (Long) readValue(buffer);
            if (raw == null) {
                return null;
            }
            int code = (int) raw.longValue();
            OverScrollMode.Companion.getClass();
            OverScrollMode[] values = OverScrollMode.values();
            int length = values.length;
            int i = 0;
            while (i < length) {
                OverScrollMode entry = values[i];
                // OverScrollMode and AccessPolicy carry their code in value rather than c.
                if (entry.value != code) {
                    i++;
                } else {
                    return entry;
                }
            }
            return null;
        } else if (type == Byte.MIN_VALUE + 4) {
            Long raw = (Long) readValue(buffer);
            if (raw == null) {
                return null;
            }
            int code = (int) raw.longValue();
            Y_2.d.getClass();
            Y_2[] values = Y_2.values();
            int length = values.length;
            int i = 0;
            while (i < length) {
                Y_2 entry = values[i];
                if (entry.c != code) {
                    i++;
                } else {
                    return entry;
                }
            }
            return null;
        } else if (type == Byte.MIN_VALUE + 5) {
            Long raw = (Long) readValue(buffer);
            if (raw == null) {
                return null;
            }
            int code = (int) raw.longValue();
            AccessPolicy.Companion.getClass();
            AccessPolicy[] values = AccessPolicy.values();
            int length = values.length;
            int i = 0;
            while (i < length) {
                AccessPolicy entry = values[i];
                if (entry.value != code) {
                    i++;
                } else {
                    return entry;
                }
            }
            return null;
        } else if (type == Byte.MIN_VALUE + 6) {
            Long raw = (Long) readValue(buffer);
            if (raw == null) {
                return null;
            }
            int code = (int) raw.longValue();
            r0_2.d.getClass();
            r0_2[] values = r0_2.values();
            int length = values.length;
            int i = 0;
            while (i < length) {
                r0_2 entry = values[i];
                if (entry.c != code) {
                    i++;
                } else {
                    return entry;
                }
            }
            return null;
        } else {
            // Tags outside 129 to 134 belong to the base codec, so the standard types still
            // decode.
            return super.readValueOfType(type, buffer);
        }
    }

    /**
     * Type bytes 129 to 134 must stay paired with the same enum in readValueOfType, in this order: w_2, n_2,
     * OverScrollMode, Y_2, AccessPolicy, r0_2.
     */
    @Override
    public void writeValue(ByteArrayOutputStream stream, Object obj) {
        if (obj instanceof w_2) {
            stream.write(129);
            // The code is written through writeValue as a Long, so the base codec encodes it and
            // readValueOfType reads it back with readValue.
            writeValue(stream, Long.valueOf(((w_2) obj).c));
        } else if (obj instanceof n_2) {
            stream.write(130);
            writeValue(stream, Long.valueOf(((n_2) obj).c));
        } else if (obj instanceof OverScrollMode) {
            stream.write(131);
            // Each enum is written with the same two steps: its tag, then its code widened to
            // Long.
            writeValue(stream, Long.valueOf(((OverScrollMode) obj).value));
        } else if (obj instanceof Y_2) {
            stream.write(132);
            writeValue(stream, Long.valueOf(((Y_2) obj).c));
        } else if (obj instanceof AccessPolicy) {
            stream.write(133);
            writeValue(stream, Long.valueOf(((AccessPolicy) obj).value));
        } else if (obj instanceof r0_2) {
            stream.write(134);
            writeValue(stream, Long.valueOf(((r0_2) obj).c));
        } else {
            // Values of no listed enum type go to the base codec, which throws
            // IllegalArgumentException for types it cannot encode.
            super.writeValue(stream, obj);
        }
    }
}
