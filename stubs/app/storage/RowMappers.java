// Stand-in for datatransport's row mappers (not served here).
package app.storage;

import android.database.Cursor;
import android.util.Base64;

import app.store.CursorFunction;
import app.transport.TransportTarget;

import java.util.ArrayList;

public final class RowMappers {
    /** Rows of (_id, backend_name, priority, extras) to transport contexts. */
    public static final CursorFunction TRANSPORT_CONTEXTS = input -> {
        Cursor cursor = (Cursor) input;
        ArrayList<TransportTarget> contexts = new ArrayList<>();
        while (cursor.moveToNext()) {
            String extras = cursor.getString(3);
            contexts.add(new TransportTarget(cursor.getString(1), cursor.getInt(2),
                    extras == null ? null : Base64.decode(extras, Base64.DEFAULT)));
        }
        return contexts;
    };
}
