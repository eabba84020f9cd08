/*
 * Native side of the "rensania/connection-route" method channel. It parses and validates Flutter
 * calls, then drives a RouteOwner, which keeps the single active LAN route, and a
 * PairingCoordinator, which runs pairing. Route events are posted to the main thread for
 * publishing. The disconnect and retain work is queued on a single-thread executor together with
 * the caller's result. close detaches the channel handler before it shuts down the owner, the
 * coordinator and the executor.
 */
package app.webview;

import app.channel.ActionHandler;
import app.channel2.SetHelpers;
import app.channel2.ValidatedCallParser1;
import bridge.BridgeArguments;
import app.lan.LanRouteClient;

import com.rensania.app.rensania_mobile.MainActivity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RouteController implements AutoCloseable {
    public final MainActivity activity;
    public final MethodChannel messageChannel;
    public final SharedPreferences preferences;
    public final Handler mainHandler;
    public final ExecutorService executor;
    public final RouteOwner routeOwner;
    public final PairingCoordinator pairingCoordinator;
    public boolean closed;

    public RouteController(MainActivity activity, BinaryMessenger messenger) {
        this.activity = activity;
        this.messageChannel = new MethodChannel(messenger, "rensania/connection-route");
        // This private preferences file is also given to the pairing coordinator, and
        // RouteOwner.open reads it for each LAN client.
        this.preferences = activity.getSharedPreferences("rensania_native_routes", Context.MODE_PRIVATE);
        this.mainHandler = new Handler(Looper.getMainLooper());
        // A single worker thread, so queued cleanup tasks run one at a time in submission order.
        this.executor = Executors.newSingleThreadExecutor();
        this.routeOwner = new RouteOwner(
            new WebBridgeHandler(this), 
            new RouteEventListener(1, this, RouteController.class, "publish", "publish(Lcom/rensania/app/rensania_mobile/RouteOwnerEvent;)V", 0, 0)
        );
        this.pairingCoordinator = new PairingCoordinator(activity, this.preferences, new ActionHandler(1, this), new notifier.ResultNotifier(3, this));
        this.messageChannel.setMethodCallHandler(new WebBridgeHandler(this));
    }

    public final void startPairing(MethodCall arguments, MethodChannel.Result result) throws BridgeException {
        // The call is parsed against the allowed key set {profileId, gatewayOrigin} before either
        // value is read.
        ArgumentReader reader = ValidatedCallParser1.parseCall(arguments, SetHelpers.setOf(new String[]{"profileId", "gatewayOrigin"}));
        String profileId = BridgeArguments.normalizeProfileId(reader.requireString("profileId"));
        String gatewayOrigin = reader.requireGatewayOrigin();
        ConnectionEventForwarder callback = new ConnectionEventForwarder(result);
        PairingCoordinator coordinator = this.pairingCoordinator;
        MainActivity coordinatorActivity = coordinator.activity;
        // Checks run in this order: a closed coordinator throws IllegalStateException, an attempt
        // already in flight gives pairing_in_progress, and a stored endpoint for the profile gives
        // pairing_exists. Only after all three pass is the new attempt recorded.
        if (coordinator.closed) {
            throw new IllegalStateException("LAN pairing coordinator is closed");
        }
        if (coordinator.pendingPairing != null) {
            throw new BridgeException("pairing_in_progress", "另一次局域网配对正在进行。");
        }
        // The stored key is "lan_endpoint_v1.profile." followed by the canonical profile id.
        if (coordinator.preferences.contains("lan_endpoint_v1.profile.".concat(LanRouteClient.canonicalProfileId(LanRouteClient.canonicalProfileId(profileId))))) {
            throw new BridgeException("pairing_exists", "该设备已有局域网配对，请先确认重新设置。");
        }
        coordinator.routeStore.invoke(profileId);
        PendingPairing pendingPairing = new PendingPairing(profileId, gatewayOrigin, callback);
        // The attempt is registered before the permission check, so beginPairing and later
        // callbacks can match it by identity.
        coordinator.pendingPairing = pendingPairing;
        // Pairing waits for the local network permission when it is not granted yet.
        if (Build.VERSION.SDK_INT >= 37 && coordinatorActivity.checkSelfPermission("android.permission.ACCESS_LOCAL_NETWORK") != PackageManager.PERMISSION_GRANTED) {
            pendingPairing.waitingForPermission = true;
            if (coordinator.permissionRequested) {
                return;
            }
            coordinator.permissionRequested = true;
            coordinatorActivity.requestPermissions(new String[]{"android.permission.ACCESS_LOCAL_NETWORK"}, 5104);
            return;
        }
        coordinator.beginPairing(pendingPairing);
    }

    public final void disconnect(MethodCall arguments, MethodChannel.Result result) throws BridgeException {
        ArgumentReader reader = ValidatedCallParser1.parseCall(arguments, SetHelpers.singletonSet("profileId"));
        String profileId = BridgeArguments.normalizeProfileId(reader.requireString("profileId"));
        // The route for the profile is closed synchronously before cleanup is queued, so it is no
        // longer active when the background task runs.
        this.routeOwner.closeProfile(profileId);
        this.executor.execute(new app.channel.CallbackRunnable(new ProfileCleanupTask(this, profileId, 1), this, result, 7));
    }

    @Override
    public final void close() {
        // A repeated close is a no-op.
        if (this.closed) {
            return;
        }
        this.closed = true;
        // The handler is detached first, so no new Flutter call reaches a controller that is
        // shutting down.
        this.messageChannel.setMethodCallHandler(null);
        this.routeOwner.close();
        this.pairingCoordinator.close();
        // shutdownNow interrupts a running task and discards tasks still queued.
        this.executor.shutdownNow();
    }

    public final void retainProfiles(MethodCall arguments, MethodChannel.Result result) throws BridgeException {
        ArgumentReader reader = ValidatedCallParser1.parseCall(arguments, SetHelpers.singletonSet("profileIds"));
        // The value must be a list of strings. Each string is normalized before duplicates are
        // checked.
        Object value = reader.args.get("profileIds");
        java.util.List<?> list = value instanceof java.util.List ? (java.util.List<?>) value : null;
        if (list == null) {
            throw new BridgeException("invalid_arguments", "profileIds 必须是列表。");
        }
        java.util.ArrayList profileIds = new java.util.ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(list, 10));
        for (Object next : list) {
            String element = next instanceof String ? (String) next : null;
            if (element == null) {
                throw new BridgeException("invalid_arguments", "profileIds 包含无效值。");
            }
            profileIds.add(BridgeArguments.normalizeProfileId(element));
        }
        java.util.Set set = kotlin.collections.CollectionsKt.toSet(profileIds);
        // Duplicates are detected after normalization: for example, ["a", "a"] gives a one-element
        // set against a two-element list and is rejected.
        if (set.size() != list.size()) {
            throw new BridgeException("invalid_arguments", "profileIds 不能重复。");
        }
        RouteOwner routeOwner = this.routeOwner;
        ActiveRoute removedRoute = null;
        // Only the active route is checked and detached under the lock. Its client is closed after
        // the lock is released.
        synchronized (routeOwner.lock) {
            ActiveRoute current = routeOwner.activeRoute;
            if (current != null && !set.contains(current.profileId)) {
                routeOwner.activeRoute = null;
                removedRoute = current;
            }
        }
        if (removedRoute != null) {
            removedRoute.client.close();
        }
        this.executor.execute(new app.channel.CallbackRunnable(new ProfileCleanupTask(this, set, 0), this, result, 7));
    }
}
