// Stand-in for MediaStore's image provider (Android's media provider is not in Robolectric).
package app.screenshots;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * MediaStore's image table (authority "media") for the start and the tests: rows with _id,
 * _display_name, mime_type, date_added, relative_path; "date_added>=?" and newest-first order as
 * MediaStore answers them; inserts notify observers of the item uri. Image bytes are served by
 * Robolectric's ShadowContentResolver input streams.
 */
public final class FakeMediaStore extends ContentProvider {
    private final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        List<ContentValues> sorted = new ArrayList<>(rows);
        sorted.sort((a, b) -> a.getAsLong("date_added").equals(b.getAsLong("date_added"))
                ? Long.compare(b.getAsLong("_id"), a.getAsLong("_id"))
                : Long.compare(b.getAsLong("date_added"), a.getAsLong("date_added")));
        for (ContentValues row : sorted) {
            // Only the exact selection "date_added>=?" is applied; any other selection, and the
            // sortOrder argument, are ignored, so every row still comes back newest first, unlike
            // MediaStore, which runs both as SQL.
            if ("date_added>=?".equals(selection) && row.getAsLong("date_added") < Long.parseLong(args[0])) {
                continue;
            }
            Object[] values = new Object[projection.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        for (ContentValues row : rows) {
            if (row.getAsLong("_id") == ContentUris.parseId(uri)) {
                return row.getAsString("mime_type");
            }
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("_id", rows.size() + 1L);
        rows.add(row);
        Uri item = ContentUris.withAppendedId(uri, rows.size());
        getContext().getContentResolver().notifyChange(item, null);
        return item;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Nothing is deleted and 0 is always returned in this stub, unlike MediaStore, which
        // removes the matching rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
