/*
 * Drives the app's native page actions end to end through a real MainActivity and its Flutter
 * engine, calling method channels the way the Dart side would through DartSide. File selection
 * tests inspect the picker intent the activity starts and feed results back to it. Microphone
 * tests answer the permission request through the activity's result dispatch. Clipboard and
 * selection-quote tests attach a WebView and watch the scripts it is asked to evaluate, recorded
 * by the ScriptWebView shadow. Every test starts from a newly built activity, and replies still
 * waiting for a picker, the system or the page show done false until one of these answers.
 */
package app.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Base64;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;

import com.rensania.app.nativeclient.R;
import com.rensania.app.rensania_mobile.MainActivity;

import dart.DartSide;
import dart.WebViewDart;

import io.flutter.plugins.webviewflutter.WebViewFlutterAndroidExternalApi;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** File selection, microphone permission, clipboard image and selection quote, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageActionsTest.ScriptWebView.class)
public class PageActionsTest {
    /**
     * These are the channel names the tests call. ORIGIN is the origin every attachPage call
     * passes and the origin postFromPage posts from.
     */
    private static final String SELECTOR = "rensania/web-file-selector";
    private static final String ACTIONS = "rensania/native-web-actions";
    private static final String MICROPHONE = "rensania/microphone-permission";
    private static final String ORIGIN = "https://chat.example";
    /**
     * The requested permissions must be exactly this one string, as answerPermission checks.
     */
    private static final String RECORD_AUDIO = "android.permission.RECORD_AUDIO";

    /** The WebView as the page sees it: every script evaluated, with its callback. */
    @Implements(WebView.class)
    public static class ScriptWebView extends ShadowWebView {
        /**
         * Each evaluateJavascript call adds one entry to both lists. The tests clear each list on
         * its own, so an index in one need not match the other. The lists are synchronized because
         * the bridge's reader thread and the main thread both reach them.
         */
        final List<String> scripts = Collections.synchronizedList(new ArrayList<>());
        final List<ValueCallback<String>> callbacks = Collections.synchronizedList(new ArrayList<>());

        /**
         * The shadow records the script and callback instead of running them. No callback is ever
         * invoked here, so each test decides when the page answers and with what value.
         */
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            callbacks.add(callback);
        }
    }

    /** Clipboard images: content://pageactions.images/<name>, typed by the name; the test gives the bytes. */
    public static class Images extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Only the last segment's ending decides the type: photo.png gives image/png, and any
            // other name gives text/plain.
            return uri.getLastPathSegment().endsWith(".png") ? "image/png" : "text/plain";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor has a single row holding only the display name, the last path segment.
            // The paste test expects this name, photo.png, in the page event.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_display_name"});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }

        /**
         * The provider cannot be written to: insert gives null, and delete and update report zero
         * rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private DartSide dart;

    @Before
    public void setUp() {
        // setup() runs the activity through create, start and resume, so the Flutter engine and
        // its channel handlers exist before DartSide wraps the engine.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        dart = new DartSide(activity.getFlutterEngine());
        Robolectric.setupContentProvider(Images.class, "pageactions.images");
    }

    /**
     * Builds an insertion-ordered map from alternating keys and values. An odd count throws
     * ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException. args() gives
     * an empty map, which the directory method treats differently from null.
     */
    private static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * capture is always false here, so these calls get as far as the picker. acceptTypes may be
     * empty.
     */
    private DartSide.Reply select(boolean allowMultiple, String... acceptTypes) {
        return dart.invoke(SELECTOR, "select",
                args("acceptTypes", Arrays.asList(acceptTypes), "allowMultiple", allowMultiple, "capture", false));
    }

    /**
     * Removes and returns the next activity started for a result, so each call sees a newer
     * picker. It fails if none was started or if the request code is not 5105.
     */
    private ShadowActivity.IntentForResult picker() {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(5105, started.requestCode);
        return started;
    }

    /**
     * A single URI goes in the data field. Two or more go only in ClipData, the way a
     * multiple-selection picker returns them. For example, picked(a, b) gives two clip items and
     * getData() null.
     */
    private static Intent picked(String... uris) {
        Intent data = new Intent();
        if (uris.length == 1) {
            data.setData(Uri.parse(uris[0]));
            return data;
        }
        ClipData clip = ClipData.newRawUri("picked", Uri.parse(uris[0]));
        for (int i = 1; i < uris.length; i++) {
            clip.addItem(new ClipData.Item(Uri.parse(uris[i])));
        }
        data.setClipData(clip);
        return data;
    }

    /**
     * The reply's toString is used as the assertion message, so a failure shows what actually came
     * back.
     */
    private static void assertError(String code, DartSide.Reply reply) {
        assertTrue(reply.toString(), reply.done);
        assertEquals(reply.toString(), code, reply.errorCode);
    }

    private static void assertSuccess(Object expected, DartSide.Reply reply) {
        assertTrue(reply.toString(), reply.done);
        assertNull(reply.toString(), reply.errorCode);
        assertEquals(expected, reply.result);
    }

    @Test
    public void selectWithTwoTypesAnswersBothPickedUris() {
        DartSide.Reply reply = select(true, "image/png", "application/pdf");
        ShadowActivity.IntentForResult started = picker();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        assertEquals("*/*", started.intent.getType());
        assertArrayEquals(new String[]{"image/png", "application/pdf"},
                started.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(started.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // The reply stays open until the picker's result arrives.
        assertFalse(reply.done);

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                picked("content://docs/1", "file:///sdcard/2.pdf"));
        assertSuccess(Arrays.asList("content://docs/1", "file:///sdcard/2.pdf"), reply);
    }

    /** Attaches WebView 1 (made by the Dart side on first use) as page {@code sessionId}. */
    private WebView attachPage(long sessionId) {
        // The WebView is created once per activity, under identifier 1. A second attach reuses it,
        // which lets tests reattach the same WebView as a new session.
        if (WebViewFlutterAndroidExternalApi.getWebView(activity.getFlutterEngine(), 1L) == null) {
            WebViewDart.createWebView(dart, 1, 2, 3);
        }
        WebView webView = WebViewFlutterAndroidExternalApi.getWebView(activity.getFlutterEngine(), 1L);
        assertNotNull(webView);
        // attach answers the list of page features. It needs the identifier the WebView was
        // created under and an origin in canonical form.
        assertSuccess(Arrays.asList("CCRemoteAndroidClipboardImage/1", "CCRemoteAndroidSelectionQuote/1"),
                dart.invoke(ACTIONS, "attach", args("sessionId", sessionId, "webViewIdentifier", 1L, "trustedOrigin", ORIGIN)));
        return webView;
    }

    private static ScriptWebView page(WebView webView) {
        // Returns the ScriptWebView installed by @Config for this WebView, which gives access to
        // the recorded scripts and callbacks.
        return (ScriptWebView) org.robolectric.shadow.api.Shadow.extract(webView);
    }

    private ActionMode startSelection(WebView webView) {
        // View.startActionMode returns null when the view has no parent, so the WebView is first
        // made the activity's content. A WebView that already has a parent is left where it is.
        if (webView.getParent() == null) {
            activity.setContentView(webView);
        }
        // The callback accepts creation and never changes the menu, so any quote item found in it
        // was added by the app's own handling.
        ActionMode mode = webView.startActionMode(new ActionMode.Callback2() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        }, ActionMode.TYPE_FLOATING);
        assertNotNull(mode);
        return mode;
    }

    private static boolean postFromPage(WebView webView, String message, boolean mainFrame) {
        // A true result means a listener took the message. The tests see false once the origin no
        // longer matches or the session has been detached. mainFrame false stands for a message
        // from a subframe.
        return WebViewCompat.postMessage(webView, "RensaNiaSelectionQuote", message, Uri.parse(ORIGIN), mainFrame);
    }

    @Test
    public void selectionMessageShowsQuoteItemThatRunsTheActionScript() {
        WebView webView = attachPage(4);
        ActionMode mode = startSelection(webView);
        // Starting a selection makes the sync script the last one evaluated, and the quote item is
        // not yet in the menu.
        assertEquals(SelectionQuoteScripts.syncScript, page(webView).scripts.get(page(webView).scripts.size() - 1));
        assertNull(mode.getMenu().findItem(R.id.selection_quote_action));

        // Only a main-frame message saying a selection is available adds the item.
        assertTrue(postFromPage(webView, "{\"available\":true}", true));
        MenuItem quote = mode.getMenu().findItem(R.id.selection_quote_action);
        assertNotNull(quote);
        assertEquals("引用", quote.getTitle().toString());

        // Choosing the item evaluates the action script and removes the item. After that, the
        // controller no longer holds the action mode.
        assertTrue(mode.getMenu().performIdentifierAction(R.id.selection_quote_action, 0));
        assertEquals(SelectionQuoteScripts.actionScript, page(webView).scripts.get(page(webView).scripts.size() - 1));
        assertNull(mode.getMenu().findItem(R.id.selection_quote_action));
        assertNull(((SelectionQuoteController) activity.actionModeHandler.listenerRegistry.delegate).actionMode);
    }

    @Test
    public void pickerResultsOtherThanDistinctLocalUrisAreRejected() {
        DartSide.Reply cancelled = select(false, "image/png");
        ShadowActivity.IntentForResult single = picker();
        // A single accepted type becomes the intent type itself, and EXTRA_MIME_TYPES is left
        // unset.
        assertEquals("image/png", single.intent.getType());
        assertNull(single.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        // Cancelling is not an error: the reply succeeds with an empty list.
        shadowOf(activity).receiveResult(single.intent, Activity.RESULT_CANCELED, null);
        assertSuccess(Collections.emptyList(), cancelled);

        DartSide.Reply one = select(false);
        assertEquals("*/*", picker().intent.getType());
        // Calling onActivityResult directly with 5105 reaches the same handling as receiveResult.
        activity.onActivityResult(5105, Activity.RESULT_OK, picked("content://docs/9"));
        assertSuccess(Collections.singletonList("content://docs/9"), one);

        DartSide.Reply foreign = select(true);
        activity.onActivityResult(5105, Activity.RESULT_OK, picked("content://docs/1", "https://example.com/x"));
        assertError("invalid_platform_result", foreign);

        DartSide.Reply duplicate = select(true);
        // The same URI twice counts as a duplicate, and the whole result is refused.
        activity.onActivityResult(5105, Activity.RESULT_OK, picked("content://docs/1", "content://docs/1"));
        assertError("invalid_platform_result", duplicate);

        DartSide.Reply notMultiple = select(false, "image/png", "image/jpeg");
        ShadowActivity.IntentForResult family = picker();
        assertEquals("image/*", family.intent.getType());
        assertArrayEquals(new String[]{"image/png", "image/jpeg"}, family.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        activity.onActivityResult(5105, Activity.RESULT_OK, picked("content://docs/1", "content://docs/2"));
        assertError("invalid_platform_result", notMultiple);

        DartSide.Reply failed = select(true);
        // RESULT_FIRST_USER is neither OK nor CANCELED, and it answers file_selection_failed.
        activity.onActivityResult(5105, Activity.RESULT_FIRST_USER, picked("content://docs/1"));
        assertError("file_selection_failed", failed);
    }

    @Test
    public void selectRefusesBadCallsAndAnswersPendingOnClose() {
        // capture true gets its own code even when the other arguments are valid.
        assertError("capture_unsupported", dart.invoke(SELECTOR, "select",
                args("acceptTypes", Collections.emptyList(), "allowMultiple", false, "capture", true)));
        // Leaving out allowMultiple and capture, or putting a non-string in acceptTypes, both give
        // invalid_arguments.
        assertError("invalid_arguments", dart.invoke(SELECTOR, "select", args("acceptTypes", Collections.emptyList())));
        assertError("invalid_arguments", dart.invoke(SELECTOR, "select",
                args("acceptTypes", Arrays.asList("image/png", 3), "allowMultiple", false, "capture", false)));
        // An unknown method answers notImplemented rather than an error.
        assertTrue(dart.invoke(SELECTOR, "pick", null).notImplemented);

        // With checkActivities on, starting an activity that nothing resolves throws. The selector
        // then reports itself unavailable instead of leaving the reply open. The setting is turned
        // off again for the rest of the test.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertError("file_selector_unavailable", select(false));
        shadowOf(activity.getApplication()).checkActivities(false);

        // Only one selection may be pending. A second is refused at once while the first stays
        // open.
        DartSide.Reply pending = select(false);
        assertError("selection_in_progress", select(false));
        // Destroying the activity answers the pending selection, so the Dart call is not left
        // waiting forever.
        controller.pause().stop().destroy();
        assertError("bridge_closed", pending);
    }

    private DartSide.Reply microphone(String method, long sessionId) {
        return dart.invoke(MICROPHONE, method, args("sessionId", sessionId));
    }

    /**
     * Holds the request that was last answered. asked() compares against it by identity, so only a
     * request made after that answer counts as new.
     */
    private ShadowActivity.PermissionsRequest answered;

    /** Whether the app asked the system since the last answer. */
    private boolean asked() {
        ShadowActivity.PermissionsRequest last = shadowOf(activity).getLastRequestedPermission();
        return last != null && last != answered;
    }

    private void answerPermission(int result) {
        assertTrue(asked());
        answered = shadowOf(activity).getLastRequestedPermission();
        assertEquals(5106, answered.requestCode);
        assertArrayEquals(new String[]{RECORD_AUDIO}, answered.requestedPermissions);
        // A grant is also recorded in the application's permission state, so later permission
        // checks by the app succeed without asking. A denial leaves the permission ungranted.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO);
        }
        deliverPermissionResult(new String[]{RECORD_AUDIO}, new int[]{result});
    }

    /** The system's answer, as the permission dialog returns it to the activity. */
    private void deliverPermissionResult(String[] permissions, int[] results) {
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Activity routes a result whose target starts with this request-permissions prefix to
        // onRequestPermissionsResult, with the names and results read from these extras. Empty
        // arrays therefore stand for a request that was interrupted.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", 5106, Activity.RESULT_OK, data);
    }

    @Test
    public void microphoneRequestAsksAndAnswersGranted() {
        // attach answers null. The request that follows is tied to session 7.
        assertSuccess(null, microphone("attach", 7));
        DartSide.Reply reply = microphone("request", 7);
        // The reply waits for the system's answer.
        assertFalse(reply.done);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertSuccess("granted", reply);
    }

    @Test
    public void microphoneAnswersFollowTheSystemAndThePage() {
        microphone("attach", 7);
        DartSide.Reply refused = microphone("request", 7);
        // A denial with no rationale to show answers blocked.
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertSuccess("blocked", refused);
        // Asked before and no rationale: the system would not ask again.
        assertSuccess("blocked", microphone("request", 7));
        // The blocked answer above came without a new system request.
        assertFalse(asked());

        // When the app may show a rationale, it asks again, and a denial then answers denied.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
        DartSide.Reply denied = microphone("request", 7);
        // A second request while one is outstanding answers error at once and leaves the first one
        // pending.
        assertSuccess("error", microphone("request", 7));
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertSuccess("denied", denied);

        DartSide.Reply interrupted = microphone("request", 7);
        assertTrue(asked());
        // The request is marked as answered by hand, because answerPermission would deliver a real
        // result.
        answered = shadowOf(activity).getLastRequestedPermission();
        deliverPermissionResult(new String[0], new int[0]);
        assertSuccess("error", interrupted);

        // Attaching session 8 while 7's request is pending makes that request stale, even though
        // the system then grants. After that, session 7 can no longer make requests.
        DartSide.Reply stale = microphone("request", 7);
        assertSuccess(null, microphone("attach", 8));
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertError("stale_page", stale);
        assertError("stale_page", microphone("request", 7));
        // detach answers false for a session that is not the attached one and true for the current
        // one. After its detach, session 8 is stale as well.
        assertSuccess(false, microphone("detach", 7));
        assertSuccess(true, microphone("detach", 8));
        assertError("stale_page", microphone("request", 8));

        // The permission was granted earlier in this test, so a new session's request answers
        // granted without asking the system.
        microphone("attach", 9);
        assertSuccess("granted", microphone("request", 9));
        assertFalse(asked());
    }

    private Uri image(String name, byte[] bytes) {
        // Each URI gets a supplier that opens a fresh stream over the same bytes. A URI with no
        // supplier, such as gone.png in the failure test, cannot be read.
        Uri uri = Uri.parse("content://pageactions.images/" + name);
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        return uri;
    }

    private void copy(ClipData clip) {
        activity.getSystemService(ClipboardManager.class).setPrimaryClip(clip);
    }

    private DartSide.Reply paste(long sessionId) {
        return dart.invoke(ACTIONS, "pasteClipboardImage", args("sessionId", sessionId));
    }

    /**
     * Lets the bridge's reader thread finish and the main thread run what it posted; returns the
     * callback of the page script, if one ran.
     */
    private ValueCallback<String> awaitPageScript(WebView webView) throws Exception {
        // Reads the private executor field declared on ClipboardImageBridge. actionModeHandler
        // must be an instance of that class for the read to work.
        Field executor = ClipboardImageBridge.class.getDeclaredField("executor");
        executor.setAccessible(true);
        ((ExecutorService) executor.get(activity.actionModeHandler)).submit(() -> { }).get(10, TimeUnit.SECONDS);
        // The wait on an empty task on the executor, bounded at 10 seconds, gives the read time to
        // finish. Idling the main looper then runs what it posted, such as the calls to
        // evaluateJavascript.
        ShadowLooper.idleMainLooper();
        // Keeps the last non-null callback, because scripts evaluated without a callback can be
        // mixed in. Clearing the list afterwards means the next call returns only newer callbacks.
        ValueCallback<String> found = null;
        for (ValueCallback<String> callback : page(webView).callbacks) {
            found = callback != null ? callback : found;
        }
        page(webView).callbacks.clear();
        return found;
    }

    @Test
    public void pastedPngReachesThePageAsBase64Event() throws Exception {
        WebView webView = attachPage(3);
        // 300,000 bytes from seed 7, the same on every run. The Base64 for them arrives over
        // several scripts, as the size check below requires.
        byte[] png = new byte[300_000];
        new Random(7).nextBytes(png);
        copy(ClipData.newUri(activity.getContentResolver(), "image", image("photo.png", png)));

        DartSide.Reply reply = paste(3);
        ValueCallback<String> pageDone = awaitPageScript(webView);
        assertNotNull(reply.toString(), pageDone);
        List<String> scripts = new ArrayList<>(page(webView).scripts);
        assertTrue(scripts.size() > 1);
        String all = String.join(";", scripts);
        // The first script creates an empty global array under a numbered name. The test reads
        // that name from the script rather than fixing it in advance.
        Matcher global = Pattern.compile("window\\[\"(rensaniaClipboard\\d+)\"\\]=\\[\\]").matcher(all);
        assertTrue(all.substring(0, 80), global.find());
        String array = "window[\"" + global.group(1) + "\"]";
        StringBuilder pushed = new StringBuilder();
        // The chunks are JSON strings, in which '/' is written "\/".
        Matcher push = Pattern.compile(Pattern.quote(array + ".push(\"") + "([A-Za-z0-9+\\\\/=]*)\"\\)").matcher(all);
        // Joining every push in order and undoing the \/ escape must give exactly the NO_WRAP
        // Base64 of the bytes, so no chunk may be lost, repeated or reordered.
        while (push.find()) {
            pushed.append(push.group(1).replace("\\/", "/"));
        }
        assertTrue("the pushed chunks are not the image's Base64",
                Base64.encodeToString(png, Base64.NO_WRAP).equals(pushed.toString()));
        // The last script dispatches the event whose base64 is the joined array, together with the
        // provider's display name and the JSON-escaped type. It ends in true, the value the test
        // later feeds to the page callback.
        String last = scripts.get(scripts.size() - 1);
        assertTrue(last.substring(Math.max(0, last.length() - 200)), last.endsWith("window.dispatchEvent(new CustomEvent(\"rensania:android-clipboard-image\","
                + "{detail:{name:\"photo.png\",mimeType:\"image\\/png\",base64:" + array + ".join('')}}));true"));
        // The paste stays pending until the page callback reports back.
        assertFalse(reply.done);

        // Scripts are cleared first, so the only script evaluated after the callback is the
        // removal of the global array.
        page(webView).scripts.clear();
        pageDone.onReceiveValue("true");
        assertSuccess(true, reply);
        assertEquals(Collections.singletonList("delete " + array), page(webView).scripts);
    }

    @Test
    public void pasteFailsWithTheCodesErrors() throws Exception {
        WebView webView = attachPage(3);
        // Plain text is not an image: no page script runs, and the reply is
        // clipboard_image_missing.
        copy(ClipData.newPlainText("note", "just text"));
        DartSide.Reply text = paste(3);
        assertNull(awaitPageScript(webView));
        assertError("clipboard_image_missing", text);

        // Only session 3 is attached, so pasting for session 4 is refused.
        assertError("stale_page", paste(4));
        // gone.png has no registered stream, so reading it fails.
        copy(ClipData.newUri(activity.getContentResolver(), "image", Uri.parse("content://pageactions.images/gone.png")));
        DartSide.Reply unreadable = paste(3);
        // While that read is pending, a second paste is refused at once.
        assertError("paste_in_progress", paste(3));
        assertNull(awaitPageScript(webView));
        assertError("clipboard_image_unavailable", unreadable);

        // An image too large for memory must not leave the bridge busy.
        Uri huge = Uri.parse("content://pageactions.images/huge.png");
        // OutOfMemoryError is an Error, not an IOException. The reply still comes back
        // clipboard_image_unavailable, and the later pastes in this test go ahead.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(huge, () -> new InputStream() {
            @Override
            public int read() {
                throw new OutOfMemoryError("image too large");
            }
        });
        copy(ClipData.newUri(activity.getContentResolver(), "image", huge));
        DartSide.Reply tooLarge = paste(3);
        assertNull(awaitPageScript(webView));
        assertError("clipboard_image_unavailable", tooLarge);

        copy(ClipData.newUri(activity.getContentResolver(), "image", image("a.png", new byte[]{1, 2, 3})));
        DartSide.Reply failing = paste(3);
        // The page answering null instead of true gives page_unavailable.
        awaitPageScript(webView).onReceiveValue("null");
        assertError("page_unavailable", failing);

        // Reattaching the WebView as page 5 before the page answers makes this paste stale at
        // once. The late true afterwards leaves the reply unchanged.
        DartSide.Reply replaced = paste(3);
        ValueCallback<String> late = awaitPageScript(webView);
        attachPage(5);
        assertError("stale_page", replaced);
        late.onReceiveValue("true");
        assertEquals("stale_page", replaced.errorCode);

        // Detaching the replaced session 3 answers false, and detaching the current session 5
        // answers true. After that, session 5 is stale too.
        assertSuccess(false, dart.invoke(ACTIONS, "detach", args("sessionId", 3L)));
        assertSuccess(true, dart.invoke(ACTIONS, "detach", args("sessionId", 5L)));
        assertError("stale_page", paste(5));
    }

    @Test
    public void attachNeedsCanonicalRouteOriginAndKnownWebView() {
        WebViewDart.createWebView(dart, 1, 2, 3);
        // Origins must already be canonical. An upper-case host, a trailing slash and an explicit
        // default port are each refused, not normalized.
        for (String origin : new String[]{"https://Chat.example", "https://chat.example/", "http://chat.example:80"}) {
            assertError("invalid_arguments", dart.invoke(ACTIONS, "attach",
                    args("sessionId", 1L, "webViewIdentifier", 1L, "trustedOrigin", origin)));
        }
        // An identifier that has no WebView answers webview_unavailable rather than
        // invalid_arguments.
        assertError("webview_unavailable", dart.invoke(ACTIONS, "attach",
                args("sessionId", 1L, "webViewIdentifier", 9L, "trustedOrigin", ORIGIN)));
        // A .localhost host with a non-default port is accepted as an origin.
        String loopback = "http://abcdefghijklmnopqrstuvwxyz234567.localhost:8443";
        DartSide.Reply local = dart.invoke(ACTIONS, "attach",
                args("sessionId", 1L, "webViewIdentifier", 1L, "trustedOrigin", loopback));
        assertSuccess(Arrays.asList("CCRemoteAndroidClipboardImage/1", "CCRemoteAndroidSelectionQuote/1"), local);
        WebView webView = WebViewFlutterAndroidExternalApi.getWebView(activity.getFlutterEngine(), 1L);
        // After this attach, a message posted from ORIGIN is not taken, and one from the loopback
        // origin is.
        assertFalse(postFromPage(webView, "{\"available\":true}", true));
        assertTrue(WebViewCompat.postMessage(webView, "RensaNiaSelectionQuote", "{\"available\":true}", Uri.parse(loopback), true));
    }

    @Test
    public void quoteItemFollowsOnlyTheCurrentPagesMainFrame() {
        WebView webView = attachPage(4);
        ActionMode mode = startSelection(webView);
        // A subframe message is taken but does not add the item.
        assertTrue(postFromPage(webView, "{\"available\":true}", false));
        assertNull(mode.getMenu().findItem(R.id.selection_quote_action));
        postFromPage(webView, "{\"available\":true}", true);
        assertNotNull(mode.getMenu().findItem(R.id.selection_quote_action));
        // A message carrying an extra text field removes the item rather than keeping it.
        postFromPage(webView, "{\"available\":true,\"text\":\"x\"}", true);
        assertNull(mode.getMenu().findItem(R.id.selection_quote_action));

        postFromPage(webView, "{\"available\":true}", true);
        // Finishing the mode drops the availability, so a new selection starts without the item
        // until the page posts again.
        mode.finish();
        ActionMode next = startSelection(webView);
        assertNull(next.getMenu().findItem(R.id.selection_quote_action));

        // The page moves on: the same WebView is attached again, and the old page's item goes.
        postFromPage(webView, "{\"available\":true}", true);
        attachPage(5);
        assertNull(next.getMenu().findItem(R.id.selection_quote_action));
        postFromPage(webView, "{\"available\":true}", true);
        assertNotNull(next.getMenu().findItem(R.id.selection_quote_action));

        // Detaching the current page removes the item, and messages are no longer taken.
        assertSuccess(true, dart.invoke(ACTIONS, "detach", args("sessionId", 5L)));
        assertNull(next.getMenu().findItem(R.id.selection_quote_action));
        assertFalse(postFromPage(webView, "{\"available\":true}", true));
    }

    @Test
    public void directoryAnswersTheClientPathOnlyWithoutArguments() {
        // Only a null argument answers the absolute path of client under the no-backup directory.
        // An empty map answers notImplemented.
        assertSuccess(new File(activity.getNoBackupFilesDir(), "client").getAbsolutePath(),
                dart.invoke("rensania/client-directory", "directory", null));
        assertTrue(dart.invoke("rensania/client-directory", "directory", args()).notImplemented);
    }
}
