/*
 * Stand-in for the device's gallery (the MediaStore provider, authority "media"), which Robolectric
 * does not have: the host's part, registered for the test runs. It keeps rows in memory, one file
 * on disk per row, and answers insert, update, delete, query (every row of a collection) and
 * openFile.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInMediaStore extends ContentProvider {
    private final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    private final Map<Long, String> collections = new LinkedHashMap<>();
    private long next = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    private File file(long id) {
        File dir = new File(getContext().getCacheDir(), "stand-in-media");
        dir.mkdirs();
        return new File(dir, String.valueOf(id));
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = next++;
        rows.put(id, new ContentValues(values));
        collections.put(id, uri.toString());
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null) return 0;
        row.putAll(values);
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        long id = ContentUris.parseId(uri);
        collections.remove(id);
        file(id).delete();
        return rows.remove(id) == null ? 0 : 1;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        List<String> columns = new ArrayList<>();
        columns.add("_id");
        for (ContentValues row : rows.values()) {
            for (String key : row.keySet()) if (!columns.contains(key)) columns.add(key);
        }
        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
        for (Map.Entry<Long, ContentValues> row : rows.entrySet()) {
            if (!uri.toString().equals(collections.get(row.getKey()))) continue;
            Object[] values = new Object[columns.size()];
            values[0] = row.getKey();
            for (int i = 1; i < values.length; i++) values[i] = row.getValue().get(columns.get(i));
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(ContentUris.parseId(uri)),
            ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
    }

    @Override
    public String getType(Uri uri) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        return row == null ? null : row.getAsString("mime_type");
    }
}
