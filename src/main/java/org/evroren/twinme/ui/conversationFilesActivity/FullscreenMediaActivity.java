/*
 * Shows the images and videos of one contact or group conversation as a full-screen horizontal
 * pager, with close, save, share, sound and delete controls. onCreate reads the start index and
 * the contact, group and descriptor ids from the intent and builds a ConversationFilesPresenter.
 * Loaded, added and deleted descriptors come back through the onDescriptor callbacks, which edit
 * the inherited items list and pass each change on to FullscreenMediaAdapter. currentIndex marks
 * the visible page: the scroll listener sets it when a snap settles, and every action reads its
 * item through getCurrentItem. Saving runs in order through a storage permission request, a
 * document picker and a SaveFileTask.
 */
package org.evroren.twinme.ui.conversationFilesActivity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;
import androidx.recyclerview.widget.PagerSnapHelper;

import app.contacts.ConversationFilesPresenter;
import dialogs.ConfirmDialog;
import app.model.Contact;
import app.model.Group;
import org.evroren.device.android.twinme.R;
import app.style.DesignConstants;
import app.util.AppUtils;
import app.util2.BaseItemView;
import app.util2.SaveFileTask;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.evroren.evroren.ConversationService;
import app.util2.ActivityHost;
import org.evroren.twinme.ui.baseItemActivity.BaseItem;
import org.evroren.twinme.utils.FileInfo;

public class FullscreenMediaActivity extends BaseFilesActivity {
    /**
     * Request codes for the share chooser and the create-document picker; onActivityResult matches
     * only SAVE_ACTION_CODE.
     */
    private static final int OPEN_ACTION_CODE = 100;
    private static final int SAVE_ACTION_CODE = 101;

    private FullScreenMediaRecyclerView mediaRecyclerView;
    /**
     * Position of the shown page; set when a scroll settles, by the first jump after loading, and
     * when deletions push it past the end.
     */
    private int currentIndex = 0;
    private FullscreenMediaAdapter mediaAdapter;
    /**
     * Last bitmap given to onBitmapLoaded or onVideoBitmapLoaded; the delete dialog shows it as
     * the avatar, and it may still be null.
     */
    private Bitmap currentBitmap;
    /**
     * Page to open on, taken from the intent; onDescriptorsLoaded applies it once and then resets
     * it to 0, so 0 also means nothing is pending.
     */
    private int initialIndex = 0;
    private LinearLayoutManager layoutManager;
    /**
     * FullscreenLayoutManager.canScrollHorizontally reads this flag, so false stops the user from
     * paging.
     */
    private boolean scrollEnabled = true; // По умолчанию скролл разрешён
    private View topBar;
    private View bottomBar;
    private View saveButton;
    private View shareButton;
    private View audioButton;
    private ImageView audioIcon;
    /**
     * Raised just before the storage permission request, so onRequestPermissionsResult only starts
     * a save that the user asked for.
     */
    private boolean pendingStoragePermission = false;
    private boolean soundEnabled = true;
    /**
     * The path of the item that waits for the document it is saved to.
     */
    private String savedPath;

    /**
     * Deletes the current item through the conversation service: deleteDescriptor when the user
     * sent it, otherwise deleteAnnotation with its descriptor id. Nothing happens before the
     * presenter exists or when currentIndex is out of range.
     */
    private void playCurrentItem() {
        BaseItem item = getCurrentItem();
        if (item != null && conversationService != null) {
            if (item.isSentByMe()) {
                conversationService.deleteDescriptor(item.getDescriptorId());
            } else {
                conversationService.deleteAnnotation(item.getDescriptorId());
            }
        }
    }
    private BaseItem getCurrentItem() {
        // Out-of-range indexes, for example while items is still empty, yield null, and every
        // caller then does nothing.
        if (currentIndex < items.size() && currentIndex >= 0) {
            return items.get(currentIndex);
        }
        return null;
    }
    @Override
    protected void initViews() {
        setContentView(R.layout.fullscreen_file_recycler);
        setStatusBarColor(Color.BLACK);
        Window window = getWindow();
        window.setNavigationBarColor(Color.BLACK);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        applyWindowInsets(R.id.full_screen_file_recycler_root_view, -1, -1, Color.BLACK, false);

        // Настройка кнопки закрытия
        View closeButtonBackground = findViewById(R.id.full_screen_file_recycler_top_image_view);
        topBar = closeButtonBackground;
        closeButtonBackground.setBackgroundColor(Color.BLACK);
        ViewGroup.LayoutParams layoutParams = closeButtonBackground.getLayoutParams();
        // Bar heights and button widths scale with DesignConstants units; for example, the top bar
        // is 100 height units tall and each button is 120 width units wide.
        layoutParams.height = (int)(DesignConstants.UNIT_HEIGHT * 100);
        View closeButton = findViewById(R.id.full_screen_file_recycler_close_top_view);
        closeButton.setOnClickListener(view -> closeViewer());
        layoutParams = closeButton.getLayoutParams();
        layoutParams.width = (int) (DesignConstants.UNIT_WIDTH * 120f);
        // Настройка нижней области с кнопками действий
        View bottomBarBackground = findViewById(R.id.full_screen_file_recycler_bottom_image_view);
        bottomBar = bottomBarBackground;
        bottomBarBackground.setBackgroundColor(Color.BLACK);
        layoutParams = bottomBarBackground.getLayoutParams();
        layoutParams.height = (int)(DesignConstants.UNIT_HEIGHT * 130);
        // Настройка кнопки сохранения
        this.saveButton = findViewById(R.id.full_screen_file_recycler_save_view);
        saveButton.setOnClickListener(view -> saveCurrentItem());
        layoutParams = saveButton.getLayoutParams();
        layoutParams.width = (int) (DesignConstants.UNIT_WIDTH * 120f);

        // Настройка кнопки отправки
        shareButton = findViewById(R.id.full_screen_file_recycler_share_view);
        shareButton.setOnClickListener(view -> shareCurrentItem());
        layoutParams = shareButton.getLayoutParams();
        layoutParams.width = (int) (DesignConstants.UNIT_WIDTH * 120f);

        // Настройка кнопки звука
        audioButton = findViewById(R.id.full_screen_file_recycler_audio_view);
        audioButton.setOnClickListener(view -> toggleSoundEnabled());
        layoutParams = audioButton.getLayoutParams();
        layoutParams.width = (int) (DesignConstants.UNIT_WIDTH * 120f);
        audioIcon = findViewById(R.id.full_screen_file_recycler_audio_icon_image_view);
        audioIcon.setColorFilter(Color.WHITE);

        // Настройка кнопки удаления
        View deleteButton = findViewById(R.id.full_screen_file_recycler_delete_view);
        deleteButton.setOnClickListener(view -> showDeleteConfirmation());
        layoutParams = deleteButton.getLayoutParams();
        layoutParams.width = (int) (DesignConstants.UNIT_WIDTH * 120f);

        // The adapter is built on the items list; later changes are pushed to it with replaceItems
        // and removeItemAt.
        mediaAdapter = new FullscreenMediaAdapter(this, items);
        // A custom manager, so that horizontal paging can be switched off through scrollEnabled.
        layoutManager = new FullscreenLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mediaRecyclerView = findViewById(R.id.full_screen_file_recycler);
        mediaRecyclerView.setLayoutManager(layoutManager);
        mediaRecyclerView.setAdapter(mediaAdapter);
        mediaRecyclerView.setItemAnimator(null);
        mediaRecyclerView.setItemAnimator(null); // Отключить анимации
        // Выравнивание по элементу после прокрутки
        final SnapHelper snapHelper = new PagerSnapHelper();
        // PagerSnapHelper settles each fling on a single page, which makes the snap view found
        // below the current item.
        snapHelper.attachToRecyclerView(mediaRecyclerView);

        // Отслеживание текущей позиции
        mediaRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The snapped view is read only once scrolling stops, so currentIndex and the
                // controls change once per page turn rather than on every scroll frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    View snapView = snapHelper.findSnapView(layoutManager);
                    if (snapView != null) {
                        currentIndex = layoutManager.getPosition(snapView);
                        updateItemControls(currentIndex);
                    }
                }
            }
        });
    }
    private void closeViewer() {
        finish();
    }

    private void showDeleteConfirmation() {
        BaseItem item = getCurrentItem();
        if (item == null) {
            return;
        }

        // Playback is paused before the dialog covers the page.
        this.mediaAdapter.pauseCurrent();
        ConfirmDialog confirmView;
        ViewGroup rootView = findViewById(R.id.full_screen_file_recycler_root_view);
        confirmView = new ConfirmDialog(this, null);
        confirmView.setForceDarkMode(true);
        // The second argument is true when no bitmap has arrived yet or the bitmap is the app's
        // default avatar.
        confirmView.setAvatar(currentBitmap, currentBitmap == null || currentBitmap.equals(getAppState().getDefaultAvatar()));
        // Items that cannot be displayed get the first message text; images and videos get the
        // second.
        if (!isItemDisplayable(item)) {
            confirmView.setMessage(getString(R.string.conversation_view_delete_file_message1));
        } else {
            confirmView.setMessage(getString(R.string.conversation_view_delete_file_message2));
        }
        confirmView.setObserver(new BaseItemView.CallEventObserver() {
            @Override
            public void onConfirmClick() {
                // Confirming deletes the current item through playCurrentItem.
                playCurrentItem();
                confirmView.dismiss();
            }
            @Override
            public void onCancelClick() {
                confirmView.dismiss();
            }
            @Override
            public void onDismissClick() {
                confirmView.dismiss();
            }

            @Override
            public void onCloseViewAnimationEnd(boolean dismissed) {
                // The dialog is removed from the root only when its close animation ends,
                // whichever button closed it.
                rootView.removeView(confirmView);
            }
        });

        rootView.addView(confirmView);
        confirmView.show();
    }

    private void toggleSoundEnabled() {
        // The flag starts true, so the first press mutes the adapter's playback and shows the
        // audio_off icon.
        soundEnabled = !soundEnabled;
        if (soundEnabled) {
            audioIcon.setImageResource(R.drawable.audio_on);
        } else {
            audioIcon.setImageResource(R.drawable.audio_off);
        }
        this.mediaAdapter.setMuted(!soundEnabled);
    }

    private void saveCurrentItem() {
        BaseItem item = getCurrentItem();
        if (item != null) {
            // Items that cannot be displayed only get a not-implemented toast; updateItemControls
            // dims the buttons by the same rule.
            if (!isItemDisplayable(item)) {
                Toast toast = Toast.makeText(this, R.string.application_feature_not_implemented, Toast.LENGTH_SHORT);
                toast.show();
                return;
            }
            if (item.getFilePath() != null) {
                ActivityHost.ActionItem[] actionItems = new ActivityHost.ActionItem[1];
                actionItems[0] = ActivityHost.ActionItem.WRITE_EXTERNAL_STORAGE;
                // The flag is raised before the request because requestPermissions may return
                // false and answer later through onRequestPermissionsResult. A true result means
                // the permission is already held, so saving starts at once.
                this.pendingStoragePermission = true;
                if (requestPermissions(actionItems)) {
                    this.pendingStoragePermission = false;
                    saveItemToFile();
                }
            }
        }
    }

    private void shareCurrentItem() {
        BaseItem item = getCurrentItem();
        if (item != null) {
            if (!isItemDisplayable(item)) {
                Toast toast = Toast.makeText(this, R.string.application_feature_not_implemented, Toast.LENGTH_SHORT);
                toast.show();
                return;
            }
            if (item.getFilePath() != null) {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                // With an empty path the chooser still opens, but the intent carries neither a
                // type nor a stream.
                if (!item.getFilePath().isEmpty()) {
                    Uri uri = getFileUri(item.getFilePath());
                    FileInfo attachFileInfo = new FileInfo(getApplicationContext(), uri);
                    sendIntent.setType(attachFileInfo.getMimeType());
                    sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                }
                Intent chooserIntent = Intent.createChooser(sendIntent, getString(R.string.conversation_view_send_to));
                // The chooser result returns with OPEN_ACTION_CODE, which onActivityResult does
                // not act on.
                startActivityForResult(chooserIntent, OPEN_ACTION_CODE);
            }
        }
    }

    /**
     * The current item is saved to the document that the user picks.
     */
    private void saveItemToFile() {
        // The path is kept in savedPath because the picker answers later through onActivityResult;
        // the MIME type and the suggested title both come from the item's file.
        BaseItem item = getCurrentItem();
        if (item != null) {
            savedPath = item.getFilePath();
            File file = new File(savedPath);
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(new FileInfo(getApplicationContext(), Uri.fromFile(file)).getMimeType());
            intent.putExtra(Intent.EXTRA_TITLE, file.getName());
            startActivityForResult(intent, SAVE_ACTION_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A copy starts only when the picker returned OK with a target Uri and a path is waiting;
        // a cancelled picker leaves nothing to do.
        if (requestCode == SAVE_ACTION_CODE && resultCode == RESULT_OK && data != null && data.getData() != null && savedPath != null) {

            // The copy source is savedPath taken under the files directory of the context from
            // getTwinmeContext().
            File externalFile = new File(getTwinmeContext().getFilesDir(), savedPath);

            new SaveFileTask(this, externalFile, data.getData()).execute();
        }
    }

    private void updateItemControls(int index) {
        // Dims save and share to half opacity for items that cannot be displayed, and shows the
        // sound button only for VIDEO and PEER_VIDEO. An index outside items changes nothing.
        if (index >= 0 && index < items.size()) {
            BaseItem item = items.get(index);
            if (item != null) {
                // Обновляем состояние кнопок в зависимости от типа файла
                if (!isItemDisplayable(item)) {
                    shareButton.setAlpha(0.5f);
                    saveButton.setAlpha(0.5f);
                } else {
                    shareButton.setAlpha(1.0f);
                    saveButton.setAlpha(1.0f);
                }

                BaseItem.ConversationFileType fileType = item.getFileType();
                if (fileType == BaseItem.ConversationFileType.VIDEO || fileType == BaseItem.ConversationFileType.PEER_VIDEO) {
                    audioButton.setVisibility(View.VISIBLE);
                } else {
                    audioButton.setVisibility(View.GONE);
                }
            }
        }
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    @Override
    public void onBitmapLoaded(@NonNull Group group, Bitmap groupBitmap) {
        currentBitmap = groupBitmap;
    }

    // Метод для управления скроллом
    public void setNestedScrollDisabled(boolean disabled) {
        // Besides the paging flag, this also turns off nested scrolling on the pager, which
        // setScrollingDisabled leaves alone.
        scrollEnabled = !disabled;
        mediaRecyclerView.setNestedScrollingEnabled(!disabled);
    }

    public void toggleOverlays() {
        // INVISIBLE hides the bars but keeps their space in the layout.
        if (this.topBar.getVisibility() == View.VISIBLE) {
            this.topBar.setVisibility(View.INVISIBLE);
            this.bottomBar.setVisibility(View.INVISIBLE);
        } else {
            this.topBar.setVisibility(View.VISIBLE);
            this.bottomBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * An image or a video of the conversation that is not shown yet is added to the pages.
     */
    @Override
    public void onDescriptorAdded(@NonNull ConversationService.Descriptor descriptor) {
        // A descriptor whose id is already in items is skipped, so a repeated notification adds no
        // second page. A new descriptor goes through the same path as a loaded batch of one.
        for (BaseItem item : items) {
            if (item.getDescriptorId().equals(descriptor.getDescriptorId())) {
                return;
            }
        }
        onDescriptorsLoaded(Collections.singletonList(descriptor));
    }

    // Метод для программного управления скроллом
    public void setScrollingDisabled(boolean disabled) {
        // Unlike setNestedScrollDisabled, this only changes the flag that the layout manager
        // reads.
        this.scrollEnabled = !disabled;
    }

    @Override
    public void onVideoBitmapLoaded(@NonNull Contact contact, Bitmap contactBitmap) {
        currentBitmap = contactBitmap;
    }

    @Override
    public void onDescriptorsDeleted(@NonNull Set<ConversationService.DescriptorRef> descriptorIds) {
        // Walks items once, with index kept equal to the adapter position of the item in hand: it
        // rises before each look and falls after each removal. Each match is also removed from
        // descriptorIds, so the walk stops once every id has been found, and the caller's set is
        // emptied of those ids. Example: with items A, B, C and ids {B}, A at 0 stays; B at 1
        // leaves both lists; index drops back to 0; the set is now empty and the loop ends.
        int index = -1;
        final Iterator<BaseItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            index++;
            BaseItem item = iterator.next();
            if (descriptorIds.remove(item.getDescriptorId())) {
                iterator.remove();
                mediaAdapter.removeItemAt(index);
                index--;
                if (descriptorIds.isEmpty()) {
                    break;
                }
            }
        }
        // An empty list closes the viewer. A current page past the new end moves to the last page;
        // for example, deleting the last of 4 pages while it is shown sets currentIndex to 2.
        if (items.isEmpty()) {
            finish();
        } else if (currentIndex >= items.size()) {
            currentIndex = items.size() - 1;
            updateItemControls(currentIndex);
        }
    }

    @Override
    public void finish() {
        // Adapter holders are released before the activity finishes, including when the last item
        // is gone.
        this.mediaAdapter.releaseHolders();
        super.finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    @Override
    public void onRequestPermissionsResult(@NonNull ActivityHost.ActionItem[] actionItems) {
        // A save starts only when one was pending and WRITE_EXTERNAL_STORAGE is among the reported
        // items; the pending flag is cleared either way.
        boolean openStorage = false;
        for (ActivityHost.ActionItem actionItem : actionItems) {
            if (actionItem == ActivityHost.ActionItem.WRITE_EXTERNAL_STORAGE) {
                openStorage = true;
                break;
            }
        }
        if (this.pendingStoragePermission) {
            this.pendingStoragePermission = false;
            if (openStorage) {
                saveItemToFile();
            }
        }
    }

    @Override
    public void onDescriptorsLoaded(List<ConversationService.Descriptor> descriptors) {
        // Only image and video descriptors become pages; every other type is skipped.
        for (ConversationService.Descriptor descriptor : descriptors) {
            switch (descriptor.getType()) {
                case IMAGE_DESCRIPTOR:
                    ConversationService.ImageDescriptor imageDescriptor = (ConversationService.ImageDescriptor) descriptor;
                    addImageItem(imageDescriptor);
                    break;

                case VIDEO_DESCRIPTOR:
                    ConversationService.VideoDescriptor videoDescriptor = (ConversationService.VideoDescriptor) descriptor;
                    addVideoItem(videoDescriptor);
                    break;

                default:
                    break;
            }
        }

        // Обновляем адаптер
        if (!items.isEmpty()) {
            // The adapter receives the whole list after each batch, not only the new items.
            mediaAdapter.replaceItems(items);
            // The start page is applied once items reaches past it. With initialIndex 5, a first
            // batch of 3 leaves it pending; a later batch bringing the list to 6 scrolls to 5 and
            // clears it. An initialIndex of 0 needs no jump.
            if (initialIndex != 0 && items.size() > initialIndex) {
                updateItemControls(initialIndex);
                layoutManager.scrollToPosition(initialIndex);
                currentIndex = initialIndex;
                initialIndex = 0;
            } else if (currentIndex < items.size()) {
                updateItemControls(currentIndex);
            }
        } else {
            // A batch that leaves no images or videos closes the viewer.
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The extras give the start page, the contact or group id, and the descriptor id.
        initialIndex = intent.getIntExtra("org.evroren.device.android.twinme.ItemIndex", 0);
        UUID contactId = AppUtils.parseUuidStrict(intent.getStringExtra("org.evroren.device.android.twinme.ContactId"));
        UUID groupId = AppUtils.parseUuidStrict(intent.getStringExtra("org.evroren.device.android.twinme.GroupId"));
        final String descriptorId = intent.getStringExtra("org.evroren.device.android.twinme.DescriptorId");
        // Without a descriptor id, or with neither a contact nor a group id, there is nothing to
        // show, so the activity closes before any presenter is built.
        if (descriptorId == null || (contactId == null && groupId == null)) {
            finish();
            return;
        }
        this.conversationService = new ConversationFilesPresenter(this, getTwinmeContext(), this, descriptorId, contactId, groupId);
    }

    @Override
    protected void onDestroy() {
        // The presenter is disposed before the pager drops its adapter.
        if (conversationService != null) {
            conversationService.dispose();
        }

        mediaRecyclerView.setAdapter(null);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {

        // Playback stops when the screen leaves the foreground, and the keep-screen-on flag is
        // cleared so the display may sleep again.
        mediaAdapter.pauseCurrent();

        runOnUiThread(() -> getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));

        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    // LinearLayoutManager для перелистывания
    private class FullscreenLayoutManager extends LinearLayoutManager {
        /**
         * A horizontal LinearLayoutManager whose only change is the scroll gate below.
         */
        public FullscreenLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        @Override
        public boolean canScrollHorizontally() {
            return scrollEnabled; // Прокрутка разрешена, пока её не отключили
        }
    }
}
