/*
 * Splits a script list into its leading statements and the final result script.
 */
package app.util;

import java.util.List;

import app.script.ScriptLines;

/** The two parts of a batch: the scripts run first, and the last one, whose value is the result. */
public abstract class ScriptBatches {
    public static List<String> statements(ScriptLines scripts) {
        // Returns a view backed by the list, not a copy; an empty list throws here and in result.
        return scripts.subList(0, scripts.size() - 1);
    }

    public static String result(ScriptLines scripts) {
        return scripts.get(scripts.size() - 1);
    }
}
