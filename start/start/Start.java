// The start: launches MainActivity under Robolectric (Android's host here) and plays the Dart side
// from a script file or standard input. Each line is a command; every reply and every message the
// app sends to Dart is printed.
//
//   call <channel> <method> [json]   call a host method channel; prints the reply when it comes
//   wait <ms>                        let the app run (main looper and background threads)
//   permission granted|denied        answer the last permission request the app made
//   result ok|cancel [uri ...]       answer the last activity the app started for a result
//   intent <action> [key=value ...]  hand the running activity a new intent (onNewIntent)
//   pause | resume | recreate        drive the activity's lifecycle
//   scan <text> | scan-cancel        what the code scanner reads next (a QR text), or a cancel
//   webview <id>                     the Dart side creates WebView <id> (clients <id+1>, <id+2>)
//   pigeon <Api.method> [json list]  a webview plugin message from Dart ("#<n>" = instance n)
//   peer | peer-stop                 start the stand-in desktop peer A here (it prints a new
//                                    pairing QR text) | stop it
//   scan-peer                        the code scanner reads A's latest QR text
//   get <path>                       an HTTP GET to the LAN route the app last announced (its
//                                    loopback relay); prints the answer
//   # ...                            a comment
package start;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.rensania.app.rensania_mobile.MainActivity;

import dart.DartSide;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        // The test runs in Robolectric's own class loader, so the script travels as a property.
        System.setProperty("start.script", args.length > 0 ? args[0] : "-");
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.out.println("start failed: " + failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private ActivityController<MainActivity> controller;
    private peer.DesktopPeer peer;
    private String peerQr;
    private volatile String lanOrigin;
    private DartSide dartSide;

    @Test
    public void run() throws Exception {
        keystore.AndroidKeyStoreProvider.install();
        launch(null);
        String script = System.getProperty("start.script", "-");
        BufferedReader in = new BufferedReader("-".equals(script)
                ? new InputStreamReader(System.in) : new FileReader(script));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] words = line.split("\\s+", 4);
            switch (words[0]) {
                case "call": {
                    Object args = words.length > 3 ? toJava(new JSONTokener(words[3]).nextValue()) : null;
                    DartSide.Reply reply = dartSide.invoke(words[1], words[2], args);
                    for (long end = System.currentTimeMillis() + 30_000; !reply.done && System.currentTimeMillis() < end; ) run(20);
                    System.out.println("< " + words[1] + " " + words[2] + ": " + reply);
                    break;
                }
                case "wait":
                    run(Long.parseLong(words[1]));
                    break;
                case "permission": {
                    ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
                    if (request == null) {
                        System.out.println("< no permission request");
                        break;
                    }
                    boolean granted = "granted".equals(words[1]);
                    int[] results = new int[request.requestedPermissions.length];
                    if (granted) {
                        shadowOf((Application) activity().getApplicationContext()).grantPermissions(request.requestedPermissions);
                    } else {
                        java.util.Arrays.fill(results, -1);
                    }
                    activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                    break;
                }
                case "result": {
                    ShadowActivity.IntentForResult started = shadowOf(activity()).getNextStartedActivityForResult();
                    if (started == null) {
                        System.out.println("< no activity started for a result");
                        break;
                    }
                    System.out.println("< answering " + started.intent + " (request " + started.requestCode + ")");
                    Intent data = null;
                    if (words.length > 2) {
                        String[] uris = line.split("\\s+");
                        data = new Intent();
                        data.setData(Uri.parse(uris[2]));
                        if (uris.length > 3) {
                            ClipData clip = ClipData.newRawUri(null, Uri.parse(uris[2]));
                            for (int i = 3; i < uris.length; i++) clip.addItem(new ClipData.Item(Uri.parse(uris[i])));
                            data.setClipData(clip);
                        }
                    }
                    shadowOf(activity()).receiveResult(started.intent, "ok".equals(words[1]) ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
                    break;
                }
                case "intent": {
                    Intent intent = new Intent(words[1]).setPackage(activity().getPackageName());
                    String[] extras = line.split("\\s+");
                    for (int i = 2; i < extras.length; i++) {
                        String[] pair = extras[i].split("=", 2);
                        intent.putExtra(pair[0], pair[1]);
                    }
                    controller.newIntent(intent);
                    break;
                }
                case "scan":
                    l1.c_2.scan(words.length > 1 ? line.substring(5).trim() : "");
                    break;
                case "peer":
                    if (peer == null) {
                        peer = new peer.DesktopPeer(0);
                        peer.sessionHandler = new peer.PeerSession(1);
                        peer.start();
                    }
                    peerQr = peer.makeOffer(600_000);
                    System.out.println("< A listening on 127.0.0.1:" + peer.port() + ", QR: " + peerQr);
                    break;
                case "peer-stop":
                    if (peer != null) peer.close();
                    peer = null;
                    break;
                case "scan-peer":
                    l1.c_2.scan(peerQr);
                    break;
                case "get": {
                    if (lanOrigin == null) {
                        System.out.println("< no LAN route announced");
                        break;
                    }
                    Uri url = Uri.parse(lanOrigin + words[1]);
                    try (java.net.Socket socket = new java.net.Socket("127.0.0.1", url.getPort())) {
                        socket.getOutputStream().write(("GET " + (url.getPath().isEmpty() ? "/" : url.getPath()) + " HTTP/1.1\r\nHost: "
                                + url.getAuthority() + "\r\nConnection: close\r\n\r\n").getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
                        java.util.concurrent.Future<byte[]> answer = java.util.concurrent.Executors.newSingleThreadExecutor()
                                .submit(() -> socket.getInputStream().readAllBytes());
                        while (!answer.isDone()) run(20);
                        System.out.println("< " + new String(answer.get(), java.nio.charset.StandardCharsets.UTF_8));
                    }
                    break;
                }
                case "scan-cancel":
                    l1.c_2.scan(null);
                    break;
                case "webview": {
                    long id = Long.parseLong(words[1]);
                    dart.WebViewDart.createWebView(dartSide, id, id + 1, id + 2);
                    break;
                }
                case "pigeon": {
                    dartSide.setMessageCodec(dart.WebViewDart.CODEC);
                    List<Object> list = new ArrayList<>();
                    if (words.length > 2) {
                        for (Object item : (List<?>) toJava(new JSONTokener(line.split("\\s+", 3)[2]).nextValue())) {
                            list.add(item instanceof String && ((String) item).matches("#\\d+")
                                    ? new dart.WebViewDart.Instance(Long.parseLong(((String) item).substring(1))) : item);
                        }
                    }
                    System.out.println("< " + words[1] + ": " + dartSide.send(dart.WebViewDart.PREFIX + words[1], list));
                    break;
                }
                case "pause":
                    controller.pause();
                    break;
                case "resume":
                    controller.resume();
                    break;
                case "recreate": {
                    Bundle state = new Bundle();
                    controller.saveInstanceState(state).pause().stop().destroy();
                    launch(state);
                    break;
                }
                default:
                    System.out.println("< unknown command");
            }
            run(50);
        }
        controller.pause().stop().destroy();
        if (peer != null) peer.close();
    }

    private MainActivity activity() {
        return controller.get();
    }

    private void launch(Bundle state) {
        controller = Robolectric.buildActivity(MainActivity.class).create(state).start().postCreate(state).resume().visible();
        dartSide = new DartSide(activity().getFlutterEngine());
        dartSide.setListener(message -> {
            System.out.println("< from the app: " + message);
            if (message.arguments instanceof Map && "lan".equals(((Map<?, ?>) message.arguments).get("route"))) {
                lanOrigin = (String) ((Map<?, ?>) message.arguments).get("origin");
            }
        });
        MainActivity a = activity();
        System.out.println("started " + a.getClass().getName() + " with handlers " + java.util.Arrays.asList(
                a.localNetworkHandler, a.filePickerHandler, a.screenshotHandler, a.actionModeHandler,
                a.downloadHandler, a.microphoneHandler, a.notificationHandler));
        System.out.println("channels " + a.getFlutterEngine().getDartExecutor().channels());
    }

    /** Lets the main looper run what the app and its background threads post, for ms. */
    private static void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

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
