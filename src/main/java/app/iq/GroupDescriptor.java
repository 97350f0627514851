/*
 * Stores what a group says about itself as values fixed at construction: its descriptor ref, a
 * twincode id, the group id, its name, an optional identity name, and three longs for members,
 * permissions and public key. The constructor checks nothing and keeps each argument as given; the
 * getters return them unchanged. Unlike the descriptor classes here, it has no serializer and does
 * not extend DescriptorImpl.
 */
package app.iq;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

import org.evroren.evroren.DescriptorService.DescriptorRef;

/**
 * What a group tells about itself: its name, the identity of the member that speaks for it, its
 * members, its permissions and its public key.
 */
public class GroupDescriptor {

    @NonNull
    private final DescriptorRef descriptorRef;
    @NonNull
    private final UUID twincodeOutboundId;
    @NonNull
    private final UUID groupId;
    @NonNull
    private final String name;
    /**
     * The only field allowed to be null; getIdentityName may therefore return null.
     */
    @Nullable
    private final String identityName;
    /**
     * These three longs are stored as given; nothing here reads their bits or checks their range.
     */
    private final long members;
    private final long permissions;
    private final long publicKey;

    public GroupDescriptor(@NonNull DescriptorRef descriptorRef, @NonNull UUID twincodeOutboundId, @NonNull UUID groupId, @NonNull String name,
                           @Nullable String identityName, long members, long permissions, long publicKey) {

        this.descriptorRef = descriptorRef;
        this.twincodeOutboundId = twincodeOutboundId;
        this.groupId = groupId;
        this.name = name;
        this.identityName = identityName;
        this.members = members;
        this.permissions = permissions;
        this.publicKey = publicKey;
    }

    /**
     * Most getters are package-private; only getGroupId and getPermissions are public.
     */
    @NonNull
    DescriptorRef getDescriptorRef() {

        return descriptorRef;
    }

    @NonNull
    UUID getTwincodeOutboundId() {

        return twincodeOutboundId;
    }

    /**
     * The group's id on this device.
     */
    @NonNull
    public UUID getGroupId() {

        return groupId;
    }

    @NonNull
    String getName() {

        return name;
    }

    @Nullable
    String getIdentityName() {

        return identityName;
    }

    long getMembers() {

        return members;
    }

    public long getPermissions() {

        return permissions;
    }

    long getPublicKey() {

        return publicKey;
    }
}
