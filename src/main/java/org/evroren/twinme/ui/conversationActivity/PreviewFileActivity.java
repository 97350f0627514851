/*
 * Lets the user assemble a set of files to send and returns them to the caller through the
 * activity result. The files are shown in a full-width paged preview with a thumbnail strip below.
 * They arrive from the launching intent, the system document picker or the photo picker. Each URI
 * is loaded in a service executor job into a FileInfo and appended to files on the UI thread,
 * while pendingCount drives the progress indicator. On send, a media-only selection not set to
 * original quality is first re-encoded into capturedFiles, and returnResult runs once pendingCount
 * is back to zero. Local copies still held when the activity is destroyed are deleted.
 */
package org.evroren.twinme.ui.conversationActivity;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.evroren.evroren.BaseService;
import org.evroren.evroren.ImageService;
import app.util2.ActivityHost;
import org.evroren.twinme.ui.AppState;
import org.evroren.twinme.utils.FileInfo;

import app.model.Contact;
import app.model.Group;
import app.model.Group2;
import app.model.TrustLevel;

import org.evroren.device.android.twinme.R;

import app.style.BitmapConfig;
import app.style.DesignConstants;

import app.util.AppUtils;
import app.util2.ConfirmDialogView;

public class PreviewFileActivity extends ConversationBaseActivity {
    private static final String LOG_TAG = "PreviewMediaActivity";

    /**
     * Horizontal layout manager for the preview list. Swiping is switched off while scrollEnabled
     * is false, as set by setScrollBlocked or setScrollLocked.
     */
    private class ScrollLockLayoutManager extends LinearLayoutManager {

        public ScrollLockLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        @Override
        public boolean canScrollHorizontally() {
            return scrollEnabled;
        }
    }

    @Nullable
    private FileAdapter fileAdapter;
    private LinearLayoutManager previewLayoutManager;
    private ThumbnailAdapter thumbnailAdapter;
    /**
     * URI prefix of files in the app's tmp directory as served by the FileProvider, computed in
     * onCreate.
     */
    private String tmpUriPrefix;
    /**
     * Index in files of the preview and thumbnail currently shown as selected.
     */
    private int currentPosition = 0;
    private boolean scrollEnabled = true;

    @Nullable
    private RefreshListener fileListener;

    @NonNull
    private final ArrayList<FileInfo> files = new ArrayList<>();
    /**
     * Re-encoded copies produced on send. They are returned instead of files when the list is
     * non-empty and originalQuality is off.
     */
    @NonNull
    private final ArrayList<FileInfo> capturedFiles = new ArrayList<>();
    /**
     * Number of load or resolve jobs started and not yet finished. Zero hides the progress bar,
     * and in the send phase it triggers returnResult.
     */
    private int pendingCount = 0;

    @Nullable
    private ActivityResultLauncher<PickVisualMediaRequest> pickerLauncher;

    //
    // Private Methods
    //

    private void processUriAsync(Uri uri) {

        getServiceContext().execute(() -> loadFileInfo(uri));
    }

    /**
     * Callback of the photo picker. An empty list starts no jobs.
     */
    private void processUris(@NonNull List<Uri> uris) {

        for (Uri uri : uris) {
            getServiceContext().execute(() -> loadFileInfo(uri));
        }
    }

    /**
     * Once no load is pending, this recomputes hasAttachment. It is true only when every file is
     * an image or video, which includes an empty list. The flag chooses the picker in pickFiles
     * and decides whether sendMessage re-encodes.
     */
    private void updateMediaButtons() {

        if (pendingCount == 0) {
            menuBackground.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            hasAttachment = true;
            for (FileInfo info : files) {
                if (!info.isImage() && !info.isVideo()) {
                    hasAttachment =false;
                    break;
                }
            }
            if (hasAttachment) {
                menuButton.setVisibility(View.VISIBLE);
            } else {
                menuButton.setVisibility(View.GONE);
            }
        } else {
            menuBackground.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Send-phase counterpart of updateMediaButtons. Reaching zero means every resolve job has
     * delivered its file, so the result is returned.
     */
    private void updateLoadingVisibility() {

        if (pendingCount == 0) {
            menuBackground.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            returnResult();

        } else {
            menuBackground.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called from worker threads. All list and counter changes are posted to the UI thread so they
     * do not race with the adapters reading files.
     */
    private void addFileInfo(@Nullable FileInfo info) {

        if (info != null) {
            runOnUiThread(() -> {
                // position is read before the add, so it is the new item's index, for example 2
                // when two files were already shown.
                int position = files.size();
                files.add(info);
                if (fileAdapter != null) {
                    fileAdapter.notifyItemRangeInserted(position, 1);
                    thumbnailAdapter.notifyItemRangeInserted(position, 1);

                    // The previous selection is kept so its thumbnail can be rebound without the
                    // highlight after currentPosition moves to the new last item.
                    int oldPosition = currentPosition;
                    currentPosition = files.size() - 1;

                    previewLayoutManager.scrollToPosition(currentPosition);
                    thumbnailAdapter.notifyItemChanged(oldPosition);
                    thumbnailAdapter.notifyItemChanged(currentPosition);
                }
                loadConversation();
                pendingCount--;
                updateMediaButtons();
            });

        } else {
            // A null info means the load failed or was refused. The counter still drops so the
            // progress bar can clear.
            runOnUiThread(() -> {
                loadConversation();
                showErrorDialog();
                pendingCount--;
                updateMediaButtons();
            });
        }
    }

    /**
     * Both branches decrement pendingCount. A failed resolve therefore still lets
     * updateLoadingVisibility reach zero and return the result, just without that file.
     */
    private void addCapturedFile(@Nullable FileInfo info) {

        if (info != null) {
            runOnUiThread(() -> {
                capturedFiles.add(info);
                pendingCount--;
                updateLoadingVisibility();
            });

        } else {
            runOnUiThread(() -> {
                pendingCount--;
                updateLoadingVisibility();
            });
        }
    }

    @WorkerThread
    private void loadFileInfo(Uri uri) {

        // The increment is posted before this worker can post any result, so the UI thread applies
        // it first and the count never goes below zero.
        runOnUiThread(() -> {
            pendingCount++;
            updateMediaButtons();
        });

        Context context = getApplicationContext();
        // URIs given by our own file provider are mapped back to the tmp file.
        if (uri.toString().startsWith(tmpUriPrefix)) {

            String name = uri.toString().substring(tmpUriPrefix.length());
            File tmpDir = new File(context.getFilesDir(), "tmp");
            File tmpFile = new File(tmpDir, name);
            // A name containing ".." segments could resolve outside tmp, and such a URI is handled
            // as a failed load.
            if (!isInsideDirectory(tmpDir, tmpFile)) {
                addFileInfo(null);
                return;
            }
            uri = Uri.fromFile(tmpFile);
        }
        FileInfo info = new FileInfo(context, uri);
        // Content from elsewhere is copied locally first: media at the original quality setting,
        // anything else as a plain file copy. A null from a copy reaches addFileInfo and shows the
        // error dialog.
        if (!info.isLocalFile()) {
            if (info.isImage() || info.isVideo()) {
                info = info.copyMedia(context, AppState.MediaQuality.ORIGINAL.ordinal());

            } else {
                info = info.copyFile(context);
            }
        }
        addFileInfo(info);
    }

    /**
     * Compares canonical paths so that ".." segments and symbolic links are resolved first. The
     * added separator keeps a sibling directory from matching, so a base of /x/tmp does not
     * contain /x/tmp2/a. An I/O error while resolving counts as outside.
     */
    private static boolean isInsideDirectory(@NonNull File dir, @NonNull File file) {

        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base + File.separator);
        } catch (IOException exception) {
            return false;
        }
    }

    private void pickFiles() {

        playHapticFeedback();

        // With only media selected, the photo picker limited to images and videos is used.
        // Otherwise the document picker accepts any type and several files, and its result returns
        // to onActivityResult with request code 1.
        if (hasAttachment) {
            if (pickerLauncher != null) {
                PickVisualMediaRequest request =
                        new PickVisualMediaRequest.Builder()
                                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageAndVideo.INSTANCE)
                                .build();
                startActivitySafely(pickerLauncher, request);
            }

        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

            // The document picker starts only when requestPermissions returns true for both
            // permissions.
            if (requestPermissions(new ActivityHost.ActionItem[] {ActivityHost.ActionItem.READ_EXTERNAL_STORAGE, ActivityHost.ActionItem.READ_MEDIA_AUDIO})) {
                startActivityForResult(intent, 1);
            }
        }
    }

    private void selectPosition(int position) {

        if (fileAdapter == null) {
            return;
        }

        // Selecting the current item again removes it, unless it is the last one.
        if (position == currentPosition && files.size() > 1) {
            FileInfo removed = files.remove(position);
            fileAdapter.notifyItemRemoved(position);
            thumbnailAdapter.notifyItemRemoved(position);
            if (removed.isLocalFile()) {
                removed.delete();
            }
            if (!files.isEmpty()) {
                currentPosition = Math.min(position, files.size() - 1);
                thumbnailAdapter.notifyItemChanged(currentPosition);
                fileAdapter.notifyItemChanged(currentPosition);
                previewLayoutManager.scrollToPosition(position);
            }
        } else {

            // The old thumbnail is notified before currentPosition is overwritten, so both the
            // previously selected and the newly selected thumbnails are rebound.
            fileAdapter.notifyItemChanged(position);
            previewLayoutManager.scrollToPosition(position);
            thumbnailAdapter.notifyItemChanged(position);
            thumbnailAdapter.notifyItemChanged(currentPosition);
            currentPosition = position;
        }
    }

    private void resolveAllUris() {

        // The URIs are snapshotted first, and each job is counted before it is started.
        List<Uri> uris = new ArrayList<>();
        for (FileInfo info : files) {
            uris.add(info.getUri());
        }
        for (Uri uri : uris) {
            // When this loop runs on the UI thread, all increments happen before any posted
            // completion can run, so the count cannot reach zero until the last job is done.
            pendingCount++;
            getServiceContext().execute(() -> resolveFileInfo(uri));
        }
    }

    private void resolveFileInfo(Uri uri) {

        // Shows the progress indicator. This job's own count is still held, so the count is not
        // zero here.
        runOnUiThread(this::updateLoadingVisibility);
        Context context = getApplicationContext();
        FileInfo info = new FileInfo(context, uri);
        if (info.isVideo()) {
            FileInfo info1 = info;
            // Conversion reports back through a callback. On success the converted file replaces
            // the original, whose file is deleted; on failure the original is sent unchanged.
            info.convertVideo(context, file -> {
                if (file != null) {
                    PreviewFileActivity.this.addCapturedFile(new FileInfo(info1, file));
                    info1.delete();

                } else {
                    PreviewFileActivity.this.addCapturedFile(info1);
                }
            });
            // The callback delivers this file, so the image path below must not add it a second
            // time.
            return;
        }

        if (info.isImage()) {
            // Resize/compress the original using the standard quality.
            FileInfo info1 = info.copyMedia(context, AppState.MediaQuality.STANDARD.ordinal());
            if (info1 != null) {
                // The original is deleted only when compression produced a file at a different
                // path, so a result that reuses the same path is not lost. If copyMedia returns
                // null, the uncompressed original is kept.
                if (info.getPath() != null && !info.getPath().equals(info1.getPath())) {
                    info.delete();
                }
                info = info1;
            }
        }

        addCapturedFile(info);
    }

    private void returnResult() {

        Intent resultIntent = new Intent();
        resultIntent.putExtra("org.evroren.device.android.twinme.TextMessage", messageEditText.getText().toString());
        resultIntent.putExtra("org.evroren.device.android.twinme.AllowCopyFile", standardMode);
        resultIntent.putExtra("org.evroren.device.android.twinme.AllowCopyText", standardMode);

        // The re-encoded list is sent only when the resolve phase produced files and the quality
        // is not original. Otherwise the loaded files go as they are.
        if (capturedFiles.isEmpty() || originalQuality) {
            resultIntent.putParcelableArrayListExtra("org.evroren.device.android.twinme.CapturedFile", new ArrayList<>(files));

        } else {
            resultIntent.putParcelableArrayListExtra("org.evroren.device.android.twinme.CapturedFile", new ArrayList<>(capturedFiles));
        }
        // Emptying both lists keeps releaseAllFiles in onDestroy from deleting the files just
        // handed to the caller.
        files.clear();
        capturedFiles.clear();

        setResult(RESULT_OK, resultIntent);
        finish();
    }

    private void showErrorDialog() {

        hideKeyboard();

        ViewGroup container = (ViewGroup) findViewById(R.id.preview_file_activity_content_view);
        final ConfirmDialogView dialog = new ConfirmDialogView(this, null);
        dialog.setForceDarkMode(true);
        dialog.setTitle(getString(R.string.application_dialog_box_forbidden_file_title));
        dialog.setMessage(getString(R.string.application_dialog_box_forbidden_file_message));
        dialog.setObserver(new ConfirmDialogView.Observer() {
            @Override
            public void onConfirmClick() {
                dialog.dismiss();
            }

            @Override
            public void onDismiss() {
                container.removeView(dialog);
                PreviewFileActivity.this.setStatusBarColor(Color.BLACK);
            }

            @Override
            public void onCancelClick() {
                dialog.dismiss();
            }
        });
        container.addView(dialog);
        dialog.show();
        // Darkens the status bar while the dialog overlays the content. onDismiss restores plain
        // black.
        setStatusBarColor(Color.BLACK, Color.rgb(72, 72, 72));
    }

    @Override
    public void sendMessage() {

        // Re-encoding applies only when every file is an image or video and the quality setting is
        // not original. The result is then returned by updateLoadingVisibility when the last job
        // finishes.
        if (hasAttachment && !originalQuality) {
            resolveAllUris();
        } else {
            returnResult();
        }
    }

    @Override
    protected long getFileSize() {

        long result = 0;
        for (FileInfo info : files) {
            // Sizes of zero or below are skipped so they cannot lower the total.
            if (info.getSize() > 0) {
                result += info.getSize();
            }
        }

        return result;
    }

    @Override
    protected void loadConversation() {

        // The text field and the send button are shown only while at least one file is loaded.
        if (!files.isEmpty()) {
            messageEditText.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.VISIBLE);
        } else {
            messageEditText.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
        }
    }

    protected void releaseFiles(@NonNull List<FileInfo> files) {

        for (FileInfo info : files) {
            // Only files that report themselves as local are deleted; the rest are left alone.
            if (info.isLocalFile()) {
                info.delete();
            }
        }
    }

    protected void releaseAllFiles() {

        if (!files.isEmpty()) {
            releaseFiles(files);
        }
        if (!capturedFiles.isEmpty()) {
            releaseFiles(capturedFiles);
        }
    }

    @Override
    public void finish() {

        super.finish();

        if (fileAdapter != null) {
            fileAdapter.release();
        }
    }

    public int getCurrentPosition() {

        return currentPosition;
    }

    /**
     * Setting the flag stops horizontal swiping of the preview through ScrollLockLayoutManager.
     */
    public void setScrollBlocked(boolean scrollBlocked) {

        scrollEnabled = !scrollBlocked;
    }

    public void setScrollLocked(boolean scrollLocked) {

        scrollEnabled = !scrollLocked;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {

                // Several selections arrive as ClipData items, while a single selection may set
                // only the intent data, so the intent data is the fallback.
                ClipData clipData = intent == null ? null : intent.getClipData();
                if (clipData != null && clipData.getItemCount() > 0) {
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        processUriAsync(clipData.getItemAt(i).getUri());
                    }

                } else {
                    Uri uri = intent == null ? null : intent.getData();
                    if (uri != null) {
                        processUriAsync(uri);
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        if (fileAdapter != null) {
            fileAdapter.onConfigurationChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The copy permission defaults to the app-wide setting unless the launcher passes its own
        // value. Both copy extras in the result reuse this one value.
        standardMode = intent.getBooleanExtra("org.evroren.device.android.twinme.AllowCopyFile", getAppState().isAllowCopyFile());
        // True when launched with media, so the photo picker is used until updateMediaButtons
        // recomputes the flag.
        hasAttachment = intent.getBooleanExtra("org.evroren.device.android.twinme.PreviewStartWithMedia", false);
        conversationId = AppUtils.parseUuid(intent.getStringExtra("org.evroren.device.android.twinme.ContactId"));
        initialText = intent.getStringExtra("org.evroren.device.android.twinme.TextMessage");
        // Read once here and fixed for this activity instance.
        originalQuality = getAppState().getMediaQuality() == AppState.MediaQuality.ORIGINAL.ordinal();

        // Prefix of the content URIs that point to our own tmp directory.
        Uri tmpUri = FileProvider.getUriForFile(this, "org.evroren.device.android.twinme.fileprovider", new File(getFilesDir(), "tmp/t.jpg"));
        String tmpUriString = tmpUri.toString();
        // Dropping the last segment "t.jpg" leaves the URI of the tmp directory without a trailing
        // slash, and loadFileInfo matches incoming URIs against it.
        tmpUriPrefix = tmpUriString.substring(0, tmpUriString.lastIndexOf('/'));

        // The views are built before any load is submitted, so the adapters exist when results are
        // posted back.
        initViews();

        ArrayList<String> uris = intent.getStringArrayListExtra("org.evroren.device.android.twinme.SelectedUri");
        if (uris != null) {
            for (String selectedUri : uris) {
                // Each preselected URI is loaded in its own executor job, the same way as picker
                // results.
                getServiceContext().execute(() -> loadFileInfo(Uri.parse(selectedUri)));
            }
        }

        fileListener = new RefreshListener();
        getServiceContext().addObserver(fileListener);

        // Registered during onCreate, as AndroidX requires before the activity is started. The
        // photo picker returns at most 10 items.
        pickerLauncher = registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(10), this::processUris);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Deletes local copies that were not returned. After returnResult both lists are already
        // empty.
        releaseAllFiles();

        if (fileListener != null) {
            getServiceContext().removeObserver(fileListener);
        }
    }

    @Override
    protected void onPause() {

        super.onPause();

        if (fileAdapter != null) {
            fileAdapter.onPause();
        }
    }

    @Override
    protected void initViews() {

        DesignConstants.setupColors(this, getTwinmeApplication());
        setContentView(R.layout.preview_file_activity);

        setStatusBarColor(Color.BLACK);
        changeToolbarColor(Color.BLACK);

        Window window = getWindow();
        window.setNavigationBarColor(Color.BLACK);

        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        applyWindowInsets(R.id.preview_file_activity_content_view, -1, R.id.preview_file_activity_bottom_view, Color.BLACK, false);
        initBaseViews();

        // This plain layout manager drives the thumbnail strip; the preview list uses the
        // scroll-locking one created below.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        fileAdapter = new FileAdapter(this, files);
        previewLayoutManager = new ScrollLockLayoutManager(this, RecyclerView.HORIZONTAL, false);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.preview_file_activity_list_view);
        recyclerView.setLayoutManager(previewLayoutManager);
        recyclerView.setAdapter(fileAdapter);
        recyclerView.setItemAnimator(null);

        // The PagerSnapHelper makes the preview settle on one file at a time.
        SnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Keep the thumbnail selection in sync with the snapped preview.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // The snapped view's position becomes currentPosition. The old and new
                    // thumbnails are rebound, and the strip scrolls to show the selected one.
                    View snapView = snapHelper.findSnapView(previewLayoutManager);
                    if (snapView != null) {
                        final int old = currentPosition;
                        final int current = previewLayoutManager.getPosition(snapView);
                        currentPosition = current;
                        thumbnailAdapter.notifyItemChanged(old);
                        thumbnailAdapter.notifyItemChanged(current);
                        layoutManager.scrollToPosition(current);
                    }
                }
            }
        });

        ThumbnailAdapter.Listener thumbnailAdapterListener = new ThumbnailAdapter.Listener() {

            @Override
            public void onSelect(int position) {

                // Positions outside files are ignored rather than passed to selectPosition.
                if (position >= 0 && position < files.size()) {
                    selectPosition(position);
                }
            }

            @Override
            public void onAdd() {

                pickFiles();
            }
        };
        thumbnailAdapter = new ThumbnailAdapter(this, files, thumbnailAdapterListener);

        RecyclerView imageRecyclerView = (RecyclerView) findViewById(R.id.preview_file_activity_list_thumbnail_view);
        imageRecyclerView.setLayoutManager(layoutManager);
        imageRecyclerView.setAdapter(thumbnailAdapter);
        imageRecyclerView.setItemAnimator(null);
        // The thumbnail strip is 120 units tall with a bottom margin of 40 units, each multiplied
        // by DesignConstants.scale, giving 240 px and 80 px at scale 2.
        imageRecyclerView.getLayoutParams().height = (int) (120f * DesignConstants.scale);

        ((ViewGroup.MarginLayoutParams)imageRecyclerView.getLayoutParams()).bottomMargin = (int) (40f * DesignConstants.scale);
        if (hasAttachment) {
            menuButton.setVisibility(View.VISIBLE);
        } else {
            menuButton.setVisibility(View.GONE);
        }
        progressBar = (ProgressBar) findViewById(R.id.preview_file_activity_progress_bar_view);
    }

    @Override
    protected void onRefresh() {

        // The lookup runs only while no subject is known, so the originator is fetched once.
        if (conversationId != null && subject == null) {
            getServiceContext().getOriginator(conversationId, (BaseService.CopyResult errorCode, Contact originator) -> {
                if (errorCode == BaseService.CopyResult.SUCCESS && originator != null) {
                    PreviewFileActivity.this.subject = originator;
                    // Without an avatar id, avatarBitmap keeps its previous value. When the
                    // thumbnail is missing, a group or contact default is used, chosen by whether
                    // the subject is a Group2.
                    if (subject.getAvatarId() != null) {
                        avatarBitmap = getServiceContext().getImageService().getImage(subject.getAvatarId(), ImageService.Kind.THUMBNAIL);
                        if (avatarBitmap == null) {
                            if (subject instanceof Group2) {
                                avatarBitmap = getAppState().getDefaultGroupAvatar();
                            } else {
                                avatarBitmap = getAppState().getDefaultAvatar();
                            }
                        }
                    }
                    String contactName = subject.getName();
                    // Both values are computed before posting so the UI task uses captured values.
                    // The title icon shows only for a Group at TrustLevel.LEVEL_4.
                    boolean highTrust = subject instanceof Group && ((Group) subject).getTrustLevel() == TrustLevel.LEVEL_4;
                    runOnUiThread(() -> {
                        avatarView.setImages(PreviewFileActivity.this, null, new BitmapConfig(avatarBitmap, 0.50f, 0.50f, 0.5f));
                        titleView.setText(contactName);

                        if (highTrust) {
                            titleIcon.setVisibility(View.VISIBLE);
                        } else {
                            titleIcon.setVisibility(View.GONE);
                        }
                    });
                } else {
                    Log.w(LOG_TAG, "Couldn't get originator " + conversationId + ": " + errorCode);
                }
            });
        }
    }
}
