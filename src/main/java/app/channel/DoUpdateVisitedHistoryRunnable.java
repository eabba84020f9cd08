/*
 * Forwards a WebViewClient doUpdateVisitedHistory event, carrying the instance, view, URL and
 * reload flag, over a BasicMessageChannel when run. The arguments are captured at construction, so
 * the send happens later on whichever thread runs this object.
 */
package app.channel;

import android.webkit.WebView;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class DoUpdateVisitedHistoryRunnable implements Runnable {
    public final ClientInstance instance;
    public final WebView webView;
    public final String url;
    public final boolean isReload;

    /**
     * No checks happen here; null view or URL only fails when run() calls checkNotNullParameter.
     */
    public DoUpdateVisitedHistoryRunnable(ClientInstance instance, WebView webView, String url, boolean isReload) {
        this.instance = instance;
        this.webView = webView;
        this.url = url;
        this.isReload = isReload;
    }

    @Override
    public final void run() {
        LanSession webViewClientFlutterApi = instance.api;
        SuccessCallback success = new SuccessCallback(2);
        Intrinsics.checkNotNullParameter(webView, "webViewArg");
        Intrinsics.checkNotNullParameter(url, "urlArg");
        ApiRegistrar registrar = webViewClientFlutterApi.registrar;
        // An unregistered instance is not sent; A.a_2.p gets the missing-instance code and run()
        // returns early.
        if (!((InstanceManager) registrar.instanceManager).containsInstance(instance)) {
            A.a_2.p(
                    "missing-instance-error",
                    "Callback to `WebViewClient.doUpdateVisitedHistory` failed because native instance was not in the instance manager.",
                    ""
            );
            return;
        }

        BasicMessageChannel<Object> channel = new BasicMessageChannel<>(
                (BinaryMessenger) registrar.binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebViewClient.doUpdateVisitedHistory",
                registrar.getCodec()
        );
        // The list order of instance, view, URL and isReload is the argument order the receiving
        // handler reads.
        channel.send(CollectionsKt.listOf(new Object[]{instance, webView, url, isReload}), new ReplyRelay(4, success));
    }
}
