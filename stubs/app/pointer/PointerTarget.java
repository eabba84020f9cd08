// Stand-in for the Flutter embedding's MouseCursorViewDelegate (not served here).
package app.pointer;

import android.view.PointerIcon;

public interface PointerTarget {
    void setPointerIcon(PointerIcon icon);
}
