/*
 * Rebuilds a q.w_2 with an SDK-specific builder, applies insetTypes with m.b_2.e and returns the
 * built result.
 */
package app.channel;

import android.os.Build;

/** Clears the insets of the configured types. */
public final class WindowInsetsApplier implements q.c_2 {
    public final int insetTypes;

    public WindowInsetsApplier(int insetTypes) {
        this.insetTypes = insetTypes;
    }

    @Override
    public final q.w_2 c(q.w_2 insets) {
        q.o_2 builder;
        // The builder is chosen by API level: n_2 from 30, m_2 on 29, k_2 below.
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 30) {
            builder = new q.n_2(insets);
        } else if (sdk >= 29) {
            builder = new q.m_2(insets);
        } else {
            builder = new q.k_2(insets);
        }
        builder.c(this.insetTypes, m.b_2.e);
        return builder.b();
    }
}
