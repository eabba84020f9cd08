// Stand-in for datatransport's SQLiteEventStore (not served here).
package app.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.store.CursorFunction;

import com.google.android.datatransport.Encoding;

public final class EventStore {
    public static final Encoding DEFAULT_ENCODING = Encoding.of("proto");
    public final EventDatabaseHelper helper;

    public EventStore(EventDatabaseHelper helper) {
        this.helper = helper;
    }

    public SQLiteDatabase getDatabase() {
        return helper.getWritableDatabase();
    }

    /** Applies the function to the cursor and always closes it. */
    public static Object withCursor(Cursor cursor, CursorFunction function) {
        try {
            return function.apply(cursor);
        } finally {
            cursor.close();
        }
    }
}
