package app.export;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.evroren.evroren.ConversationService;
import org.evroren.evroren.DescriptorService.Descriptor;
import org.evroren.evroren.DescriptorService.FileDescriptor;
import org.evroren.evroren.DescriptorService.NamedFileDescriptor;
import org.evroren.evroren.DescriptorService.ObjectDescriptor;

import app.model.Contact;
import app.model.Group;
import app.model.Group2;
import app.model.PeerInfo;
import core.ServiceImpl;
import export.ExportStatistics;

/**
 * The conversations of ExportExecutor's groups and contacts, read on its worker thread. While
 * SCANNING it counts what they hold of the filters' types (every type without a filter) created
 * until the timeout date; while EXPORTING it writes that to the configured file as plain text:
 * a section per conversation, a line per descriptor, oldest first, with its date and author. Each
 * state change reaches the observer with the counts of the pass. ERROR, the export cancelled or
 * failed, is the last state: the writing stops and the file is removed.
 */
public class Exporter {

    private static final String LOG_TAG = "Exporter";

    @NonNull
    private final ServiceImpl service;
    @NonNull
    private final ExportObserver observer;
    /**
     * Every conversation has its section in the file, also one with nothing to export.
     */
    private final boolean fullExport;
    private volatile long timeout;
    @NonNull
    private volatile Descriptor.Type[] filters;
    @NonNull
    private volatile ExportState state = ExportState.EXPORT_READY;
    @Nullable
    private volatile ExportConfig config;
    /**
     * The conversations are in several spaces: a section names the identity I have in it.
     */
    private volatile boolean multipleGroups;
    @NonNull
    private volatile ExportStatistics statistics = new ExportStatistics();

    public Exporter(@NonNull ServiceImpl service, @NonNull ExportObserver observer, long timeout, @NonNull Descriptor.Type[] filters,
                    boolean fullExport) {

        this.service = service;
        this.observer = observer;
        this.timeout = timeout;
        this.filters = filters;
        this.fullExport = fullExport;
    }

    /**
     * A pass starts with new counts; the export pass starts a new file, and ERROR removes it.
     */
    public void setState(@NonNull ExportState state) {

        synchronized (this) {
            if (this.state == ExportState.EXPORT_ERROR) {
                return;
            }
            this.state = state;
        }
        if (state == ExportState.EXPORT_SCANNING || state == ExportState.EXPORT_EXPORTING) {
            statistics = new ExportStatistics();
        }
        ExportConfig config = this.config;
        if ((state == ExportState.EXPORT_EXPORTING || state == ExportState.EXPORT_ERROR) && config != null) {
            config.getFile().delete();
        }
        observer.onExportStateChanged(state, statistics);
    }

    public void setConfig(@Nullable ExportConfig config) {

        this.config = config;
    }

    public void setFilters(@NonNull Descriptor.Type[] filters) {

        this.filters = filters;
    }

    /**
     * Descriptors created after this time are left out.
     */
    public void setTimeout(long timeout) {

        this.timeout = timeout;
    }

    public void setMultipleGroups(boolean multipleGroups) {

        this.multipleGroups = multipleGroups;
    }

    /**
     * The group members' names come from names, mine from my member twincode.
     */
    public void exportGroups(@NonNull List<Group2> groups, @NonNull Map<Contact, Map<UUID, String>> names) {

        for (Group2 group : groups) {
            Map<UUID, String> authors = getAuthors(names, group);
            PeerInfo member = group.getCurrentMember();
            if (member != null && member.getName() != null) {
                authors.put(member.getTwincodeId(), member.getName());
            }
            export(group, service.getConversationService().getGroupConversation(group), authors, member == null ? null : member.getName());
        }
    }

    /**
     * The peer is named as I named the contact, I am named as the contact knows me.
     */
    public void exportContacts(@NonNull List<Group> contacts, @NonNull Map<Contact, Map<UUID, String>> names) {

        for (Group contact : contacts) {
            Map<UUID, String> authors = getAuthors(names, contact);
            if (contact.getTwincodeOutboundId() != null && contact.getIdentityName() != null) {
                authors.put(contact.getTwincodeOutboundId(), contact.getIdentityName());
            }
            if (contact.getPeerTwincodeOutboundId() != null && contact.getName() != null) {
                authors.put(contact.getPeerTwincodeOutboundId(), contact.getName());
            }
            export(contact, service.getConversationService().getConversation(contact), authors, contact.getIdentityName());
        }
    }

    //
    // Private methods
    //

    @NonNull
    private static Map<UUID, String> getAuthors(@NonNull Map<Contact, Map<UUID, String>> names, @NonNull Contact subject) {

        Map<UUID, String> authors = names.get(subject);
        return authors == null ? new HashMap<>() : new HashMap<>(authors);
    }

    private void export(@NonNull Contact subject, @Nullable ConversationService.Conversation conversation, @NonNull Map<UUID, String> authors,
                        @Nullable String identity) {

        ExportState state = this.state;
        if (conversation == null || (state != ExportState.EXPORT_SCANNING && state != ExportState.EXPORT_EXPORTING)) {
            return;
        }
        Descriptor.Type[] types = filters.length == 0 ? Descriptor.Type.values() : filters;
        long beforeTimestamp = timeout == Long.MAX_VALUE ? timeout : timeout + 1;
        List<Descriptor> descriptors = service.getConversationService().getDescriptors(conversation, types, ConversationService.DescriptorFilter.ALL,
                beforeTimestamp, Integer.MAX_VALUE);
        if (descriptors == null) {
            descriptors = new ArrayList<>();
        }
        ExportConfig config = this.config;
        if (state == ExportState.EXPORT_SCANNING || config == null) {
            for (Descriptor descriptor : descriptors) {
                count(descriptor);
            }
            return;
        }
        if (descriptors.isEmpty() && !fullExport) {
            return;
        }

        Collections.reverse(descriptors);
        File file = config.getFile();
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        File directory = file.getParentFile();
        try {
            if (directory != null && !directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("cannot create " + directory);
            }
            try (Writer writer = new FileWriter(file, true)) {
                String name = subject.getName() != null ? subject.getName() : subject.getId().toString();
                writer.write("# " + name + (multipleGroups && identity != null ? " (" + identity + ")" : "") + "\n");
                for (Descriptor descriptor : descriptors) {
                    if (this.state == ExportState.EXPORT_ERROR) {
                        break;
                    }
                    count(descriptor);
                    String author = authors.get(descriptor.getTwincodeOutboundId());
                    writer.write(dateFormat.format(new Date(descriptor.getCreatedTimestamp())) + " "
                            + (author != null ? author : descriptor.getTwincodeOutboundId().toString()) + ": " + getText(descriptor) + "\n");
                }
                writer.write("\n");
            }
        } catch (IOException exception) {
            service.exception(LOG_TAG, "export to " + file, exception);
            setState(ExportState.EXPORT_ERROR);
        }
        // A cancel while writing: what was written goes.
        if (this.state == ExportState.EXPORT_ERROR) {
            file.delete();
        }
    }

    private void count(@NonNull Descriptor descriptor) {

        ExportStatistics statistics = this.statistics;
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
}
