package services;

import android.app.Activity;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.evroren.evroren.BaseService.AttributeNameValue;
import org.evroren.evroren.BaseService.CopyResult;
import org.evroren.evroren.ConversationService;
import org.evroren.evroren.DescriptorService.Descriptor;
import org.evroren.evroren.DescriptorService.FileDescriptor;
import org.evroren.evroren.DescriptorService.NamedFileDescriptor;
import org.evroren.evroren.DescriptorService.ObjectDescriptor;

import app.contacts.ImageLoader;
import app.export.ExportState;
import app.model.Contact;
import app.model.ContactInfo;
import app.model.Group;
import app.model.Group2;
import core.AvatarLoader;
import export.ExportStatistics;

/**
 * The conversations of one contact, one group, the contacts of one space, or of the whole
 * account when no id is given: counts what they hold of the chosen descriptor types up to the
 * chosen date (EXPORT_WAIT), and exports it as plain text to a file (EXPORT_EXPORTING, then
 * EXPORT_DONE or EXPORT_ERROR).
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
    @Nullable
    private List<Contact> subjects;
    private boolean loading = false;
    @NonNull
    private Descriptor.Type[] typeFilter = { Descriptor.Type.OBJECT_DESCRIPTOR, Descriptor.Type.IMAGE_DESCRIPTOR, Descriptor.Type.VIDEO_DESCRIPTOR,
            Descriptor.Type.AUDIO_DESCRIPTOR, Descriptor.Type.NAMED_FILE_DESCRIPTOR };
    private long dateFilter = Long.MAX_VALUE;

    public ExportService(@NonNull Activity activity, @NonNull AvatarLoader avatarLoader, @NonNull ExportObserver observer,
                         @Nullable UUID spaceId, @Nullable UUID contactId, @Nullable UUID groupId) {
        super("ExportService", activity, avatarLoader, observer);

        this.observer = observer;
        this.spaceId = spaceId;
        this.contactId = contactId;
        this.groupId = groupId;
        this.loaderObserver = new SubjectObserver();

        avatarLoader.addObserver(loaderObserver);
        load();
    }

    /**
     * Only descriptors of these types are counted and exported.
     */
    public void setTypeFilter(@NonNull Descriptor.Type[] types) {

        this.typeFilter = types;
        scan();
    }

    /**
     * Only descriptors created until this time are counted and exported.
     */
    public void setDateFilter(long date) {

        this.dateFilter = date;
        scan();
    }

    /**
     * Writes the content of the conversations to the file, oldest first, one line each.
     */
    public void export(@NonNull File file) {

        final List<Contact> subjects = this.subjects;
        if (subjects == null) {
            return;
        }

        avatarLoader.execute(() -> {
            ExportStatistics statistics = new ExportStatistics();
            notifyProgress(ExportState.EXPORT_EXPORTING, statistics);
            DateFormat dateFormat = DateFormat.getDateTimeInstance();
            File directory = file.getParentFile();
            try {
                if (directory != null && !directory.isDirectory() && !directory.mkdirs()) {
                    throw new IOException("cannot create " + directory);
                }
                try (Writer writer = new FileWriter(file)) {
                    for (Contact subject : subjects) {
                        List<Descriptor> descriptors = getDescriptors(subject);
                        Collections.reverse(descriptors);
                        writer.write("# " + (subject.getName() != null ? subject.getName() : subject.getId()) + "\n");
                        for (Descriptor descriptor : descriptors) {
                            count(statistics, descriptor);
                            writer.write(dateFormat.format(new Date(descriptor.getCreatedTimestamp())) + " " + getText(descriptor) + "\n");
                        }
                        writer.write("\n");
                    }
                }
            } catch (IOException exception) {
                avatarLoader.exception(tag, "export to " + file, exception);
                notifyProgress(ExportState.EXPORT_ERROR, statistics);
                return;
            }
            notifyProgress(ExportState.EXPORT_DONE, statistics);
        });
    }

    //
    // Override ImageLoader methods
    //

    /**
     * The contact, group or space is loaded first, with the conversations to count; then they are
     * counted.
     */
    @Override
    protected void onOperation() {

        if (subjects != null || loading) {
            return;
        }
        loading = true;

        if (contactId != null) {
            avatarLoader.loadContact(contactId, (result, contact) -> {
                if (contact == null) {
                    runOnUi(() -> {
                        if (observer != null) {
                            observer.onGetContactNotFound();
                        }
                    });
                    return;
                }
                Bitmap avatar = fetchAvatar(contact);
                runOnUi(() -> {
                    if (observer != null) {
                        observer.onGetContact(contact, avatar);
                    }
                });
                setSubjects(Collections.singletonList(contact));
            });
        } else if (groupId != null) {
            avatarLoader.getRepositoryService().listObjects(Group2.SCHEMA, object -> groupId.equals(object.getId()), (result, groups) -> {
                if (groups == null || groups.isEmpty()) {
                    notifyNotFound();
                    return;
                }
                Group2 group = groups.get(0);
                runOnUi(() -> {
                    if (observer != null) {
                        observer.onGetGroup(group, null);
                    }
                });
                setSubjects(Collections.singletonList(group));
            });
        } else if (spaceId != null) {
            avatarLoader.getRepositoryService().listObjects(ContactInfo.SCHEMA, object -> spaceId.equals(object.getId()), (result, spaces) -> {
                if (spaces == null || spaces.isEmpty()) {
                    notifyNotFound();
                    return;
                }
                ContactInfo space = spaces.get(0);
                runOnUi(() -> {
                    if (observer != null) {
                        observer.onGetSpace(space);
                    }
                });
                avatarLoader.getRepositoryService().listObjects(Group.SCHEMA, object -> isInSpace(object.getAttributes()),
                        (contactsResult, contacts) -> setSubjects(contacts == null ? new ArrayList<>() : new ArrayList<>(contacts)));
            });
        } else {
            avatarLoader.getContacts((result, contacts) -> avatarLoader.getRepositoryService().listObjects(Group2.SCHEMA, null, (groupsResult, groups) -> {
                List<Contact> subjects = new ArrayList<>();
                if (contacts != null) {
                    subjects.addAll(contacts);
                }
                if (groups != null) {
                    subjects.addAll(groups);
                }
                setSubjects(subjects);
            }));
        }
    }

    @Override
    public void dispose() {

        observer = null;

        super.dispose();
    }

    //
    // Private
    //

    private boolean isInSpace(@NonNull List<AttributeNameValue> attributes) {

        for (AttributeNameValue attribute : attributes) {
            if ("contactInfoId".equals(attribute.name)) {
                return attribute.value.equals(spaceId);
            }
        }
        return false;
    }

    private void setSubjects(@NonNull List<Contact> subjects) {

        this.subjects = subjects;
        loading = false;
        finish();
        scan();
    }

    /**
     * Counts the descriptors of the filters on the services' thread and reports EXPORT_WAIT.
     */
    private void scan() {

        final List<Contact> subjects = this.subjects;
        if (subjects == null) {
            return;
        }

        avatarLoader.execute(() -> {
            ExportStatistics statistics = new ExportStatistics();
            for (Contact subject : subjects) {
                for (Descriptor descriptor : getDescriptors(subject)) {
                    count(statistics, descriptor);
                }
            }
            notifyProgress(ExportState.EXPORT_WAIT, statistics);
        });
    }

    /**
     * The descriptors of the subject's conversation that pass the filters, newest first.
     */
    @NonNull
    private List<Descriptor> getDescriptors(@NonNull Contact subject) {

        ConversationService conversationService = avatarLoader.getConversationService();
        ConversationService.Conversation conversation = subject instanceof Group2 ? conversationService.getGroupConversation(subject)
                : conversationService.getConversation(subject);
        if (conversation == null) {
            return new ArrayList<>();
        }
        long beforeTimestamp = dateFilter == Long.MAX_VALUE ? dateFilter : dateFilter + 1;
        List<Descriptor> descriptors = conversationService.getDescriptors(conversation, typeFilter, ConversationService.DescriptorFilter.ALL,
                beforeTimestamp, Integer.MAX_VALUE);
        return descriptors == null ? new ArrayList<>() : descriptors;
    }

    private static void count(@NonNull ExportStatistics statistics, @NonNull Descriptor descriptor) {

        long size = descriptor instanceof FileDescriptor ? ((FileDescriptor) descriptor).getLength() : 0;
        switch (descriptor.getType()) {
            case OBJECT_DESCRIPTOR:
                statistics.messageCount++;
                break;
            case IMAGE_DESCRIPTOR:
                statistics.imageCount++;
                statistics.imageSize += size;
                break;
            case VIDEO_DESCRIPTOR:
                statistics.videoCount++;
                statistics.videoSize += size;
                break;
            case NAMED_FILE_DESCRIPTOR:
                statistics.fileCount++;
                statistics.fileSize += size;
                break;
            case AUDIO_DESCRIPTOR:
                statistics.audioCount++;
                statistics.audioSize += size;
                break;
            default:
                break;
        }
    }

    @NonNull
    private static String getText(@NonNull Descriptor descriptor) {

        if (descriptor instanceof ObjectDescriptor) {
            String content = ((ObjectDescriptor) descriptor).getContent();
            return content != null ? content : "";
        }
        if (descriptor instanceof NamedFileDescriptor) {
            return "[" + ((NamedFileDescriptor) descriptor).getName() + "]";
        }
        if (descriptor instanceof FileDescriptor) {
            return "[" + ((FileDescriptor) descriptor).getPath() + "]";
        }
        return "[" + descriptor.getType() + "]";
    }

    private void notifyProgress(@NonNull ExportState exportState, @NonNull ExportStatistics statistics) {

        runOnUi(() -> {
            if (observer != null) {
                observer.onProgress(exportState, statistics);
            }
        });
    }

    private void notifyNotFound() {

        runOnUi(() -> {
            if (observer != null) {
                observer.onNotFound();
            }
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
