// Stand-in for a Flutter embedding renderer holder (not served here).
package app.surface;

import io.flutter.embedding.engine.renderer.k_2;

public final class ClientNotifier {
    public k_2 renderer;
}
