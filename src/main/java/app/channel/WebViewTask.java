/*
 * Packs a kind code with a target object into a Runnable. run() casts target to the type that kind
 * expects, so a kind paired with the wrong target fails with a ClassCastException. Kind 0 is a
 * self-rescheduling cleanup pass that drops collected instances and tells the Flutter side over a
 * message channel. Kind 5 is a read loop that blocks until its LAN session ends, and kind 6 tears
 * down the outbox worker's WebView. The other kinds make one or two calls on their target.
 */
package app.channel;

import android.webkit.WebView;

import E1.e;
import E1.g_2;
import E1.i_2;
import E1.l_2;
import app.lan.LanFrameValidator;
import app.lan.LanSecureSession;
import app.lan.LanSessionListener;
import com.rensania.app.conversation.ConversationOutboxWorker;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashMap;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MessageCodec;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.TypeIntrinsics;
import kotlin.jvm.internal.markers.KMappedMarker;
import kotlin.jvm.internal.markers.KMutableMap;

import org.json.JSONObject;

/** Runs one of several small tasks on {@link #target}, chosen by {@link #kind}. */
public final class WebViewTask implements Runnable {
    public final int kind;
    public final Object target;

    public WebViewTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                {
                    // Drops the entries of collected instances and schedules the next pass.
                    e manager = (e) this.target;
                    // When manager.j is true the pass does nothing and is not posted again, which
                    // ends the repeating cleanup.
                    if (!manager.j) {
                        while (true) {
                            // Drains every reference already queued, so one pass handles all
                            // instances collected since the previous one.
                            IdentityWeakReference reference = (IdentityWeakReference) manager.e.poll();
                            if (reference == null) {
                                break;
                            }
                            HashMap identifiers = manager.f;
                            if ((identifiers instanceof KMappedMarker) && !(identifiers instanceof KMutableMap)) {
                                TypeIntrinsics.throwCce(identifiers, "kotlin.collections.MutableMap");
                                throw null;
                            }
                            // The lookup works after collection because IdentityWeakReference
                            // keeps its hash and, once cleared, equals itself.
                            Long identifier = (Long) identifiers.remove(reference);
                            // A null identifier means the reference was not in the map, so nothing
                            // else is removed or sent.
                            if (identifier != null) {
                                manager.c.remove(identifier);
                                manager.d.remove(identifier);
                                q1.h_2 listener = manager.a;
                                i_2 api = (i_2) listener.d;
                                l_2 callback = new l_2(identifier);
                                // A new channel is built per identifier and sends a one-element
                                // list holding it, with the reply going to g_2.
                                new BasicMessageChannel<Object>(api.a, "dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference", (MessageCodec<Object>) i_2.b.getValue()).send(CollectionsKt.listOf(identifier), new g_2(0, callback));
                            }
                        }
                        manager.g.postDelayed(manager.h, manager.k);
                        return;
                    }
                    return;
                }
            case 1:
                {
                    kotlinx.coroutines.Job job = (kotlinx.coroutines.Job) this.target;
                    if (job != null) {
                        job.cancel((java.util.concurrent.CancellationException) null);
                        return;
                    }
                    return;
                }
            case 2:
                {
                    androidx.lifecycle.t_2 owner = (androidx.lifecycle.t_2) this.target;
                    androidx.lifecycle.m_2 registry = owner.f;
                    // ON_PAUSE is dispatched only when b is zero, and that step sets c, which
                    // ON_STOP below requires.
                    if (owner.b == 0) {
                        owner.c = true;
                        registry.e(androidx.lifecycle.Lifecycle.Event.ON_PAUSE);
                    }
                    if (owner.a == 0 && owner.c) {
                        registry.e(androidx.lifecycle.Lifecycle.Event.ON_STOP);
                        owner.d = true;
                        return;
                    }
                    return;
                }
            case 3:
                ((b.j_2) this.target).invalidateOptionsMenu();
                return;
            case 4:
                {
                    b.i_2 reporter = (b.i_2) this.target;
                    Runnable pending = reporter.d;
                    if (pending != null) {
                        pending.run();
                        // Cleared only after running, so each assigned Runnable runs at most once
                        // through here; if it throws, d stays set.
                        reporter.d = null;
                        return;
                    }
                    return;
                }
            case 5:
                {
                    // Reads frames until the session closes, then closes the wire and notifies the listener once.
                    LanSecureSession lanSecureSession = (LanSecureSession) this.target;
                    LanSessionListener listener;
                    try {
                        while (!lanSecureSession.closed.get()) {
                            // readFrame blocks, so this loop holds its thread until a read or
                            // decrypt fails or closed reads true between frames.
                            JSONObject frame = lanSecureSession.inbound.decrypt(lanSecureSession.wire.readFrame());
                            String type = frame.getString("type");
                            // A frame whose type is not a server frame, or a missing type that
                            // makes getString throw, leaves the loop through the catch and closes
                            // the session.
                            if (!LanFrameValidator.serverFrameTypes.contains(type)) {
                                throw new GeneralSecurityException("A sent a client-only LAN frame");
                            }
                            // The listener is read per frame, so one set or replaced meanwhile
                            // gets the later frames.
                            LanSessionListener current = lanSecureSession.listener;
                            if (current != null) {
                                current.handleFrame(frame);
                            }
                        }
                    } catch (Exception unused) {
                        // Only the call that flips closed from false to true notifies fail, so a
                        // session closed elsewhere first is not reported as failed.
                        boolean compareAndSet = lanSecureSession.closed.compareAndSet(false, true);
                        try {
                            lanSecureSession.wire.close();
                        } catch (IOException ignored) {
                        }
                        listener = lanSecureSession.listener;
                        if (compareAndSet && listener != null) {
                            listener.fail();
                            return;
                        }
                        return;
                    } catch (Throwable th) {
                        boolean compareAndSet = lanSecureSession.closed.compareAndSet(false, true);
                        try {
                            lanSecureSession.wire.close();
                        } catch (IOException ignored) {
                        }
                        LanSessionListener current = lanSecureSession.listener;
                        if (compareAndSet && current != null) {
                            current.fail();
                        }
                        // Errors that are not Exceptions get the same close and notification and
                        // are then rethrown.
                        throw th;
                    }
                    boolean compareAndSet = lanSecureSession.closed.compareAndSet(false, true);
                    try {
                        lanSecureSession.wire.close();
                    } catch (IOException ignored) {
                    }
                    listener = lanSecureSession.listener;
                    // The loop ends only after closed reads true, so this compareAndSet fails
                    // unless closed was reset in between, and fail is not called for a close made
                    // elsewhere.
                    if (!compareAndSet || listener == null) {
                        return;
                    }
                    listener.fail();
                    return;
                }
            case 6:
                {
                    ConversationOutboxWorker conversationOutboxWorker = (ConversationOutboxWorker) this.target;
                    WebView webView = conversationOutboxWorker.webView;
                    // The field is cleared before teardown so later readers of the worker get null
                    // rather than a destroyed view.
                    conversationOutboxWorker.webView = null;
                    if (webView != null) {
                        webView.stopLoading();
                        // Removing the client stops further callbacks from reaching the worker,
                        // such as a late error counting down its latch.
                        webView.setWebViewClient(null);
                        webView.destroy();
                        return;
                    }
                    return;
                }
            case 7:
                ((io.flutter.plugin.platform.p_2) this.target).g(false);
                return;
            // Every kind above 7, and any negative kind, lands here.
            default:
                ((t1.d_2) ((b0.p_2) this.target).c).e.prefetchDefaultFontManager();
                return;
        }
    }
}
