package app.channel2;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.atomic.AtomicLong;

/**
 * One class with three roles chosen by the constructor: backendResponse holds an n0.b_2, a PairingScan
 * or an AtomicLong, and each method casts it to the type it expects.
 */
public final class TransportContextUpdater implements U0.e, t0.e {
    public final Object backendResponse;
    public final long nextRequestMs;

    public TransportContextUpdater(long nextRequestMs, n0.b_2 transportContext) {
        this.nextRequestMs = nextRequestMs;
        this.backendResponse = transportContext;
    }

    // Gives back bytes reserved for LAN decoding; releasing more than reserved is undone and rejected.
    public void releaseBytes(long releasedBytes) {
        AtomicLong reservedBytes = (AtomicLong) this.backendResponse;
        if (releasedBytes < 0L) {
            throw new IllegalArgumentException("releasedBytes is negative");
        }
        // The counter is lowered first and restored if it went negative. For example, with 100
        // reserved, releasing 150 gives -50, which is put back to 100 before the throw.
        if (reservedBytes.addAndGet(-releasedBytes) < 0L) {
            reservedBytes.addAndGet(releasedBytes);
            throw new IllegalStateException("Released more LAN decoded bytes than reserved");
        }
    }

    @Override
    public final Object apply(Object obj) {
        k0.b_2 encoding = t0.g_2.g;
        n0.b_2 transportContext = (n0.b_2) this.backendResponse;
        SQLiteDatabase database = (SQLiteDatabase) obj;
        ContentValues contentValues = new ContentValues();
        contentValues.put("next_request_ms", Long.valueOf(this.nextRequestMs));
        // Acts as an upsert keyed by backend name and priority. A new row holding both key columns
        // is inserted only when the update matched no row.
        if (database.update("transport_contexts", contentValues, "backend_name = ? and priority = ?", new String[]{transportContext.a, String.valueOf(w0.a_2.a(transportContext.c))}) < 1) {
            contentValues.put("backend_name", transportContext.a);
            contentValues.put("priority", Integer.valueOf(w0.a_2.a(transportContext.c)));
            database.insert("transport_contexts", null, contentValues);
        }
        return null;
    }

    @Override
    public final void b(Exception exc) {
        ((AtomicLong) ((app.webview.PairingScan) this.backendResponse).pending).set(this.nextRequestMs);
    }

    public TransportContextUpdater(app.webview.PairingScan source, long nextRequestMs) {
        this.backendResponse = source;
        this.nextRequestMs = nextRequestMs;
    }

    // Counter of reserved LAN decode bytes, with a 32 MiB limit.
    public TransportContextUpdater() {
        this.backendResponse = new AtomicLong();
        this.nextRequestMs = 33554432L;
    }
}
