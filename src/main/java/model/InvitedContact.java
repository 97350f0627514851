package model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

import org.evroren.evroren.DescriptorService.DescriptorRef;

import app.model.Group;

/**
 * A contact invited to a group whose invitation is still pending: the contact and the invitation
 * descriptor sent in its conversation.
 */
public class InvitedContact {

    @NonNull
    private final Group contact;
    @NonNull
    private final DescriptorRef descriptorId;

    public InvitedContact(@NonNull Group contact, @NonNull DescriptorRef descriptorId) {

        this.contact = contact;
        this.descriptorId = descriptorId;
    }

    @NonNull
    public Group getContact() {

        return contact;
    }

    @NonNull
    public UUID getId() {

        return contact.getId();
    }

    @Nullable
    public String getName() {

        return contact.getName();
    }

    /**
     * The invitation descriptor, which withdrawing the invitation removes.
     */
    @NonNull
    public DescriptorRef getDescriptorId() {

        return descriptorId;
    }
}
