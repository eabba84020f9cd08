// Stand-in for a documents provider (the storage behind the system's document dialogs), for the
// start and the tests: each document is a real file, content://files.documents<absolute path>. What
// the app writes or reads goes to the file through Robolectric's resolver streams; a delete removes it.
package app.documents;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import static org.robolectric.Shadows.shadowOf;

public final class FileDocuments extends ContentProvider {
    public static final String AUTHORITY = "files.documents";

    /** The document that is file, readable and writable through resolver. */
    public static Uri document(ContentResolver resolver, File file) {
        Uri document = Uri.parse("content://" + AUTHORITY + file.getAbsolutePath());
        shadowOf(resolver).registerOutputStreamSupplier(document, () -> {
            try {
                return new FileOutputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        shadowOf(resolver).registerInputStreamSupplier(document, () -> {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        return document;
    }

    public static File file(Uri document) {
        return new File(document.getPath());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Always null, so a resolver query finds no row; a system documents provider answers with
        // a cursor of the document's columns.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        System.out.println("< the documents provider deletes " + uri.getPath());
        return file(uri).delete() ? 1 : 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
