/*
 * Keeps MMS messages and parts in an in-memory SQLite database that query, insert, update and
 * delete reach by URI.
 */
package ru.belvero.android.navigard.app;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the phone's MMS store (authority "mms"), which Robolectric doesn't have: received
 * messages (content://mms, column msg_box) and their parts (content://mms/part, columns mid, ct and
 * the part's bytes in data), kept in an in-memory database. Whoever plays the panel inserts the
 * message and its parts; a part's bytes are read through openFile, as on a phone.
 */
public class MmsProvider extends ContentProvider {
    private static final Uri MMS = Uri.parse("content://mms");
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_box INTEGER)");
        mDb.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, ct TEXT, data BLOB)");
        return true;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().contains("part") ? "part" : "pdu";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mDb.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDb.insert(table(uri), null, values);
        getContext().getContentResolver().notifyChange(MMS, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor c = mDb.query("part", new String[]{"data"}, "_id=?", new String[]{uri.getLastPathSegment()}, null, null, null);
        try {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            File file = new File(getContext().getCacheDir(), "mms_part_" + uri.getLastPathSegment());
            FileOutputStream out = new FileOutputStream(file);
            out.write(c.getBlob(0));
            out.close();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        } finally {
            c.close();
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update(table(uri), values, selection, selectionArgs);
    }
}
