// Stand-in for a Flutter embedding renderer-attachment interface (not served here).
package app.surface;

import io.flutter.embedding.engine.renderer.k_2;

public interface RendererListener {
    void setRenderer(k_2 renderer);

    void clearListener();

    void onEmpty();
}
