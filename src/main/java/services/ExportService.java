package services;

import android.app.Activity;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.UUID;

import org.evroren.evroren.DescriptorService.Descriptor;

import app.contacts.ImageLoader;
import app.export.ExportConfig;
import app.export.ExportExecutor;
import app.export.ExportState;
import app.model.Contact;
import app.model.ContactInfo;
import app.model.Group;
import app.model.Group2;
import core.AvatarLoader;
import core.ServiceImpl;
import export.ExportStatistics;

/**
 * The conversations of one contact, one group, the contacts and groups of one space, or of the
 * whole account when no id is given, through an ExportExecutor: its scan counts what they hold
 * of the chosen descriptor types up to the chosen date (EXPORT_WAIT), and export writes that as
 * plain text to a file (EXPORT_EXPORTING, then EXPORT_DONE, or EXPORT_ERROR when it fails or is
 * cancelled).
 */
public class ExportService extends ImageLoader {

    public interface ExportObserver extends ImageLoader.Listener {

        void onProgress(@NonNull ExportState exportState, @NonNull ExportStatistics exportStatistics);

        void onGetContact(@NonNull Contact contact, @Nullable Bitmap avatar);

        void onUpdateContact(@NonNull Contact contact, @Nullable Bitmap avatar);

        void onGetGroup(@NonNull Group2 group, @Nullable Bitmap avatar);

        void onGetSpace(@NonNull ContactInfo space);

        void onGetContactNotFound();

        /**
         * The group or the space is not stored.
         */
        void onNotFound();

        void onObjectDeleted(@NonNull UUID objectId);
    }

    @Nullable
    private ExportObserver observer;
    @Nullable
    private final UUID spaceId;
    @Nullable
    private final UUID contactId;
    @Nullable
    private final UUID groupId;
    @NonNull
    private final ExportExecutor exportExecutor;
    // Read and written on the UI thread: a scan asked for while one runs starts when it is done.
    private boolean started = false;
    private boolean scanning = false;
    private boolean rescan = false;
    private boolean found = false;

    public ExportService(@NonNull Activity activity, @NonNull AvatarLoader avatarLoader, @NonNull ExportObserver observer,
                         @Nullable UUID spaceId, @Nullable UUID contactId, @Nullable UUID groupId) {
        super("ExportService", activity, avatarLoader, observer);

        this.observer = observer;
        this.spaceId = spaceId;
        this.contactId = contactId;
        this.groupId = groupId;
        this.loaderObserver = new SubjectObserver();

        // A space or the whole account: each of its conversations has its section in the file.
        exportExecutor = new ExportExecutor(avatarLoader, this::onExportStateChanged, contactId == null && groupId == null, false);
        exportExecutor.setFilters(new Descriptor.Type[] { Descriptor.Type.OBJECT_DESCRIPTOR, Descriptor.Type.IMAGE_DESCRIPTOR,
                Descriptor.Type.VIDEO_DESCRIPTOR, Descriptor.Type.AUDIO_DESCRIPTOR, Descriptor.Type.NAMED_FILE_DESCRIPTOR });
        avatarLoader.execute(exportExecutor);
        avatarLoader.addObserver(loaderObserver);
        load();
    }

    /**
     * Only descriptors of these types are counted and exported.
     */
    public void setTypeFilter(@NonNull Descriptor.Type[] types) {

        avatarLoader.execute(() -> exportExecutor.setFilters(types));
        if (started) {
            scan();
        }
    }

    /**
     * Only descriptors created until this time are counted and exported.
     */
    public void setDateFilter(long date) {

        avatarLoader.execute(() -> exportExecutor.setTimeout(date));
        if (started) {
            scan();
        }
    }

    /**
     * Writes the content of the conversations to the file, oldest first, one line each with its
     * date and author.
     */
    public void export(@NonNull File file) {

        avatarLoader.execute(() -> exportExecutor.setConfig(new ExportConfig(file)));
    }

    /**
     * Stops the export: the observer gets EXPORT_ERROR and the file is removed.
     */
    public void cancel() {

        avatarLoader.execute(exportExecutor::cancel);
    }

    //
    // Override ImageLoader methods
    //

    @Override
    protected void onOperation() {

        runOnUi(() -> {
            if (!started) {
                started = true;
                scan();
            }
        });
    }

    @Override
    public void dispose() {

        observer = null;
        cancel();

        super.dispose();
    }

    //
    // Private
    //

    private void scan() {

        if (scanning) {
            rescan = true;
            return;
        }
        scanning = true;
        avatarLoader.execute(() -> {
            if (contactId != null) {
                exportExecutor.setPeerId(contactId);
            } else if (groupId != null) {
                ((ServiceImpl) avatarLoader).findGroups(object -> groupId.equals(object.getId()), exportExecutor::setGroups);
            } else if (spaceId != null && exportExecutor.getGroup() != null) {
                exportExecutor.setGroup(exportExecutor.getGroup());
            } else if (spaceId != null) {
                exportExecutor.setTargetId(spaceId);
            } else {
                exportExecutor.reset();
            }
        });
    }

    /**
     * From the executor: after the first scan the screen learns what it exports, or that it is
     * not stored.
     */
    private void onExportStateChanged(@NonNull ExportState exportState, @Nullable ExportStatistics exportStatistics) {

        Group contact = exportExecutor.getFirstContact();
        Group2 group = exportExecutor.getFirstGroup();
        ContactInfo space = exportExecutor.getGroup();
        Bitmap avatar = exportState == ExportState.EXPORT_WAIT && contact != null ? fetchAvatar(contact) : null;
        runOnUi(() -> {
            if (exportState == ExportState.EXPORT_WAIT) {
                scanning = false;
                if (rescan) {
                    rescan = false;
                    scan();
                }
            }
            ExportObserver observer = this.observer;
            if (observer == null) {
                return;
            }
            if (exportState == ExportState.EXPORT_WAIT && !found) {
                found = true;
                if (contactId != null && contact == null) {
                    observer.onGetContactNotFound();
                    return;
                } else if ((groupId != null && group == null) || (spaceId != null && space == null)) {
                    observer.onNotFound();
                    return;
                } else if (contactId != null) {
                    observer.onGetContact(contact, avatar);
                } else if (groupId != null) {
                    observer.onGetGroup(group, null);
                } else if (spaceId != null) {
                    observer.onGetSpace(space);
                }
            }
            observer.onProgress(exportState, exportStatistics != null ? exportStatistics : new ExportStatistics());
        });
    }

    private boolean isSubject(@NonNull UUID objectId) {

        return objectId.equals(contactId) || objectId.equals(groupId);
    }

    private class SubjectObserver extends ImageObserver {

        @Override
        public void onContactUpdated(long requestId, @NonNull Group contact) {

            if (!isSubject(contact.getId())) {
                return;
            }
            Bitmap avatar = fetchAvatar(contact);
            runOnUi(() -> {
                if (observer != null) {
                    observer.onUpdateContact(contact, avatar);
                }
            });
        }

        @Override
        public void onContactDeleted(long requestId, @NonNull UUID contactId) {

            onDeleted(contactId);
        }

        @Override
        public void onDeleteGroup(long requestId, @NonNull UUID groupId) {

            onDeleted(groupId);
        }

        private void onDeleted(@NonNull UUID objectId) {

            if (!isSubject(objectId)) {
                return;
            }
            runOnUi(() -> {
                if (observer != null) {
                    observer.onObjectDeleted(objectId);
                }
            });
        }
    }
}
