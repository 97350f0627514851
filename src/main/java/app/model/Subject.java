package app.model;

import androidx.annotation.Nullable;

import org.evroren.evroren.RepositoryService;

/**
 * What a conversation is held with: a contact, a group or a call receiver.
 */
public interface Subject extends RepositoryService.RepositoryObject {

    @Nullable
    String getName();

    default boolean isGroup() {

        return false;
    }
}
