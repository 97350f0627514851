/*
 * Lets the user pick one music track from the device's shared audio library and returns it to the
 * caller. Once read permission is granted, a single background executor queries the media store,
 * builds an item with artwork for each track and posts the items in small batches to the main
 * thread. There each batch joins the full list, and the current search text rebuilds the filtered
 * list that the adapter shows. Tapping a row records the selection, and the toolbar action sends
 * the selection back as the result and finishes. allAudios and filteredAudios change only on the
 * main thread.
 */
package org.evroren.twinme.ui.streamingAudioActivity;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import media.AudioItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.resources.PrimaryResourceIds;
import app.resources.ResourceIds;
import app.resources.SecondaryResourceIds;
import resources.StringResourceIds;
import app.style.DesignConstants;

import app.util2.ActivityHost;
import org.evroren.twinme.ui.TwinmeBaseActivity;
import org.evroren.twinme.utils.FileInfo;
import org.evroren.twinme.utils.MediaMetaData;

public class StreamingAudioActivity extends TwinmeBaseActivity {

    /**
     * Bound to the main looper, so batches posted from the executor are applied on the UI thread.
     */
    private Handler handler;
    private EditText searchField;
    private View clearSearchButton;
    private ImageView emptyImage;
    private TextView emptyTitle;
    private TextView emptyMessage;
    /**
     * Set at the end of initView, so focus changes that arrive before that are ignored.
     */
    private boolean viewReady = false;
    private boolean hasFocused = false;

    /**
     * Null until a row is tapped; while it is null the toolbar action does nothing.
     */
    @Nullable
    private AudioItem selectedAudio;

    /**
     * Every track loaded so far, in the order the query returns them (title ascending).
     */
    private final List allAudios = new ArrayList<>();
    /**
     * The rows on screen; the adapter holds this same list object, so refilling it and then
     * calling updateView redraws the list.
     */
    private final List filteredAudios = new ArrayList<>();

    /**
     * Single thread, so load tasks queued by repeated resumes and permission results run one after
     * another, and a later task returns early once audiosLoaded is set.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Set and read only on the executor thread, once at least one item has been read.
     */
    private boolean audiosLoaded = false;

    private StreamingAudioAdapter adapter;

    private boolean permissionGranted = false;

    //
    // Override TwinmeBaseActivity methods
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        handler = new Handler(Looper.getMainLooper());

        initView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(SecondaryResourceIds.streamingAudioMenu, menu);

        MenuItem menuItem = menu.findItem(ResourceIds.selectAction);
        TextView titleView = (TextView) menuItem.getActionView();
        String title = menuItem.getTitle().toString();
        if (titleView != null) {
            DesignConstants.setTextFont(titleView, DesignConstants.FONT_ACTION);
            titleView.setTextColor(Color.WHITE);
            titleView.setText(title);
            titleView.setPadding(0, 0, DesignConstants.actionPadding, 0);
            // The select action uses a custom action view, so its click is wired on the text view
            // and calls returnSelection directly.
            titleView.setOnClickListener(view -> returnSelection());
        }

        return true;
    }

    @Override
    protected void onDestroy() {

        // Shutdown lets a running load finish but accepts no new tasks; removing the handler's
        // callbacks drops batches already posted, so they are not added after destruction.
        executor.shutdown();
        handler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    @Override
    protected void onPause() {

        super.onPause();

        // The keyboard is hidden whenever the screen leaves the foreground.
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {

            imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        ActivityHost.ActionItem[] permission = {ActivityHost.ActionItem.READ_EXTERNAL_STORAGE, ActivityHost.ActionItem.READ_MEDIA_AUDIO};
        // The flag is reset and set again only when requestPermissions returns true, which also
        // starts loading at once; otherwise only onRequestPermissionsResult starts it. Each resume
        // queues a load, which returns early once tracks have been read.
        permissionGranted = false;
        if (requestPermissions(permission)) {
            permissionGranted = true;
            // Load all audios resources in background.
            executor.execute(this::loadAudios);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // Records only the first focus gain after the view exists; later focus changes leave
        // hasFocused true.
        if (hasFocus && this.viewReady && !this.hasFocused) {
            markFocused();
        }
    }

    private void initView() {

        DesignConstants.setupColors(this, getTwinmeApplication());

        setContentView(PrimaryResourceIds.streamingAudioActivity);
        setStatusBarColor();
        setupDefaultToolbar(ResourceIds.streamingAudioToolbar);
        showToolBar(true);
        showBackButton(true);
        setTitle(getString(StringResourceIds.streamingAudioTitle));
        setBackgroundColor(DesignConstants.BACKGROUND_COLOR);

        // Set the toolbar color
        View toolbar = findViewById(ResourceIds.streamingAudioToolbarView);
        toolbar.setBackgroundColor(DesignConstants.toolbarColor);
        ViewGroup.LayoutParams toolbarLayoutParams = toolbar.getLayoutParams();
        toolbarLayoutParams.height = DesignConstants.TOOLBAR_HEIGHT;

        clearSearchButton = findViewById(ResourceIds.streamingAudioClearButton);
        clearSearchButton.setVisibility(View.GONE);
        // Clearing the text fires afterTextChanged, which resets the filter to every track.
        clearSearchButton.setOnClickListener(v -> {
            searchField.setText("");
            clearSearchButton.setVisibility(View.GONE);
        });

        // Text Filter
        searchField = findViewById(ResourceIds.streamingAudioSearchField);
        DesignConstants.setEditTextFont(searchField, DesignConstants.SEARCH_FONT);
        searchField.setTextColor(DesignConstants.inputTextColor);
        searchField.setHintTextColor(DesignConstants.PLACEHOLDER_COLOR);
        // Only afterTextChanged does work: each edit toggles the clear button and filters again
        // from the full list.
        searchField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    clearSearchButton.setVisibility(View.VISIBLE);
                } else {
                    clearSearchButton.setVisibility(View.GONE);
                }
                filterAudios(editable.toString());
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        searchField.setOnEditorActionListener((v, actionId, event) -> {
            // The search key clears focus, hides the keyboard and is consumed; other editor
            // actions return false so default handling applies.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Clear focus
                searchField.clearFocus();

                // Hide keyboard
                InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                }

                return true;
            }
            return false;
        });

        emptyImage = findViewById(ResourceIds.streamingAudioEmptyImage);

        emptyTitle = findViewById(ResourceIds.streamingAudioEmptyTitle);
        DesignConstants.setTextFont(emptyTitle, DesignConstants.titleFont);
        emptyTitle.setTextColor(DesignConstants.fontColor);

        emptyMessage = findViewById(ResourceIds.streamingAudioEmptyMessage);
        DesignConstants.setTextFont(emptyMessage, DesignConstants.MESSAGE_FONT);
        emptyMessage.setTextColor(DesignConstants.messageColor);

        // List
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        RecyclerView resourcesList = findViewById(ResourceIds.streamingAudioList);
        resourcesList.setLayoutManager(layoutManager);
        // Keeps up to 32 scrolled-off rows ready to reappear without rebinding.
        resourcesList.setItemViewCacheSize(32);
        // With no item animator, adapter refreshes redraw at once without animation.
        resourcesList.setItemAnimator(null);

        // The index is an adapter position, which is a position in filteredAudios because the
        // adapter holds that list.
        adapter = new StreamingAudioAdapter(this, index -> {
            AudioItem audio = (AudioItem) filteredAudios.get(index);
            if (audio != null) {
                selectedAudio = audio;
                // Handing the item to the adapter triggers a full refresh, which moves the
                // selection mark to the tapped row.
                adapter.setSelectedAudio(selectedAudio);
            }
        });
        resourcesList.setAdapter(adapter);

        progressBar = findViewById(ResourceIds.streamingAudioProgressBar);

        viewReady = true;
    }

    //
    // Private methods
    //

    private void returnSelection() {

        if (selectedAudio != null) {
            Intent data = new Intent();
            // The caller receives the track's content URI string and its metadata under two
            // extras, with RESULT_OK.
            data.putExtra("org.evroren.device.android.twinme.AudioSelection", selectedAudio.getUri());
            data.putExtra("org.evroren.device.android.twinme.AudioMetadata", selectedAudio.getMetaData());
            setResult(RESULT_OK, data);
            finish();
        }
    }

    private void markFocused() {

        hasFocused = true;
    }

    private void loadAudios() {

        // A run that read at least one track sets the flag; a run that found none leaves it false,
        // so the next resume queries again.
        if (audiosLoaded) {
            return;
        }

        String[] projection = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION };
        // Only rows flagged as music are read, sorted by title ascending; a null cursor means
        // nothing is loaded.
        Cursor allAudios = this.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Audio.Media.IS_MUSIC + "!= 0", null, MediaStore.Audio.Media.TITLE + " ASC");
        if (allAudios != null) {
            List batchContent = new ArrayList();
            while (allAudios.moveToNext()) {
                String title = FileInfo.getString(allAudios, MediaStore.Audio.Media.TITLE);
                String artist = FileInfo.getString(allAudios, MediaStore.Audio.Media.ARTIST);
                long albumId = FileInfo.getLong(allAudios, MediaStore.Audio.Media.ALBUM_ID);
                String album = FileInfo.getString(allAudios, MediaStore.Audio.Media.ALBUM);
                Uri albumUri = Uri.parse("content://media/external/audio/albumart");
                // Artwork is looked up by album id under the album-art content URI, and the same
                // URI is stored in the item's metadata.
                Uri artworkUri = ContentUris.withAppendedId(albumUri, albumId);
                Bitmap artworkBitmap = null;
                // Any exception or out-of-memory error while decoding leaves the bitmap null, so
                // the row shows the placeholder and the load goes on.
                try {

                    artworkBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), artworkUri);

                } catch (Exception exception) {
                    // Ignore
                } catch (OutOfMemoryError outOfMemoryError) {
                    // Ignore
                }
                long duration = FileInfo.getLong(allAudios, MediaStore.Audio.Media.DURATION);
                int audioId = FileInfo.getInt(allAudios, MediaStore.Audio.Media._ID);
                Uri contentUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId);
                // An artist equal to the localized unknown-artist text becomes null, so the row
                // leaves out the artist line.
                if (artist != null && artist.equals(getString(StringResourceIds.unknownArtist))) {
                    artist = null;
                }
                String path = FileInfo.getString(allAudios, MediaStore.Audio.Media.DATA);
                batchContent.add(new AudioItem(contentUri.toString(), new MediaMetaData(title, artist, album, path, artworkBitmap, duration, artworkUri)));
                audiosLoaded = true;
                // A batch is posted once it holds more than 10 items, so each full batch has 11;
                // for 25 tracks the main thread gets 11, then 11, then 3 after the loop.
                if (batchContent.size() > 10) {
                    // The filled list is handed to the posted task and a new one is started, so
                    // the executor never adds to a list the main thread is reading.
                    List contentToSend = batchContent;
                    handler.post(() -> addAudios(contentToSend));
                    batchContent = new ArrayList();
                }
            }
            allAudios.close();
            if (batchContent.size() > 0) {
                List contentToSend = batchContent;
                handler.post(() -> addAudios(contentToSend));
            }
        }
    }

    private void updateView() {

        // Passing filteredAudios again is how every filter change reaches the adapter.
        adapter.setAudios(filteredAudios);
        // The empty state shows both when nothing has loaded yet and when the search matches no
        // track.
        if (filteredAudios.size() == 0) {
            emptyImage.setVisibility(View.VISIBLE);
            emptyTitle.setVisibility(View.VISIBLE);
            emptyMessage.setVisibility(View.VISIBLE);
        } else {
            emptyImage.setVisibility(View.GONE);
            emptyTitle.setVisibility(View.GONE);
            emptyMessage.setVisibility(View.GONE);
        }
    }

    private void addAudios(List batch) {

        // Runs on the main thread through the handler, so it never overlaps with filtering from
        // the search field.
        allAudios.addAll(batch);
        // Each arriving batch is filtered by the text currently in the search field.
        filterAudios(searchField.getText().toString());
    }

    private void filterAudios(String keyword) {

        // An empty keyword shows every track; otherwise the filtered list is rebuilt from the full
        // list on each call.
        if (keyword.isEmpty()) {
            resetFilter();
            return;
        }

        filteredAudios.clear();

        for (Object audio : allAudios) {
            // The keyword is lowercased before being matched against each item.
            if (((AudioItem) audio).matches(keyword.toLowerCase()))  {
                filteredAudios.add(audio);
            }
        }
        updateView();
    }

    private void resetFilter() {

        filteredAudios.clear();
        filteredAudios.addAll(allAudios);

        updateView();
    }

    @Override
    public void onRequestPermissionsResult(@NonNull ActivityHost.ActionItem[] allowedPermissionList) {

        // Granting either of the two read items is enough to start loading.
        boolean found = false;
        for (ActivityHost.ActionItem permission : allowedPermissionList) {
            if (permission == ActivityHost.ActionItem.READ_EXTERNAL_STORAGE || permission == ActivityHost.ActionItem.READ_MEDIA_AUDIO) {
                found = true;
                break;
            }
        }
        permissionGranted = found;

        if (found) {
            // Load all audio resources in background.
            executor.execute(this::loadAudios);
        }
    }
}
