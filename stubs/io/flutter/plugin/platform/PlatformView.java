// Stand-in for the Flutter embedding (not served here).
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();
}
