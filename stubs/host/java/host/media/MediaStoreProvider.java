/*
 * Stand-in for the system's media provider (authority "media"), which the Android host here
 * (Robolectric) lacks: an SQLite table of images with the columns the app's queries name, answering
 * query (aggregate projections too), insert and delete on content://media/external/images/media[/id],
 * notifying observers, and deleting a row's file with the row as the system provider does.
 * register() installs it; insertImage() adds an image file as the media scanner would.
 */
package host.media;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class MediaStoreProvider extends ContentProvider {
    private static final String TABLE = "images";
    private static final int IMAGES = 1;
    private static final int IMAGE_ID = 2;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("media", "*/images/media", IMAGES);
        MATCHER.addURI("media", "*/images/media/#", IMAGE_ID);
    }

    private SQLiteOpenHelper mHelper;
    private long mGeneration;

    public static MediaStoreProvider register() {
        return Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    public static Uri insertImage(Context context, File file) {
        return insertImage(context, file, System.currentTimeMillis() / 1000);
    }

    /**
     * Adds the file with the size, type and EXIF orientation read from it, as the media scanner
     * does, and the given date_added (seconds).
     */
    public static Uri insertImage(Context context, File file, long dateAdded) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        int orientation = 0;
        try {
            orientation = new ExifInterface(file.getPath()).getRotationDegrees();
        } catch (IOException ignored) {
            // no EXIF: not rotated
        }
        String parent = file.getParent() == null ? "" : file.getParent();
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("_display_name", file.getName());
        values.put("mime_type", options.outMimeType);
        values.put("_size", file.length());
        values.put("width", options.outWidth);
        values.put("height", options.outHeight);
        values.put("orientation", orientation);
        values.put("date_added", dateAdded);
        values.put("date_modified", file.lastModified() / 1000);
        values.put("bucket_id", parent.toLowerCase(Locale.US).hashCode());
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Override
    public boolean onCreate() {
        // The database is given no name, so it lives in memory and is lost with this provider
        // instance, whereas the system's media index persists across processes and restarts.
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Only these columns exist, far fewer than the system's images table has, so a
                // projection, selection or sort order naming another column, such as
                // bucket_display_name, makes the query throw.
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " _display_name TEXT, mime_type TEXT, _size INTEGER, width INTEGER, height INTEGER,"
                        + " orientation INTEGER DEFAULT 0, date_added INTEGER, date_modified INTEGER,"
                        + " bucket_id INTEGER, generation_modified INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // As the system's provider, it shows the images only to an app that may read them.
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED
                && getContext().checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Without either permission the cursor is empty even for rows this app inserted,
            // whereas the system provider still shows an app the items it contributed itself.
            return new MatrixCursor(projection != null ? projection : new String[0]);
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(TABLE);
        Cursor cursor = builder.query(mHelper.getReadableDatabase(), projection, where(uri, selection),
                args(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (match(uri) != IMAGES) {
            throw new IllegalArgumentException("insert into " + uri);
        }
        ContentValues row = new ContentValues(values);
        synchronized (this) {
            row.put("generation_modified", ++mGeneration);
        }
        long id = mHelper.getWritableDatabase().insert(TABLE, null, row);
        Uri itemUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        getContext().getContentResolver().notifyChange(itemUri, null);
        return itemUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String where = where(uri, selection);
        selectionArgs = args(uri, selectionArgs);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        try (Cursor files = db.query(TABLE, new String[]{"_data"}, where, selectionArgs, null, null, null)) {
            while (files.moveToNext()) {
                String path = files.getString(0);
                if (path != null) {
                    new File(path).delete();
                }
            }
        }
        int count = db.delete(TABLE, where, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates always throw here, unlike the system media provider, which accepts them; a row
        // changes only by a delete and a new insert.
        throw new UnsupportedOperationException("update " + uri);
    }

    @Override
    public String getType(Uri uri) {
        return match(uri) == IMAGE_ID ? "vnd.android.cursor.item/image" : "vnd.android.cursor.dir/image";
    }

    /**
     * An item uri adds its id to the selection, as the first argument.
     */
    private static String where(Uri uri, String selection) {
        if (match(uri) != IMAGE_ID) {
            return selection;
        }
        return selection == null ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (match(uri) != IMAGE_ID) {
            return selectionArgs;
        }
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = String.valueOf(ContentUris.parseId(uri));
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("unknown uri " + uri);
        }
        return match;
    }
}
