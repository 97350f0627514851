package app.util2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves a QR code image as a PNG in the shared pictures collection.
 */
public class QrCodeSaver {

    @NonNull
    private final Context context;
    @NonNull
    private final Bitmap bitmap;

    public QrCodeSaver(@NonNull Context context, @NonNull Bitmap bitmap) {

        this.context = context;
        this.bitmap = bitmap;
    }

    /**
     * Returns the saved image, or null when it could not be written; a failed entry is removed.
     */
    public Uri save() {

        final ContentResolver resolver = context.getContentResolver();
        final ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "qrcode_" + System.currentTimeMillis() + ".png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        }

        final Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return null;
        }
        try (OutputStream output = resolver.openOutputStream(uri)) {
            if (output != null && bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                return uri;
            }
        } catch (IOException | SecurityException exception) {
            // Falls through to remove the entry.
        }
        resolver.delete(uri, null, null);
        return null;
    }
}
