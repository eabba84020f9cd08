// Stand-in for a Flutter embedding editing interface (not served here; R8 name); no member survives.
package io.flutter.plugin.editing;

public interface a_2 {
}
