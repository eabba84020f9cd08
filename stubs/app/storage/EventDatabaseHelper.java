// Stand-in for datatransport's SchemaManager (not served here): the event database and its schema steps.
package app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Arrays;
import java.util.List;

public final class EventDatabaseHelper extends SQLiteOpenHelper {
    /** Step i brings the schema from version i to version i + 1. */
    public static final List<String[]> MIGRATIONS = Arrays.asList(
            new String[]{
                "CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL,"
                        + " priority INTEGER NOT NULL, next_request_ms INTEGER NOT NULL)",
                "CREATE TABLE events (_id INTEGER PRIMARY KEY, context_id INTEGER NOT NULL, transport_name TEXT NOT NULL,"
                        + " timestamp_ms INTEGER NOT NULL, uptime_ms INTEGER NOT NULL, payload BLOB NOT NULL, code INTEGER,"
                        + " num_attempts INTEGER NOT NULL, FOREIGN KEY (context_id) REFERENCES transport_contexts(_id) ON DELETE CASCADE)",
                "CREATE TABLE event_metadata (_id INTEGER PRIMARY KEY, event_id INTEGER NOT NULL, name TEXT NOT NULL,"
                        + " value TEXT NOT NULL, FOREIGN KEY (event_id) REFERENCES events(_id) ON DELETE CASCADE)"},
            new String[]{"ALTER TABLE transport_contexts ADD COLUMN extras BLOB"},
            new String[]{"ALTER TABLE events ADD COLUMN payload_encoding TEXT"},
            new String[]{"ALTER TABLE events ADD COLUMN inline BOOLEAN NOT NULL DEFAULT 1"});

    public final int version;

    public EventDatabaseHelper(int version, Context context, String name) {
        super(context, name, null, version);
        this.version = version;
    }

    /**
     * No onConfigure is overridden, so foreign keys stay off as SQLite's default and the ON DELETE
     * CASCADE clauses never fire, unlike datatransport's schema manager, which turns them on.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        onUpgrade(db, 0, version);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (int step = oldVersion; step < newVersion; step++) {
            for (String sql : MIGRATIONS.get(step)) {
                db.execSQL(sql);
            }
        }
    }
}
