// Stand-in for the Flutter embedding's accessibility message handler (not served here; R8 name).
package io.flutter.view;

public class b_2 {
    /** The AccessibilityBridge (h_2). */
    public Object a;
}
