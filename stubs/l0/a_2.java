// Stand-in for datatransport-cct's CCTDestination (not served here; R8 name).
package l0;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class a_2 {
    /** The supported encodings. */
    public static final Set<k0.b_2> d = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            new k0.b_2("proto"), new k0.b_2("json"))));
    /** INSTANCE */
    public static final a_2 e = new a_2();
}
