/*
 * Encodes and decodes unpadded base64url and builds length-prefixed byte transcripts.
 * fromBase64Url decodes through a table filled once from the alphabet, then re-encodes the result
 * with toBase64Url, so each byte array has exactly one accepted text form. decodeExact adds a
 * byte-count check on top. buildTranscript writes a fixed label, the domain and every field behind
 * 4-byte big-endian lengths via writeLength, and concat joins byte arrays.
 */
package app.lan;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Pattern;

public abstract class LanCodec {
    public static final byte[] protocolLabel = "RENSANIA-LAN\0".getBytes(StandardCharsets.US_ASCII);
    public static final char[] base64UrlAlphabet =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();
    /**
     * Indexed by char code: every entry stays -1 except the 64 alphabet characters, and codes 128
     * and above are caught by the bounds check before lookup.
     */
    public static final int[] base64UrlDecodeTable = new int[128];
    public static final Pattern domainPattern = Pattern.compile("^[a-z0-9_./-]{1,96}$");

    static {
        Arrays.fill(base64UrlDecodeTable, -1);
        for (int index = 0; index < base64UrlAlphabet.length; index++) {
            base64UrlDecodeTable[base64UrlAlphabet[index]] = index;
        }
    }

    public static String toBase64Url(byte[] bytes) {
        return encodeWithAlphabet(bytes, base64UrlAlphabet, false);
    }

    public static byte[] fromBase64Url(String value)
            throws IllegalArgumentException {
        // A length of 4k+1 leaves one extra character, which is 6 bits and cannot complete a byte,
        // so the encoder never produces it.
        if (value == null || value.length() % 4 == 1) {
            throw new IllegalArgumentException("Value is not canonical base64url");
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream(value.length() * 3 / 4);
        int accumulator = 0;
        int bits = 0;
        for (int index = 0; index < value.length(); index++) {
            final char character = value.charAt(index);
            if (character >= base64UrlDecodeTable.length || base64UrlDecodeTable[character] < 0) {
                throw new IllegalArgumentException("Value is not canonical base64url");
            }
            // Each output byte comes from the 8 bits just above the pending ones, and fewer than 8
            // bits stay pending after each write. Bits shifted off the top of the int are
            // therefore never read.
            accumulator = (accumulator << 6) | base64UrlDecodeTable[character];
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                output.write((accumulator >>> bits) & 0xff);
            }
        }
        // Example: "AQ" decodes to {0x01} and re-encodes to "AQ". "AR" also decodes to {0x01},
        // because the low 4 bits of R are dropped, but it re-encodes to "AQ" and is rejected.
        final byte[] decoded = output.toByteArray();
        // Re-encoding must reproduce the input exactly, so only canonical forms are accepted
        if (!toBase64Url(decoded).equals(value)) {
            throw new IllegalArgumentException("Value is not canonical base64url");
        }
        return decoded;
    }

    public static byte[] decodeExact(String value, int length)
            throws IllegalArgumentException {
        final byte[] decoded = fromBase64Url(value);
        if (decoded.length != length) {
            throw new IllegalArgumentException("Expected " + length + " decoded bytes");
        }
        return decoded;
    }

    public static String encodeWithAlphabet(byte[] bytes, char[] alphabet, boolean pad) {
        // The capacity equals the unpadded length: 1 byte gives 2 chars, 2 bytes give 3 and 3
        // bytes give 4.
        final StringBuilder output = new StringBuilder((bytes.length * 4 + 2) / 3);
        for (int offset = 0; offset < bytes.length; offset += 3) {
            final int remaining = bytes.length - offset;
            // A short final group is zero-filled. Its unused character slots are left out when pad
            // is false, and written as '=' when pad is true.
            int triple = (bytes[offset] & 0xff) << 16;
            if (remaining > 1) triple |= (bytes[offset + 1] & 0xff) << 8;
            if (remaining > 2) triple |= (bytes[offset + 2] & 0xff);
            output.append(alphabet[(triple >>> 18) & 63]);
            output.append(alphabet[(triple >>> 12) & 63]);
            if (remaining > 1) {
                output.append(alphabet[(triple >>> 6) & 63]);
            } else if (pad) {
                output.append('=');
            }
            if (remaining > 2) {
                output.append(alphabet[triple & 63]);
            } else if (pad) {
                output.append('=');
            }
        }
        return output.toString();
    }

    // Label, then length-prefixed domain, field count and length-prefixed fields
    public static byte[] buildTranscript(String domain, Object... fields)
            throws IllegalArgumentException {
        // The domain must be 1 to 96 lower-case letters, digits, '_', '.', '/' or '-', so the
        // US-ASCII encoding below never loses characters.
        if (!domainPattern.matcher(domain).matches()) {
            throw new IllegalArgumentException("LAN transcript domain is invalid");
        }
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.write(protocolLabel, 0, protocolLabel.length);
        final byte[] domainBytes = domain.getBytes(StandardCharsets.US_ASCII);
        writeLength(output, domainBytes.length);
        output.write(domainBytes, 0, domainBytes.length);
        // The count and every field carry length prefixes, so field boundaries cannot shift:
        // ("ab", "c") and ("a", "bc") give different bytes.
        writeLength(output, fields.length);
        for (Object field : fields) {
            final byte[] bytes;
            // Strings are encoded as UTF-8 and byte arrays go in as given; any other type,
            // including null, throws.
            if (field instanceof String value) {
                bytes = value.getBytes(StandardCharsets.UTF_8);
            } else if (field instanceof byte[] value) {
                bytes = value;
            } else {
                throw new IllegalArgumentException("Unsupported LAN transcript field");
            }
            writeLength(output, bytes.length);
            output.write(bytes, 0, bytes.length);
        }
        return output.toByteArray();
    }

    public static void writeLength(ByteArrayOutputStream output, int length)
            throws IllegalArgumentException {
        // A negative length is rejected before any byte is written.
        if (length < 0) throw new IllegalArgumentException("LAN field is too large");
        // Big-endian: 258 is written as 00 00 01 02.
        output.write((length >>> 24) & 0xff);
        output.write((length >>> 16) & 0xff);
        output.write((length >>> 8) & 0xff);
        output.write(length & 0xff);
    }

    public static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) length += part.length;
        // ByteBuffer.allocate creates a backing array of exactly this size, so array() returns
        // just the joined bytes.
        final ByteBuffer output = ByteBuffer.allocate(length);
        for (byte[] part : parts) output.put(part);
        return output.array();
    }
}
