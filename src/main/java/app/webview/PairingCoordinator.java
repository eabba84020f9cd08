/*
 * Holds at most one pending LAN pairing and drives it. beginPairing starts a scan whose listeners
 * report back through PairingScan. completePairing and close end a pairing by closing its LAN
 * client and sending an error to the Flutter result. Each entry point compares the given pending
 * object with pendingPairing by identity, so late calls for a replaced or finished attempt are
 * ignored. Once closed, no new scan is started.
 */
package app.webview;

import app.channel.ActionHandler;
import app.channel.ChannelHandler;
import app.lan.LanRouteClient;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.rensania.app.rensania_mobile.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.Executor;

public final class PairingCoordinator implements AutoCloseable {
    public final MainActivity activity;
    public final SharedPreferences preferences;
    public final ActionHandler routeStore;
    public final notifier.ResultNotifier resultNotifier;
    public final Handler mainHandler;
    public final ConnectionEventForwarder nativeHelper;
    /**
     * The one pairing in flight, or null. RouteController.startPairing sets it; completion, the
     * scan callbacks and close clear it.
     */
    public PendingPairing pendingPairing;
    /**
     * Set once the local network permission has been requested, so a second waiting pairing does
     * not request it again.
     */
    public boolean permissionRequested;
    public boolean closed;

    public PairingCoordinator(MainActivity activity, SharedPreferences preferences, ActionHandler routeStore, notifier.ResultNotifier resultNotifier) {
        this.activity = activity;
        this.preferences = preferences;
        this.routeStore = routeStore;
        this.resultNotifier = resultNotifier;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.nativeHelper = new ConnectionEventForwarder(activity);
    }

    public final void completePairing(PendingPairing pending, String errorCode, String errorMessage) {
        // A stale request: this attempt was already replaced or ended, so its result is not
        // answered a second time.
        if (this.pendingPairing != pending) {
            return;
        }
        LanRouteClient client = pending.client;
        if (client != null) {
            client.close();
        }
        // The client is cleared before the error is sent, so the finished attempt keeps no
        // reference to a closed client.
        pending.client = null;
        this.pendingPairing = null;
        ((MethodChannel.Result) pending.callback.target).error(errorCode, errorMessage, null);
    }

    public final void beginPairing(PendingPairing pending) {
        if (this.pendingPairing != pending || closed) {
            return;
        }
        PairingScan scan = new PairingScan(this, pending);
        ConnectionEventForwarder helper = this.nativeHelper;
        try {
            k1.a_2 scannerOptions = new k1.a_2(256);
            Activity scanActivity = (Activity) helper.target;
            U0.n_2 scanTask = new l1.c_2(scanActivity, scannerOptions).b();
            U0.k_2 listeners = scanTask.b;
            ActionHandler handler = new ActionHandler(2, scan);
            ChannelHandler handler2 = new ChannelHandler(6, handler);
            U0.m_2 mainExecutor = U0.i_2.a;
            listeners.d(new U0.j_2(mainExecutor, handler2));
            scanTask.i();

            PairingCallback firstCallback = new PairingCallback(scan);
            listeners.d(new U0.j_2((Executor) mainExecutor, (U0.c_2) firstCallback));
            scanTask.i();

            PairingCallback secondCallback = new PairingCallback(scan);
            listeners.d(new U0.j_2((Executor) mainExecutor, (U0.e) secondCallback));
            scanTask.i();
        } catch (RuntimeException e) {
            scan.fail(e);
        }
    }

    @Override
    public final void close() {
        // A repeated close returns at once.
        if (this.closed) {
            return;
        }
        this.closed = true;
        PendingPairing pending = this.pendingPairing;
        // A still-pending caller gets a bridge_closed error, so its Flutter result is not left
        // unanswered.
        if (pending != null) {
            LanRouteClient client = pending.client;
            if (client != null) {
                client.close();
            }
            ((MethodChannel.Result) pending.callback.target).error("bridge_closed", "连接服务已关闭。", null);
        }
        this.pendingPairing = null;
    }
}
