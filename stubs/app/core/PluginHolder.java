// Stand-in for Flutter embedding plugin holders (not served here): LocalizationChannel and MouseCursorPlugin.
package app.core;

import app.pointer.CursorMap;
import app.pointer.PointerTarget;

public final class PluginHolder {
    public static CursorMap cursorTypes;
    public Object plugin;
    public PointerTarget view;
}
