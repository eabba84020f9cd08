/*
 * Drives MainActivity under Robolectric through DartSide, a test double that invokes methods on
 * one platform channel and records the messages the native side sends back. Setup builds and
 * resumes the activity, wraps its Flutter engine and fetches the notification manager. Most tests
 * first call "attach" with an origin, then feed custom-scheme URLs through "navigate"; that is how
 * session notices, viewed markers and outbox state reach native code. Tap tests check openSession
 * messages or the payload returned by launchHandlerReady and pageReady, while outbox tests install
 * a worker factory that hands back each ConversationOutboxWorker so its WebView client and latch
 * can be driven directly.
 */
package webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.work.Configuration;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import com.rensania.app.conversation.ConversationOutboxWorker;
import com.rensania.app.rensania_mobile.MainActivity;

import dart.DartSide;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** Session notices, notification taps and the background outbox, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Every invoke uses this channel, and opened() keeps only messages on it.
     */
    private static final String CHANNEL = "rensania/native-conversation";
    /**
     * An https origin with no trailing slash; attach refuses the same host with a trailing slash
     * or over http.
     */
    private static final String ORIGIN = "https://chat.example.com";
    /**
     * Event ids in UUID form, because notices with a non-UUID eventId are refused. E2 is also sent
     * upper-cased to show that viewed markers match ids regardless of case.
     */
    private static final String E1 = "0b6f2a3c-1d2e-4f50-8a9b-0c1d2e3f4a5b";
    private static final String E2 = "7c0d9e8f-6a5b-4c3d-9e2f-1a0b9c8d7e6f";

    /**
     * Kept so tests can pause, resume, recreate and deliver new intents; two tests replace it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private DartSide dart;
    private NotificationManager manager;

    @Before
    public void start() {
        // setup() runs the activity through create, start and resume, so the engine exists before
        // attachDart wraps it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        attachDart();
        manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Must run again after every rebuild, because recreate or a new controller yields a new
     * activity and engine, and the old references would point at the discarded instance.
     */
    private void attachDart() {
        activity = controller.get();
        dart = new DartSide(activity.getFlutterEngine());
    }

    /**
     * Tests that skip this grant reach the permission-request path instead of posting.
     */
    private void grantNotifications() {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Fails the test unless the native handler has answered by the time invoke returns; the reply
     * is returned for its errorCode or result.
     */
    private DartSide.Reply call(String method, Object arguments) {
        DartSide.Reply reply = dart.invoke(CHANNEL, method, arguments);
        assertTrue(reply.done);
        return reply;
    }

    /**
     * Takes alternating key and value arguments, so an odd count throws at pairs[i + 1]. Null
     * values are kept, which lets expectations include "scopeId" mapped to null, and a repeated
     * key keeps its last value.
     */
    private static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private DartSide.Reply navigate(String url) {
        return call("navigate", args("url", url));
    }

    /**
     * Only the title is encoded, and projectId is always p1. For example, ("completed", "Build
     * done", "s1", null) gives kind=completed&title=Build%20done&projectId=p1&sessionId=s1, and
     * the eventId pair appears only when one is given.
     */
    private static String notice(String kind, String title, String session, String eventId) {
        return "rensania://session-notice?kind=" + kind + "&title=" + Uri.encode(title) + "&projectId=p1&sessionId=" + session
                + (eventId == null ? "" : "&eventId=" + eventId);
    }

    /**
     * Indexed by tag: each session notification is tagged "session:" plus its id, and the group
     * summary uses a package-based tag.
     */
    private Map<String, StatusBarNotification> showing() {
        Map<String, StatusBarNotification> byTag = new HashMap<>();
        for (StatusBarNotification n : manager.getActiveNotifications()) {
            byTag.put(n.getTag(), n);
        }
        return byTag;
    }

    /**
     * Returns null when no summary is posted, so tests can check that it disappears with the last
     * session.
     */
    private String summaryTitle() {
        StatusBarNotification summary = showing().get(activity.getPackageName() + ".SESSION_ACTIVITY");
        return summary == null ? null : summary.getNotification().extras.getString(Notification.EXTRA_TITLE);
    }

    /**
     * Collects every openSession message received so far, so size checks count all deliveries
     * since the test began.
     */
    private List<DartSide.Message> opened() {
        List<DartSide.Message> events = new ArrayList<>();
        for (DartSide.Message m : dart.received()) {
            if (CHANNEL.equals(m.channel) && "openSession".equals(m.method)) events.add(m);
        }
        return events;
    }

    @Test
    public void twoNoticesPostTwoNotificationsAndViewedMarkerCancelsTheRightOne() {
        grantNotifications();
        assertNull(call("attach", args("origin", ORIGIN)).errorCode);
        assertNull(navigate(notice("completed", "Build done", "s1", E1)).errorCode);
        // Moving the clock gives the second post a later time, which is what decides that it leads
        // the summary.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        assertNull(navigate(notice("waiting_for_input", "Need input", "s2", null)).errorCode);

        Map<String, StatusBarNotification> byTag = showing();
        assertEquals("Build done", byTag.get("session:s1").getNotification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(E1, byTag.get("session:s1").getNotification().extras.getString("com.rensania.app.ATTENTION_EVENT_ID"));
        // A waiting_for_input notice shows fixed body text of its own rather than the title.
        assertEquals("会话正在等待输入", byTag.get("session:s2").getNotification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Need input", summaryTitle()); // the newest post leads the summary

        // A marker with no eventId cancels whatever s2 shows, and the summary then falls back to
        // s1, the only session left.
        assertNull(navigate("rensania://session-notice-viewed?sessionId=s2").errorCode);
        assertFalse(showing().containsKey("session:s2"));
        assertTrue(showing().containsKey("session:s1"));
        assertEquals("Build done", summaryTitle());
    }

    @Test
    public void viewedMarkerForAReplacedEventLeavesTheNewerNotification() {
        grantNotifications();
        call("attach", args("origin", ORIGIN));
        // Both notices share the tag "session:s1", so the second replaces the first, and the
        // failed kind posts with the error category.
        navigate(notice("completed", "First", "s1", E1));
        navigate(notice("failed", "Second", "s1", E2));
        assertEquals(Notification.CATEGORY_ERROR, showing().get("session:s1").getNotification().category);

        // E1 no longer matches the event on display, so this marker leaves the notification alone.
        navigate("rensania://session-notice-viewed?sessionId=s1&eventId=" + E1);
        assertTrue(showing().containsKey("session:s1"));
        navigate("rensania://session-notice-viewed?sessionId=s1&eventId=" + E2.toUpperCase());
        assertFalse(showing().containsKey("session:s1"));
        assertNull(summaryTitle()); // no session left, no summary
    }

    @Test
    public void badNoticesAreRefusedAsInvalidArguments() {
        grantNotifications();
        call("attach", args("origin", ORIGIN));
        // Each entry breaks one rule: unknown kind, non-UUID event id, blank title, unexpected
        // parameter, repeated key, extra path, viewed marker without sessionId, and a URL outside
        // the custom scheme.
        String[] bad = {
            notice("finished", "t", "s1", null), // unknown kind
            notice("completed", "t", "s1", "not-a-uuid"),
            notice("completed", "   ", "s1", null), // blank title
            notice("completed", "t", "s1", null) + "&extra=1",
            notice("completed", "t", "s1", null) + "&kind=failed", // duplicate key
            "rensania://session-notice/x?kind=completed&title=t&projectId=p&sessionId=s", // path
            "rensania://session-notice-viewed?eventId=" + E1, // no sessionId
            "https://chat.example.com/?kind=completed",
        };
        for (String url : bad) {
            DartSide.Reply reply = navigate(url);
            // The URL is the assertion message, so a failure names the case that was accepted.
            assertEquals(url, "invalid_arguments", reply.errorCode);
        }
        // Nothing was posted, even though the permission was granted.
        assertEquals(0, manager.getActiveNotifications().length);
        // Attach checks the origin exactly and also refuses a blank scopeId.
        assertEquals("invalid_arguments", call("attach", args("origin", ORIGIN + "/")).errorCode);
        assertEquals("invalid_arguments", call("attach", args("origin", "http://chat.example.com")).errorCode);
        assertEquals("invalid_arguments", call("attach", args("origin", ORIGIN, "scopeId", " ")).errorCode);
    }

    @Test
    public void notificationPermissionIsAskedWith4202AndTheDenialHandled() {
        // With no grant, the first notice makes the activity ask for POST_NOTIFICATIONS.
        call("attach", args("origin", ORIGIN));
        navigate(notice("completed", "t", "s1", null));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(4202, request.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);

        // The same request object stays the latest, proving that no second request was issued
        // while one was open.
        navigate(notice("completed", "t", "s2", null)); // one request at a time
        assertSame(request, shadowOf(activity).getLastRequestedPermission());

        // -1 is PackageManager.PERMISSION_DENIED. On denial the activity shows a toast and stores
        // a preference flag that it has already asked.
        activity.onRequestPermissionsResult(4202, request.requestedPermissions, new int[] {-1});
        assertEquals("通知权限已被系统禁止，请在系统设置的 RensaNia 应用权限中开启", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getSharedPreferences("rensania_conversation_client", Context.MODE_PRIVATE)
                .getBoolean("notification_permission_requested", false));

        // With that flag stored and the permission still denied, later notices post nothing and
        // ask nothing.
        navigate(notice("completed", "t", "s3", null)); // denied for good: not asked again
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void tappedNotificationGivenToTheRunningActivityTellsThePage() {
        grantNotifications();
        // With nothing waiting, this returns null and makes later taps arrive as openSession
        // messages rather than being held.
        assertNull(call("launchHandlerReady", null).result);
        call("attach", args("origin", ORIGIN, "scopeId", "scope-1"));
        navigate(notice("completed", "Done", "s1", null));
        // Skips the summary, takes the session notification and unwraps the intent held by its
        // PendingIntent.
        Intent tap = shadowOf(showing().values().stream()
                .filter(n -> n.getTag().startsWith("session:")).findFirst().get().getNotification().contentIntent).getSavedIntent();
        assertEquals(activity.getPackageName() + ".OPEN_SESSION", tap.getAction());

        // Delivers the tap to the running activity as a new intent.
        controller.newIntent(tap);

        List<DartSide.Message> events = opened();
        assertEquals(1, events.size());
        // scopeId comes from the attach call, not from the notice URL.
        assertEquals(args("projectId", "p1", "sessionId", "s1", "scopeId", "scope-1"), events.get(0).arguments);
        // pageReady hands back the same payload once and then null, so it is consumed on first
        // read.
        assertEquals(args("projectId", "p1", "sessionId", "s1", "scopeId", "scope-1"), call("pageReady", null).result);
        assertNull(call("pageReady", null).result);
    }

    /**
     * Builds the intent a notification tap carries; a null scope is sent as a null extra.
     */
    private Intent tap(String project, String session, String scope) {
        return new Intent(activity, MainActivity.class).setAction(activity.getPackageName() + ".OPEN_SESSION")
                .putExtra("project_id", project).putExtra("session_id", session).putExtra("conversation_scope_id", scope);
    }

    @Test
    public void pendingConversationSurvivesARecreate() {
        controller.newIntent(tap("p9", "s9", "scope-9"));
        assertTrue(opened().isEmpty()); // the launch handler is not ready: the event waits

        // The held tap must outlive the recreate, which is why attachDart runs before
        // launchHandlerReady is called on the new engine.
        controller.recreate();
        attachDart();

        assertEquals(args("projectId", "p9", "sessionId", "s9", "scopeId", "scope-9"), call("launchHandlerReady", null).result);
    }

    @Test
    public void tapThatStartsTheAppIsAnsweredWhenTheLaunchHandlerIsReady() {
        // Replaces the controller built in start with one launched by the tap itself.
        controller = Robolectric.buildActivity(MainActivity.class, tap("p7", "s7", "scope-7")).setup();
        attachDart();
        assertEquals(args("projectId", "p7", "sessionId", "s7", "scopeId", "scope-7"), call("launchHandlerReady", null).result);
    }

    @Test
    public void tapsWhilePausedWaitForResumeAndInvalidTapsAreIgnored() {
        call("launchHandlerReady", null);
        // While paused, taps are held; the blank project id and the intent without OPEN_SESSION
        // are dropped.
        controller.pause();
        activity.onNewIntent(tap("p1", "s1", null));
        activity.onNewIntent(tap(" ", "s2", null));
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW));
        assertTrue(opened().isEmpty());

        // On resume only the valid tap is delivered, and its missing scope shows up as a null
        // value.
        controller.resume();
        List<DartSide.Message> events = opened();
        assertEquals(1, events.size());
        assertEquals(args("projectId", "p1", "sessionId", "s1", "scopeId", null), events.get(0).arguments);
    }

    // --- background outbox ---

    private final BlockingQueue<ConversationOutboxWorker> workers = new LinkedBlockingQueue<>();

    /**
     * Must run before anything schedules outbox work, since the factory is what puts each real
     * worker in the queue.
     */
    private void captureWorkers() {
        WorkManager.initialize(activity, new Configuration.Builder().setWorkerFactory(new WorkerFactory() {
            @Override
            public ListenableWorker createWorker(Context context, String name, WorkerParameters params) {
                // Only a first attempt yields a real worker; later attempts get a worker that
                // succeeds at once, so nothing else reaches the queue.
                if (params.getRunAttemptCount() > 0) { // a retry after the test: runs nothing
                    return new Worker(context, params) {
                        @Override
                        public Result doWork() {
                            return Result.success();
                        }
                    };
                }
                ConversationOutboxWorker worker = new ConversationOutboxWorker(context, params);
                // The queue passes the worker from the WorkManager thread to the test thread.
                workers.add(worker);
                return worker;
            }
        }).build());
    }

    /**
     * Each round drains the main looper, where the worker's WebView work runs, then sleeps 5 ms so
     * other threads can move on; it fails after 10 seconds.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private ConversationOutboxWorker startOutbox() throws InterruptedException {
        captureWorkers();
        call("attach", args("origin", ORIGIN));
        // Two pending messages with an auto-send limit a minute ahead are enough for the native
        // side to schedule the outbox worker.
        assertNull(navigate("rensania://outbox/state?pending=2&autoSendUntil=" + (System.currentTimeMillis() + 60000)).errorCode);
        ConversationOutboxWorker worker = workers.poll(10, TimeUnit.SECONDS);
        assertNotNull(worker);
        // The WebView exists only once main-looper work has run, so the loop waits for it.
        idleUntil(() -> worker.webView != null);
        return worker;
    }

    /**
     * Only the URL and the main-frame flag matter to the client methods under test.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    @Test
    public void outboxWorkerLoadsTheOriginAndEndsDeliveredOnPendingZero() throws InterruptedException {
        ConversationOutboxWorker worker = startOutbox();
        WebView view = worker.webView;
        // The worker loads the attached origin with a query marker that identifies the background
        // load.
        assertTrue(shadowOf(view).getLastLoadedUrl().startsWith(ORIGIN + "/?rensania_android_background_outbox="));
        assertTrue(view.getSettings().getUserAgentString().endsWith(" RensaNiaAndroid RensaNiaAndroidOutbox/1"));
        WebViewClient client = shadowOf(view).getWebViewClient();

        // Only same-origin https navigation stays in the WebView; another host, plain http or
        // another port is blocked.
        assertFalse(client.shouldOverrideUrlLoading(view, request(ORIGIN + "/chat?x=1", true)));
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://evil.example.net/", true)));
        assertTrue(client.shouldOverrideUrlLoading(view, request("http://chat.example.com/", true)));
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://chat.example.com:8443/", true)));
        // Outbox state URLs are intercepted, and a nonzero pending count keeps the latch at 1.
        assertTrue(client.shouldOverrideUrlLoading(view, request("rensania://outbox/state?pending=1&autoSendUntil=5", true)));
        assertEquals(1, worker.latch.getCount()); // still sending: the worker waits

        // pending=0 marks the work delivered and releases the latch; the WebView is then destroyed
        // and the field cleared on the main looper.
        assertTrue(client.shouldOverrideUrlLoading(view, request("rensania://outbox/state?pending=0", true)));
        assertTrue(worker.delivered);
        idleUntil(() -> shadowOf(view).wasDestroyCalled());
        assertNull(worker.webView);
    }

    @Test
    public void outboxPageFailuresReleaseTheWorkerUndelivered() throws InterruptedException {
        ConversationOutboxWorker worker = startOutbox();
        WebView view = worker.webView;
        WebViewClient client = shadowOf(view).getWebViewClient();
        // An error on a subresource request does not end the work.
        client.onReceivedError(view, request(ORIGIN + "/app.js", false), null);
        assertEquals(1, worker.latch.getCount()); // a subresource error is ignored

        // A main-frame error releases the latch with delivered still false.
        client.onReceivedError(view, request(ORIGIN + "/", true), null);
        assertEquals(0, worker.latch.getCount());
        assertFalse(worker.delivered);
        idleUntil(() -> shadowOf(view).wasDestroyCalled());
    }

    @Test
    public void outboxIsScheduledOnlyForPendingMessagesOfAnAttachedPage() throws InterruptedException {
        captureWorkers();
        // Before any attach, an outbox state report fails.
        assertEquals("native_conversation_failed", navigate("rensania://outbox/state?pending=1&autoSendUntil=9").errorCode);
        call("attach", args("origin", ORIGIN));
        // Zero pending is accepted and schedules nothing, but zero pending together with an
        // auto-send limit is refused.
        assertNull(navigate("rensania://outbox/state?pending=0").errorCode);
        assertEquals("invalid_arguments", navigate("rensania://outbox/state?pending=0&autoSendUntil=9").errorCode);
        // No worker appears within 200 ms, so none of the reports above scheduled work.
        assertNull(workers.poll(200, TimeUnit.MILLISECONDS));
    }
}
