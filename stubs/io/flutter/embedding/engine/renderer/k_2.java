// Stand-in for a Flutter embedding renderer type (not served here; R8 name); only held.
package io.flutter.embedding.engine.renderer;

public interface k_2 {
}
