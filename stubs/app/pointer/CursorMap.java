// Stand-in for the Flutter embedding's mouse-cursor name table (not served here): a HashMap of names to icon ids.
package app.pointer;

import java.util.HashMap;

public final class CursorMap extends HashMap<String, Integer> {
    /**
     * The kind argument is ignored and the map starts empty in this stub, unlike the Flutter
     * embedding's cursor table, which is filled with the system cursor names and their PointerIcon
     * types.
     */
    public CursorMap(int kind) {
    }
}
