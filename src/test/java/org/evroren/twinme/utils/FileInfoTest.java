/*
 * Tests FileInfo against files in a JUnit temporary folder and against a MatrixCursor. A readable
 * file outside the app is reported as not local, and copyFile creates a local copy under
 * filesDir/tmp. On the original, delete returns false and leaves it in place, while on the copy it
 * returns true and removes it. A missing file reports size -1, and both copy methods return null
 * for it. The static cursor helpers return null or 0 for null values and for absent columns.
 */
package org.evroren.twinme.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileInfoTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The application is read during instance construction, after the Robolectric runner has set
     * up its environment.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Writes length zero bytes and returns the same file; for example, 300 gives a 300-byte file.
     */
    private static File write(File file, int length) throws IOException {
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(new byte[length]);
        }
        return file;
    }

    @Test
    public void outsideFileIsCopiedToTmpAndOnlyTheCopyIsDeleted() throws IOException {
        // The contents are all zeros, so the video classification below can rest only on the file
        // name.
        File outside = write(folder.newFile("clip.mp4"), 300);
        FileInfo info = new FileInfo(context, Uri.fromFile(outside));
        assertFalse(info.isLocalFile());
        assertTrue(info.isVideo());
        assertFalse(info.isImage());
        assertEquals(300, info.getSize());

        FileInfo copy = info.copyFile(context);
        assertNotNull(copy);
        assertTrue(copy.isLocalFile());
        assertTrue(copy.isVideo());
        assertEquals(300, copy.getSize());
        // Canonical paths are compared, so a symbolic link in either directory path does not cause
        // a false mismatch.
        assertEquals(new File(context.getFilesDir(), "tmp").getCanonicalPath(), new File(copy.getPath()).getParentFile().getCanonicalPath());

        assertFalse(info.delete());
        assertTrue(outside.exists());
        assertTrue(copy.delete());
        assertFalse(new File(copy.getPath()).exists());
    }

    @Test
    public void unreadableFileGivesNoCopy() {
        FileInfo info = new FileInfo(context, Uri.fromFile(new File(folder.getRoot(), "gone.jpg")));
        assertTrue(info.isImage());
        // A missing file reports -1 as its size, not 0.
        assertEquals(-1, info.getSize());
        assertNull(info.copyFile(context));
        // copyMedia, called here with 0 as its second argument, also gives null for a file that
        // cannot be read.
        assertNull(info.copyMedia(context, 0));
    }

    @Test
    public void cursorHelpersGiveNothingForMissingOrNullColumns() {
        try (MatrixCursor cursor = new MatrixCursor(new String[] {"title", "duration"})) {
            cursor.addRow(new Object[] {null, 42L});
            cursor.moveToFirst();
            assertNull(FileInfo.getString(cursor, "title"));
            // A column the cursor lacks gives null rather than an exception.
            assertNull(FileInfo.getString(cursor, "artist"));
            assertEquals(42L, FileInfo.getLong(cursor, "duration"));
            // A missing int column gives 0.
            assertEquals(0, FileInfo.getInt(cursor, "_id"));
        }
    }
}
