/*
 * Loads the saved LAN pairing endpoint and its device key, tries the recorded routes and then
 * routes found by network service discovery, and publishes the first session that passes a health
 * check. Connection requests run one at a time on a single worker thread and carry a generation
 * number kept under lock. An attempt whose generation is no longer current backs out, and close
 * bumps the generation so in-flight work stops. On success the working route is saved and the
 * browser target opens the session's base URL. On failure a status is reported, and the fallback
 * URL is opened when one is set.
 */
package app.lan;

import app.channel.CallbackRunnable;
import app.callbacks.TaskCallback;
import plugin.bridge.ChannelHandler;
import app.pairing.LanPairingHandler;
import app.webview.PairingCoordinator;
import app.webview.PendingPairing;
import app.notify.RouteCodes;
import app.status.ResultStatus;
import app.config.ConfigStore;
import app.config.LanKeyPair;
import app.config.RelaySlot;
import app.keystore.KeyStoreHelper;
import app.nsd.NsdDiscovery;

import android.content.Context;

import java.io.Closeable;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/** Discovers and prepares one local-network A endpoint at a time. */
public final class LanConnector implements Closeable {
    public final ConfigStore configStore;
    public final KeyStoreHelper keyStore;
    public final ChannelHandler sink;
    public final String fallbackBaseUrl;
    public final boolean fallbackEnabled;
    public final NsdDiscovery nsdDiscovery;
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    public final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor();
    public final Object lock = new Object();
    public final LanPairingHandler pairingHandler;
    public final LanMonitor lanMonitor;
    /**
     * Written only under lock; volatile lets readers outside the lock see the latest published
     * session.
     */
    public volatile LanSession activeClient;
    /**
     * Raised by each requestConnect and by close; an attempt keeps going only while its number
     * still matches.
     */
    public int connectionGeneration;
    /**
     * True from the moment requestConnect queues a task until retryConnect clears it, so bursts of
     * requests queue at most one task.
     */
    public boolean pendingConnect;
    public boolean closed;

    public LanConnector(
            Context context,
            ConfigStore configStore,
            KeyStoreHelper keyStore,
            String fallbackBaseUrl,
            ChannelHandler sink) {
        this.sink = sink;
        this.configStore = configStore;
        this.keyStore = keyStore;
        this.fallbackBaseUrl = fallbackBaseUrl;
        // Always true here, so reportStatus prefers fallbackBaseUrl whenever it is non-null.
        this.fallbackEnabled = true;
        NsdDiscovery discovery = null;
        // A failing discovery constructor leaves nsdDiscovery null; connect then skips discovery
        // through its catch.
        try {
            discovery = new NsdDiscovery(context);
        } catch (RuntimeException ignored) {
            // Discovery stays unavailable.
        }
        nsdDiscovery = discovery;
        pairingHandler = new LanPairingHandler(keyStore, configStore);
        LanMonitor monitor = null;
        // A failing monitor leaves lanMonitor null, which close checks before closing it.
        try {
            monitor = new LanMonitor(context, new SessionRunnable(this, 1));
        } catch (RuntimeException ignored) {
            // Network monitoring stays unavailable.
        }
        lanMonitor = monitor;
    }

    /** Posts a failed pairing task back to its coordinator's handler. */
    public static void reportFailure(TaskCallback handle, Exception error) {
        // A null handle, or an owner or arg of the wrong type, throws a RuntimeException that is
        // dropped, so nothing is posted.
        try {
            PairingCoordinator coordinator = (PairingCoordinator) handle.owner;
            PendingPairing pending = (PendingPairing) handle.arg;
            coordinator.mainHandler.post(new CallbackRunnable(coordinator, pending, error, 9));
        } catch (RuntimeException ignored) {
            // The task has no coordinator to report to.
        }
    }

    public final void closeSession() {
        final LanSession oldClient;
        // The session is detached under the lock but closed after it is released, so a slow close
        // never holds up other lock users.
        synchronized (lock) {
            oldClient = activeClient;
            activeClient = null;
        }
        if (oldClient != null) oldClient.close();
    }

    @Override
    public final void close() {
        synchronized (lock) {
            // A second close returns here, so shutdown runs once.
            if (closed) return;
            closed = true;
            // Bumping the generation makes isCurrent and acceptSession reject every attempt
            // already running.
            connectionGeneration++;
        }
        if (lanMonitor != null) lanMonitor.close();
        // shutdownNow also interrupts a connect in progress on the worker.
        scheduler.shutdownNow();
        worker.shutdownNow();
        closeSession();
    }

    public final void connect(int generation) {
        final LanEndpointInfo endpoint;
        try {
            endpoint = configStore.loadEndpoint();
        } catch (RuntimeException e) {
            // A message that is null or empty is replaced by the class name, for example
            // NullPointerException.
            String message = e.getMessage();
            if (message == null || message.isEmpty()) {
                message = e.getClass().getSimpleName();
            }
            sink.setConnectionStatus(message, 8);
            reportStatus(
                    generation,
                    8,
                    null,
                    "保存的局域网配对数据已损坏，请更换 A 后重新扫码");
            return;
        }
        // With no saved pairing there is nothing to try; the fallback URL is opened directly,
        // without going through reportStatus.
        if (endpoint == null) {
            sink.setConnectionStatus("扫描 A 上的配对码后即可自动连接", 1);
            if (fallbackBaseUrl != null) {
                ((OpenBrowserNotifier) sink.target).open(
                        fallbackBaseUrl,
                        RouteCodes.wrap(RouteCodes.fromCode(2)));
            }
            return;
        }
        final LanKeyPair keyPair;
        try {
            String alias = KeyStoreHelper.aliasFor(endpoint.deviceId);
            KeyStore store = KeyStoreHelper.loadKeyStore();
            // A missing alias is turned into a GeneralSecurityException so that it takes the same
            // path as any other key-loading failure.
            if (!store.containsAlias(alias)) {
                throw new GeneralSecurityException("Android LAN identity is missing");
            }
            keyPair = KeyStoreHelper.loadKeyPair(store, alias);
        } catch (Exception e) {
            final String message = "Android Keystore 中的设备密钥不可用";
            sink.setConnectionStatus(message, 8);
            reportStatus(generation, 8, endpoint.gatewayOrigin, message + "，请重新扫码");
            return;
        }

        // Default outcome if every route fails quietly; tryEndpoints overwrites it on auth or
        // identity errors, and the last value reaches reportStatus.
        final ResultStatus state = new ResultStatus();
        state.status = 7;
        state.message = "尚未连接到 A。请确认手机与 A 在同一局域网，且未被访客 Wi-Fi、AP 隔离或 Windows 防火墙阻断。";

        sink.setConnectionStatus("正在连接上次使用的局域网地址", 4);
        // The saved routes and port are tried first; after a success these hold the single route
        // that worked.
        LanSession client = tryEndpoints(
                endpoint,
                keyPair,
                endpoint.routes,
                endpoint.port,
                generation,
                state);
        if (client != null) return;

        sink.setConnectionStatus("正在局域网中查找已配对的 A", 3);
        try {
            // Throwing here lands in the catch below, so a missing discovery service falls through
            // to the recorded status.
            if (nsdDiscovery == null) {
                throw new IllegalStateException("Android NSD unavailable");
            }
            for (Object found : nsdDiscovery.discoverServices(
                    endpoint.endpointId, endpoint.fingerprint)) {
                // Each discovered service supplies its own addresses and port in place of the
                // saved ones.
                NsdService service = (NsdService) found;
                client = tryEndpoints(
                        endpoint,
                        keyPair,
                        service.addresses,
                        service.port,
                        generation,
                        state);
                if (client != null) return;
            }
        } catch (Exception ignored) {
            // Discovery failures fall through to the last recorded status.
        }
        // Reached only when no route produced a session; a stale generation makes reportStatus do
        // nothing.
        reportStatus(generation, state.status, endpoint.gatewayOrigin, state.message);
    }

    /**
     * Publishes a session if its generation is still current; the replaced
     * session is closed outside the lock.
     */
    public final boolean acceptSession(LanSession candidate, int generation) {
        LanSession oldClient;
        synchronized (lock) {
            // A stale candidate is closed here, so the caller must not close it again.
            if (closed || connectionGeneration != generation) {
                candidate.close();
                return false;
            }
            oldClient = activeClient;
            activeClient = candidate;
        }
        // Accepting the same session twice does not close it.
        if (oldClient != null && oldClient != candidate) oldClient.close();
        return true;
    }

    /** Starts a connection attempt, coalescing requests while one is pending. */
    public final void requestConnect() {
        final int generation;
        synchronized (lock) {
            if (closed) return;
            // The generation rises even when a task is already pending. For example, calls giving
            // generations 1, 2 and 3 queue one task, which later connects with max(1, 3) = 3.
            generation = ++connectionGeneration;
            if (pendingConnect) return;
            pendingConnect = true;
        }
        worker.execute(new ActionRunnable(this, generation, 0));
    }

    /** Runs a pending attempt and schedules another if newer requests arrived meanwhile. */
    public final void retryConnect(int generation) {
        final int delayedGeneration;
        synchronized (lock) {
            // Cleared before connecting, so a requestConnect made during the attempt queues its
            // own task.
            pendingConnect = false;
            if (closed) return;
            delayedGeneration = connectionGeneration;
        }
        // Uses the newest generation seen, so requests coalesced into this task are not rejected
        // as stale.
        connect(Math.max(generation, delayedGeneration));

        synchronized (lock) {
            if (!closed) {
                int latestGeneration = connectionGeneration;
                // Requeues only if the generation moved past the one used and no task is queued
                // yet. A requestConnect during the attempt has already set pendingConnect, so it
                // does not get a second task.
                if (latestGeneration > delayedGeneration && !pendingConnect) {
                    pendingConnect = true;
                    worker.execute(new ActionRunnable(this, latestGeneration, 1));
                }
            }
        }
    }

    public final void reportStatus(int generation, int state, String baseUrl, String message) {
        if (!isCurrent(generation)) return;
        // Any active session is closed before the fallback is shown.
        closeSession();
        // Because && binds tighter than ||, a non-null fallbackBaseUrl always replaces baseUrl.
        // For example, baseUrl "x" with fallback "f" gives "f", and with no fallback it stays "x".
        // A null baseUrl with no fallback stays null.
        if (fallbackEnabled && fallbackBaseUrl != null || baseUrl == null) {
            baseUrl = fallbackBaseUrl;
        }
        if (baseUrl == null) {
            sink.setConnectionStatus(message, state);
            return;
        }
        sink.setConnectionStatus("局域网不可用，已切换到 G", 6);
        ((OpenBrowserNotifier) sink.target).open(
                baseUrl,
                RouteCodes.wrap(RouteCodes.fromCode(2)));
    }

    public final LanSession tryEndpoints(
            LanEndpointInfo endpoint,
            LanKeyPair keyPair,
            List primary,
            int port,
            int generation,
            ResultStatus state) {
        // The set drops duplicate routes but keeps their order, so [a, b, a] tries a and then b.
        Set alternatives = new LinkedHashSet(primary);
        Iterator origins = alternatives.iterator();
        while (origins.hasNext()) {
            // Checked before each route, so a newer request or close stops the loop between
            // attempts.
            if (!isCurrent(generation)) return null;
            String origin = (String) origins.next();

            LanSecureSession secureSession = null;
            LanSession client = null;
            boolean transferred = false;
            try {
                List candidates = new ArrayList(alternatives);
                // The candidate carries every route and the port given for this pass, which for a
                // discovered service may differ from the saved port.
                LanEndpointInfo candidate = new LanEndpointInfo(
                        endpoint.state,
                        endpoint.endpointId,
                        endpoint.deviceId,
                        endpoint.deviceName,
                        endpoint.publicKey,
                        endpoint.fingerprint,
                        port,
                        candidates,
                        endpoint.gatewayOrigin,
                        endpoint.pairedAt);
                secureSession = LanSecureSession.connect(candidate, keyPair, origin);
                // The slot is built before the relay exists, so the relay is stored into this
                // array once start returns.
                final LanSession[] activeRef = new LanSession[1];
                client = LanSession.start(secureSession, new RelaySlot(this, activeRef));
                activeRef[0] = client;
                // A session that connects but fails its health check is treated like any other
                // failure, and the next route is tried.
                if (!client.healthCheck()) {
                    throw new IllegalStateException("LAN health check failed");
                }

                LanEndpointInfo validated = candidate;
                // A state 1 record is stored as state 2. The identity fields come from the
                // saved endpoint and the key and route fields from the candidate.
                if (candidate.state == 1) {
                    validated = new LanEndpointInfo(
                            2,
                            endpoint.endpointId,
                            endpoint.deviceId,
                            endpoint.deviceName,
                            candidate.publicKey,
                            candidate.fingerprint,
                            candidate.port,
                            candidate.routes,
                            candidate.gatewayOrigin,
                            candidate.pairedAt);
                }
                try {
                    // The saved record keeps only the route that worked and its port, so the next
                    // connect tries it first.
                    validated = new LanEndpointInfo(
                            validated.state,
                            validated.endpointId,
                            validated.deviceId,
                            validated.deviceName,
                            validated.publicKey,
                            validated.fingerprint,
                            port,
                            Collections.singletonList(origin),
                            validated.gatewayOrigin,
                            validated.pairedAt);
                    configStore.saveEndpoint(validated);
                } catch (RuntimeException ignored) {
                    // Persisting the working route is best effort.
                }
                // acceptSession owns the relay from here, whatever it answers.
                transferred = true;
                if (!acceptSession(client, generation)) {
                    return null;
                }
                sink.setConnectionStatus("已通过局域网安全连接 A", 5);
                ((OpenBrowserNotifier) sink.target).open(
                        client.baseUrl,
                        RouteCodes.wrap(RouteCodes.fromCode(1)));
                return client;
            } catch (LanAuthRejectedException e) {
                // Status 10 is sticky: once a version mismatch is recorded, later auth or identity
                // failures on other routes do not replace its message.
                if ("unsupported_version".equals(e.reason)) {
                    state.status = 10;
                    state.message = "A 与 Android 的局域网协议版本不兼容，请升级后重试。";
                } else if (state.status != 10) {
                    state.status = 9;
                    state.message = "A 已撤销或不再识别此设备，请在 A 上重新生成二维码。";
                }
                sink.setConnectionStatus(state.message, state.status);
            } catch (GeneralSecurityException e) {
                if (state.status != 10) {
                    state.status = 8;
                    state.message = "发现的 A 身份与已保存记录不一致；为避免连接到伪装设备，已停止局域网连接。";
                }
                sink.setConnectionStatus(state.message, state.status);
            } catch (Exception ignored) {
                // Other failures move on to the next address.
            } finally {
                // Any session not handed to acceptSession is closed here. When a client exists it
                // is closed instead of the secure session.
                if (!transferred) {
                    if (client != null) client.close();
                    else if (secureSession != null) secureSession.close();
                }
            }
        }
        // Every route failed or was skipped; the caller decides what status to report.
        return null;
    }

    /**
     * A generation is current only while the connector is open and no newer request or close has
     * bumped the counter.
     */
    private boolean isCurrent(int generation) {
        synchronized (lock) {
            return !closed && connectionGeneration == generation;
        }
    }
}
