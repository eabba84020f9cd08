// Stand-in for the Flutter embedding's TextInputPlugin (not served here; R8 name).
package io.flutter.plugin.editing;

import android.graphics.Rect;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.input.EditState;
import app.input.InputConfiguration;
import app.lan.DownloadResult;

public abstract class k_2 {
    public View a;
    public InputMethodManager b;
    /** The input target: code is its type, httpStatus its id. */
    public DownloadResult e;
    public InputConfiguration f;
    public g_2 h;
    public boolean i;
    public Rect m;
    public EditState o;
    public boolean p;

    /** notifyViewExited */
    public abstract void d();

    /** updateAutofillConfigurationIfNeeded */
    public abstract void e(InputConfiguration configuration);
}
