/*
 * An ArrayList of strings whose only addition is the capacity constructor; the batch helpers build
 * and read it.
 */
package app.script;

import java.util.ArrayList;

/** JavaScript statements (or scripts) in the order they must run. */
public final class ScriptLines extends ArrayList<String> {
    public ScriptLines(int initialCapacity) {
        super(initialCapacity);
    }
}
