/*
 * The export service drives this screen through onProgress. Three fields gate the footer action:
 * scanned turns true once the scan reports its count, exporting is true from the start of the
 * export until it is done or fails, and exportFile stays set once an export has started, which
 * blocks a second one. The contact, group and space callbacks only fill in the name line. The
 * not-found callbacks close the screen.
 */
package org.evroren.twinme.ui.exportActivity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.export.ExportState;
import app.export.ui.ExportFooterViewHolder;
import export.ExportStatistics;
import app.model.Contact;
import app.model.ContactInfo;
import app.model.Group2;
import org.evroren.device.android.twinme.R;
import org.evroren.twinme.ui.TwinmeBaseActivity;
import services.ExportService;
import app.contacts.Navigator;
import app.style.DesignConstants;
import app.util.AppUtils;

import java.io.File;
import java.util.UUID;

/**
 * Exports the conversation of the contact or group of the ContactId or GroupId extra, the
 * contacts and groups of the SpaceId extra, or every conversation without an extra, as plain text
 * to a file in the application's files directory; the footer's action stops a running export.
 */
public class ExportActivity extends TwinmeBaseActivity implements ExportService.ExportObserver {

    /**
     * A subdirectory of the app's files directory; each export gets its own timestamped file
     * inside it.
     */
    private static final String EXPORT_DIRECTORY = "exports";

    private TextView nameView;
    private TextView statusView;
    private ExportFooterViewHolder footerViewHolder;

    private ExportService exportService;
    /**
     * Null until the first export starts and never reset afterwards, so onActionClick exports at
     * most once per screen.
     */
    @Nullable
    private File exportFile;
    private boolean scanned = false;
    private boolean exporting = false;

    private void initView() {

        DesignConstants.setupColors(this, getTwinmeApplication());

        setContentView(R.layout.export_activity);

        setupDefaultToolbar(R.id.export_activity_toolbar);
        showToolBar(true);
        showBackButton(true);
        setTitle(getString(R.string.account_activity_export));
        applyWindowInsets(R.id.export_activity_layout, R.id.export_activity_toolbar, R.id.export_activity_layout, DesignConstants.TOOLBAR_COLOR, false);

        nameView = findViewById(R.id.export_activity_name_view);
        nameView.setTextColor(DesignConstants.FONT_COLOR_DEFAULT);
        statusView = findViewById(R.id.export_activity_status_view);
        statusView.setTextColor(DesignConstants.SECONDARY_TEXT_COLOR);
        footerViewHolder = new ExportFooterViewHolder(findViewById(R.id.export_activity_export_view), this);
        footerViewHolder.bind(false, false);
    }

    /**
     * The footer's action: exports once the scan is done, and only once; while the export runs
     * it stops it.
     */
    public void onActionClick() {

        // Tapping while an export runs asks the service to cancel it; exporting stays true until
        // the service reports done or an error.
        if (exporting) {
            exportService.cancel();
            return;
        }
        if (!scanned || exportFile != null) {
            return;
        }

        // The name is "export-" followed by the current time in milliseconds, so repeated exports
        // do not overwrite each other.
        exportFile = new File(new File(getFilesDir(), EXPORT_DIRECTORY), "export-" + System.currentTimeMillis() + ".txt");
        exporting = true;
        footerViewHolder.bind(true, true);
        exportService.export(exportFile);
    }

    //
    // Override ExportObserver methods
    //

    @Override
    public void onProgress(@NonNull ExportState exportState, @NonNull ExportStatistics exportStatistics) {

        // The status line shows the total of all five kinds. For example, 10 messages, 3 images, 0
        // videos, 2 files and 1 audio give 16.
        long count = exportStatistics.messageCount + exportStatistics.imageCount + exportStatistics.videoCount + exportStatistics.fileCount + exportStatistics.audioCount;
        // The scan is finished: the first footer flag is true only while no export has been
        // started yet.
        if (exportState == ExportState.EXPORT_WAIT) {
            scanned = true;
            statusView.setText(getString(R.string.export_activity_item_count, count));
            footerViewHolder.bind(exportFile == null, false);
        } else if (exportState == ExportState.EXPORT_DONE && exportFile != null) {
            exporting = false;
            statusView.setText(getString(R.string.export_activity_done, exportFile.getPath()));
            footerViewHolder.bind(false, false);
        } else if (exportState == ExportState.EXPORT_ERROR) {
            // The export is over: it is not started again.
            exporting = false;
            statusView.setText(getString(R.string.export_activity_error));
            footerViewHolder.bind(false, false);
        }
    }

    @Override
    public void onGetContact(@NonNull Contact contact, @Nullable Bitmap avatar) {

        nameView.setText(contact.getName());
    }

    @Override
    public void onUpdateContact(@NonNull Contact contact, @Nullable Bitmap avatar) {

        nameView.setText(contact.getName());
    }

    @Override
    public void onGetGroup(@NonNull Group2 group, @Nullable Bitmap avatar) {

        nameView.setText(group.getName());
    }

    @Override
    public void onGetSpace(@NonNull ContactInfo space) {

        nameView.setText(space.getName());
    }

    @Override
    public void onGetContactNotFound() {

        finish();
    }

    @Override
    public void onNotFound() {

        finish();
    }

    @Override
    public void onObjectDeleted(@NonNull UUID objectId) {

        Navigator.handleObjectDeleted(this, objectId);
    }

    //
    // Lifecycle
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The views are built before the service is created, since its callbacks write into
        // nameView, statusView and footerViewHolder.
        initView();

        Intent intent = getIntent();
        // Each extra may be missing, and then parses to null; all three are passed to the service
        // as they are.
        UUID contactId = AppUtils.parseUuidStrict(intent.getStringExtra("org.evroren.device.android.twinme.ContactId"));
        UUID groupId = AppUtils.parseUuidStrict(intent.getStringExtra("org.evroren.device.android.twinme.GroupId"));
        UUID spaceId = AppUtils.parseUuidStrict(intent.getStringExtra("org.evroren.device.android.twinme.SpaceId"));

        exportService = new ExportService(this, getTwinmeContext(), this, spaceId, contactId, groupId);
    }

    @Override
    protected void onDestroy() {

        // The service is created unconditionally in onCreate, so it is always there to dispose of
        // here.
        exportService.dispose();

        super.onDestroy();
    }
}
