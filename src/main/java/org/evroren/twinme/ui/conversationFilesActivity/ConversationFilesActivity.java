/*
 * Turns the descriptors the presenter reports into items in the inherited items list, then
 * regroups them. addItem adds each item, and onDescriptorsDeleted removes items. After every
 * change, updateGroups rebuilds the month groups for the selected filter chip from scratch and
 * passes them to the adapter. Choosing a chip only switches the selection and regroups, so
 * switching never reloads anything. A click on an image or video sends the ids of every media item
 * to the full-screen viewer. A click on a file hands its URI to another app with a view intent.
 */
package org.evroren.twinme.ui.conversationFilesActivity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.ConversationService;
import org.evroren.twinme.ui.baseItemActivity.BaseItem;
import org.evroren.twinme.ui.baseItemActivity.DocumentItem;
import org.evroren.twinme.ui.baseItemActivity.FileDescriptorItem;
import org.evroren.twinme.utils.FileInfo;

import app.contacts.ConversationFilesPresenter;
import app.files.ConversationFileGroup;
import app.model.Contact;
import app.model.Group;
import app.style.DesignConstants;
import app.util.AppUtils;

/**
 * The images, videos and files of the conversation with a contact (extra ContactId) or a group
 * (extra GroupId), newest first, of the kind of the selected filter chip, in one row per month
 * (a grid of thumbnails for images and videos, a list for files). An image or a video opens the
 * full-screen viewer, a file opens in the app that views its type.
 */
public class ConversationFilesActivity extends BaseFilesActivity {

    /**
     * At least one of the two ids is set once onCreate has passed its check; if both are set, the
     * viewer is only given the contact id.
     */
    @Nullable
    private UUID contactId;
    @Nullable
    private UUID groupId;
    private ConversationFilesAdapter filesAdapter;
    private FilterAdapter filterAdapter;
    /**
     * Filled in initViews with three chips (images, videos, files); onFilterSelected keeps at most
     * one selected.
     */
    private final List<FilterItem> filters = new ArrayList<>();
    /**
     * The items of the selected kind, in the order of items, one group per month.
     */
    private final List<ConversationFileGroup> groups = new ArrayList<>();
    /**
     * No selection of items yet: the rows show no selection box.
     */
    private boolean selectionMode;

    //
    // Override TwinmeBaseActivity methods
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        contactId = AppUtils.parseUuidStrict(intent.getStringExtra("org.evroren.device.android.twinme.ContactId"));
        groupId = AppUtils.parseUuidStrict(intent.getStringExtra("org.evroren.device.android.twinme.GroupId"));
        // Without either id the screen closes before the presenter is built, so
        // conversationService stays null; loadMoreItems and onDestroy check for that.
        if (contactId == null && groupId == null) {
            finish();
            return;
        }
        // One of the ids may be null here; the presenter reports back through this activity's view
        // callbacks.
        this.conversationService = new ConversationFilesPresenter(this, getTwinmeContext(), this, null, contactId, groupId);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.conversation_files_activity);
        setStatusBarColor();
        setTitle("");
        setToolBar(R.id.conversation_files_activity_tool_bar);
        showToolBar(true);
        showBackButton(true);
        applyWindowInsets(R.id.conversation_files_activity_layout, R.id.conversation_files_activity_tool_bar, R.id.conversation_files_activity_list_view, DesignConstants.NAVIGATION_BAR_COLOR, false);

        // Binding the last month asks for the next older page.
        filesAdapter = new ConversationFilesAdapter(this, groups);
        RecyclerView listView = findViewById(R.id.conversation_files_activity_list_view);
        listView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        listView.setAdapter(filesAdapter);

        // The images chip starts selected, so the first grouping shows only images.
        filters.add(new FilterItem(FilterItem.FilterKind.IMAGE, getString(R.string.conversation_files_activity_images), true));
        filters.add(new FilterItem(FilterItem.FilterKind.VIDEO, getString(R.string.conversation_files_activity_videos), false));
        filters.add(new FilterItem(FilterItem.FilterKind.DOCUMENT, getString(R.string.conversation_files_activity_files), false));
        // A chip tap calls onFilterSelected, which updates the chips and regroups the items.
        filterAdapter = new FilterAdapter(filters, this, this::onFilterSelected);
        RecyclerView filterListView = findViewById(R.id.conversation_files_activity_filter_list_view);
        filterListView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        filterListView.setAdapter(filterAdapter);
    }

    @Override
    protected void onDestroy() {
        if (conversationService != null) {
            conversationService.dispose();
        }
        super.onDestroy();
    }

    //
    // Public methods
    //

    public void loadMoreItems() {
        // The older descriptors come back through onDescriptorsLoaded, which adds them and
        // regroups.
        if (conversationService != null) {
            conversationService.loadPendingDescriptors();
        }
    }

    @NonNull
    public FilterItem.FilterKind getFilterKind() {
        // The first selected chip wins; with no chip selected the screen falls back to images.
        for (FilterItem filter : filters) {
            if (filter.isSelected()) {
                return filter.getFilterKind();
            }
        }
        return FilterItem.FilterKind.IMAGE;
    }

    public boolean isSelectionMode() {

        return selectionMode;
    }

    /**
     * Images and videos open in the full-screen viewer, which pages through all of them from the
     * one clicked; a file opens in the app that views its type.
     */
    public void onItemClick(@NonNull BaseItem item) {
        BaseItem.ConversationFileType fileType = item.getFileType();
        if (fileType == BaseItem.ConversationFileType.FILE || fileType == BaseItem.ConversationFileType.PEER_FILE) {
            openFile(item);
            return;
        }

        // Only images and videos go to the viewer. For example, with items [image A, file F, video
        // B, image C], a click on C sends "A,B,C" with index 2.
        StringBuilder descriptorIds = new StringBuilder();
        int index = 0;
        int count = 0;
        for (BaseItem mediaItem : items) {
            BaseItem.ConversationFileType type = mediaItem.getFileType();
            if (type == BaseItem.ConversationFileType.FILE || type == BaseItem.ConversationFileType.PEER_FILE) {
                continue;
            }
            // Items are compared by identity; if the clicked item is not in the list, the index
            // stays 0.
            if (mediaItem == item) {
                index = count;
            }
            if (count > 0) {
                descriptorIds.append(",");
            }
            descriptorIds.append(mediaItem.getDescriptorId());
            count++;
        }

        Intent intent = new Intent(this, FullscreenMediaActivity.class);
        intent.putExtra("org.evroren.device.android.twinme.ItemIndex", index);
        intent.putExtra("org.evroren.device.android.twinme.DescriptorId", descriptorIds.toString());
        if (contactId != null) {
            intent.putExtra("org.evroren.device.android.twinme.ContactId", contactId.toString());
        } else if (groupId != null) {
            intent.putExtra("org.evroren.device.android.twinme.GroupId", groupId.toString());
        }
        startActivity(intent);
    }

    //
    // Override ConversationFilesPresenter.ConversationFilesView methods
    //

    @Override
    public void onBitmapLoaded(@NonNull Group contact, @Nullable Bitmap avatar) {
        setTitle(contact.getName());
    }

    @Override
    public void onVideoBitmapLoaded(@NonNull Contact group, @Nullable Bitmap avatar) {
        setTitle(group.getName());
    }

    @Override
    public void onDescriptorsLoaded(@NonNull List<ConversationService.Descriptor> descriptors) {
        // The whole batch is added before a single regrouping, rather than regrouping once per
        // descriptor.
        for (ConversationService.Descriptor descriptor : descriptors) {
            addItem(descriptor);
        }
        updateGroups();
    }

    /**
     * A changed descriptor that the list does not show yet is added to it.
     */
    @Override
    public void onDescriptorAdded(@NonNull ConversationService.Descriptor descriptor) {
        // Items are matched by descriptor id, so a descriptor already in the list is neither added
        // twice nor regrouped.
        for (BaseItem item : items) {
            if (item.getDescriptorId().equals(descriptor.getDescriptorId())) {
                return;
            }
        }
        addItem(descriptor);
        updateGroups();
    }

    @Override
    public void onDescriptorsDeleted(@NonNull Set<ConversationService.DescriptorRef> descriptorIds) {
        // Removing through the iterator lets the list shrink while it is being scanned.
        final Iterator<BaseItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            if (descriptorIds.contains(iterator.next().getDescriptorId())) {
                iterator.remove();
            }
        }
        updateGroups();
    }

    //
    // Private methods
    //

    private void addItem(@NonNull ConversationService.Descriptor descriptor) {
        // Descriptors of any other type are not added, so they never show up under any filter.
        switch (descriptor.getType()) {
            case IMAGE_DESCRIPTOR:
                addImageItem((ConversationService.ImageDescriptor) descriptor);
                break;

            case VIDEO_DESCRIPTOR:
                addVideoItem((ConversationService.VideoDescriptor) descriptor);
                break;

            case NAMED_FILE_DESCRIPTOR:
                ConversationService.NamedFileDescriptor fileDescriptor = (ConversationService.NamedFileDescriptor) descriptor;
                // A file from the peer always becomes a DocumentItem; an own file is added only if
                // isVisibleTo accepts it, and is dropped otherwise.
                if (conversationService.isFromPeer(fileDescriptor)) {
                    items.add(new DocumentItem(fileDescriptor, null));
                } else if (conversationService.isVisibleTo(fileDescriptor)) {
                    items.add(new FileDescriptorItem(fileDescriptor, null));
                }
                break;

            default:
                break;
        }
    }

    private void onFilterSelected(@NonNull FilterItem selectedFilter) {
        for (FilterItem filter : filters) {
            // Every chip is set again, so exactly the tapped one ends up selected.
            filter.setSelected(filter == selectedFilter);
        }
        filterAdapter.notifyDataSetChanged();
        updateGroups();
    }

    /**
     * Any type other than an image or video, own or the peer's, is sorted under the files chip.
     */
    private static FilterItem.FilterKind getFilterKind(@NonNull BaseItem item) {
        switch (item.getFileType()) {
            case IMAGE:
            case PEER_IMAGE:
                return FilterItem.FilterKind.IMAGE;

            case VIDEO:
            case PEER_VIDEO:
                return FilterItem.FilterKind.VIDEO;

            default:
                return FilterItem.FilterKind.DOCUMENT;
        }
    }

    private void updateGroups() {
        FilterItem.FilterKind filterKind = getFilterKind();
        SimpleDateFormat titleFormat = new SimpleDateFormat("LLLL yyyy", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        // The groups are rebuilt on every call, so added, deleted and filtered items all take the
        // same path.
        groups.clear();
        for (BaseItem item : items) {
            if (getFilterKind(item) != filterKind) {
                continue;
            }
            calendar.setTimeInMillis(item.getCreatedTimestamp());
            // The key counts months from year zero and is unique per month. For example, March
            // 2024 gives 2024 * 12 + 2 = 24290, since Calendar.MONTH starts at 0.
            long month = calendar.get(Calendar.YEAR) * 12L + calendar.get(Calendar.MONTH);
            ConversationFileGroup group = null;
            // A linear search over the groups so far; groups keep the order in which items first
            // reach their month.
            for (ConversationFileGroup monthGroup : groups) {
                if (monthGroup.getId() == month) {
                    group = monthGroup;
                }
            }
            if (group == null) {
                // The title is the standalone month name in the default locale with the year, for
                // example "March 2024".
                group = new ConversationFileGroup(month, titleFormat.format(new Date(item.getCreatedTimestamp())));
                groups.add(group);
            }
            group.addItem(item);
        }
        filesAdapter.setFiles(groups);
    }

    private void openFile(@NonNull BaseItem item) {
        // Without a displayable item and a stored path there is nothing to open, so a toast is
        // shown instead.
        if (!isItemDisplayable(item) || item.getFilePath() == null) {
            Toast.makeText(this, R.string.application_feature_not_implemented, Toast.LENGTH_SHORT).show();
            return;
        }
        Uri uri = getFileUri(item.getFilePath());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The MIME type from FileInfo lets the system pick an app for the file's type; the flag
        // lets that app read the URI.
        intent.setDataAndType(uri, new FileInfo(getApplicationContext(), uri).getMimeType());
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            Toast.makeText(this, R.string.application_feature_not_implemented, Toast.LENGTH_SHORT).show();
        }
    }
}
