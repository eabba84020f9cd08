package app.channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.ClientCertRequest;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rensania.app.rensania_mobile.MainActivity;

import dart.DartSide;
import dart.WebViewDart;
import dart.WebViewDart.Instance;

import io.flutter.plugins.webviewflutter.WebViewFlutterAndroidExternalApi;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The webview_flutter_android copy, started with the app and driven from the Dart side. */
@RunWith(RobolectricTestRunner.class)
public class WebViewPluginTest {
    private static final List<Object> OK = Collections.singletonList(null);

    private MainActivity activity;
    private DartSide dart;
    private WebView webView;

    /** The Dart side creates WebView 1 with WebViewClient 2 and WebChromeClient 3. */
    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = new DartSide(activity.getFlutterEngine());
        WebViewDart.createWebView(dart, 1, 2, 3);
        webView = WebViewFlutterAndroidExternalApi.getWebView(activity.getFlutterEngine(), 1L);
    }

    private Object call(String method, Object... args) {
        return WebViewDart.call(dart, method, args);
    }

    /** The arguments of the last message the host sent to Dart on this pigeon method, or null. */
    private List<?> sent(String method) {
        List<DartSide.Message> all = dart.received();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).channel.equals(WebViewDart.PREFIX + method)) {
                return (List<?>) all.get(i).arguments;
            }
        }
        return null;
    }

    private static Instance ref(long id) {
        return new Instance(id);
    }

    private WebChromeClient chromeClient() {
        return shadowOf(webView).getWebChromeClient();
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.singletonMap("Accept", "text/html"); }
        };
    }

    /** Counts confirmed JS dialog results (Robolectric's JsResult.cancel only records itself). */
    private static final class Dialog implements JsResult.ResultReceiver {
        final AtomicInteger completed = new AtomicInteger();

        @Override
        public void onJsResultComplete(JsResult result) {
            completed.incrementAndGet();
        }
    }

    @Test
    public void webViewClientCallbacksReachDart() {
        assertTrue(webView instanceof E1.q0);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://example.test/a")));
        List<?> created = sent("WebResourceRequest.pigeon_newInstance");
        assertEquals(Arrays.asList(created.get(0), "https://example.test/a", true, false, true, "GET",
                Collections.singletonMap("Accept", "text/html")), created);
        assertEquals(Arrays.asList(ref(2), ref(1), ref((Long) created.get(0))), sent("WebViewClient.requestLoading"));

        client.doUpdateVisitedHistory(webView, "https://example.test/b", true);
        assertEquals(Arrays.asList(ref(2), ref(1), "https://example.test/b", true), sent("WebViewClient.doUpdateVisitedHistory"));

        client.onReceivedClientCertRequest(webView, new ClientCertRequest() {
            public String[] getKeyTypes() { return null; }
            public Principal[] getPrincipals() { return null; }
            public String getHost() { return "example.test"; }
            public int getPort() { return 443; }
            public void proceed(PrivateKey privateKey, X509Certificate[] chain) {}
            public void ignore() {}
            public void cancel() {}
        });
        List<?> certRequest = sent("ClientCertRequest.pigeon_newInstance");
        assertEquals(Arrays.asList(ref(2), ref(1), ref((Long) certRequest.get(0))), sent("WebViewClient.onReceivedClientCertRequest"));
    }

    @Test
    public void jsConfirmAnsweredTrueConfirms() {
        assertEquals(OK, call("WebChromeClient.setSynchronousReturnValueForOnJsConfirm", ref(3), true));
        dart.setAnswers(message -> Collections.singletonList(true));
        Dialog dialog = new Dialog();
        JsResult result = new JsResult(dialog);

        assertTrue(chromeClient().onJsConfirm(webView, "https://example.test/", "Sure?", result));
        assertEquals(Arrays.asList(ref(3), ref(1), "https://example.test/", "Sure?"), sent("WebChromeClient.onJsConfirm"));
        assertEquals(1, dialog.completed.get());
        assertTrue(result.getResult());
    }

    @Test
    public void jsDialogsFollowDartsAnswer() {
        WebChromeClient chrome = chromeClient();
        Dialog dialog = new Dialog();
        // Without the synchronous return value the WebView shows its own dialog; Dart is not asked.
        assertFalse(chrome.onJsAlert(webView, "https://example.test/", "Hi", new JsResult(dialog)));
        assertNull(sent("WebChromeClient.onJsAlert"));

        call("WebChromeClient.setSynchronousReturnValueForOnJsAlert", ref(3), true);
        call("WebChromeClient.setSynchronousReturnValueForOnJsConfirm", ref(3), true);
        call("WebChromeClient.setSynchronousReturnValueForOnJsPrompt", ref(3), true);
        List<Object> answer = new ArrayList<>();
        dart.setAnswers(message -> answer);

        JsResult alert = new JsResult(dialog);
        assertTrue(chrome.onJsAlert(webView, "https://example.test/", "Hi", alert));
        assertTrue(alert.getResult());

        answer.add(false);
        JsResult refused = new JsResult(dialog);
        assertTrue(chrome.onJsConfirm(webView, "https://example.test/", "Sure?", refused));
        assertTrue(shadowOf(refused).wasCancelled());

        answer.set(0, "typed");
        JsPromptResult prompt = new JsPromptResult(dialog);
        assertTrue(chrome.onJsPrompt(webView, "https://example.test/", "Name?", "none", prompt));
        assertEquals(Arrays.asList(ref(3), ref(1), "https://example.test/", "Name?", "none"), sent("WebChromeClient.onJsPrompt"));
        assertEquals("typed", prompt.getStringResult());
        assertTrue(prompt.getResult());

        answer.set(0, null);
        JsPromptResult dismissed = new JsPromptResult(dialog);
        chrome.onJsPrompt(webView, "https://example.test/", "Name?", "none", dismissed);
        assertTrue(shadowOf(dismissed).wasCancelled());
        assertEquals(2, dialog.completed.get());

        // A Dart error, or no answer on the channel, leaves the dialog open: it is only logged.
        answer.clear();
        answer.addAll(Arrays.asList("failed", "Dart threw", null));
        JsResult failed = new JsResult(dialog);
        chrome.onJsConfirm(webView, "https://example.test/", "Sure?", failed);
        dart.setAnswers(message -> null);
        JsResult unanswered = new JsResult(dialog);
        chrome.onJsConfirm(webView, "https://example.test/", "Sure?", unanswered);
        assertFalse(shadowOf(failed).wasCancelled() || shadowOf(unanswered).wasCancelled());
        assertEquals(2, dialog.completed.get());
    }

    private static WebChromeClient.FileChooserParams chooser(int mode) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    @Test
    public void fileChooserGetsDartsPathsOnlyWhenItSaidSo() {
        dart.setAnswers(message -> Collections.singletonList(Arrays.asList("content://docs/1", "file:///tmp/b.txt")));
        Uri[][] chosen = new Uri[1][];

        // Not claimed: Dart is still told, but its paths are dropped.
        assertFalse(chromeClient().onShowFileChooser(webView, value -> chosen[0] = value,
                chooser(WebChromeClient.FileChooserParams.MODE_OPEN)));
        assertEquals(E1.w_2.OPEN, sent("FileChooserParams.pigeon_newInstance").get(3));
        assertNull(chosen[0]);

        call("WebChromeClient.setSynchronousReturnValueForOnShowFileChooser", ref(3), true);
        assertTrue(chromeClient().onShowFileChooser(webView, value -> chosen[0] = value,
                chooser(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)));
        List<?> params = sent("FileChooserParams.pigeon_newInstance");
        assertEquals(Arrays.asList(params.get(0), false, Collections.singletonList("image/*"), E1.w_2.OPEN_MULTIPLE, null), params);
        assertEquals(Arrays.asList(ref(3), ref(1), ref((Long) params.get(0))), sent("WebChromeClient.onShowFileChooser"));
        assertArrayEquals(new Uri[] {Uri.parse("content://docs/1"), Uri.parse("file:///tmp/b.txt")}, chosen[0]);
    }

    @Test
    public void consoleMessageReachesDartWithItsLevel() {
        assertFalse(chromeClient().onConsoleMessage(
                new ConsoleMessage("hello", "https://example.test/app.js", 7, ConsoleMessage.MessageLevel.WARNING)));
        List<?> message = sent("ConsoleMessage.pigeon_newInstance");
        assertEquals(Arrays.asList(message.get(0), 7L, "hello", E1.n_2.WARNING, "https://example.test/app.js"), message);
        assertEquals(Arrays.asList(ref(3), ref((Long) message.get(0))), sent("WebChromeClient.onConsoleMessage"));
    }

    @Test
    public void javaScriptChannelPostsThePagesMessage() throws InterruptedException {
        assertEquals(OK, call("JavaScriptChannel.pigeon_defaultConstructor", 20L, "Bridge"));
        assertEquals(OK, call("WebView.addJavaScriptChannel", ref(1), ref(20)));
        JavaScriptChannel channel = (JavaScriptChannel) shadowOf(webView).getJavascriptInterface("Bridge");

        // The page calls it on the JavaScript thread; the message goes out on the main thread.
        Thread page = new Thread(() -> channel.postMessage("hi"));
        page.start();
        page.join();
        assertNull(sent("JavaScriptChannel.postMessage"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(ref(20), "hi"), sent("JavaScriptChannel.postMessage"));
    }

    @Test
    public void popupNavigationGoesToTheParentClient() {
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(chromeClient().onCreateWindow(webView, false, true, message));

        WebView popup = transport.getWebView();
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request("https://example.test/popup")));
        assertEquals(ref(1), sent("WebViewClient.requestLoading").get(1));
        assertEquals("https://example.test/popup", shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(popup).getLastLoadedUrl());
    }

    @Test
    public void dartReleasesInstancesAndHearsOfCollectedOnes() throws InterruptedException {
        assertSame(webView, WebViewFlutterAndroidExternalApi.getWebView(activity.getFlutterEngine(), 1L));
        assertEquals(OK, call("PigeonInternalInstanceManager.removeStrongReference", 1L));
        assertTrue(shadowOf(webView).wasDestroyCalled());

        // A client only Dart held: once released and collected, Dart is told to drop it too.
        call("WebViewClient.pigeon_defaultConstructor", 10L);
        assertEquals(OK, call("PigeonInternalInstanceManager.removeStrongReference", 10L));
        for (int i = 0; i < 500 && sent("PigeonInternalInstanceManager.removeStrongReference") == null; i++) {
            System.gc();
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
        assertEquals(Collections.singletonList(10L), sent("PigeonInternalInstanceManager.removeStrongReference"));
    }

    @Test
    public void clearForgetsEveryInstance() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertEquals(OK, call("PigeonInternalInstanceManager.clear"));
        assertNull(WebViewFlutterAndroidExternalApi.getWebView(activity.getFlutterEngine(), 1L));

        // A callback of an instance the manager no longer holds is not sent.
        int before = dart.received().size();
        client.doUpdateVisitedHistory(webView, "https://example.test/c", false);
        assertEquals(before, dart.received().size());
    }

    @Test
    public void codecRoundTripsEveryEnum() {
        EnumAwareCodec codec = new EnumAwareCodec();
        List<Object> values = new ArrayList<>();
        for (Class<? extends Enum<?>> type : Arrays.<Class<? extends Enum<?>>>asList(
                E1.w_2.class, E1.n_2.class, OverScrollMode.class, E1.Y_2.class, AccessPolicy.class, E1.r0_2.class)) {
            values.addAll(Arrays.asList(type.getEnumConstants()));
        }
        values.add("plain");
        ByteBuffer bytes = codec.encodeMessage(values);
        bytes.rewind();
        assertEquals(values, codec.decodeMessage(bytes));

        // An unknown code decodes to null.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(133);
        codec.writeValue(stream, 99L);
        assertNull(codec.decodeMessage(ByteBuffer.wrap(stream.toByteArray())));
    }
}
