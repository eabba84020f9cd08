// Stand-in for the Flutter embedding (not served here).
package io.flutter.util;

import android.view.View;

public final class ViewUtils {
    private ViewUtils() {}

    public interface ViewSelector {
        boolean select(View view);
    }
}
