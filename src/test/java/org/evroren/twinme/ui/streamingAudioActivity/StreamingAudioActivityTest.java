/*
 * Both tests register MediaProvider under the "media" authority, so the screen's MediaStore
 * queries reach a stub that returns two tracks for the external audio URI. Each test grants the
 * audio permissions, builds the screen, then alternates short sleeps with idling the main looper
 * until the adapter holds two items. The second test holds queries on the static latch while the
 * screen pauses and resumes, and expects two items afterwards, not four.
 */
package org.evroren.twinme.ui.streamingAudioActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.evroren.device.android.twinme.R;
import org.evroren.twinme.utils.MediaMetaData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The music tracks of the media store are listed; the picked one is returned with its metadata.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamingAudioActivityTest {

    /**
     * A stub provider in which only query returns data; insert and getType give null, and delete
     * and update give 0.
     */
    public static class MediaProvider extends ContentProvider {

        /**
         * When set, a query waits for it, so the screen can be paused and resumed during a load.
         */
        static CountDownLatch loading;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // MatrixCursor rejects rows whose length differs from the projection, so the screen
            // must ask for seven columns. The first test ties the first, second, third, fourth and
            // sixth values to id, path, name, artist and album.
            MatrixCursor cursor = new MatrixCursor(projection);
            try {
                if (loading != null) {
                    // The wait is at most 5 seconds, the await result is ignored, and on timeout
                    // the query goes on and returns rows anyway.
                    loading.await(5, TimeUnit.SECONDS);
                }
            } catch (InterruptedException exception) {
                // The interrupt flag is set again so the caller can see it, and the cursor is
                // still returned.
                Thread.currentThread().interrupt();
            }
            // Only an exact match gets rows; a query on, for example, the internal audio URI
            // returns an empty cursor with the same columns.
            if (uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) {
                cursor.addRow(new Object[]{7, "/music/a.mp3", "Alpha", "Ann", 1, "First", 61000});
                cursor.addRow(new Object[]{8, "/music/b.mp3", "Beta", "Bob", 2, "Second", 90000});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void returnsThePickedTrack() throws Exception {

        // Both permissions are granted, so the screen finds access through either the older
        // storage permission or the audio media permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_AUDIO);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        ActivityController<StreamingAudioActivity> controller = Robolectric.buildActivity(StreamingAudioActivity.class).setup();
        StreamingAudioActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.streamingAudioList);
        // The loop waits up to 100 rounds of 20 ms, about 2 seconds, and runs the main looper each
        // round so posted results reach the adapter.
        for (int i = 0; i < 100 && (list.getAdapter().getItemCount() < 2); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, list.getAdapter().getItemCount());

        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // Child 1 is the second row, Beta, whose id is 8.
        list.getChildAt(1).performClick();
        Toolbar toolbar = activity.findViewById(R.id.streamingAudioToolbar);
        toolbar.getMenu().findItem(R.id.selectAction).getActionView().performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The returned selection is the external audio content URI with row id 8 appended.
        assertEquals("content://media/external/audio/media/8", shadow.getResultIntent().getStringExtra("org.evroren.device.android.twinme.AudioSelection"));
        MediaMetaData metaData = shadow.getResultIntent().getParcelableExtra("org.evroren.device.android.twinme.AudioMetadata", MediaMetaData.class);
        assertEquals("Beta", metaData.name);
        assertEquals("Bob", metaData.artist);
        assertEquals("Second", metaData.album);
        assertEquals("/music/b.mp3", metaData.path);
    }

    @Test
    public void aResumeDuringTheLoadListsEachTrackOnce() throws Exception {

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_AUDIO);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // The latch is set before the build, so the first query blocks until countDown while the
        // pause and resume happen.
        MediaProvider.loading = new CountDownLatch(1);
        try {
            ActivityController<StreamingAudioActivity> controller = Robolectric.buildActivity(StreamingAudioActivity.class).setup();
            // Pausing and resuming while the first query is held lets the screen start a second
            // load on top of it.
            controller.pause().resume();
            MediaProvider.loading.countDown();
            // The tracks reach the list only when the main looper runs, after both loads.
            Thread.sleep(500);
            RecyclerView list = controller.get().findViewById(R.id.streamingAudioList);
            for (int i = 0; i < 100 && (list.getAdapter().getItemCount() < 2); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // An extra wait and idle give a late duplicate load time to reach the list, so a
            // double listing would show as a count above 2.
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(2, list.getAdapter().getItemCount());
        } finally {
            // Resetting the latch here keeps queries in other tests from blocking.
            MediaProvider.loading = null;
        }
    }
}
