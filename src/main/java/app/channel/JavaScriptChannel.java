/*
 * Receives postMessage calls from page JavaScript and hands each message, with this channel, to
 * the host's dispatcher as a kind-0 BackgroundTask.
 */
package app.channel;

import android.webkit.JavascriptInterface;

public final class JavaScriptChannel {
    public final String channelName;
    public final E1.v_2 host;

    public JavaScriptChannel(String channelName, E1.v_2 host) {
        this.channelName = channelName;
        this.host = host;
    }

    @JavascriptInterface
    public void postMessage(String message) {
        this.host.a.c(new BackgroundTask(this, 0, message));
    }
}
