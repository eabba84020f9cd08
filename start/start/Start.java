// The start: launches MainActivity under Robolectric (Android's host here) and plays the Dart side
// and the host's part (Android, the pages, the user) from a script file or standard input. Each line
// is a command. Printed as they happen: every reply, every message the app sends to Dart, the
// scripts the app runs on a page, toasts, notifications posted, updated and cancelled, services the
// system starts and WorkManager's results.
//
//   call <channel> <method> [json]   call a host method channel (its reply prints when it comes)
//   wait <ms>                        let the app run (main looper and background threads)
//   permission granted|denied        answer the last permission request the app made
//   rationale <permission> true|false  whether Android asks the app to show a rationale first
//   result ok|cancel [uri|path ...]  answer the last activity the app started for a result (a path
//                                    names a real file, as a document the app can read and write)
//   intent <action> [key=value ...]  hand the running activity a new intent (onNewIntent)
//   pause | resume | recreate        drive the activity's lifecycle
//   finish | launch                  the user leaves the app (the activity is destroyed) | opens it
//   tap <tag|id>                     tap a notification: its intent goes to the activity, launches
//                                    it when it is gone, or opens another app
//   scan <text> | scan-cancel        what the code scanner reads next (a QR text), or a cancel
//   webview <id>                     the Dart side creates WebView <id> (clients <id+1>, <id+2>)
//   pigeon <Api.method> [json list]  a webview plugin message from Dart ("#<n>" = instance n)
//   answer <Api.method> <json>       what Dart answers the host's call Api.method (by default as
//                                    a user would: confirm true, prompt its default, no files)
//   load <webview> <url>             the page navigates to url (its WebViewClient's callbacks)
//   js <webview> alert|confirm|prompt|console|chooser <text>  a JS dialog, console message or
//                                    file chooser (its WebChromeClient's callbacks)
//   js-channel <webview> <name> <message>  the page posts to JavaScriptChannel name
//   message <webview> <origin> <name> <json>  the page posts a web message to listener name
//   page-answer <json>               the page's answer to the newest script that awaits one
//   select <webview> | menu <title> | select-end  the user selects text (the action menu's items
//                                    print) | taps an item | ends the selection
//   clipboard image <file> [mime] | clipboard text <text>  what the clipboard holds
//   cookie <url> <name=value>        the page's cookie for url
//   download <webview> <url> <mime> <length> [content disposition]  the page starts a download
//   outbox <url> | outbox fail       the outbox worker's page navigates to url | fails to load
//   screenshot <png file> [name]     a new screenshot in MediaStore
//   peer | peer-stop                 start the stand-in desktop peer A here, or again after a stop
//                                    (it prints a new pairing QR text) | stop it
//   scan-peer                        the code scanner reads A's latest QR text
//   get <path> | ws <path> <text>    an HTTP GET, or a WebSocket text and what comes back, through
//                                    the LAN route the app announced (its loopback relay)
//   # ...                            a comment
package start;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewCompat;
import androidx.work.Configuration;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import app.channel.JavaScriptChannel;
import app.documents.FileDocuments;
import app.screenshots.FakeMediaStore;
import app.screenshots.ThumbnailShadow;

import com.rensania.app.conversation.ConversationOutboxWorker;
import com.rensania.app.rensania_mobile.MainActivity;

import dart.DartSide;
import dart.WebViewDart;

import io.flutter.plugins.webviewflutter.WebViewFlutterAndroidExternalApi;

import keystore.AndroidKeyStoreProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import peer.DesktopPeer;
import peer.PeerSession;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives MainActivity under Robolectric from a line script, acting for Dart, the pages, the system
 * and the user, and prints what the app does in reply. run() launches the activity, then reads one
 * command at a time, dispatches it through the switch and always lets the app run 50 ms
 * afterwards. run(ms) turns the main looper and calls host(), which reports finished replies,
 * toasts, notification changes, started services and WorkManager log lines by comparing them
 * against counters and the last snapshot kept in fields. launch() must come before any command,
 * because activity(), dartSide and webView() all read what it builds; recreate, launch and a tap
 * after finish replace the controller and the DartSide. The Page shadow collects, across all
 * WebViews, the scripts that await an answer, for page-answer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Start.Page.class, ThumbnailShadow.class})
public class Start {
    // Runs this class through JUnit and exits with 0 on success or 1 otherwise, printing each
    // failure's trace first; the only argument is the script path, and no argument or "-" means
    // standard input.
    public static void main(String[] args) {
        // The test runs in Robolectric's own class loader, so the script travels as a property.
        System.setProperty("start.script", args.length > 0 ? args[0] : "-");
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.out.println("start failed: " + failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** A WebView's page: prints each script the app runs on it and keeps those awaiting an answer. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        /**
         * One list for every WebView, in the order the scripts ran, so page-answer takes the
         * newest whichever page it came from; it is synchronized so adds and removes coming from
         * different threads do not collide.
         */
        static final List<ValueCallback<String>> awaiting = Collections.synchronizedList(new ArrayList<>());

        /**
         * Nothing runs on the page: the script only prints, cut to its first 300 characters when
         * longer (a 1200-character script prints 300 characters, then "... (1200 characters)"),
         * and a callback waits in awaiting until page-answer calls it.
         */
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            System.out.println("< script on the page" + (callback == null ? ": " : " (awaits an answer): ")
                    + (script.length() > 300 ? script.substring(0, 300) + "... (" + script.length() + " characters)" : script));
            if (callback != null) awaiting.add(callback);
        }
    }

    // Replaced by each launch, so activity() always means the newest activity, even after it has
    // been destroyed.
    private ActivityController<MainActivity> controller;
    // Created by the first peer command and rebuilt from itself after peer-stop; peerQr holds its
    // latest offer for scan-peer and stays null until a peer command runs.
    private DesktopPeer peer;
    private String peerQr;
    // The Dart listener sets it when the app reports a route: the origin for route "lan", null for
    // any other route; get and ws refuse to run while it is null. It is volatile because the
    // listener writes it and the command loop reads it.
    private volatile String lanOrigin;
    // Rebuilt on each launch for the new activity's engine, so calls, pigeon messages and answers
    // always go through the current engine.
    private DartSide dartSide;
    /** The calls whose reply has not come yet, and their channel and method. */
    private final Map<DartSide.Reply, String> pending = new LinkedHashMap<>();
    /** What Dart answers to the host's pigeon calls, by channel, where the script set it. */
    private final Map<String, Object> dartAnswers = new HashMap<>();
    // getLastRequestedPermission keeps returning the same request after it is answered, so this
    // reference keeps a second permission command from answering it twice.
    private ShadowActivity.PermissionsRequest answeredPermission;
    // Set by select and put back to null by onDestroyActionMode, so menu, select-end and message
    // can tell whether a selection is open.
    private ActionMode selection;
    // Written by the WorkManager factory on the thread that creates the worker and read by the
    // outbox command, hence volatile; a newer outbox worker replaces the older one.
    private volatile ConversationOutboxWorker outboxWorker;
    // Service controllers by class name, so a second start of the same service hands the existing
    // instance a new intent instead of creating another.
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    // Start ids for startCommand, counting up from 1 across all services.
    private int serviceStarts;
    // How many toasts and WM-WorkerWrapper log lines have been printed so far, so host() prints
    // only the new ones.
    private int toasts;
    private int workerResults;
    /** The notifications shown, by tag/id, and what they show. */
    private Map<String, String> notifications = new HashMap<>();

    // Sets up what the app needs, launches it, then runs commands until the script or standard
    // input ends; at the end it destroys a live activity and closes the peer.
    @Test
    public void run() throws Exception {
        // The key store provider and both content providers are in place before the first launch,
        // so they exist whenever the app first asks for them.
        AndroidKeyStoreProvider.install();
        // FakeMediaStore answers the "media" authority, where screenshot inserts its rows;
        // FileDocuments serves the file paths that result turns into documents.
        Robolectric.buildContentProvider(FakeMediaStore.class).create("media");
        Robolectric.buildContentProvider(FileDocuments.class).create(FileDocuments.AUTHORITY);
        // WorkManager is initialized by hand with a factory that builds only
        // ConversationOutboxWorker and keeps it in outboxWorker; for any other worker name it
        // returns null, and WorkManager then falls back to its default factory.
        WorkManager.initialize(RuntimeEnvironment.getApplication(), new Configuration.Builder().setWorkerFactory(new WorkerFactory() {
            @Override
            public ListenableWorker createWorker(Context context, String name, WorkerParameters parameters) {
                if (!ConversationOutboxWorker.class.getName().equals(name)) return null;
                System.out.println("< WorkManager runs the outbox worker");
                return outboxWorker = new ConversationOutboxWorker(context, parameters);
            }
        }).build());
        // The first launch has no saved state and no intent, as when the user opens the app.
        launch(null, null);
        String script = System.getProperty("start.script", "-");
        // A script of "-" reads from standard input, so commands can be typed while the app runs.
        BufferedReader in = new BufferedReader("-".equals(script)
                ? new InputStreamReader(System.in) : new FileReader(script));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // At most four words, so the last one keeps its spaces: "call chan method {"a": 1}"
            // gives words[3] = {"a": 1}. Commands that need more fields split the line again
            // themselves.
            String[] words = line.split("\\s+", 4);
            switch (words[0]) {
                case "call": {
                    // JSON arguments become Java maps and lists through toJava; without a fourth
                    // word the method gets null.
                    Object args = words.length > 3 ? toJava(new JSONTokener(words[3]).nextValue()) : null;
                    // invoke returns a Reply at once; host() watches its done flag and prints it
                    // later.
                    DartSide.Reply reply = dartSide.invoke(words[1], words[2], args);
                    pending.put(reply, words[1] + " " + words[2]);
                    // Waits up to 3 seconds, in 20 ms steps, for host() to print the reply and
                    // drop it from pending; a reply that comes later stays pending and prints
                    // during a later command.
                    for (long end = System.currentTimeMillis() + 3_000; pending.containsKey(reply) && System.currentTimeMillis() < end; ) run(20);
                    break;
                }
                case "wait":
                    run(Long.parseLong(words[1]));
                    break;
                case "permission": {
                    // Only the newest request can be answered, and only once.
                    ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
                    if (request == null || request == answeredPermission) {
                        System.out.println("< no permission request");
                        break;
                    }
                    answeredPermission = request;
                    boolean granted = "granted".equals(words[1]);
                    // results start as zeros, which is PackageManager.PERMISSION_GRANTED. On
                    // granted, the permissions are also granted to the application, so later
                    // permission checks agree with the callback; on denied every entry becomes -1,
                    // PERMISSION_DENIED.
                    int[] results = new int[request.requestedPermissions.length];
                    if (granted) {
                        shadowOf((Application) activity().getApplicationContext()).grantPermissions(request.requestedPermissions);
                    } else {
                        Arrays.fill(results, -1);
                    }
                    // Delivers the answer the way the framework does, as an activity result under
                    // the requestPermissions who, which Activity hands on to
                    // onRequestPermissionsResult.
                    shadowOf(activity()).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
                            new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
                    break;
                }
                case "rationale":
                    // Only sets what shouldShowRequestPermissionRationale returns for that
                    // permission from now on; nothing is delivered to the app.
                    shadowOf(activity().getPackageManager()).setShouldShowRequestPermissionRationale(words[1], Boolean.parseBoolean(words[2]));
                    break;
                case "result": {
                    // Takes the oldest activity started for a result that has not been answered
                    // yet; each result command consumes one.
                    ShadowActivity.IntentForResult started = shadowOf(activity()).getNextStartedActivityForResult();
                    if (started == null) {
                        System.out.println("< no activity started for a result");
                        break;
                    }
                    System.out.println("< answering " + started.intent + " (request " + started.requestCode + ")");
                    Intent data = null;
                    // With no uri the result carries no data. Otherwise the first uri is the data,
                    // and with two or more the clip holds all of them, the first included: "result
                    // ok a.txt b.txt" gives data a.txt and a clip of a.txt and b.txt.
                    if (words.length > 2) {
                        // The line is split again without a limit, since words keeps at most four
                        // fields and more files may follow.
                        String[] uris = line.split("\\s+");
                        data = new Intent();
                        data.setData(document(uris[2]));
                        if (uris.length > 3) {
                            ClipData clip = ClipData.newRawUri(null, document(uris[2]));
                            for (int i = 3; i < uris.length; i++) clip.addItem(new ClipData.Item(document(uris[i])));
                            data.setClipData(clip);
                        }
                    }
                    // Any word other than ok answers RESULT_CANCELED.
                    shadowOf(activity()).receiveResult(started.intent, "ok".equals(words[1]) ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
                    break;
                }
                case "intent": {
                    // The intent is limited to the app's own package. Each word after the action
                    // is key=value, split at the first "=", so a value may contain "="; every
                    // extra is a String.
                    Intent intent = new Intent(words[1]).setPackage(activity().getPackageName());
                    String[] extras = line.split("\\s+");
                    for (int i = 2; i < extras.length; i++) {
                        String[] pair = extras[i].split("=", 2);
                        intent.putExtra(pair[0], pair[1]);
                    }
                    controller.newIntent(intent);
                    break;
                }
                case "finish":
                    // finish() comes before the lifecycle goes down, so the activity is finishing
                    // while it is paused, stopped and destroyed, as when the user leaves; the
                    // controller stays, so tap and the end of run can see that the activity is
                    // gone.
                    activity().finish();
                    controller.pause().stop().destroy();
                    break;
                case "launch":
                    // Builds a new activity and a new DartSide, as when the user opens the app
                    // again.
                    launch(null, null);
                    break;
                case "tap":
                    tap(words[1]);
                    break;
                case "scan":
                    // Passes everything after "scan " (five characters) as one string, spaces
                    // kept, or an empty string when nothing follows.
                    l1.c_2.scan(words.length > 1 ? line.substring(5).trim() : "");
                    break;
                case "peer":
                    // The first peer command builds the peer with a PeerSession handler; after
                    // peer-stop has closed its server, the next one builds a new peer from the old
                    // one; while it runs, nothing is rebuilt.
                    if (peer == null) {
                        peer = new DesktopPeer(0);
                        peer.sessionHandler = new PeerSession(1);
                        peer.start();
                    } else if (peer.server.isClosed()) {
                        peer = new DesktopPeer(peer).start();
                    }
                    // Every peer command makes a new offer and prints its QR text, which is kept
                    // for scan-peer.
                    peerQr = peer.makeOffer(600_000);
                    System.out.println("< A listening on 127.0.0.1:" + peer.port() + ", QR: " + peerQr);
                    break;
                case "peer-stop":
                    // Only closes it; the object stays, so a later peer command finds its server
                    // closed and rebuilds it.
                    if (peer != null) peer.close();
                    break;
                case "scan-peer":
                    // Passes the latest offer, or null if no peer command has run yet, the same
                    // value scan-cancel passes.
                    l1.c_2.scan(peerQr);
                    break;
                case "get":
                case "ws": {
                    // Either no route has been announced yet, or the latest route was not lan.
                    if (lanOrigin == null) {
                        System.out.println("< no LAN route announced");
                        break;
                    }
                    Uri url = Uri.parse(lanOrigin);
                    // Connects to loopback on the announced origin's port, whatever host the
                    // origin names, and sends that origin's authority as Host.
                    try (Socket socket = new Socket("127.0.0.1", url.getPort())) {
                        // A read that waits 20 seconds fails with a timeout, which prints like any
                        // other I/O error.
                        socket.setSoTimeout(20_000);
                        boolean ws = "ws".equals(words[0]);
                        // A plain GET asks the server to close, so reading to the end of the
                        // stream yields the whole answer; the ws form asks for an upgrade instead,
                        // and webSocket() reads no further than one frame.
                        socket.getOutputStream().write(("GET " + words[1] + " HTTP/1.1\r\nHost: " + url.getAuthority() + (ws
                                ? "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: c3RhcnQgcHJvZ3JhbSBrZXk=\r\nSec-WebSocket-Version: 13"
                                : "\r\nConnection: close") + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                        // The WebSocket text is everything after the path, spaces included, and
                        // empty when none is given.
                        String[] request = line.split("\\s+", 3);
                        String text = request.length > 2 ? request[2] : "";
                        // The read runs on another thread while this one keeps turning the main
                        // looper, so work the app posts to the looper while serving the request
                        // still runs; answer.get() then rethrows a read failure as an
                        // ExecutionException.
                        Future<String> answer = Executors.newSingleThreadExecutor()
                                .submit(() -> ws ? webSocket(socket, text) : new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
                        while (!answer.isDone()) run(20);
                        System.out.println("< " + answer.get());
                    } catch (IOException | ExecutionException e) {
                        System.out.println("< " + e);
                    }
                    break;
                }
                case "scan-cancel":
                    // Null means the scan was cancelled.
                    l1.c_2.scan(null);
                    break;
                case "webview": {
                    long id = Long.parseLong(words[1]);
                    // Makes Dart's create calls for WebView id with id+1 and id+2 as its clients,
                    // so "webview 10" uses instances 10, 11 and 12.
                    WebViewDart.createWebView(dartSide, id, id + 1, id + 2);
                    break;
                }
                case "pigeon": {
                    // Pigeon messages need the webview codec; it is set on every pigeon command
                    // and stays set afterwards.
                    dartSide.setMessageCodec(WebViewDart.CODEC);
                    List<Object> list = new ArrayList<>();
                    if (words.length > 2) {
                        // Items of the JSON list pass unchanged, except strings like "#3", which
                        // become instance 3: ["#10", true] sends Instance(10) and true.
                        for (Object item : (List<?>) toJava(new JSONTokener(line.split("\\s+", 3)[2]).nextValue())) {
                            list.add(item instanceof String && ((String) item).matches("#\\d+")
                                    ? new WebViewDart.Instance(Long.parseLong(((String) item).substring(1))) : item);
                        }
                    }
                    // Prints what sending to PREFIX plus Api.method returns.
                    System.out.println("< " + words[1] + ": " + dartSide.send(WebViewDart.PREFIX + words[1], list));
                    break;
                }
                case "answer":
                    // Stored under the full channel name, which is how the answer function looks
                    // it up; from then on it replaces the default answer for that method.
                    dartAnswers.put(WebViewDart.PREFIX + words[1], toJava(new JSONTokener(line.split("\\s+", 3)[2]).nextValue()));
                    break;
                case "load": {
                    WebView view = webView(words[1]);
                    WebViewClient client = shadowOf(view).getWebViewClient();
                    // The app's WebViewClient decides first. Only if it lets the navigation
                    // through does the page load and get the started, visited-history and finished
                    // callbacks, in the order a real load gives them, with no favicon and not as a
                    // reload.
                    if (client.shouldOverrideUrlLoading(view, request(words[2]))) {
                        System.out.println("< the app keeps the page from loading " + words[2]);
                        break;
                    }
                    view.loadUrl(words[2]);
                    client.onPageStarted(view, words[2], null);
                    client.doUpdateVisitedHistory(view, words[2], false);
                    client.onPageFinished(view, words[2]);
                    break;
                }
                case "js":
                    // The text is everything after the kind, because the fourth word keeps its
                    // spaces.
                    js(webView(words[1]), words[2], words.length > 3 ? words[3] : "");
                    break;
                case "js-channel":
                    ((JavaScriptChannel) shadowOf(webView(words[1])).getJavascriptInterface(words[2])).postMessage(words.length > 3 ? words[3] : "");
                    break;
                case "message": {
                    // Split into five so the JSON keeps its spaces: "message 10 <origin> bridge
                    // {"a": 1}" gives view 10, that origin, listener bridge and the JSON.
                    String[] parts = line.split("\\s+", 5);
                    boolean delivered = WebViewCompat.postMessage(webView(parts[1]), parts[3], parts[4], Uri.parse(parts[2]), true);
                    System.out.println("< " + (delivered ? "posted" : "no listener " + parts[3] + " for " + parts[2]));
                    // After the app has run for 50 ms, an open selection's menu prints again, so
                    // any change the message made to it shows.
                    run(50);
                    if (selection != null) menu();
                    break;
                }
                case "page-answer": {
                    // Removes the newest waiting callback, so each waiting script gets at most one
                    // answer; the rest of the line goes to it as the script's result string,
                    // unparsed.
                    ValueCallback<String> callback = Page.awaiting.isEmpty() ? null : Page.awaiting.remove(Page.awaiting.size() - 1);
                    if (callback == null) System.out.println("< no script awaits an answer");
                    else callback.onReceiveValue(line.split("\\s+", 2)[1]);
                    break;
                }
                case "select": {
                    WebView view = webView(words[1]);
                    // View.startActionMode goes through the view's parent, so a WebView that is in
                    // no layout first becomes the activity's content.
                    if (view.getParent() == null) activity().setContentView(view);
                    // A floating action mode offering one Copy item; onPrepareActionMode returns
                    // false because nothing changes on refresh, a tapped item prints and ends the
                    // mode, and ending the mode clears selection.
                    selection = view.startActionMode(new ActionMode.Callback2() {
                        @Override
                        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                            menu.add(Menu.NONE, android.R.id.copy, 0, "Copy");
                            return true;
                        }

                        @Override
                        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                            return false;
                        }

                        @Override
                        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                            System.out.println("< the WebView does " + item.getTitle());
                            mode.finish();
                            return true;
                        }

                        @Override
                        public void onDestroyActionMode(ActionMode mode) {
                            selection = null;
                        }
                    }, ActionMode.TYPE_FLOATING);
                    // The app runs for 50 ms, then the menu's items print as they now stand.
                    run(50);
                    menu();
                    break;
                }
                case "menu": {
                    MenuItem chosen = null;
                    Menu menu = selection == null ? null : selection.getMenu();
                    for (int i = 0; menu != null && i < menu.size(); i++) {
                        // A title must match the rest of the line exactly; with duplicate titles
                        // the last one wins, and with no open selection nothing matches.
                        if (menu.getItem(i).getTitle().toString().equals(line.split("\\s+", 2)[1])) chosen = menu.getItem(i);
                    }
                    if (chosen == null) System.out.println("< no such item");
                    else menu.performIdentifierAction(chosen.getItemId(), 0);
                    break;
                }
                case "select-end":
                    if (selection != null) selection.finish();
                    break;
                case "clipboard": {
                    ClipboardManager clipboard = activity().getSystemService(ClipboardManager.class);
                    // Anything other than image sets plain text: everything after the second word,
                    // spaces kept.
                    if (!"image".equals(words[1])) {
                        clipboard.setPrimaryClip(ClipData.newPlainText("text", line.split("\\s+", 3)[2]));
                        break;
                    }
                    // The file is read once, and its bytes are served from a content URI under
                    // start.clipboard named after the file, with a new stream each time the URI is
                    // opened.
                    byte[] bytes = Files.readAllBytes(new File(words[2]).toPath());
                    Uri uri = Uri.parse("content://start.clipboard/" + new File(words[2]).getName());
                    shadowOf(activity().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
                    // The MIME type defaults to image/png.
                    clipboard.setPrimaryClip(new ClipData("image", new String[]{words.length > 3 ? words[3] : "image/png"}, new ClipData.Item(uri)));
                    break;
                }
                case "cookie":
                    // Only puts the cookie in CookieManager, where the app finds it when it reads
                    // cookies for that url.
                    CookieManager.getInstance().setCookie(words[1], words[2]);
                    break;
                case "download": {
                    // Split into six so the content disposition keeps its spaces; it is null when
                    // absent. The fields go to onDownloadStart in that method's own order: url,
                    // user agent, disposition, MIME type, length.
                    String[] parts = line.split("\\s+", 6);
                    WebView view = webView(parts[1]);
                    DownloadListener listener = shadowOf(view).getDownloadListener();
                    if (listener == null) System.out.println("< WebView " + parts[1] + " has no download listener");
                    else listener.onDownloadStart(parts[2], view.getSettings().getUserAgentString(), parts.length > 5 ? parts[5] : null, parts[3], Long.parseLong(parts[4]));
                    break;
                }
                case "outbox": {
                    // Read once, because the factory may replace it meanwhile; no worker yet, or a
                    // worker with no webView, means there is no outbox page.
                    ConversationOutboxWorker worker = outboxWorker;
                    WebView view = worker == null ? null : worker.webView;
                    if (view == null) {
                        System.out.println("< no outbox page");
                        break;
                    }
                    WebViewClient client = shadowOf(view).getWebViewClient();
                    // fail reports an error for the page's current url with no error details;
                    // otherwise the app's client may keep the navigation from happening, and only
                    // if it does not does the page load the url.
                    if ("fail".equals(words[1])) client.onReceivedError(view, request(view.getUrl()), null);
                    else if (!client.shouldOverrideUrlLoading(view, request(words[1]))) view.loadUrl(words[1]);
                    break;
                }
                case "screenshot": {
                    // The PNG is read before anything is inserted; a missing file throws out of
                    // run() and ends the session as a failure.
                    byte[] bytes = Files.readAllBytes(new File(words[1]).toPath());
                    ContentValues row = new ContentValues();
                    // Without a name the row gets Screenshot_<millis>.png; DATE_ADDED is in
                    // seconds, as MediaStore stores it.
                    row.put(MediaStore.Images.Media.DISPLAY_NAME, words.length > 2 ? words[2] : "Screenshot_" + System.currentTimeMillis() + ".png");
                    row.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                    row.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Screenshots/");
                    row.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
                    // The row goes in through the FakeMediaStore provider, and the uri it returns
                    // is then served with the file's bytes.
                    Uri uri = activity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
                    shadowOf(activity().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
                    System.out.println("< MediaStore has " + uri);
                    break;
                }
                case "pause":
                    controller.pause();
                    break;
                case "resume":
                    controller.resume();
                    break;
                case "recreate": {
                    // Keeps the saved state and the intent that started the activity, destroys the
                    // activity and builds a new one from both, as a configuration change does.
                    Bundle state = new Bundle();
                    Intent intent = activity().getIntent();
                    controller.saveInstanceState(state).pause().stop().destroy();
                    launch(state, intent);
                    break;
                }
                default:
                    System.out.println("< unknown command");
            }
            // Every command, known or not, is followed by 50 ms of the app running, so its effects
            // print right below it.
            run(50);
        }
        // A live activity is taken through pause, stop and destroy; one that is already destroyed
        // is left alone.
        if (!activity().isDestroyed()) controller.pause().stop().destroy();
        if (peer != null) peer.close();
    }

    // The newest controller's activity, which may already be destroyed after finish.
    private MainActivity activity() {
        return controller.get();
    }

    // Takes a new MainActivity through create, start, postCreate, resume and visible with the
    // given state and intent, both null for a plain start, and connects a new DartSide to its
    // engine.
    private void launch(Bundle state, Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).create(state).start().postCreate(state).resume().visible();
        dartSide = new DartSide(activity().getFlutterEngine());
        // Every message from the app prints; one whose arguments map has a route also updates
        // lanOrigin: route lan sets it to the origin, and any other route clears it.
        dartSide.setListener(message -> {
            System.out.println("< from the app: " + message);
            if (message.arguments instanceof Map && ((Map<?, ?>) message.arguments).get("route") != null) {
                Map<?, ?> event = (Map<?, ?>) message.arguments;
                lanOrigin = "lan".equals(event.get("route")) ? (String) event.get("origin") : null;
            }
        });
        // Dart answers the calls that expect a value as the user would, unless the script says otherwise.
        dartSide.setAnswers(message -> {
            // A script's answer wins, wrapped in a one-element list. Otherwise confirm answers
            // true, prompt answers the value the host sent as argument 4, the file chooser answers
            // an empty list of files, and everything else gets an empty list.
            if (dartAnswers.containsKey(message.channel)) return Collections.singletonList(dartAnswers.get(message.channel));
            switch (message.channel.replace(WebViewDart.PREFIX, "")) {
                case "WebChromeClient.onJsConfirm":
                    return Collections.singletonList(true);
                case "WebChromeClient.onJsPrompt":
                    return Collections.singletonList(((List<?>) message.arguments).get(4));
                case "WebChromeClient.onShowFileChooser":
                    return Collections.singletonList(new ArrayList<>());
                default:
                    return new ArrayList<>();
            }
        });
        MainActivity activity = activity();
        System.out.println("started " + activity.getClass().getName() + (intent == null ? "" : " by " + intent) + " with handlers " + Arrays.asList(
                activity.localNetworkHandler, activity.filePickerHandler, activity.screenshotHandler, activity.actionModeHandler,
                activity.downloadHandler, activity.microphoneHandler, activity.notificationHandler));
        System.out.println("channels " + activity.getFlutterEngine().getDartExecutor().channels());
    }

    // Looks up the WebView by its Dart instance id in the current engine; the id arrives as text
    // from the script.
    private WebView webView(String id) {
        return WebViewFlutterAndroidExternalApi.getWebView(activity().getFlutterEngine(), Long.parseLong(id));
    }

    /** A path names a real file: a document that reads and writes it. */
    private Uri document(String uri) {
        // Anything containing a colon is taken as a URI as written; anything else is a file path
        // turned into a FileDocuments document.
        return uri.contains(":") ? Uri.parse(uri) : FileDocuments.document(activity().getContentResolver(), new File(uri));
    }

    /** The user taps a notification; its intent goes where the system would send it. */
    private void tap(String which) throws PendingIntent.CanceledException {
        // Picks the first active notification whose tag or id equals the word; host() prints keys
        // as "tag id", and either part alone selects it.
        for (StatusBarNotification shown : activity().getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (!which.equals(shown.getTag()) && !which.equals(String.valueOf(shown.getId()))) continue;
            PendingIntent content = shown.getNotification().contentIntent;
            Intent intent = content == null ? null : shadowOf(content).getSavedIntent();
            System.out.println("< tapped: " + intent + (intent == null ? "" : " " + intent.getExtras()));
            // A notification with no content intent prints and nothing more happens.
            if (intent == null) return;
            // An intent for any other component is sent as the system would send it, and the
            // activity it opens prints; an intent for MainActivity relaunches the activity when it
            // is destroyed, or goes to onNewIntent while it runs.
            if (intent.getComponent() == null || !MainActivity.class.getName().equals(intent.getComponent().getClassName())) {
                content.send();
                System.out.println("< the system opens " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            } else if (activity().isDestroyed()) {
                launch(null, intent);
            } else {
                controller.newIntent(intent);
            }
            return;
        }
        System.out.println("< no notification " + which);
    }

    /** A dialog, console message or file chooser from the page, through the WebView's WebChromeClient. */
    private void js(WebView view, String kind, String text) {
        // Each dialog gets one JsPromptResult whose receiver prints when the app confirms, adding
        // the entered string for a prompt; a cancel is read from the shadow afterwards.
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        JsPromptResult result = new JsPromptResult(ended -> System.out.println("< the dialog ends: confirmed"
                + ("prompt".equals(kind) ? " " + ((JsPromptResult) ended).getStringResult() : "")));
        boolean handled;
        switch (kind) {
            case "alert":
                handled = chrome.onJsAlert(view, view.getUrl(), text, result);
                break;
            case "confirm":
                handled = chrome.onJsConfirm(view, view.getUrl(), text, result);
                break;
            case "prompt":
                // The prompt's default value is empty.
                handled = chrome.onJsPrompt(view, view.getUrl(), text, "", result);
                break;
            case "console":
                handled = chrome.onConsoleMessage(new ConsoleMessage(text, view.getUrl(), 1, ConsoleMessage.MessageLevel.LOG));
                break;
            default:
                // Any kind other than the four named ones opens the file chooser: text is the only
                // accept type and the type of the GET_CONTENT intent, for a single file with no
                // capture, and the files the app hands back print.
                handled = chrome.onShowFileChooser(view, uris -> System.out.println("< the page gets files " + Arrays.toString(uris)),
                        new WebChromeClient.FileChooserParams() {
                            @Override
                            public int getMode() {
                                return MODE_OPEN;
                            }

                            @Override
                            public String[] getAcceptTypes() {
                                return new String[]{text};
                            }

                            @Override
                            public boolean isCaptureEnabled() {
                                return false;
                            }

                            @Override
                            public CharSequence getTitle() {
                                return null;
                            }

                            @Override
                            public String getFilenameHint() {
                                return null;
                            }

                            @Override
                            public Intent createIntent() {
                                return new Intent(Intent.ACTION_GET_CONTENT).setType(text);
                            }
                        });
        }
        // The app gets 100 ms to settle the dialog before the outcome prints; a dialog still open
        // then prints neither confirmed nor cancelled.
        run(100);
        if (shadowOf(result).wasCancelled()) System.out.println("< the dialog ends: cancelled");
        // A false return means the app left the event to the WebView's own handling.
        if (!handled) System.out.println("< the WebView handles it itself");
    }

    // Prints the titles in the open selection's menu; callers check first that a selection is
    // open.
    private void menu() {
        Menu menu = selection.getMenu();
        List<CharSequence> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) items.add(menu.getItem(i).getTitle());
        System.out.println("< the selection's menu: " + items);
    }

    // A main-frame GET for url with a user gesture, no redirect and no headers, as a tap on a link
    // gives; load and outbox pass it to the app's client.
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return true;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return new HashMap<>();
            }
        };
    }

    /** Lets the main looper run what the app and its background threads post, for ms. */
    private void run(long ms) {
        // Runs at least once even for 0 ms: the looper and host() go round in steps of about 5 ms
        // until the time is up, then once more, so work posted during the last step is not left
        // behind. An interrupt stops early and keeps the interrupt flag set.
        long end = System.currentTimeMillis() + ms;
        do {
            ShadowLooper.idleMainLooper();
            host();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        host();
    }

    /**
     * What the host does by itself meanwhile: each reply printed as it arrives; toasts and
     * notifications as they show; the services the app asked for started, as the system does after
     * startForegroundService; WorkManager's results.
     */
    private void host() {
        // Replies print in the order the calls were made, each once; removing them from pending is
        // what ends the call command's wait.
        for (Iterator<Map.Entry<DartSide.Reply, String>> it = pending.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<DartSide.Reply, String> call = it.next();
            if (!call.getKey().done) continue;
            System.out.println("< " + call.getValue() + ": " + call.getKey());
            it.remove();
        }
        // Only the latest toast's text prints, so of two toasts shown between checks only the
        // second appears.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("< toast: " + ShadowToast.getTextOfLatestToast());
        }
        Map<String, String> shown = new HashMap<>();
        // Builds this round's picture: the key is "tag id", or just the id without a tag, and the
        // value is title | text, plus progress/max when a max is set, so tag sync, id 3 and
        // progress 40 of 100 give "sync 3" mapped to "Title | Text | 40/100".
        for (StatusBarNotification posted : RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).getActiveNotifications()) {
            Bundle extras = posted.getNotification().extras;
            int max = extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            String key = (posted.getTag() == null ? "" : posted.getTag() + " ") + posted.getId();
            shown.put(key, extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + extras.getCharSequence(Notification.EXTRA_TEXT)
                    + (max > 0 ? " | " + extras.getInt(Notification.EXTRA_PROGRESS) + "/" + max : ""));
            // Prints only what is new or has changed since the last round.
            if (!shown.get(key).equals(notifications.get(key))) {
                System.out.println("< notification " + (notifications.containsKey(key) ? "updated " : "posted ") + key + ": " + shown.get(key));
            }
        }
        // Keys present last round but gone now were cancelled.
        for (String key : notifications.keySet()) {
            if (!shown.containsKey(key)) System.out.println("< notification cancelled " + key);
        }
        notifications = shown;
        // At most one started service is taken per round; any others wait for later rounds.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (service != null) {
            System.out.println("< the system starts " + service);
            // The first start of a class creates the service; later starts hand the existing
            // controller the new intent. A class that cannot be loaded stops the session with an
            // exception.
            ServiceController<? extends Service> started = services.get(service.getComponent().getClassName());
            try {
                if (started == null) {
                    started = Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service).create();
                    services.put(service.getComponent().getClassName(), started);
                } else {
                    started.withIntent(service);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Each start gets the next start id, with no flags.
            started.startCommand(0, ++serviceStarts);
        }
        // WorkManager logs each worker's outcome under this tag; workerResults counts the lines
        // already printed.
        List<ShadowLog.LogItem> results = ShadowLog.getLogsForTag("WM-WorkerWrapper");
        for (; workerResults < results.size(); workerResults++) System.out.println("< WorkManager: " + results.get(workerResults).msg);
    }

    /** After a WebSocket upgrade request: the answer's head, then one masked text frame sent and the frame that comes back. */
    private static String webSocket(Socket socket, String text) throws IOException {
        // The head is read one byte at a time up to the blank line, so no byte of the frame after
        // it is consumed; any answer other than 101 is returned as it stands, head only.
        DataInputStream in = new DataInputStream(socket.getInputStream());
        StringBuilder head = new StringBuilder();
        while (!head.toString().endsWith("\r\n\r\n")) head.append((char) in.readUnsignedByte());
        if (!head.toString().startsWith("HTTP/1.1 101 ")) return head.toString();
        byte[] payload = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        // 0x81 marks a final text frame, and 0x80 in the next byte marks the payload as masked, as
        // frames from a client must be.
        frame.write(0x81);
        // Lengths up to 125 fit in that byte; longer ones write 126 followed by two length bytes:
        // a 5-byte text gives 0x85, a 200-byte one gives 0xFE, 0x00, 0xC8.
        if (payload.length < 126) {
            frame.write(0x80 | payload.length);
        } else {
            frame.write(0x80 | 126);
            frame.write(payload.length >> 8);
            frame.write(payload.length);
        }
        byte[] mask = {0x12, 0x34, 0x56, 0x78};
        frame.write(mask, 0, 4);
        // Each payload byte is XORed with the mask byte at its index mod 4.
        for (int i = 0; i < payload.length; i++) frame.write(payload[i] ^ mask[i & 3]);
        socket.getOutputStream().write(frame.toByteArray());
        // The answer frame is read with no mask key, since frames from a server carry none; its
        // length is the 7-bit value, or for 126 and 127 the 2- or 8-byte length that follows.
        int opcode = in.readUnsignedByte() & 0x0f;
        long length = in.readUnsignedByte() & 0x7f;
        if (length == 126) length = in.readUnsignedShort();
        else if (length == 127) length = in.readLong();
        byte[] answer = new byte[(int) length];
        in.readFully(answer);
        // The result shows the head, the frame's opcode (1 for text) and its payload decoded as
        // UTF-8.
        return head + "frame " + opcode + ": " + new String(answer, StandardCharsets.UTF_8);
    }

    // Turns org.json values into the plain maps, lists and nulls the channels take: {"a":[1,null]}
    // becomes a map from a to a list of 1 and null; any other value passes unchanged.
    private static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(toJava(((JSONArray) json).get(i)));
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
