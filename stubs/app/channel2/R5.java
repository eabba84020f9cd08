// Stand-in for ML Kit's Firelog payload transformers (not served here; R8 name): d proto bytes, e JSON text.
package app.channel2;

import java.nio.charset.StandardCharsets;

public final class R5 {
    public static final Transformer d = payload -> (byte[]) payload;
    public static final Transformer e = payload -> String.valueOf(payload).getBytes(StandardCharsets.UTF_8);

    /** datatransport's Transformer: a payload to bytes. */
    public interface Transformer {
        byte[] apply(Object payload);
    }
}
