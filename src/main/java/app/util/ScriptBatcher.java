/*
 * Packs script statements into as few scripts as the size cap allows, without reordering them.
 */
package app.util;

import app.script.ScriptLines;

public abstract class ScriptBatcher {
    /** Longest script the batcher builds by joining statements; a longer statement stays alone. */
    public static final int MAX_SCRIPT_CHARS = 262144;

    /**
     * Joins consecutive statements with ';' into scripts of at most MAX_SCRIPT_CHARS characters,
     * keeping their order, so the last statement ends the last script.
     */
    public static ScriptLines batch(ScriptLines statements) {
        ScriptLines scripts = new ScriptLines(statements.size());
        StringBuilder current = null;
        for (String statement : statements) {
            // The 1 counts the ';'. With current at 262000 chars, a 143-char statement fits
            // (262000 + 1 + 143 = 262144), but a 144-char one starts a new script.
            if (current != null && current.length() + 1 + statement.length() <= MAX_SCRIPT_CHARS) {
                current.append(';').append(statement);
                continue;
            }
            if (current != null) {
                scripts.add(current.toString());
            }
            current = new StringBuilder(statement);
        }
        // For an empty input current stays null and an empty list is returned.
        if (current != null) {
            scripts.add(current.toString());
        }
        return scripts;
    }
}
