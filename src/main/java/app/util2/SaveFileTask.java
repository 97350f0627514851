/*
 * Streams a local file into a content URI in a background AsyncTask and reports success as a
 * Boolean.
 */
package app.util2;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a file to a document the user picked, off the main thread.
 */
@SuppressWarnings("deprecation")
public class SaveFileTask extends AsyncTask<Void, Void, Boolean> {

    @NonNull
    private final ContentResolver contentResolver;
    @NonNull
    private final File source;
    @NonNull
    private final Uri destination;

    public SaveFileTask(@NonNull Context context, @NonNull File source, @NonNull Uri destination) {

        // The application context's resolver keeps the task from holding on to a shorter-lived
        // context.
        this.contentResolver = context.getApplicationContext().getContentResolver();
        this.source = source;
        this.destination = destination;
    }

    /**
     * Returns false when the file cannot be read or the document cannot be written.
     */
    @Override
    protected Boolean doInBackground(Void... params) {

        // Mode "wt" truncates the document, so a shorter file leaves no old bytes at its end; both
        // streams close when the block ends.
        try (InputStream input = new FileInputStream(source);
             OutputStream output = contentResolver.openOutputStream(destination, "wt")) {
            if (output == null) {
                return false;
            }
            final byte[] buffer = new byte[64 * 1024];
            int count;
            // Copies in 64 KiB chunks until read returns -1 at the end of the file.
            while ((count = input.read(buffer)) > 0) {
                output.write(buffer, 0, count);
            }
            return true;

        } catch (IOException | SecurityException exception) {
            // Read, write and permission failures all come back as false.
            return false;
        }
    }
}
