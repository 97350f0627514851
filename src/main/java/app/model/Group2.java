package app.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.evroren.evroren.BaseService.AttributeNameValue;
import org.evroren.evroren.RepositoryService;

import p8.Image2;
import twincode.TwincodeOutbound;

/**
 * A group: my twincode as a member (made by a factory), the factory that invites members, the
 * owner's twincode, and the group's avatar and thumbnail.
 */
public class Group2 implements Contact {

    public static final RepositoryService.Schema<Group2> SCHEMA = RepositoryService.Schema.of(UUID.fromString("a8c5ab1e-4f3a-4b6e-9d2b-6f1e0c3d7a04"), Group2::new);
    /**
     * The capability of a group that moves with an account migration.
     */
    public static final String CAPABILITY_MIGRATE = "migrate";

    @NonNull
    private final UUID id;
    @Nullable
    private String name;
    @Nullable
    private String description;
    @Nullable
    private UUID factoryId;
    @Nullable
    private UUID twincodeId;
    @Nullable
    private UUID twincodeOutboundId;
    @Nullable
    private UUID ownerTwincodeId;
    @Nullable
    private UUID avatarId;
    @Nullable
    private UUID thumbnailId;
    /**
     * What the owner lets the members do (a bit 1 << Permission.ordinal() each), kept by the owner.
     */
    private long memberPermissions;
    /**
     * The twincodes themselves, once known (not stored: the twincode service keeps them).
     */
    @Nullable
    private TwincodeOutbound twincodeOutbound;
    @Nullable
    private TwincodeOutbound ownerTwincode;
    private boolean deleted;

    Group2(@NonNull UUID id, @NonNull List<AttributeNameValue> attributes) {

        this.id = id;
        for (AttributeNameValue attribute : attributes) {
            switch (attribute.name) {
                case "name":
                    name = (String) attribute.value;
                    break;
                case "description":
                    description = (String) attribute.value;
                    break;
                case "factoryId":
                    factoryId = (UUID) attribute.value;
                    break;
                case "twincodeId":
                    twincodeId = (UUID) attribute.value;
                    break;
                case "twincodeOutboundId":
                    twincodeOutboundId = (UUID) attribute.value;
                    break;
                case "ownerTwincodeId":
                    ownerTwincodeId = (UUID) attribute.value;
                    break;
                case "avatarId":
                    avatarId = (UUID) attribute.value;
                    break;
                case "thumbnailId":
                    thumbnailId = (UUID) attribute.value;
                    break;
                case "memberPermissions":
                    memberPermissions = (Long) attribute.value;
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
        if (description != null) {
            attributes.add(new AttributeNameValue("description", description));
        }
        if (factoryId != null) {
            attributes.add(new AttributeNameValue("factoryId", factoryId));
        }
        if (twincodeId != null) {
            attributes.add(new AttributeNameValue("twincodeId", twincodeId));
        }
        if (twincodeOutboundId != null) {
            attributes.add(new AttributeNameValue("twincodeOutboundId", twincodeOutboundId));
        }
        if (ownerTwincodeId != null) {
            attributes.add(new AttributeNameValue("ownerTwincodeId", ownerTwincodeId));
        }
        if (avatarId != null) {
            attributes.add(new AttributeNameValue("avatarId", avatarId));
        }
        if (thumbnailId != null) {
            attributes.add(new AttributeNameValue("thumbnailId", thumbnailId));
        }
        if (memberPermissions != 0) {
            attributes.add(new AttributeNameValue("memberPermissions", memberPermissions));
        }
        return attributes;
    }

    @Override
    public boolean isGroup() {

        return true;
    }

    @Nullable
    @Override
    public String getName() {

        return name;
    }

    public void setName(@Nullable String name) {

        this.name = name;
    }

    /**
     * The description I keep for the group.
     */
    @Nullable
    public String getDescription() {

        return description;
    }

    public void setDescription(@Nullable String description) {

        this.description = description;
    }

    /**
     * The description the owner publishes on its twincode in the group.
     */
    @Nullable
    public String getSubtitle() {

        return ownerTwincode == null ? null : (String) ownerTwincode.getAttribute("description");
    }

    /**
     * The factory of my member twincode.
     */
    @Nullable
    public UUID getFactoryId() {

        return factoryId;
    }

    public void setFactoryId(@Nullable UUID factoryId) {

        this.factoryId = factoryId;
    }

    /**
     * The factory whose twincode invites members to the group.
     */
    @Nullable
    public UUID getTwincodeId() {

        return twincodeId;
    }

    public void setTwincodeId(@Nullable UUID twincodeId) {

        this.twincodeId = twincodeId;
    }

    @Nullable
    public TwincodeOutbound getTwincodeOutbound() {

        return twincodeOutbound;
    }

    /**
     * My member twincode in the group.
     */
    @Nullable
    public UUID getTwincodeOutboundId() {

        return twincodeOutboundId;
    }

    public void setTwincodeOutbound(@NonNull TwincodeOutbound twincodeOutbound) {

        this.twincodeOutbound = twincodeOutbound;
        this.twincodeOutboundId = twincodeOutbound.getId();
    }

    /**
     * I joined the group of the owner's twincode under my twincode.
     */
    public void setMember(@NonNull UUID twincodeOutboundId, @NonNull UUID ownerTwincodeId) {

        this.twincodeOutboundId = twincodeOutboundId;
        this.ownerTwincodeId = ownerTwincodeId;
    }

    public long getMemberPermissions() {

        return memberPermissions;
    }

    public void setMemberPermissions(long memberPermissions) {

        this.memberPermissions = memberPermissions;
    }

    @Nullable
    public UUID getOwnerTwincodeId() {

        return ownerTwincodeId;
    }

    @Nullable
    public TwincodeOutbound getOwnerTwincode() {

        return ownerTwincode;
    }

    public void setOwnerTwincode(@NonNull TwincodeOutbound ownerTwincode) {

        this.ownerTwincode = ownerTwincode;
        this.ownerTwincodeId = ownerTwincode.getId();
    }

    /**
     * The owner as a member of the group; null until its twincode is known.
     */
    @Nullable
    public PeerInfo getOwner() {

        return ownerTwincode == null ? null : new PeerInfo(this, ownerTwincode);
    }

    /**
     * Me as a member of the group; null until my twincode is known.
     */
    @Nullable
    public PeerInfo getCurrentMember() {

        return twincodeOutbound == null ? null : new PeerInfo(this, twincodeOutbound);
    }

    @Nullable
    public UUID getOwnTwincodeId() {

        return twincodeOutboundId;
    }

    /**
     * The group as its owner publishes it (its name and description), once the owner's twincode
     * is known.
     */
    @Nullable
    public TwincodeOutbound getOriginal() {

        return ownerTwincode;
    }

    /**
     * I am in the group and it is not gone.
     */
    public boolean isValid() {

        return isMember();
    }

    /**
     * I made the group: my member twincode is the owner's.
     */
    public boolean isOwner() {

        return twincodeOutboundId != null && twincodeOutboundId.equals(ownerTwincodeId);
    }

    /**
     * I am in the group: I have my member twincode and the group is not gone.
     */
    public boolean isMember() {

        return twincodeOutboundId != null && !deleted;
    }

    /**
     * What the owner lets the members do, read from its twincode; everything until it is known.
     */
    @NonNull
    public CallCapabilities getPermissions() {

        return new CallCapabilities(ownerTwincode == null ? null : (String) ownerTwincode.getAttribute(CallCapabilities.ATTRIBUTE));
    }

    @Nullable
    public Image2 getAvatar() {

        return avatarId == null ? null : new Image2(avatarId);
    }

    @Override
    @Nullable
    public Image2 getAvatarId() {

        return getAvatar();
    }

    public boolean hasAvatar() {

        return avatarId != null;
    }

    public void setAvatar(@Nullable Image2 avatar) {

        this.avatarId = avatar == null ? null : avatar.getId();
    }

    @Nullable
    public Image2 getThumbnail() {

        return thumbnailId == null ? null : new Image2(thumbnailId);
    }

    public void setThumbnail(@Nullable Image2 thumbnail) {

        this.thumbnailId = thumbnail == null ? null : thumbnail.getId();
    }

    public boolean isDeleted() {

        return deleted;
    }

    /**
     * The group is gone from the repository.
     */
    public void delete() {

        deleted = true;
    }
}
