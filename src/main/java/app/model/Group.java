package app.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.evroren.evroren.BaseService.AttributeNameValue;
import org.evroren.evroren.RepositoryService;

/**
 * A contact: my twincode in the relation (made by a twincode factory), the peer's twincode once
 * the peer has answered, and the profile the relation was made from.
 */
public class Group implements RepositoryService.RepositoryObject {

    public static final RepositoryService.Schema<Group> SCHEMA = new RepositoryService.Schema<Group>() {

        private final UUID id = UUID.fromString("a8c5ab1e-4f3a-4b6e-9d2b-6f1e0c3d7a02");

        @NonNull
        @Override
        public UUID getId() {

            return id;
        }

        @NonNull
        @Override
        public Group createObject(@NonNull UUID id, @NonNull List<AttributeNameValue> attributes) {

            return new Group(id, attributes);
        }
    };

    @NonNull
    private final UUID id;
    @Nullable
    private String name;
    @Nullable
    private UUID profileId;
    @Nullable
    private UUID factoryId;
    @Nullable
    private UUID twincodeOutboundId;
    @Nullable
    private UUID peerTwincodeOutboundId;

    Group(@NonNull UUID id, @NonNull List<AttributeNameValue> attributes) {

        this.id = id;
        for (AttributeNameValue attribute : attributes) {
            switch (attribute.name) {
                case "name":
                    name = (String) attribute.value;
                    break;
                case "profileId":
                    profileId = (UUID) attribute.value;
                    break;
                case "factoryId":
                    factoryId = (UUID) attribute.value;
                    break;
                case "twincodeOutboundId":
                    twincodeOutboundId = (UUID) attribute.value;
                    break;
                case "peerTwincodeOutboundId":
                    peerTwincodeOutboundId = (UUID) attribute.value;
                    break;
            }
        }
    }

    @NonNull
    @Override
    public UUID getId() {

        return id;
    }

    @NonNull
    @Override
    public List<AttributeNameValue> getAttributes() {

        List<AttributeNameValue> attributes = new ArrayList<>();
        if (name != null) {
            attributes.add(new AttributeNameValue("name", name));
        }
        if (profileId != null) {
            attributes.add(new AttributeNameValue("profileId", profileId));
        }
        if (factoryId != null) {
            attributes.add(new AttributeNameValue("factoryId", factoryId));
        }
        if (twincodeOutboundId != null) {
            attributes.add(new AttributeNameValue("twincodeOutboundId", twincodeOutboundId));
        }
        if (peerTwincodeOutboundId != null) {
            attributes.add(new AttributeNameValue("peerTwincodeOutboundId", peerTwincodeOutboundId));
        }
        return attributes;
    }

    @Nullable
    public String getName() {

        return name;
    }

    public void setName(@Nullable String name) {

        this.name = name;
    }

    @Nullable
    public UUID getProfileId() {

        return profileId;
    }

    public void setProfileId(@Nullable UUID profileId) {

        this.profileId = profileId;
    }

    @Nullable
    public UUID getFactoryId() {

        return factoryId;
    }

    public void setFactoryId(@Nullable UUID factoryId) {

        this.factoryId = factoryId;
    }

    @Nullable
    public UUID getTwincodeOutboundId() {

        return twincodeOutboundId;
    }

    public void setTwincodeOutboundId(@Nullable UUID twincodeOutboundId) {

        this.twincodeOutboundId = twincodeOutboundId;
    }

    @Nullable
    public UUID getPeerTwincodeOutboundId() {

        return peerTwincodeOutboundId;
    }

    public void setPeerTwincodeOutboundId(@Nullable UUID peerTwincodeOutboundId) {

        this.peerTwincodeOutboundId = peerTwincodeOutboundId;
    }

    /**
     * The peer has answered the invitation: its twincode is known.
     */
    public boolean hasPeer() {

        return peerTwincodeOutboundId != null;
    }
}
