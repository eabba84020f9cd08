// Stand-in for an unidentified Flutter embedding platform-view class (not served here; R8 name).
package io.flutter.plugin.platform;

public interface p_2 {
    void g(boolean value);
}
