// Stand-in for webview_flutter_android's WebChromeClientProxyApi.WebChromeClientImpl (not served
// here): b is its API. Each callback goes to Dart on the main thread; Dart's answer comes back
// through ActionHandler kind 0 into FileChooserCallback or JsResultCallback when Dart has set the
// matching synchronous return value.
package E1;

import android.net.Uri;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import app.channel.ActionHandler;
import app.channel.ChannelApi;
import app.channel.FileChooserCallback;
import app.channel.JsResultCallback;
import app.channel.PopupChromeClient;

import java.util.Arrays;

/**
 * Unlike the plugin's WebChromeClientImpl, which also forwards progress, custom-view,
 * permission-request and geolocation callbacks to Dart, this stub overrides only the file-chooser,
 * console and JavaScript dialog callbacks.
 */
public final class e0_2 extends PopupChromeClient {
    public final ChannelApi b;
    public boolean returnValueForOnShowFileChooser;
    public boolean returnValueForOnConsoleMessage;
    public boolean returnValueForOnJsAlert;
    public boolean returnValueForOnJsConfirm;
    public boolean returnValueForOnJsPrompt;

    public e0_2(ChannelApi api) {
        this.b = api;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
        boolean deliver = returnValueForOnShowFileChooser;
        b.a.c(() -> b.a.send("WebChromeClient.onShowFileChooser", this, Arrays.asList(this, webView, params),
                new ActionHandler(0, new FileChooserCallback(this, deliver, filePathCallback)), 2));
        return deliver;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage message) {
        b.a.c(() -> b.a.send("WebChromeClient.onConsoleMessage", this, Arrays.asList(this, message), null, 0));
        return returnValueForOnConsoleMessage;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        if (!returnValueForOnJsAlert) {
            return false;
        }
        b.a.c(() -> b.a.send("WebChromeClient.onJsAlert", this, Arrays.asList(this, view, url, message),
                new ActionHandler(0, new JsResultCallback(this, result, 1)), 0));
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        if (!returnValueForOnJsConfirm) {
            return false;
        }
        b.a.c(() -> b.a.send("WebChromeClient.onJsConfirm", this, Arrays.asList(this, view, url, message),
                new ActionHandler(0, new JsResultCallback(this, result, 0)), 2));
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        if (!returnValueForOnJsPrompt) {
            return false;
        }
        b.a.c(() -> b.a.send("WebChromeClient.onJsPrompt", this, Arrays.asList(this, view, url, message, defaultValue),
                new ActionHandler(0, new JsResultCallback(this, result, 2)), 1));
        return true;
    }
}
