// Stand-in for the Flutter embedding's render surface view (not served here).
package app.surface;

import android.content.Context;

public interface RenderSurface {
    Context getContext();
}
