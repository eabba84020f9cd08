/*
 * Runs one time-boxed DNS-SD search on the calling thread. The listener queues every found service
 * whose instance name equals the endpoint id. The loop drains that queue, resolves each service in
 * turn, and keeps it only if its "fp" TXT value equals the expected fingerprint. The search ends
 * when no candidate arrives before the deadline, and discovery is stopped in the finally block.
 * The caller blocks for up to SEARCH_MS, plus up to RESOLVE_MS for a resolve that is still
 * running.
 */
package app.nsd;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import app.lan.LanCodec;
import app.lan.NsdService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Finds the paired A on the local network with Android's NsdManager. A advertises SERVICE_TYPE
 * with its endpointId as the instance name and the base64url SHA-256 fingerprint of its identity
 * key in the TXT attribute "fp"; only services matching both are resolved and returned.
 */
public final class NsdDiscovery {
    public static final String SERVICE_TYPE = "_rensania-lan._tcp.";
    /**
     * Window for collecting candidates; a resolve that is already under way can run past it by up
     * to RESOLVE_MS.
     */
    static final long SEARCH_MS = 3000;
    /**
     * Longest wait for one resolve; if it times out, that candidate is skipped.
     */
    static final long RESOLVE_MS = 2000;
    public final NsdManager nsdManager;

    public NsdDiscovery(Context context) {
        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        if (nsdManager == null) throw new IllegalStateException("Android NSD unavailable");
    }

    public Iterable<NsdService> discoverServices(String endpointId, byte[] fingerprint)
            throws InterruptedException {
        // Thread-safe hand-off from the listener callbacks to the polling loop below.
        LinkedBlockingQueue<NsdServiceInfo> found = new LinkedBlockingQueue<>();
        NsdManager.DiscoveryListener listener = new NsdManager.DiscoveryListener() {
            @Override public void onStartDiscoveryFailed(String type, int error) { }
            @Override public void onStopDiscoveryFailed(String type, int error) { }
            @Override public void onDiscoveryStarted(String type) { }
            @Override public void onDiscoveryStopped(String type) { }
            @Override public void onServiceFound(NsdServiceInfo info) {
                // Filtering by instance name here keeps other devices that advertise the same
                // service type out of the queue.
                if (endpointId.equals(info.getServiceName())) found.add(info);
            }
            @Override public void onServiceLost(NsdServiceInfo info) { }
        };
        nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener);
        List<NsdService> services = new ArrayList<>();
        // Encoded once, so each TXT value can be compared as text.
        String expected = LanCodec.toBase64Url(fingerprint);
        long end = System.currentTimeMillis() + SEARCH_MS;
        try {
            // left is recomputed on each pass, so the poll only waits for the remaining time; for
            // example, after 2500 ms have passed it waits at most 500 ms.
            for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
                NsdServiceInfo info = found.poll(left, TimeUnit.MILLISECONDS);
                // Nothing arrived before the deadline, so the search ends here.
                if (info == null) break;
                NsdServiceInfo resolved = resolve(info);
                // A failed or timed-out resolve, or one with no host, drops only that candidate;
                // the search goes on.
                if (resolved == null || resolved.getHost() == null) continue;
                Map<String, byte[]> txt = resolved.getAttributes();
                byte[] fp = txt == null ? null : txt.get("fp");
                // The TXT bytes are read as ASCII and must equal the base64url fingerprint
                // exactly; a missing map or missing attribute counts as a mismatch.
                if (fp == null || !expected.equals(new String(fp, StandardCharsets.US_ASCII))) continue;
                // Only the resolved host's address is kept, as a one-element list.
                services.add(new NsdService(
                        Collections.singletonList(resolved.getHost().getHostAddress()), resolved.getPort()));
            }
        } finally {
            // Runs on every exit, including an InterruptedException from poll or resolve.
            try {
                nsdManager.stopServiceDiscovery(listener);
            } catch (RuntimeException ignored) {
                // Discovery never started.
            }
        }
        return services;
    }

    /**
     * Turns the callback-based resolveService into a blocking call with a latch; it returns null
     * on failure or when RESOLVE_MS passes.
     */
    @SuppressWarnings("deprecation")
    private NsdServiceInfo resolve(NsdServiceInfo info) throws InterruptedException {
        // A one-element array lets the anonymous listener hand the result back to this method.
        NsdServiceInfo[] result = new NsdServiceInfo[1];
        CountDownLatch done = new CountDownLatch(1);
        nsdManager.resolveService(info, new NsdManager.ResolveListener() {
            @Override public void onResolveFailed(NsdServiceInfo service, int error) {
                done.countDown();
            }
            @Override public void onServiceResolved(NsdServiceInfo service) {
                result[0] = service;
                done.countDown();
            }
        });
        // The await result is ignored: after a timeout result[0] is still null, and a success that
        // arrives later writes a value that is never read.
        done.await(RESOLVE_MS, TimeUnit.MILLISECONDS);
        return result[0];
    }
}
