/*
 * Stand-in for androidx.core.content.FileProvider (AndroidX Core), which is not served to this
 * build. This is a replacement written from the project's calls, not the library. It has one
 * fixed root, the "export" folder of the app's external files dir (the internal files dir when
 * there is no external one), where the sharing workers put the files they hand to other apps;
 * no paths meta-data is read. getUriForFile names a file there as content://<authority>/<name>,
 * and the provider declared in the manifest under this class name serves such a URI: openFile,
 * query (OpenableColumns DISPLAY_NAME and SIZE) and getType. It inserts, updates and deletes
 * nothing.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

/**
 * No attachInfo checks here, while AndroidX throws SecurityException when the provider is exported
 * or does not grant URI permissions.
 */
public class FileProvider extends ContentProvider {

    private static final String[] COLUMNS = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};

    /**
     * Throws IllegalArgumentException when the file does not lie in the export folder.
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        String rootPath;
        String path;
        try {
            rootPath = getRoot(context).getCanonicalPath();
            path = file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }
        if (!path.startsWith(rootPath + File.separator)) {
            throw new IllegalArgumentException("Failed to find configured root that contains " + path);
        }
        String name = path.substring(rootPath.length() + 1);
        // The path is the bare file name with no root tag segment in front, so these URIs differ
        // in shape from AndroidX's.
        return new Uri.Builder().scheme("content").authority(authority)
                .encodedPath("/" + Uri.encode(name, "/")).build();
    }

    private static File getRoot(Context context) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        return new File(base, "export");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(getFileForUri(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = getFileForUri(uri);
        if (projection == null) {
            projection = COLUMNS;
        }
        String[] columns = new String[projection.length];
        Object[] values = new Object[projection.length];
        int i = 0;
        for (String column : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                columns[i] = OpenableColumns.DISPLAY_NAME;
                values[i++] = file.getName();
            } else if (OpenableColumns.SIZE.equals(column)) {
                columns[i] = OpenableColumns.SIZE;
                values[i++] = file.length();
            }
        }
        MatrixCursor cursor = new MatrixCursor(Arrays.copyOf(columns, i), 1);
        cursor.addRow(Arrays.copyOf(values, i));
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String name = getFileForUri(uri).getName();
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
            if (mime != null) {
                return mime;
            }
        }
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Throws here, while AndroidX's delete removes the named file and returns 1, or 0 when
        // nothing was deleted.
        throw new UnsupportedOperationException("No external deletes");
    }

    /**
     * The URI path names a file in the export folder; a path leading out of it is refused.
     */
    private File getFileForUri(Uri uri) {
        File root;
        File file;
        try {
            root = getRoot(getContext()).getCanonicalFile();
            file = new File(root, uri.getPath()).getCanonicalFile();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + uri);
        }
        if (!file.getPath().startsWith(root.getPath() + File.separator)) {
            throw new SecurityException("Resolved path jumped beyond configured root");
        }
        return file;
    }
}
