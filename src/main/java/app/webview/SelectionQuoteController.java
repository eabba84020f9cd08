/*
 * Keeps a quote item in a WebView text-selection ActionMode in step with the current
 * WebViewAttachment. refresh adds or reuses the item while an active attachment exists and removes
 * it otherwise. detach and close undo the attachment, the item and the page's web message
 * listener, and detach clears the attachment's shared active flag, which refresh treats the same
 * as having no attachment.
 */
package app.webview;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.rensania.app.nativeclient.R;

import java.util.WeakHashMap;

public final class SelectionQuoteController implements AutoCloseable {
    public WebViewAttachment attachment;
    public ActionMode actionMode;

    public static void removeQuoteListener(WebView webView) {
        // Does nothing when the WebView lacks web message listener support; errors from removal
        // are swallowed so that detach can continue.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            return;
        }
        try {
            WebViewCompat.removeWebMessageListener(webView, "RensaNiaSelectionQuote");
        } catch (RuntimeException ignored) {
        }
    }

    public void detach() {
        WebViewAttachment previous = attachment;
        // Clearing the field first means a refresh during or after detach finds no attachment and
        // removes the item.
        attachment = null;
        if (previous != null) {
            previous.state.active = false;
        }
        removeMenuItem();
        if (previous != null) {
            removeQuoteListener(previous.webView);
        }
    }

    public void refresh() {
        ActionMode mode = actionMode;
        if (mode == null) {
            return;
        }
        try {
            WebViewAttachment current = attachment;
            if (current == null || !current.state.active) {
                // With no live attachment, the item is removed and the menu redrawn only when the
                // item was present.
                if (mode.getMenu().findItem(R.id.selection_quote_action) != null) {
                    mode.getMenu().removeItem(R.id.selection_quote_action);
                    mode.invalidate();
                }
                return;
            }
            MenuItem existing = mode.getMenu().findItem(R.id.selection_quote_action);
            MenuItem item = existing != null
                ? existing
                : mode.getMenu().add(Menu.NONE, R.id.selection_quote_action, Menu.NONE, "引用");
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setEnabled(true);
            item.setVisible(true);
            // The click listener is rebound each time to the current attachment, so a reused item
            // never acts on an older one.
            item.setOnMenuItemClickListener(new MenuItemClickListener(this, current));
            // A reused item is updated in place; only a newly added item triggers invalidate.
            if (existing == null) {
                mode.invalidate();
            }
        } catch (RuntimeException ignored) {
            // A failing menu call drops the mode, but only if no newer mode has replaced it in the
            // meantime.
            if (actionMode == mode) {
                actionMode = null;
            }
        }
    }

    @Override
    public void close() {
        detach();
        actionMode = null;
    }

    public void removeMenuItem() {
        try {
            if (actionMode != null) {
                Menu menu = actionMode.getMenu();
                if (menu != null) {
                    menu.removeItem(R.id.selection_quote_action);
                }
            }
        } catch (RuntimeException ignored) {
        }
    }
}
