package app.model;

import androidx.annotation.Nullable;

import org.evroren.evroren.RepositoryService;

import p8.Image2;

/**
 * What a conversation is held with: a contact, a group or a call receiver.
 */
public interface Contact extends RepositoryService.RepositoryObject {

    enum Type {
        CONTACT,
        GROUP,
        CALL_RECEIVER
    }

    @Nullable
    String getName();

    /**
     * The avatar shown for it, or null.
     */
    @Nullable
    Image2 getAvatarId();

    default boolean isGroup() {

        return false;
    }

    default Type getType() {

        return isGroup() ? Type.GROUP : Type.CONTACT;
    }
}
