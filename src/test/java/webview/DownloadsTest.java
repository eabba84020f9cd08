/*
 * Exercises downloads started by the page through a real MainActivity. The WebView's download
 * listener begins the flow, the activity asks for the notification permission and then opens a
 * create-document dialog, and the chosen URI starts AuthenticatedDownloadService, which fetches
 * with the page's cookie and user agent and posts a result notification. A loopback HttpServer
 * answers with one path per outcome. FileDocuments maps document URIs to files in a temporary
 * folder, so the written bytes and deletions can be checked. The tests drive each step by hand:
 * they start the service from the recorded start intent and wait on its download executor before
 * reading notifications.
 */
package webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.webkit.CookieManager;
import android.webkit.WebView;

import app.channel.ChannelHandler;
import app.documents.FileDocuments;
import app.lan.DownloadRequest;
import app.lan.DownloadTask;

import com.rensania.app.AuthenticatedDownloadService;
import com.rensania.app.rensania_mobile.MainActivity;
import com.sun.net.httpserver.HttpServer;

import dart.DartSide;
import dart.WebViewDart;

import io.flutter.plugins.webviewflutter.WebViewFlutterAndroidExternalApi;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** Downloads from the page's WebView, from the app's start: attach, save dialog, service, result. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * Every attach, detach and error reply goes through this channel. UA is the user agent the
     * listener passes and the server requires.
     */
    private static final String CHANNEL = "rensania/native-download";
    private static final String UA = "PageAgent/1.0";
    private static final byte[] BODY = "quarterly numbers\n".getBytes(StandardCharsets.UTF_8);

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private String base;
    /**
     * Holds /slow requests until a test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private MainActivity activity;
    private DartSide dart;
    private WebView webView;
    /**
     * Read from the service's start intent and used to find that download's notification.
     */
    private int notificationId;
    private ShadowActivity.IntentForResult save;

    /** The chosen documents: files named by the URI's last segment, deleted through the provider. */
    /** The system refusing to start the service (as a background start on API 31+ would). */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class RefusingContext extends ShadowContextImpl {
        /**
         * Throwing here makes the app's attempt to start the service fail, so its failure handling
         * runs.
         */
        @Implementation
        protected ComponentName startForegroundService(Intent service) {
            throw new IllegalStateException("startForegroundService() not allowed");
        }
    }

    @Before
    public void setUp() throws Exception {
        // Registered so that URIs made by newDocument resolve to files in the temporary folder.
        Robolectric.setupContentProvider(FileDocuments.class, FileDocuments.AUTHORITY);
        // Port 0 picks a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The file answers only the page's cookie and user agent, as the page's server would.
        server.createContext("/files/", exchange -> {
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            // All three headers must match. Requiring the identity encoding means the download has
            // to ask for an uncompressed body.
            boolean allowed = "sid=abc".equals(cookie) && UA.equals(agent)
                && "identity".equals(exchange.getRequestHeaders().getFirst("Accept-Encoding"));
            // A length of -1 sends the 403 with no body.
            exchange.sendResponseHeaders(allowed ? 200 : 403, allowed ? BODY.length : -1);
            if (allowed) exchange.getResponseBody().write(BODY);
            exchange.close();
        });
        server.createContext("/gone", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.createContext("/moved", exchange -> {
            // The redirect points to the allowed file, so only a refusal to follow it can make the
            // download fail.
            exchange.getResponseHeaders().add("Location", base + "/files/report.txt");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/short", exchange -> {
            // The response declares a length of 100 but writes only BODY.
            exchange.getResponseHeaders().add("Content-Length", "100");
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(BODY);
            exchange.close();
        });
        server.createContext("/gzip", exchange -> {
            // The plain bytes are labelled gzip even though the request asked for identity.
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            exchange.sendResponseHeaders(200, BODY.length);
            exchange.getResponseBody().write(BODY);
            exchange.close();
        });
        server.createContext("/slow", exchange -> {
            try {
                // The response is held until release, so the download stays in progress. The wait
                // gives up after 20 seconds either way.
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Releases any /slow handler still waiting, so stopping the server does not hang on it.
        release.countDown();
        server.stop(0);
    }

    /** Starts the app and attaches page 1 with the WebView the Dart side created under 42. */
    private void attachPage() {
        // Each call builds a new activity. Tests that run several downloads share this one.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = new DartSide(activity.getFlutterEngine());
        WebViewDart.createWebView(dart, 42, 43, 44);
        webView = WebViewFlutterAndroidExternalApi.getWebView(activity.getFlutterEngine(), 42L);
        DartSide.Reply reply = dart.invoke(CHANNEL, "attach", Map.of("sessionId", 1, "webViewIdentifier", 42));
        assertEquals("success null", reply.toString());
    }

    /** The page's WebView starts a download of url, as WebView calls its DownloadListener. */
    private void startDownload(String url) {
        // Sets the cookie the server checks for this URL, then calls the listener the app
        // installed on attach. The content disposition names the file report.txt.
        CookieManager.getInstance().setCookie(url, "sid=abc");
        shadowOf(webView).getDownloadListener().onDownloadStart(url, UA, "attachment; filename=\"report.txt\"", "text/plain", BODY.length);
    }

    /** Answers the notification permission (4212); keeps the save dialog the app then opened. */
    private void answerPermission(int grant) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertEquals(4212, asked.requestCode);
        assertArrayEquals(new String[]{"android.permission.POST_NOTIFICATIONS"}, asked.requestedPermissions);
        // onRequestPermissionsResult is called directly. Both 0 (granted) and -1 (denied) go on to
        // the save dialog.
        activity.onRequestPermissionsResult(4212, asked.requestedPermissions, new int[]{grant});
        save = shadow.getNextStartedActivityForResult();
        assertEquals(4202, save.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
    }

    /** A new document the save dialog created, as its URI; what is written to it lands in its file. */
    private Uri newDocument(String name) throws Exception {
        File file = new File(folder.getRoot(), name);
        // The file is created empty first, as a save dialog would create it.
        // FileDocuments.document gives its content URI.
        assertTrue(file.createNewFile());
        return FileDocuments.document(RuntimeEnvironment.getApplication().getContentResolver(), file);
    }

    /** Starts the service as the system would for the app's last start request. */
    private AuthenticatedDownloadService startService() {
        // Takes the next recorded start, so each download's service is started exactly once.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("no service start", start);
        notificationId = start.getIntExtra("notificationId", 0);
        // Builds the service, runs create, and then runs startCommand with start id 1, the id the
        // stop checks later expect.
        return Robolectric.buildService(AuthenticatedDownloadService.class, start).create().startCommand(0, 1).get();
    }

    private static void awaitDownloads(AuthenticatedDownloadService service) throws Exception {
        // Waits up to 30 seconds for an empty task queued after the downloads, so the result
        // notification has been posted.
        service.downloadExecutor.submit(() -> {}).get(30, TimeUnit.SECONDS);
    }

    private Notification posted(AuthenticatedDownloadService service) {
        return shadowOf(service.notificationManager).getNotification(notificationId);
    }

    /** Runs one download of url into a new document and returns its result notification. */
    private Notification download(String url, Uri document) throws Exception {
        startDownload(url);
        answerPermission(0);
        // Returning the document as the dialog's data is what makes the activity start the
        // service.
        activity.onActivityResult(4202, Activity.RESULT_OK, new Intent().setData(document));
        AuthenticatedDownloadService service = startService();
        awaitDownloads(service);
        // A stopSelfResult id of 1 means the service stopped after its only start.
        assertEquals(1, shadowOf(service).getStopSelfResultId());
        return posted(service);
    }

    @Test
    public void downloadFromThePageIsSavedAndItsNotificationOpensTheFile() throws Exception {
        attachPage();
        Uri document = newDocument("report.txt");
        Notification done = download(base + "/files/report.txt", document);
        // The save dialog is prefilled with the name from the content disposition and the
        // listener's MIME type.
        assertEquals("report.txt", save.intent.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("text/plain", save.intent.getType());

        assertArrayEquals(BODY, Files.readAllBytes(FileDocuments.file(document).toPath()));
        // The success notification's tap opens the document itself, with the download's type.
        assertEquals("下载完成", done.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("report.txt · 点按打开", done.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(document, open.getData());
        assertEquals("text/plain", open.getType());
    }

    @Test
    public void notFoundPostsTheFailureAndLeavesNoDocument() throws Exception {
        attachPage();
        Uri document = newDocument("gone.txt");
        Notification failed = download(base + "/gone", document);
        assertEquals("下载失败", failed.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("下载失败：原文件已不存在，请返回 RensaNia 刷新后重试", failed.extras.getString(Notification.EXTRA_TEXT));
        // A failed download has no tap action, and its document is deleted.
        assertNull(failed.contentIntent);
        assertFalse(FileDocuments.file(document).exists());
    }

    @Test
    public void responsesTheDownloadRefusesDeleteTheDocument() throws Exception {
        attachPage();
        // A redirect is not followed; a body shorter than its length or a compressed body fails.
        String[][] cases = {
            {"/moved", "下载失败：服务器返回了不安全的跳转，已停止下载"},
            {"/short", "下载失败：文件传输不完整，请重试"},
            {"/gzip", "下载失败：文件传输不完整，请重试"},
        };
        for (String[] c : cases) {
            // The document is named after the path: /moved gives moved.
            Uri document = newDocument(c[0].substring(1));
            Notification failed = download(base + c[0], document);
            assertEquals(c[0], c[1], failed.extras.getString(Notification.EXTRA_TEXT));
            assertFalse(c[0], FileDocuments.file(document).exists());
        }
    }

    @Test
    public void refusedPermissionWarnsAndCancelledOrEmptySaveEnqueuesNothing() throws Exception {
        attachPage();
        startDownload(base + "/files/report.txt");
        // A refusal only shows a warning toast, and the save dialog opens anyway.
        answerPermission(-1);
        assertEquals("通知权限未开启，下载仍会继续，但系统可能不显示完整进度", ShadowToast.getTextOfLatestToast());
        activity.onActivityResult(4202, Activity.RESULT_CANCELED, null);
        // The pending request is gone: a late result for it does nothing either.
        activity.onActivityResult(4202, Activity.RESULT_OK, new Intent().setData(newDocument("late.txt")));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        startDownload(base + "/files/report.txt");
        answerPermission(0);
        // An OK result with no data URI is refused with a toast and starts no service.
        activity.onActivityResult(4202, Activity.RESULT_OK, new Intent());
        assertEquals("下载失败：无法写入所选位置，请重新选择保存位置", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    @Config(shadows = RefusingContext.class)
    public void serviceThatCannotStartDeletesTheDocument() throws Exception {
        attachPage();
        startDownload(base + "/files/report.txt");
        answerPermission(0);
        Uri document = newDocument("report.txt");
        activity.onActivityResult(4202, Activity.RESULT_OK, new Intent().setData(document));
        // The refused start is reported, and the document the dialog had already created is
        // removed.
        assertEquals("下载失败：无法启动系统下载服务，请重试", ShadowToast.getTextOfLatestToast());
        assertFalse(FileDocuments.file(document).exists());
    }

    @Test
    public void detachReleasesOnlyTheAttachedPageAndAttachNeedsAKnownWebView() {
        attachPage();
        // Detaching a session that is not attached answers false and keeps the listener in place.
        assertEquals("success false", dart.invoke(CHANNEL, "detach", Map.of("sessionId", 2)).toString());
        assertNotNull(shadowOf(webView).getDownloadListener());
        assertEquals("success true", dart.invoke(CHANNEL, "detach", Map.of("sessionId", 1)).toString());
        assertNull(shadowOf(webView).getDownloadListener());

        // An unknown WebView identifier answers native_download_failed. A missing identifier
        // answers invalid_arguments.
        DartSide.Reply unknown = dart.invoke(CHANNEL, "attach", Map.of("sessionId", 3, "webViewIdentifier", 7));
        assertEquals("native_download_failed", unknown.errorCode);
        DartSide.Reply missing = dart.invoke(CHANNEL, "attach", Map.of("sessionId", 3));
        assertEquals("invalid_arguments", missing.errorCode);
    }

    @Test
    public void progressIsThrottledAndNeverRepostedAfterTheResult() throws Exception {
        attachPage();
        startDownload(base + "/slow");
        answerPermission(0);
        Uri document = newDocument("slow.txt");
        activity.onActivityResult(4202, Activity.RESULT_OK, new Intent().setData(document));
        AuthenticatedDownloadService service = startService();
        int id = notificationId;
        // The request carries the running download's notification id, so its progress updates
        // replace that download's notification.
        DownloadRequest request = new DownloadRequest(1, id, base + "/slow", UA, null, "text/plain", "slow.txt", document);
        ChannelHandler progress = new ChannelHandler(4, new DownloadTask(service, request));

        // Throttling: 31 arriving 200 ms after 30 still shows 30, and once 300 ms have passed in
        // total it shows 31.
        progress.updateDownloadProgress(30, 100);
        assertEquals(30, progressShown(service, id));
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        progress.updateDownloadProgress(31, 100);
        assertEquals(30, progressShown(service, id));
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        progress.updateDownloadProgress(31, 100);
        assertEquals(31, progressShown(service, id));
        // Reaching the total is shown at once, even with no time passed since the last update.
        progress.updateDownloadProgress(100, 100);
        assertEquals(100, progressShown(service, id));
        try {
            // Progress above the total throws IllegalArgumentException.
            progress.updateDownloadProgress(101, 100);
            throw new AssertionError("accepted more than the total");
        } catch (IllegalArgumentException expected) {
        }

        // Releasing /slow gives a 404, so the download ends in failure.
        release.countDown();
        awaitDownloads(service);
        // Even after the clock has moved 2 seconds on, a progress update arriving after the result
        // leaves the failure notification in place.
        SystemClock.sleep(2000);
        progress.updateDownloadProgress(50, 100);
        assertEquals("下载失败", posted(service).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void theNextDownloadTakesTheForegroundWhenTheFirstEnds() throws Exception {
        attachPage();
        startDownload(base + "/slow");
        answerPermission(0);
        activity.onActivityResult(4202, Activity.RESULT_OK, new Intent().setData(newDocument("slow.txt")));
        Intent first = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<AuthenticatedDownloadService> controller =
            Robolectric.buildService(AuthenticatedDownloadService.class, first).create().startCommand(0, 1);
        AuthenticatedDownloadService service = controller.get();
        int firstId = first.getIntExtra("notificationId", 0);
        // The first download's notification is the one shown in the foreground.
        assertEquals(firstId, shadowOf(service).getLastForegroundNotificationId());

        startDownload(base + "/files/report.txt");
        answerPermission(0);
        Uri document = newDocument("report.txt");
        activity.onActivityResult(4202, Activity.RESULT_OK, new Intent().setData(document));
        Intent second = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The same service instance receives the second start, with start id 2.
        controller.withIntent(second).startCommand(0, 2);
        int secondId = second.getIntExtra("notificationId", 0);
        // Notification ids are handed out in sequence: the second is one more than the first.
        assertEquals(firstId + 1, secondId);
        release.countDown();
        awaitDownloads(service);

        // When the first download ends, the second's notification takes the foreground. Once both
        // end, the foreground is stopped and stopSelfResult uses the last start id.
        assertEquals(secondId, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(2, shadowOf(service).getStopSelfResultId());
        assertArrayEquals(BODY, Files.readAllBytes(FileDocuments.file(document).toPath()));
    }

    private static int progressShown(AuthenticatedDownloadService service, int id) {
        // Reads EXTRA_PROGRESS from the notification currently posted under this id.
        return shadowOf(service.notificationManager).getNotification(id).extras.getInt(Notification.EXTRA_PROGRESS);
    }
}
