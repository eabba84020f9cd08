// Stand-in for the Flutter embedding's ListenableEditingState (not served here; R8 name).
package io.flutter.plugin.editing;

import android.view.View;

import app.input.EditState;

import java.util.ArrayList;

public class g_2 {
    public final ArrayList<k_2> listeners = new ArrayList<>();
    public final View view;
    public EditState state;

    public g_2(EditState state, View view) {
        this.state = state;
        this.view = view;
    }

    /** addEditingStateListener */
    public void a(k_2 listener) {
        listeners.add(listener);
    }

    /** removeEditingStateListener */
    public void e(k_2 listener) {
        listeners.remove(listener);
    }

    /** setEditingState */
    public void f(EditState newState) {
        // Stores the state only; Flutter's setEditingState also notifies the listeners.
        state = newState;
    }
}
