/*
 * queryString turns any provider failure into null, so getPath falls through from the DATA column
 * to copying. Copies land in getCacheDir() under the last segment of the display name and replace
 * an earlier copy of the same name.
 */
package ir.calvinor.apl.Utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a picked Uri into a path on the file system: a file:// Uri gives its own path; a content://
 * Uri gives the MediaStore DATA column when the provider has one, else its bytes are copied into
 * the cache directory and that copy's path is returned. Returns null when nothing can be read.
 */
public class FileUtils {

    public static String getPath(Context context, Uri uri) {
        // The path is returned without checking that the file exists.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return uri.getPath();
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) return null;

        String data = queryString(context, uri, MediaStore.MediaColumns.DATA);
        // A DATA path is used only if it can be read; otherwise the bytes are copied.
        if (data != null && new File(data).canRead()) return data;

        String name = queryString(context, uri, OpenableColumns.DISPLAY_NAME);
        if (name == null || name.isEmpty()) name = "picked_" + System.currentTimeMillis();
        // getName() keeps only the last segment, so a display name such as a/b.jpg is written as
        // b.jpg directly in the cache directory.
        File out = new File(context.getCacheDir(), new File(name).getName());
        // Both streams are closed by try-with-resources, and any exception while reading or
        // writing returns null.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) return null;
            try (OutputStream os = new FileOutputStream(out)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) os.write(buffer, 0, n);
            }
            return out.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }

    private static String queryString(Context context, Uri uri, String column) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                // Only the first row is read, and a column the provider lacks gives index -1 and
                // so null.
                if (index >= 0) return cursor.getString(index);
            }
        } catch (Exception ignored) {
            // the provider has no such column
        }
        return null;
    }
}
