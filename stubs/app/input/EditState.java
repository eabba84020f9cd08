// Stand-in for the Flutter embedding's TextInputChannel.TextEditState (not served here).
package app.input;

/**
 * No selection bounds here; Flutter's TextEditState also holds selectionStart and selectionEnd.
 */
public final class EditState {
    public final String text;
    public final int composingStart;
    public final int composingEnd;

    public EditState(String text, int composingStart, int composingEnd) {
        this.text = text;
        this.composingStart = composingStart;
        this.composingEnd = composingEnd;
    }
}
