/*
 * Handles a click on the selection-quote menu item: when the controller is still attached to the
 * same target and its state is active, it deactivates the state, removes the menu item, runs the
 * selection action script in the WebView and finishes the action mode.
 */
package app.webview;

import android.view.ActionMode;
import android.view.MenuItem;

public final class MenuItemClickListener implements MenuItem.OnMenuItemClickListener {
    public final SelectionQuoteController host;
    public final WebViewAttachment target;

    public MenuItemClickListener(  SelectionQuoteController host,   WebViewAttachment target) {
        this.host = host;
        this.target = target;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem it) {
        SelectionQuoteController host = this.host;
        WebViewAttachment target = this.target;
        if (host.attachment != target || !target.state.active) {
            return true;
        }
        target.state.active = false;
        host.removeMenuItem();
        try {
            target.webView.evaluateJavascript(SelectionQuoteScripts.actionScript, null);
        } catch (RuntimeException ignored) {
        }
        ActionMode actionMode = host.actionMode;
        if (actionMode != null) {
            actionMode.finish();
        }
        // Returning true marks the click as consumed in every case, including stale ones.
        return true;
    }
}
