package org.evroren.evroren;

import androidx.annotation.Nullable;

import java.util.UUID;

import app.model.Contact;
import twincode.TwincodeOutbound;

/**
 * A notification of the app: its subject (subject id and subject), its type, the descriptor it
 * tells of, the peer who annotated it (user, with its annotation) and whether it was read (acknowledged).
 * Subject id, descriptor, type, subject and user may be null; callers must check them before use.
 */
public interface ServiceContext extends RepositoryService.RepositoryObject {

    @Nullable
    UUID getSubjectId();

    int getAnnotation();

    long getTimestamp();

    @Nullable
    DescriptorService.DescriptorRef getDescriptorRef();

    @Nullable
    DescriptorTypes.DescriptorType getType();

    int getPriority();

    @Nullable
    Contact getSubject();

    @Nullable
    TwincodeOutbound getUser();

    boolean isAcknowledged();
}
