/*
 * Shows storage use for one conversation, chosen by a contact, group or space id from the intent,
 * and lets the user pick what to export and how far back to clean. onCreate reads the extras,
 * builds the list through initView, then creates an ExportService limited to media and file
 * descriptors, which reports back through the ExportObserver callbacks. Statistics that arrive in
 * the EXPORT_WAIT state fill the two export items and, once, the conversation usage entry. The
 * clean-up configuration is shared by this activity, the adapter and the expiration overlay, and
 * every change to it is pushed to the adapter and to the service's date filter.
 */
package org.evroren.twinme.ui.cleanupActivity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util2.BaseItemView;
import app.export.ExportState;
import export.ExportStatistics;
import app.model.Contact;
import app.model.ContactInfo;
import app.model.Group2;
import org.evroren.evroren.DescriptorService.Descriptor;
import org.evroren.device.android.twinme.R;
import org.evroren.twinme.ui.TwinmeBaseActivity;
import org.evroren.twinme.ui.exportActivity.ExportItem;
import org.evroren.twinme.ui.premiumServicesActivity.PremiumServiceItem;
import app.premium.PremiumServiceView;
import services.ExportService;
import app.contacts.Navigator;
import app.style.DesignConstants;
import app.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class CleanUpActivity extends TwinmeBaseActivity implements ExportService.ExportObserver {

    /**
     * Index 0 holds the media-and-file item and index 1 the all item, as built by initExportItems;
     * showExportStatistics, the selection listener and the adapter all read them by these
     * positions.
     */
    private final List exportItems = new ArrayList<>();
    /**
     * Kept in the order USED, FREE, APP, CONVERSATION, TOTAL; the adapter's storage rows read
     * indexes 0 to 3 by position minus two, and its slider row gets the whole list.
     */
    private final List usageItems = new ArrayList<>();
    /**
     * Mode, period and date saved when the switch turns on and put back when it turns off. These
     * initializers must stay above cleanUpExpiration, because Java runs field initializers in text
     * order and cleanUpExpiration reads the first two.
     */
    private CleanUpConfiguration.Mode previousMode = CleanUpConfiguration.Mode.VALUE;
    private CleanUpConfiguration.Period previousPeriod = CleanUpConfiguration.Period.THREE_MONTHS;
    private Date previousDate = new Date();
    /**
     * Name of the loaded contact, group or space; it is copied into the conversation usage entry
     * on the first statistics report, so it is still null there if no lookup callback arrived
     * before that report.
     */
    private String contactName;

    private CleanUpConfiguration cleanUpExpiration = new CleanUpConfiguration(previousMode, previousPeriod);

    private CleanUpAdapter cleanUpAdapter;

    /**
     * Set at the end of initView; onWindowFocusChanged ignores focus before that.
     */
    private boolean viewReady = false;
    private boolean windowFocusHandled = false;

    /**
     * The adapter also reads this flag to choose the clean-up description text.
     */
    private boolean localCleanUp = false;

    /**
     * Guards the one-time work in showExportStatistics.
     */
    private boolean exportDone = false;

    private ExportService exportService;

    //
    // Private methods
    //

    /**
     * Update the export views based on the export statistics.
     *
     * @param exportStatistics the export statistics.
     */
    private void showExportStatistics(ExportStatistics exportStatistics) {

        // Relies on the order set by initExportItems.
        ExportItem mediaExportItem = (ExportItem) exportItems.get(0);
        ExportItem allExportItem = (ExportItem) exportItems.get(1);

        // Media count and size add the four attachment kinds; for example 3 images, 1 video, 0
        // files and 2 audio give a count of 6.
        long mediaCount = exportStatistics.imageCount + exportStatistics.videoCount + exportStatistics.fileCount + exportStatistics.audioCount;
        long mediaSize = exportStatistics.imageSize + exportStatistics.videoSize + exportStatistics.fileSize + exportStatistics.audioSize;
        mediaExportItem.setCount(mediaCount);
        mediaExportItem.setSize(mediaSize);

        // The all item adds messages to the same four counts, so 10 messages with the example
        // above give 16; its size is set to zero rather than summed.
        long allExportedItems = exportStatistics.messageCount + exportStatistics.imageCount + exportStatistics.videoCount + exportStatistics.fileCount + exportStatistics.audioCount;

        allExportItem.setCount(allExportedItems);
        allExportItem.setSize(0);

        // Only the first report stores the media size in the conversation entry and hands the
        // clear date to the service, so that entry keeps the first report's size while the export
        // items follow every later report.
        if (!exportDone) {

            exportDone = true;

            StorageUsage storageUsage = null;
            // Looks the entry up by kind; initUsageItems puts it at index 3.
            for (StorageUsage usageItem : (List<StorageUsage>) usageItems) {
                if (usageItem.getKind() == StorageUsage.Kind.CONVERSATION) {
                    storageUsage = usageItem;
                    break;
                }
            }

            if (storageUsage != null) {
                storageUsage.setSize(mediaExportItem.getSize());
                storageUsage.setName(contactName);
            }
            exportService.setDateFilter(cleanUpExpiration.getClearDate());
        }
        // Passes the same lists back; the adapter then redraws every row.
        cleanUpAdapter.setItems(exportItems, usageItems);
    }

    private void initExportItems() {

        // Clearing first keeps exactly two items if this runs again.
        exportItems.clear();

        exportItems.add(new ExportItem(ExportItem.Category.MEDIA_AND_FILE, R.drawable.exportCleanUpIcon, false));
        exportItems.add(new ExportItem(ExportItem.Category.ALL, R.drawable.exportArchiveIcon, false));
    }

    private void initUsageItems() {

        // Sizes of the volume holding the data directory, as AppUtils reports them; appSize is the
        // size of the conversations folder under the app's files directory.
        long totalSize = AppUtils.getTotalBytes(Environment.getDataDirectory());
        long freeSize = AppUtils.getAvailableBytes(Environment.getDataDirectory());
        long appSize = AppUtils.getDirectorySize(new File(getApplication().getFilesDir(), "conversations"));
        // For example, 64 GB total and 20 GB free give 44 GB used.
        long usedSize = totalSize - freeSize;

        usageItems.clear();

        usageItems.add(new StorageUsage(StorageUsage.Kind.USED, usedSize));
        usageItems.add(new StorageUsage(StorageUsage.Kind.FREE, freeSize));
        usageItems.add(new StorageUsage(StorageUsage.Kind.APP, appSize));
        // The conversation size starts at zero and is filled by the first statistics report.
        usageItems.add(new StorageUsage(StorageUsage.Kind.CONVERSATION, 0));
        usageItems.add(new StorageUsage(StorageUsage.Kind.TOTAL, totalSize));
    }

    private void initView() {

        // Runs first because the calls below read the DesignConstants colors.
        DesignConstants.setupColors(this, getTwinmeApplication());

        setContentView(R.layout.clean_up_activity);

        restoreBarColors();

        setupDefaultToolbar(R.id.clean_up_activity_toolbar);
        showToolBar(true);
        showBackButton(true);
        setBackgroundColor(DesignConstants.BACKGROUND_COLOR);
        applyWindowInsets(R.id.clean_up_activity_layout, R.id.clean_up_activity_toolbar, R.id.clean_up_activity_list_view, DesignConstants.TOOLBAR_COLOR, false);
        if (localCleanUp) {
            setTitle(getString(R.string.myspace_view_list_item_local_clean_up));
        } else {
            setTitle(getString(R.string.myspace_view_list_item_clean_up));
        }
        // Both lists must exist before the adapter is built on them.
        initExportItems();
        initUsageItems();

        CleanUpAdapter.CleanUpListener cleanUpListener = new CleanUpAdapter.CleanUpListener() {

            @Override
            public void onExportItemSelected(ExportItem exportItem) {

                // Items with a zero count ignore taps. Selecting one item clears the other, so
                // this listener never leaves both selected; the full refresh also rebinds the
                // action row, whose state comes from hasSelectedItems.
                if (exportItem.getCount() > 0) {
                    exportItem.setSelected(!exportItem.isSelected());
                    if (exportItem.getCategory() == ExportItem.Category.ALL && exportItem.isSelected()) {
                        ((ExportItem) exportItems.get(0)).setSelected(false);
                    } else if (exportItem.getCategory() == ExportItem.Category.MEDIA_AND_FILE && exportItem.isSelected()) {
                        ((ExportItem) exportItems.get(1)).setSelected(false);
                    }
                    cleanUpAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onCleanUpClick() {

                showExpirationView();
            }
        };

        SwitchViewHolder.CheckedListener switchListener = new SwitchViewHolder.CheckedListener() {

            @Override
            public void onCheckedChanged(boolean value) {

                // Turning the switch on saves the current mode, period and date and switches to
                // ALL; turning it off restores them, so for example VALUE with THREE_MONTHS comes
                // back after an on-off toggle. The listener only fires on user input, after
                // onCreate has created exportService.
                if (value) {
                    previousMode = cleanUpExpiration.getMode();
                    previousPeriod = cleanUpExpiration.getPeriod();
                    previousDate = cleanUpExpiration.getDate();

                    cleanUpExpiration.setMode(CleanUpConfiguration.Mode.ALL);
                } else {
                    cleanUpExpiration.setMode(previousMode);
                    cleanUpExpiration.setPeriod(previousPeriod);
                    cleanUpExpiration.setDate(previousDate);
                }
                cleanUpAdapter.setCleanUpExpiration(cleanUpExpiration);
                exportService.setDateFilter(cleanUpExpiration.getClearDate());
            }
        };

        // The adapter shares these lists and this configuration object; because the overlay
        // replaces cleanUpExpiration, later changes are passed in through setCleanUpExpiration.
        cleanUpAdapter = new CleanUpAdapter(this, exportItems, usageItems, cleanUpExpiration, cleanUpListener, switchListener);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        RecyclerView mRecyclerView = findViewById(R.id.clean_up_activity_list_view);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(cleanUpAdapter);
        // With no item animator, the row that setCleanUpExpiration removes or inserts changes
        // without animation.
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);

        viewReady = true;
    }

    //
    // Private methods
    //

    private void showExpirationView() {

        ViewGroup viewGroup = findViewById(R.id.clean_up_activity_layout);

        // A new overlay is built on each call. onUpdateExpiration replaces the configuration
        // object rather than changing it, then updates the adapter and the date filter; closing
        // removes the overlay and undoes the status bar tint set below.
        CleanUpExpirationView cleanUpExpirationView = new CleanUpExpirationView(this, null);
        cleanUpExpirationView.setOnCleanUpExpirationListener(new CleanUpExpirationView.CleanUpExpirationListener() {

            @Override
            public void onUpdateExpiration(CleanUpConfiguration configuration) {

                cleanUpExpiration = configuration;
                cleanUpAdapter.setCleanUpExpiration(cleanUpExpiration);
                exportService.setDateFilter(cleanUpExpiration.getClearDate());
            }

            @Override
            public void onCloseExpiration() {

                viewGroup.removeView(cleanUpExpirationView);
                restoreBarColors();
            }
        });
        cleanUpExpirationView.setLocalCleanUpActivity(this);
        viewGroup.addView(cleanUpExpirationView);
        cleanUpExpirationView.setCleanUpExpiration(cleanUpExpiration);
        // While the overlay is shown, the status bar takes the overlay color composited over the
        // toolbar color.
        setStatusBarColor(ColorUtils.compositeColors(DesignConstants.OVERLAY_VIEW_COLOR, DesignConstants.TOOLBAR_COLOR), DesignConstants.POPUP_BACKGROUND_COLOR);
    }

    private void markWindowFocused() {

        windowFocusHandled = true;
    }

    //
    // Override ExportObserver methods
    //

    @Override
    public void onProgress(@NonNull ExportState exportState, @NonNull ExportStatistics exportStatistics) {

        // Other export states are ignored.
        if (exportState == ExportState.EXPORT_WAIT) {
            showExportStatistics(exportStatistics);
        }
    }

    @Override
    public void onObjectDeleted(@NonNull UUID objectId) {

        Navigator.handleObjectDeleted(this, objectId);
    }

    /**
     * Closes the screen when the contact lookup fails; onNotFound does the same.
     */
    @Override
    public void onGetContactNotFound() {

        finish();
    }

    /**
     * Each lookup callback overwrites contactName, so whichever arrives last wins.
     */
    @Override
    public void onGetSpace(@NonNull ContactInfo space) {

        contactName = space.getName();
    }

    @Override
    public void onGetGroup(@NonNull Group2 group, @Nullable Bitmap avatar) {

        contactName = group.getName();
    }

    @Override
    public void onUpdateContact(@NonNull Contact contact, @Nullable Bitmap avatar) {

    }

    @Override
    public void onGetContact(@NonNull Contact contact, @Nullable Bitmap avatar) {

        contactName = contact.getName();
    }

    @Override
    public void onNotFound() {

        finish();
    }

    //
    // Lifecycle
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Must be read before initView, which picks the title from it.
        localCleanUp = intent.getBooleanExtra("org.evroren.device.android.twinme.LocalCleanUp", false);

        initView();

        // TypeCleanUpActivity puts at most one of these three extras, checked in the order
        // contact, group, space.
        UUID contactId = AppUtils.parseUuidStrict(intent.getStringExtra("org.evroren.device.android.twinme.ContactId"));
        UUID groupId = AppUtils.parseUuidStrict(intent.getStringExtra("org.evroren.device.android.twinme.GroupId"));
        UUID spaceId = AppUtils.parseUuidStrict(intent.getStringExtra("org.evroren.device.android.twinme.SpaceId"));

        // Created after initView, so the list listeners, which use exportService, only run once it
        // exists.
        exportService = new ExportService(this, getTwinmeContext(), this, spaceId, contactId, groupId);
        // Limits the statistics to object, image, video, audio and named-file descriptors.
        exportService.setTypeFilter(new Descriptor.Type[]{Descriptor.Type.OBJECT_DESCRIPTOR, Descriptor.Type.IMAGE_DESCRIPTOR, Descriptor.Type.VIDEO_DESCRIPTOR, Descriptor.Type.AUDIO_DESCRIPTOR, Descriptor.Type.NAMED_FILE_DESCRIPTOR});
    }

    @Override
    protected void onDestroy() {

        // Releases the service before the base class tears the activity down.
        exportService.dispose();

        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        if (hasFocus && viewReady && !windowFocusHandled) {
            markWindowFocused();
        }
    }

    /**
     * True only when an item is both selected and non-empty; an ALL item selected with a count of
     * 0 does not count. The adapter's action row binds from this.
     */
    public boolean hasSelectedItems() {

        for (ExportItem exportItem : (List<ExportItem>) exportItems) {
            if (exportItem.isSelected() && exportItem.getCount() > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Read by the adapter to choose the clean-up description text.
     */
    public boolean isLocalCleanUp() {

        return localCleanUp;
    }

    /**
     * Shows the conversation premium-service popup over the layout: confirm opens its details,
     * cancel and dismiss close it, and the end of its close animation removes it and restores the
     * bar colors.
     */
    public void showPremiumPopup() {

        ViewGroup viewGroup = findViewById(R.id.clean_up_activity_layout);

        PremiumServiceView premiumServiceView = new PremiumServiceView(this, null);
        premiumServiceView.bind(new PremiumServiceItem(this, PremiumServiceItem.Type.CONVERSATION));
        premiumServiceView.setObserver(new BaseItemView.CallEventObserver() {

            @Override
            public void onConfirmClick() {

                premiumServiceView.openPremiumDetails();
            }

            @Override
            public void onCancelClick() {

                premiumServiceView.dismiss();
            }

            @Override
            public void onDismissClick() {

                premiumServiceView.dismiss();
            }

            @Override
            public void onCloseViewAnimationEnd(boolean animated) {

                viewGroup.removeView(premiumServiceView);
                restoreBarColors();
            }
        });
        viewGroup.addView(premiumServiceView);
        premiumServiceView.show();

        setStatusBarColor(ColorUtils.compositeColors(DesignConstants.OVERLAY_VIEW_COLOR, DesignConstants.TOOLBAR_COLOR), DesignConstants.POPUP_BACKGROUND_COLOR);
    }
}
