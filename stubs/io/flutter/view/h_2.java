// Stand-in for the Flutter embedding's AccessibilityBridge (not served here; R8 name).
package io.flutter.view;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;

public abstract class h_2 {
    /** The root view. */
    public View a;

    /** obtainAccessibilityEvent(virtualViewId, eventType) */
    public abstract AccessibilityEvent e(int virtualViewId, int eventType);

    /** sendAccessibilityEvent */
    public abstract void i(AccessibilityEvent event);

    /** sendAccessibilityEvent(virtualViewId, eventType) */
    public abstract void h(int virtualViewId, int eventType);
}
