package app.channel;

import android.webkit.WebView;

public final class DoUpdateVisitedHistoryRunnable implements Runnable {
    public final ClientInstance instance;
    public final WebView webView;
    public final String url;
    public final boolean isReload;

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
        T1.h_2.e(webView, "webViewArg");
        T1.h_2.e(url, "urlArg");
        ApiRegistrar registrar = webViewClientFlutterApi.registrar;
        // Nothing is sent when the instance manager no longer tracks instance. In that case
        // success is never handed to a reply.
        if (!((InstanceManager) registrar.instanceManager).containsInstance(instance)) {
            A.a_2.p(
                    "missing-instance-error",
                    "Callback to `WebViewClient.doUpdateVisitedHistory` failed because native instance was not in the instance manager.",
                    ""
            );
            return;
        }

        b0.m_2 channel = new b0.m_2(
                (z1.f_2) registrar.binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebViewClient.doUpdateVisitedHistory",
                registrar.getCodec(),
                19
        );
        // isReload goes fourth in the list, after instance, web view and url, and the reply is
        // routed to ReplyRelay with success.
        channel.l(I1.e.a(new Object[]{instance, webView, url, isReload}), new ReplyRelay(4, success));
    }
}
