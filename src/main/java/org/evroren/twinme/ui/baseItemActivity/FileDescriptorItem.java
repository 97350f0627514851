/*
 * Wraps a named file descriptor sent from this device as a FILE row, with an optional reply
 * descriptor. Copy follows the descriptor's flag and forward is always on. Ephemeral state and the
 * path are read from the descriptor on each call. The static getFileIconResId picks a row icon
 * from a path's extension; FileDescriptorViewHolder uses it for rows that are not image, video or
 * audio.
 */
package org.evroren.twinme.ui.baseItemActivity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.evroren.evroren.DescriptorService.Descriptor;
import org.evroren.evroren.DescriptorService.NamedFileDescriptor;

import org.evroren.device.android.twinme.R;

/**
 * File sent from this device; isPeer is always false.
 */
public class FileDescriptorItem extends BaseItem {

    @NonNull
    private final NamedFileDescriptor fileDescriptor;

    //
    // Constructors
    //

    public FileDescriptorItem(@NonNull NamedFileDescriptor fileDescriptor, @Nullable Descriptor replyTo) {

        super(ConversationFileType.FILE, fileDescriptor, replyTo);

        this.fileDescriptor = fileDescriptor;
        setCopyAllowed(fileDescriptor.isCopyAllowed());
        setForwardAllowed(true);
    }

    //
    // Override Methods
    //

    @Override
    public long getTimestamp() { return getCreatedTimestamp(); }

    @Override
    public boolean isEphemeral() {

        return fileDescriptor.isEphemeral();
    }

    @Override
    public boolean isPeer() {

        return false;
    }

    @NonNull
    public NamedFileDescriptor getFileDescriptor() {

        return fileDescriptor;
    }

    @Override
    public String getFilePath() {

        return fileDescriptor.getPath();
    }

    /**
     * The icon of a file of the type its name's extension tells.
     */
    public static int getFileIconResId(@NonNull String path) {

        String name = path.toLowerCase(java.util.Locale.ROOT);
        if (name.endsWith(".pdf")) {
            return R.drawable.conversation_file_pdf_icon;
        }
        // Only the last extension counts: "backup.tar.gz" ends with ".gz" and gets the archive
        // icon, while "notes.pdf.txt" falls through to the generic icon.
        if (name.endsWith(".zip") || name.endsWith(".rar") || name.endsWith(".7z") || name.endsWith(".tar") || name.endsWith(".gz")) {
            return R.drawable.conversation_file_archive_icon;
        }
        // Every other name, including one with no extension or an empty path, gets the generic
        // file icon.
        return R.drawable.notification_file_message_icon;
    }

    @Override
    @NonNull
    public String toString() {

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("FileDescriptorItem\n");
        appendTo(stringBuilder);
        stringBuilder.append(" fileDescriptor: ");
        stringBuilder.append(fileDescriptor);
        stringBuilder.append("\n");

        return stringBuilder.toString();
    }
}
