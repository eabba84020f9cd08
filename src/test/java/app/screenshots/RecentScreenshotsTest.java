/*
 * Runs the recent-screenshots channel end to end under Robolectric. Images go into a fake
 * MediaStore provider, with their bytes registered on the shadow resolver. Calls arrive through
 * DartSide as if they came from Dart, and the app's answers are read back by parsing the
 * "javascript" scripts it sends on the same channel. Every call is followed by settle(), which
 * alternates between the main looper and the screenshot store's executor, so assertions see work
 * finished on both threads. Permission prompts, toasts and pause/resume are driven and observed
 * through Robolectric shadows, and most tests attach session 7, enable the feature and then grant
 * the image permission.
 */
package app.screenshots;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.rensania.app.rensania_mobile.MainActivity;

import dart.DartSide;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The "rensania/recent-screenshots" channel from the start, with the Dart side played by DartSide. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = ThumbnailShadow.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class RecentScreenshotsTest {
    private static final String CHANNEL = "rensania/recent-screenshots";
    private static final String IMAGES = "android.permission.READ_MEDIA_IMAGES";
    /**
     * Toast text expected whenever an id cannot be served: dismissed, never offered, unknown, or
     * offered to another page.
     */
    private static final String EXPIRED = "这条截图提醒已失效，请等待新的截图或使用图片选择按钮";
    private static final String SETTINGS_HINT = "请在系统设置的 RensaNia 照片权限中允许访问所有照片；仍可使用图片选择按钮";
    /**
     * Event name for a thumbnail offer; IMAGE below is the event carrying the full file after a
     * "use" navigation.
     */
    private static final String PREVIEW = "rensania:android-screenshot-preview";
    private static final String IMAGE = "rensania:android-screenshot-image";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private DartSide dart;
    private ContentResolver resolver;

    /** One "javascript" message: its session and the event its script dispatches. */
    private static final class Event {
        long sessionId;
        String name;
        JSONObject detail;
    }

    @Before
    public void start() {
        // The provider is registered under the "media" authority before the activity is built, so
        // MediaStore queries made during setup already reach FakeMediaStore.
        Robolectric.buildContentProvider(FakeMediaStore.class).create("media");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // DartSide sits on the activity's own engine, so it both invokes channel methods and
        // records every message the app sends back.
        dart = new DartSide(activity.getFlutterEngine());
        resolver = activity.getContentResolver();
    }

    /**
     * Builds a PNG whose left half (x < width / 2) is pure red and whose right half is pure blue.
     * For width 400, columns 0–199 are red. assertTestImage relies on this split to recognise the
     * image after scaling or JPEG re-encoding.
     */
    private static byte[] png(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, x < width / 2 ? 0xff0000 : 0x0000ff);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Adds an image to MediaStore, added ageSeconds ago, and returns its id. */
    private long insert(String name, String path, byte[] bytes, long ageSeconds) {
        ContentValues values = new ContentValues();
        values.put("_display_name", name);
        values.put("mime_type", "image/png");
        values.put("relative_path", path);
        // date_added is in seconds since the epoch, so an age of 60 stores now/1000 − 60; the
        // store's recency and "newest" rules are tested through this value.
        values.put("date_added", System.currentTimeMillis() / 1000 - ageSeconds);
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // Each open gets a fresh stream over the same bytes, so the image can be read more than
        // once, first for a thumbnail and later for the full image.
        shadowOf(resolver).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        return ContentUris.parseId(uri);
    }

    /**
     * Alternating key/value arguments become an ordered map; an odd count throws
     * ArrayIndexOutOfBoundsException. The reply must already be done once settle() returns, so a
     * method that answers later than that fails here.
     */
    private DartSide.Reply call(String method, Object... keysAndValues) throws Exception {
        Map<String, Object> args = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        DartSide.Reply reply = dart.invoke(CHANNEL, method, args);
        settle();
        assertTrue(reply.done);
        return reply;
    }

    /**
     * url is an Object so a test can send a non-string; sessionId is boxed as Long here, while
     * attach calls pass an Integer.
     */
    private DartSide.Reply navigate(long sessionId, Object url) throws Exception {
        return call("navigate", "sessionId", sessionId, "url", url);
    }

    /** Runs the main looper and the store's reader thread until both are idle. */
    private void settle() throws Exception {
        // The cast reaches the handler's storage to get the executor that reads MediaStore.
        ScreenshotStore store = (ScreenshotStore) activity.screenshotHandler.storage;
        // Each round idles the main looper, then waits up to 10 s for an empty task queued behind
        // the executor's earlier work. Three rounds let a chain such as main → reader → main →
        // reader finish, and the final idle delivers whatever the last reader task posted.
        for (int round = 0; round < 3; round++) {
            ShadowLooper.idleMainLooper();
            // Submitting to a shut-down executor would throw RejectedExecutionException, so the
            // wait is skipped once it has stopped.
            if (!store.executor.isShutdown()) {
                store.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private List<Event> events() throws Exception {
        List<Event> events = new ArrayList<>();
        for (DartSide.Message message : dart.received()) {
            if (!CHANNEL.equals(message.channel)) {
                continue;
            }
            // Every message the app sends on this channel must be a "javascript" call; anything
            // else fails the test.
            assertEquals("javascript", message.method);
            Map<?, ?> args = (Map<?, ?>) message.arguments;
            String script = (String) args.get("script");
            // The script embeds new CustomEvent(<name>, {detail: <json>}) followed by four closing
            // characters. The name is read as a JSON string literal between the two markers, and
            // the detail as a JSON object from after ", {detail: " up to those last four
            // characters.
            int nameStart = script.indexOf("new CustomEvent(") + "new CustomEvent(".length();
            int detailStart = script.indexOf(", {detail: ");
            Event event = new Event();
            event.sessionId = ((Number) args.get("sessionId")).longValue();
            event.name = (String) new JSONTokener(script.substring(nameStart, detailStart)).nextValue();
            event.detail = new JSONObject(script.substring(detailStart + ", {detail: ".length(), script.length() - 4));
            events.add(event);
        }
        return events;
    }

    private Event onlyEvent() throws Exception {
        List<Event> events = events();
        // Fails unless exactly one event has been sent since the activity started, not just since
        // the last action.
        assertEquals(1, events.size());
        return events.get(0);
    }

    /** Decodes JPEG or PNG bytes and checks they are the test image (red left, blue right). */
    private static void assertTestImage(byte[] bytes, int width, int height) throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
        // Pixel (5, 5) lies in the red half and (width − 5, 5) in the blue half; the 0xe0
        // thresholds leave room for JPEG loss. Width and height must match exactly, so the
        // expected size also checks the scaling.
        assertTrue((image.getRGB(5, 5) & 0xff0000) > 0xe00000);
        assertTrue((image.getRGB(width - 5, 5) & 0xff) > 0xe0);
    }

    /** Attaches page 7 and asks to enable the feature; returns the permission request. */
    private ShadowActivity.PermissionsRequest attachAndEnable() throws Exception {
        // attach answers null, and enable answers true even though it only starts a permission
        // request; the last requested permission is the one enable caused.
        assertNull(call("attach", "sessionId", 7).result);
        assertEquals(true, navigate(7, "rensania://screenshots/enable").result);
        return shadowOf(activity).getLastRequestedPermission();
    }

    private void grant() throws Exception {
        // The grant is recorded before the result callback, so a permission check made inside the
        // callback already sees access.
        shadowOf(activity.getApplication()).grantPermissions(IMAGES);
        // 5204 is the request code the activity asked with (see the first test), and 0 is
        // PackageManager.PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(5204, new String[]{IMAGES}, new int[]{0});
        settle();
    }

    @Test
    public void enableAndGrantAnnouncesTheNewestScreenshot() throws Exception {
        // The older screenshot is 60 s old and the newer 5 s, so only the newest is expected in
        // the single announcement.
        insert("Screenshot_older.png", "Pictures/Screenshots/", png(40, 30), 60);
        long newest = insert("Screenshot_newest.png", "Pictures/Screenshots/", png(400, 300), 5);
        ShadowActivity.PermissionsRequest request = attachAndEnable();
        assertEquals(5204, request.requestCode);
        assertArrayEquals(new String[]{IMAGES}, request.requestedPermissions);
        // Enabling alone sends nothing; the first offer only follows the permission result.
        assertTrue(events().isEmpty());

        grant();
        Event event = onlyEvent();
        assertEquals(7, event.sessionId);
        assertEquals(PREVIEW, event.name);
        assertEquals(newest, event.detail.getLong("id"));
        assertEquals("Screenshot_newest.png", event.detail.getString("name"));
        // The thumbnail is re-encoded as JPEG, so it says so even for a PNG file.
        assertEquals("image/jpeg", event.detail.getString("mimeType"));
        String data = event.detail.getString("data");
        assertTrue(data.startsWith("data:image/jpeg;base64,"));
        // A 400×300 source is expected back as a 320×240 thumbnail, 0.8 on each side.
        assertTestImage(Base64.decode(data.substring(data.indexOf(',') + 1), Base64.DEFAULT), 320, 240);
        // The "asked" flag is stored once a real permission result arrives.
        assertTrue(activity.getSharedPreferences("rensania_native_screenshots", 0)
                .getBoolean("screenshot_permission_requested", false));
    }

    @Test
    public void useDeliversTheFullImage() throws Exception {
        byte[] bytes = png(400, 300);
        long id = insert("Screenshot_1.png", "Pictures/Screenshots/", bytes, 5);
        attachAndEnable();
        grant();

        assertEquals(true, navigate(7, "rensania://screenshots/use/" + id).result);
        // Index 0 is the preview sent right after the grant, so the full image is the second
        // event.
        Event event = events().get(1);
        assertEquals(IMAGE, event.name);
        assertEquals(id, event.detail.getLong("id"));
        // The full image is named "screenshot-<id>", not by its display name, and keeps the file's
        // own PNG type.
        assertEquals("screenshot-" + id, event.detail.getString("name"));
        assertEquals("image/png", event.detail.getString("mimeType"));
        // The delivered data is plain base64 of the exact file bytes, unlike the preview's data:
        // URL.
        assertArrayEquals(bytes, Base64.decode(event.detail.getString("data"), Base64.DEFAULT));
    }

    @Test
    public void previewDeliversTheThumbnail() throws Exception {
        long id = insert("Screenshot_1.png", "Pictures/Screenshots/", png(200, 400), 5);
        attachAndEnable();
        grant();

        assertEquals(true, navigate(7, "rensania://screenshots/preview/" + id).result);
        List<Event> events = events();
        assertEquals(2, events.size());
        Event event = events.get(1);
        assertEquals(PREVIEW, event.name);
        assertEquals(id, event.detail.getLong("id"));
        assertEquals("Screenshot_1.png", event.detail.getString("name"));
        assertEquals("image/jpeg", event.detail.getString("mimeType"));
        String data = event.detail.getString("data");
        // A 200×400 source gives a 160×320 thumbnail, the same 0.8 ratio; the data: prefix is
        // stripped by its length.
        assertTestImage(Base64.decode(data.substring("data:image/jpeg;base64,".length()), Base64.DEFAULT), 160, 320);
    }

    @Test
    public void dismissDropsTheReminderForGood() throws Exception {
        long id = insert("Screenshot_1.png", "Pictures/Screenshots/", png(40, 30), 5);
        attachAndEnable();
        grant();
        assertEquals(1, events().size());

        assertEquals(true, navigate(7, "rensania://screenshots/dismiss/" + id).result);
        // A first dismissal succeeds silently, with no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        // The id has expired: the page gets success and the user the code's toast.
        assertEquals(true, navigate(7, "rensania://screenshots/use/" + id).result);
        assertEquals(EXPIRED, ShadowToast.getTextOfLatestToast());
        assertEquals(true, navigate(7, "rensania://screenshots/dismiss/" + id).result);
        // Dismissing an already dismissed id also shows the expired toast, which makes two toasts
        // in all.
        assertEquals(2, ShadowToast.shownToastCount());
        // Coming back to the app does not offer the dismissed screenshot again.
        controller.pause().resume();
        settle();
        assertEquals(1, events().size());
    }

    @Test
    public void aNewScreenshotIsAnnouncedWhileWatching() throws Exception {
        // Older than two minutes, or not a screenshot: not offered.
        insert("Screenshot_old.png", "Pictures/Screenshots/", png(40, 30), 600);
        // A 1 s old image in DCIM/Camera with an IMG_ name is recent but has neither a screenshot
        // name nor a screenshot folder.
        insert("IMG_1.png", "DCIM/Camera/", png(40, 30), 1);
        attachAndEnable();
        grant();
        assertTrue(events().isEmpty());

        // Names and folders in Chinese count too.
        long id = insert("截屏_2.png", "DCIM/", png(40, 30), 0);
        // settle() lets the content observer react on the main looper and the reader query the new
        // row.
        settle();
        assertEquals(id, onlyEvent().detail.getLong("id"));
        // A photo that is not a screenshot changes MediaStore but is not offered.
        insert("IMG_3.png", "DCIM/Camera/", png(40, 30), 0);
        settle();
        assertEquals(1, events().size());
    }

    @Test
    public void pauseStopsAndResumeRestartsTheWatching() throws Exception {
        attachAndEnable();
        grant();
        // While paused, a new screenshot yields no event.
        controller.pause();
        long id = insert("Screenshot_2.png", "Pictures/Screenshots/", png(40, 30), 0);
        settle();
        assertTrue(events().isEmpty());

        controller.resume();
        // Resuming rescans, and the screenshot added during the pause (age 0 at insert) is
        // announced then.
        settle();
        assertEquals(id, onlyEvent().detail.getLong("id"));
        long next = insert("Screenshot_3.png", "Pictures/Screenshots/", png(40, 30), 0);
        settle();
        // After resume, watching is live again, so a later screenshot arrives as a second event.
        assertEquals(next, events().get(1).detail.getLong("id"));
    }

    @Test
    public void aRefusedPermissionShowsTheHintAndCapturesNothing() throws Exception {
        insert("Screenshot_1.png", "Pictures/Screenshots/", png(40, 30), 5);
        attachAndEnable();
        // -1 is PackageManager.PERMISSION_DENIED; with no rationale to show, the denial is
        // answered with the settings hint.
        activity.onRequestPermissionsResult(5204, new String[]{IMAGES}, new int[]{-1});
        settle();
        assertEquals(SETTINGS_HINT, ShadowToast.getTextOfLatestToast());
        insert("Screenshot_2.png", "Pictures/Screenshots/", png(40, 30), 0);
        settle();
        assertTrue(events().isEmpty());

        // Asked before and the system shows no dialog any more: enabling again only repeats the hint.
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        assertEquals(true, navigate(7, "rensania://screenshots/enable").result);
        // Comparing identity shows that no new permission request was made.
        assertTrue(first == shadowOf(activity).getLastRequestedPermission());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void permissionResultsWithoutFullAccessGiveTheirHints() throws Exception {
        attachAndEnable();
        // An interrupted request is not stored as asked, so enabling again asks again.
        activity.onRequestPermissionsResult(5204, new String[0], new int[0]);
        assertEquals("无法确认照片权限状态，再次启用最近截图时会重新申请", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.getSharedPreferences("rensania_native_screenshots", 0)
                .getBoolean("screenshot_permission_requested", false));
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        navigate(7, "rensania://screenshots/enable");
        // A different request object means enabling asked the system again.
        assertFalse(first == shadowOf(activity).getLastRequestedPermission());

        // With a rationale to show, the same denial gives a hint that a new request is still
        // possible.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(IMAGES, true);
        activity.onRequestPermissionsResult(5204, new String[]{IMAGES}, new int[]{-1});
        assertEquals("暂未允许照片权限，再次启用时可重新申请；仍可使用图片选择按钮", ShadowToast.getTextOfLatestToast());

        // With only partial access (READ_MEDIA_VISUAL_USER_SELECTED) granted, the denial of full
        // access gives a third, separate hint.
        shadowOf(activity.getApplication()).grantPermissions("android.permission.READ_MEDIA_VISUAL_USER_SELECTED");
        activity.onRequestPermissionsResult(5204, new String[]{IMAGES}, new int[]{-1});
        assertEquals("截图自动提醒需要允许访问所有照片；仍可使用图片选择按钮", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void badNavigationsAreRefused() throws Exception {
        // Before any attach, every session is stale.
        DartSide.Reply reply = navigate(7, "rensania://screenshots/enable");
        assertEquals("stale_page", reply.errorCode);
        call("attach", "sessionId", 7);
        assertEquals("stale_page", navigate(8, "rensania://screenshots/enable").errorCode);
        assertEquals("url 必须是字符串。", navigate(7, 5).errorMessage);
        assertEquals("url 长度无效。", navigate(7, "").errorMessage);
        assertEquals("invalid_arguments", navigate(7, "rensania://screenshots/use/" + "1".repeat(487)).errorCode);
        // A missing url and a string sessionId are both argument errors, not navigation errors.
        assertEquals("invalid_arguments", call("navigate", "sessionId", 7).errorCode);
        assertEquals("invalid_arguments", call("attach", "sessionId", "7").errorCode);
        // Rejected: other schemes or hosts, trailing or doubled slashes, zero, leading-zero,
        // negative or 2^53 ids, unknown actions, ports, user info, queries, fragments and a
        // missing id.
        String[] unsupported = {"https://screenshots/enable", "rensania://other/enable", "rensania://screenshots/enable/",
            "rensania://screenshots/use/0", "rensania://screenshots/use/01", "rensania://screenshots/use/-1",
            "rensania://screenshots/use/9007199254740992", "rensania://screenshots/use//5", "rensania://screenshots/use/5/",
            "rensania://screenshots/open/5", "rensania://screenshots:1/use/5", "rensania://me@screenshots/use/5",
            "rensania://screenshots/use/5?x=1", "rensania://screenshots/use/5#x", "rensania://screenshots/use"};
        for (String url : unsupported) {
            assertEquals(url, "unsupported_navigation", navigate(7, url).errorCode);
        }
        // 2^53 − 1 is accepted while 2^53 is refused, so ids stay within what a JavaScript number
        // holds exactly. An unknown id in range still answers true and shows the expired toast.
        assertEquals(true, navigate(7, "rensania://screenshots/preview/9007199254740991").result);
        assertEquals(EXPIRED, ShadowToast.getTextOfLatestToast());
        // Methods the channel does not handle answer notImplemented.
        assertTrue(call("forget", "sessionId", 7).notImplemented);
    }

    @Test
    public void attachAndDetachFollowTheActivePage() throws Exception {
        long id = insert("Screenshot_1.png", "Pictures/Screenshots/", png(40, 30), 5);
        attachAndEnable();
        grant();
        assertEquals(1, events().size());

        // Another page: the reminder of the old one is expired for it and the old page is stale.
        assertNull(call("attach", "sessionId", 8).result);
        assertEquals(true, navigate(8, "rensania://screenshots/use/" + id).result);
        assertEquals(EXPIRED, ShadowToast.getTextOfLatestToast());
        assertEquals("stale_page", navigate(7, "rensania://screenshots/use/" + id).errorCode);
        // detach answers true only for the active session; a detach of a session that is not
        // active, or a second detach, answers false.
        assertEquals(false, call("detach", "sessionId", 7).result);
        assertEquals(true, call("detach", "sessionId", 8).result);
        assertEquals(false, call("detach", "sessionId", 8).result);
        assertEquals("stale_page", navigate(8, "rensania://screenshots/enable").errorCode);
        // Nothing in these steps sent an event beyond the grant's preview.
        assertEquals(1, events().size());
    }

    @Test
    public void anUnreadableImageShowsTheFailureToast() throws Exception {
        long id = insert("Screenshot_1.png", "Pictures/Screenshots/", png(40, 30), 5);
        attachAndEnable();
        grant();
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        // An empty stream cannot be decoded, so "use" still answers true but shows the failure
        // toast.
        shadowOf(resolver).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(new byte[0]));
        assertEquals(true, navigate(7, "rensania://screenshots/use/" + id).result);
        assertEquals("最近截图操作失败。", ShadowToast.getTextOfLatestToast());

        // 10 * 1024 * 1024 + 1 = 10,485,761 bytes, one past 10 MiB, which also fails with the same
        // toast.
        byte[] tooLarge = new byte[10 * 1024 * 1024 + 1];
        shadowOf(resolver).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(tooLarge));
        assertEquals(true, navigate(7, "rensania://screenshots/use/" + id).result);
        assertEquals(2, ShadowToast.shownToastCount());
        // Neither failure sent an event; only the grant's preview remains.
        assertEquals(1, events().size());
    }
}
