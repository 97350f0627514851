package org.evroren.twinme.ui.conversationActivity;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NamedFileProvider extends ContentProvider {

    private String authority;
    /**
     * Pairs of (display name, file path). This class only ever appends to the list, so the number
     * in an issued URI keeps pointing at the same pair.
     */
    @NonNull
    private final List entries = Collections.synchronizedList(new ArrayList());
    /**
     * Columns that query reports when the caller passes no projection.
     */
    private static final String[] defaultProjection = new String[] {
            OpenableColumns.DISPLAY_NAME,
            OpenableColumns.SIZE
    };

    /**
     * Returns the first len elements as a new array. query uses it to drop the unused tail of its
     * column and value buffers.
     */
    @NonNull
    private Object[] copyObjectArray(@NonNull Object[] array, int len) {

        Object[] arrayCopy = new Object[len];
        System.arraycopy(array, 0, arrayCopy, 0, len);

        return arrayCopy;
    }

    @NonNull
    private String[] copyStringArray(@NonNull String[] array, int len) {

        String[] arrayCopy = new String[len];
        System.arraycopy(array, 0, arrayCopy, 0, len);

        return arrayCopy;
    }

    /**
     * Resolves the URI to its entry's path. A number with no entry makes List.get throw
     * IndexOutOfBoundsException.
     */
    @NonNull
    private  File getFile(@NonNull Uri uri) {

        return new File((String)((Pair)entries.get(getEntryIndex(uri))).second);
    }

    /**
     * Turns the URI's last path segment back into a list index, so path "3" gives index 2. A
     * non-numeric segment throws NumberFormatException.
     */
    private int getEntryIndex(@NonNull Uri uri) {

        List<String> segments = uri.getPathSegments();

        return Integer.parseInt(segments.get(segments.size() - 1)) - 1;
    }

    /**
     * Set in onCreate, so it is null until the system has created the provider.
     */
    private static NamedFileProvider instance;

    public static NamedFileProvider getInstance() {

        return instance;
    }

    private String getDisplayName(@NonNull Uri uri) {

        return (String)((Pair)entries.get(getEntryIndex(uri))).first;
    }

    /**
     * Maps ContentResolver mode strings to ParcelFileDescriptor flags. Every write mode also
     * creates the file if it is absent, and "w" truncates exactly like "wt". Any other string
     * throws IllegalArgumentException.
     */
    private static int parseMode(@NonNull String mode) {

        switch (mode) {
            case "r" :
                return ParcelFileDescriptor.MODE_READ_ONLY;
            case "w":
            case "wt":

                return ParcelFileDescriptor.MODE_WRITE_ONLY
                        | ParcelFileDescriptor.MODE_CREATE
                        | ParcelFileDescriptor.MODE_TRUNCATE;
            case "wa" :
                return ParcelFileDescriptor.MODE_WRITE_ONLY
                        | ParcelFileDescriptor.MODE_CREATE
                        | ParcelFileDescriptor.MODE_APPEND;
            case "rw":
                return ParcelFileDescriptor.MODE_READ_WRITE
                        | ParcelFileDescriptor.MODE_CREATE;
            case "rwt":

                return ParcelFileDescriptor.MODE_READ_WRITE
                        | ParcelFileDescriptor.MODE_CREATE
                        | ParcelFileDescriptor.MODE_TRUNCATE;
            default:
                throw new IllegalArgumentException("Invalid mode: " + mode);
        }
    }

    @Override
    public void attachInfo(@NonNull Context context, @NonNull ProviderInfo info) {

        super.attachInfo(context, info);
        // A manifest entry that is exported, or that does not grant URI permissions, makes the
        // provider fail here when it is attached instead of serving files.
        if (info.exported) {
            throw new SecurityException("Provider must not be exported");
        } else if (!info.grantUriPermissions) {
            throw new SecurityException("Provider must grant uri permissions");
        }

        authority = info.authority;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {

        throw new UnsupportedOperationException();
    }

    /**
     * Make a new file accessible at the returned URI.
     *
     * @param file The file.
     * @param displayName The name under which the URI is known.
     */
    public Uri addFile(@NonNull Context context, @NonNull File file, @NonNull String displayName) {

        // Keep a relationship of <displayName, path> to obtain the file path for the returned Uri
        int index;
        // The lock makes the add and the size read one step, so index is this entry's own 1-based
        // position even when several threads add at once.
        synchronized (entries) {
            entries.add(new Pair<>(displayName, file.getPath()));
            index = entries.size();
        }

        // Now build the resulting Uri
        Uri.Builder contentUri = new Uri.Builder();
        contentUri.scheme("content");
        contentUri.authority(authority);
        contentUri.path(Integer.toString(index));

        return contentUri.build();
    }

    @Override
    @NonNull
    public String getType(@NonNull Uri uri) {

        final File file = getFile(uri);
        // The extension comes from the on-disk file name, not the display name, and is taken after
        // the last dot, so "clip.tar.gz" yields "gz". A name with no dot, or an extension
        // MimeTypeMap does not know, falls back to application/octet-stream.
        int position = file.getName().lastIndexOf('.');
        if (position >= 0) {
            String extension = file.getName().substring(position + 1);
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (type != null) {
                return type;
            }
        }
        return "application/octet-stream";
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {

        throw new UnsupportedOperationException();
    }

    @Override
    public boolean onCreate() {

        // Published here so getInstance can hand this object to code that calls addFile.
        instance = this;
        return true;
    }

    @Nullable
    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, String mode) throws FileNotFoundException {

        // getFile runs before parseMode, so an unknown URI fails before the mode is checked.
        return ParcelFileDescriptor.open(getFile(uri), parseMode(mode));
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        File file = getFile(uri);
        String displayName = getDisplayName(uri);

        // Use the default projection when none is given; only the known columns are kept.
        if (projection == null) {
            projection = defaultProjection;
        }

        // The buffers are sized for every requested column, and i counts only the recognized ones.
        // For a projection of {"_id", DISPLAY_NAME}, one slot is filled and i ends at 1. Columns
        // other than display name and size are dropped.
        String[] cols = new String[projection.length];
        Object[] values = new Object[projection.length];
        int i = 0;
        for (String col : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(col)) {
                cols[i] = OpenableColumns.DISPLAY_NAME;
                values[i++] = displayName;
            } else if (OpenableColumns.SIZE.equals(col)) {
                cols[i] = OpenableColumns.SIZE;
                values[i++] = file.length();
            }
        }

        // Trimming to the i filled slots gives the cursor exactly the recognized columns and a
        // single row.
        String[] finalCols = copyStringArray(cols, i);
        Object[] finalValues = copyObjectArray(values, i);

        final MatrixCursor cursor = new MatrixCursor(finalCols, 1);
        cursor.addRow(finalValues);

        return cursor;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        throw new UnsupportedOperationException();
    }
}
