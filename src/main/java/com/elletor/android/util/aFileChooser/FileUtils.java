package com.elletor.android.util.aFileChooser;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;

/**
 * Resolves file and content Uris, including documents of the system pickers, to local paths.
 */
public class FileUtils {

    private static final String EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents";
    private static final String DOWNLOADS_AUTHORITY = "com.android.providers.downloads.documents";
    private static final String MEDIA_AUTHORITY = "com.android.providers.media.documents";

    public static Uri getUri(File file) {
        // Null in, null out.
        return file != null ? Uri.fromFile(file) : null;
    }

    /**
     * The file at the Uri's local path, or null when the Uri has none.
     */
    public static File getFile(Context context, Uri uri) {
        String path = getPath(context, uri);
        return path != null ? new File(path) : null;
    }

    /**
     * The local path of a file Uri, of a content Uri whose provider exposes the data column, or of
     * a document from the storage, downloads or media providers. Null otherwise.
     */
    public static String getPath(Context context, Uri uri) {
        // Document Uris exist only from KitKat. They are checked before the content scheme because
        // they are content Uris too, and their providers may lack the data column.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            return getDocumentPath(context, uri);
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            // getPath gives the decoded path, with percent escapes resolved.
            return uri.getPath();
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static String getDocumentPath(Context context, Uri uri) {
        String documentId = DocumentsContract.getDocumentId(uri);
        // Storage and media document ids are "type:id", e.g. "primary:DCIM/a.jpg" or "image:42".
        String[] split = documentId.split(":");

        if (EXTERNAL_STORAGE_AUTHORITY.equals(uri.getAuthority())) {
            // Only the primary volume maps to a path; other volumes give null. "primary:" yields
            // one element, because split drops the trailing empty string, so the volume root also
            // gives null.
            if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
        } else if (DOWNLOADS_AUTHORITY.equals(uri.getAuthority())) {
            try {
                // The downloads document id is used as a numeric row id of public downloads.
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(documentId));
                return getDataColumn(context, contentUri, null, null);
            } catch (NumberFormatException e) {
                // The document id is not a plain download id.
                return null;
            }
        } else if (MEDIA_AUTHORITY.equals(uri.getAuthority()) && split.length > 1) {
            Uri contentUri = null;
            if ("image".equals(split[0])) {
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if ("video".equals(split[0])) {
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if ("audio".equals(split[0])) {
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            }
            if (contentUri != null) {
                // The id is passed as a selection argument, not spliced into the SQL.
                return getDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[]{split[1]});
            }
        }
        return null;
    }

    /**
     * The value of the data column of the first row the query returns. Null when there is no row
     * or the provider has no such column.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        final String column = MediaStore.MediaColumns.DATA;
        Cursor cursor = null;
        try {
            // The query may return null when the provider cannot be reached.
            cursor = context.getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                // getString is null when the row holds no path.
                return cursor.getString(cursor.getColumnIndexOrThrow(column));
            }
        } catch (IllegalArgumentException e) {
            // The provider does not have the data column.
        } finally {
            if (cursor != null) {
                // Runs on every exit, including the return inside try.
                cursor.close();
            }
        }
        return null;
    }
}
