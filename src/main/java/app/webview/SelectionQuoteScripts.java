/*
 * JavaScript expressions that dispatch a cancelable window event and evaluate to true when a page
 * listener called preventDefault; JSONObject.quote makes the event name a valid string literal.
 */
package app.webview;

import org.json.JSONObject;

public abstract class SelectionQuoteScripts {
    public static final String syncScript = "(() => { const event = new Event(" + JSONObject.quote("rensania:android-selection-quote-sync")
        + ", { cancelable: true }); window.dispatchEvent(event); return event.defaultPrevented; })()";
    public static final String actionScript = "(() => { const event = new Event(" + JSONObject.quote("rensania:android-selection-quote-action")
        + ", { cancelable: true }); window.dispatchEvent(event); return event.defaultPrevented; })()";
}
