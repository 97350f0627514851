package app.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.evroren.evroren.BaseService.AttributeNameValue;
import org.evroren.evroren.RepositoryService;

import data.Attributes;
import p8.Image2;
import twincode.TwincodeFactory;
import twincode.TwincodeOutbound;

/**
 * A contact: my twincode in the relation (made by a twincode factory), the twincode of the peer's
 * invitation, and the peer's own twincode in the relation once the peer has answered.
 */
public class Group implements Contact {

    /**
     * The schema id of contacts, also the schema of the factories that make their twincodes.
     */
    public static final UUID TYPE = UUID.fromString("a8c5ab1e-4f3a-4b6e-9d2b-6f1e0c3d7a02");

    public static final RepositoryService.Schema<Group> SCHEMA = RepositoryService.Schema.of(TYPE, Group::new);
    /**
     * The capability of a contact that moves with an account migration.
     */
    public static final String CAPABILITY_MIGRATE = "migrate";

    @NonNull
    private final UUID id;
    @Nullable
    private String name;
    @Nullable
    private UUID factoryId;
    @Nullable
    private UUID twincodeOutboundId;
    @Nullable
    private UUID peerTwincodeId;
    @Nullable
    private UUID peerTwincodeOutboundId;
    @Nullable
    private UUID contactInfoId;
    @Nullable
    private UUID peerSubjectId;
    @Nullable
    private UUID peerFactoryId;
    private boolean room;
    @Nullable
    private String description;
    // A room's settings (chat, call, notify and invite mode names, comma-joined) and the contacts
    // invited to it (ids, comma-joined): the room protocol is not in the code, so they stay here.
    @Nullable
    private String roomSettings;
    @Nullable
    private String participants;
    @Nullable
    private UUID avatarId;
    @NonNull
    private TrustLevel trustLevel = TrustLevel.LEVEL_1;
    // My twincode and the peer's one in the relation, when loaded with the contact.
    @Nullable
    private TwincodeOutbound twincodeOutbound;
    @Nullable
    private TwincodeOutbound peerTwincodeOutbound;

    Group(@NonNull UUID id, @NonNull List<AttributeNameValue> attributes) {

        this.id = id;
        for (AttributeNameValue attribute : attributes) {
            switch (attribute.name) {
                case "name":
                    name = (String) attribute.value;
                    break;
                case "factoryId":
                    factoryId = (UUID) attribute.value;
                    break;
                case "twincodeOutboundId":
                    twincodeOutboundId = (UUID) attribute.value;
                    break;
                case "peerTwincodeId":
                    peerTwincodeId = (UUID) attribute.value;
                    break;
                case "peerTwincodeOutboundId":
                    peerTwincodeOutboundId = (UUID) attribute.value;
                    break;
                case "contactInfoId":
                    contactInfoId = (UUID) attribute.value;
                    break;
                case "peerSubjectId":
                    peerSubjectId = (UUID) attribute.value;
                    break;
                case "peerFactoryId":
                    peerFactoryId = (UUID) attribute.value;
                    break;
                case "room":
                    room = (Boolean) attribute.value;
                    break;
                case "description":
                    description = (String) attribute.value;
                    break;
                case "roomSettings":
                    roomSettings = (String) attribute.value;
                    break;
                case "participants":
                    participants = (String) attribute.value;
                    break;
                case "avatarId":
                    avatarId = (UUID) attribute.value;
                    break;
                case "trustLevel":
                    trustLevel = TrustLevel.valueOf((String) attribute.value);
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
        if (factoryId != null) {
            attributes.add(new AttributeNameValue("factoryId", factoryId));
        }
        if (twincodeOutboundId != null) {
            attributes.add(new AttributeNameValue("twincodeOutboundId", twincodeOutboundId));
        }
        if (peerTwincodeId != null) {
            attributes.add(new AttributeNameValue("peerTwincodeId", peerTwincodeId));
        }
        if (peerTwincodeOutboundId != null) {
            attributes.add(new AttributeNameValue("peerTwincodeOutboundId", peerTwincodeOutboundId));
        }
        if (contactInfoId != null) {
            attributes.add(new AttributeNameValue("contactInfoId", contactInfoId));
        }
        if (peerSubjectId != null) {
            attributes.add(new AttributeNameValue("peerSubjectId", peerSubjectId));
        }
        if (peerFactoryId != null) {
            attributes.add(new AttributeNameValue("peerFactoryId", peerFactoryId));
        }
        if (room) {
            attributes.add(new AttributeNameValue("room", true));
        }
        if (description != null) {
            attributes.add(new AttributeNameValue("description", description));
        }
        if (roomSettings != null) {
            attributes.add(new AttributeNameValue("roomSettings", roomSettings));
        }
        if (participants != null) {
            attributes.add(new AttributeNameValue("participants", participants));
        }
        if (avatarId != null) {
            attributes.add(new AttributeNameValue("avatarId", avatarId));
        }
        attributes.add(new AttributeNameValue("trustLevel", trustLevel.name()));
        return attributes;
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
     * The description I gave the contact.
     */
    @Nullable
    public String getDescription() {

        return description;
    }

    @NonNull
    public TrustLevel getTrustLevel() {

        return trustLevel;
    }

    public void setTrustLevel(@NonNull TrustLevel trustLevel) {

        this.trustLevel = trustLevel;
    }

    @Nullable
    public UUID getFactoryId() {

        return factoryId;
    }

    @Nullable
    public UUID getTwincodeOutboundId() {

        return twincodeOutboundId;
    }

    /**
     * The factory that made my twincode in the relation.
     */
    public void setPairing(@NonNull TwincodeFactory pairing) {

        this.factoryId = pairing.getId();
        this.twincodeOutboundId = pairing.getTwincodeOutbound().getId();
        this.twincodeOutbound = pairing.getTwincodeOutbound();
    }

    /**
     * My twincode in the relation, which carries the name and avatar I show the peer.
     */
    @Nullable
    public TwincodeOutbound getTwincode() {

        return twincodeOutbound;
    }

    /**
     * The twincodes of the relation, loaded with the contact: mine, and the peer's once known.
     */
    public void setTwincodes(@Nullable TwincodeOutbound twincodeOutbound, @Nullable TwincodeOutbound peerTwincodeOutbound) {

        this.twincodeOutbound = twincodeOutbound;
        this.peerTwincodeOutbound = peerTwincodeOutbound;
    }

    /**
     * My twincode in the relation; null when the relation is undone.
     */
    public void setTwincodeOutbound(@Nullable TwincodeOutbound twincodeOutbound) {

        this.twincodeOutboundId = twincodeOutbound == null ? null : twincodeOutbound.getId();
        this.twincodeOutbound = twincodeOutbound;
    }

    /**
     * The name I show the peer.
     */
    @Nullable
    public String getIdentityName() {

        return twincodeOutbound == null ? null : twincodeOutbound.getName();
    }

    @Nullable
    public String getPeerDescription() {

        return peerTwincodeOutbound == null ? null : (String) peerTwincodeOutbound.getAttribute("description");
    }

    /**
     * The peer's avatar, or the one a room's admin set here.
     */
    @Nullable
    public Image2 getAvatarId() {

        if (avatarId != null) {
            return new Image2(avatarId);
        }
        return peerTwincodeOutbound == null ? null : peerTwincodeOutbound.getAvatarId();
    }

    public void setAvatarId(@NonNull Image2 avatarId) {

        this.avatarId = avatarId.getId();
    }

    public boolean hasAvatar() {

        return getAvatarId() != null;
    }

    @Nullable
    public String getPublicKey() {

        return peerTwincodeOutbound == null ? null : (String) peerTwincodeOutbound.getAttribute(TwincodeOutbound.PUBLIC_KEY);
    }

    /**
     * What the peer lets me do.
     */
    @NonNull
    public CallCapabilities getCapabilities() {

        return new CallCapabilities(peerTwincodeOutbound == null ? null : (String) peerTwincodeOutbound.getAttribute(CallCapabilities.ATTRIBUTE));
    }

    /**
     * The twincode the peer invited me with.
     */
    @Nullable
    public UUID getPeerTwincodeId() {

        return peerTwincodeId;
    }

    /**
     * The twincode the peer invited me with: an invitation that leads to a channel (its type) makes
     * the contact a room.
     */
    public void setPeerTwincode(@NonNull TwincodeOutbound peerTwincode) {

        this.peerTwincodeId = peerTwincode.getId();
        this.room = "channel".equals(peerTwincode.getAttribute(Attributes.TYPE));
    }

    @Nullable
    public UUID getPeerTwincodeOutboundId() {

        return peerTwincodeOutboundId;
    }

    /**
     * The peer's twincode in the relation; null when the relation is undone.
     */
    public void setPeerTwincodeOutbound(@Nullable TwincodeOutbound peerTwincodeOutbound) {

        this.peerTwincodeOutboundId = peerTwincodeOutbound == null ? null : peerTwincodeOutbound.getId();
        this.peerTwincodeOutbound = peerTwincodeOutbound;
    }

    public void setContactInfo(@Nullable ContactInfo contactInfo) {

        this.contactInfoId = contactInfo == null ? null : contactInfo.getId();
    }

    /**
     * The group and member the contact was made from.
     */
    public void setPeerIds(@NonNull UUID peerSubjectId, @NonNull UUID peerFactoryId) {

        this.peerSubjectId = peerSubjectId;
        this.peerFactoryId = peerFactoryId;
    }

    /**
     * The peer has answered: its twincode in the relation is known.
     */
    public boolean hasPeer() {

        return peerTwincodeOutboundId != null;
    }

    /**
     * The peer is a room: the contact opens the room screen instead of the contact card.
     */
    public boolean isRoom() {

        return room;
    }

    /**
     * The relation was made by a factory: the contact stays, with or without the peer.
     */
    public boolean isActive() {

        return factoryId != null;
    }

    /**
     * A contact has a name and my twincode in the relation, with the factory that made it.
     */
    public boolean isValid() {

        return name != null && factoryId != null && twincodeOutboundId != null;
    }

    public void setDescription(@Nullable String description) {

        this.description = description;
    }

    /**
     * The name the peer gives itself, which the contact takes when I give it none.
     */
    @Nullable
    public String getDefaultName() {

        return peerTwincodeOutbound == null ? null : peerTwincodeOutbound.getName();
    }

    /**
     * The description I show the peer.
     */
    @Nullable
    public String getIdentityDescription() {

        return twincodeOutbound == null ? null : (String) twincodeOutbound.getAttribute("description");
    }

    /**
     * The room's settings with its description as label, or null when none were saved.
     */
    @Nullable
    public ConversationConfig getRoomSettings() {

        if (roomSettings == null) {
            return null;
        }
        String[] modes = roomSettings.split(",");
        return new ConversationConfig(description, ConversationConfig.ChatMode.valueOf(modes[0]), ConversationConfig.CallMode.valueOf(modes[1]),
                ConversationConfig.NotifyMode.valueOf(modes[2]), ConversationConfig.InviteMode.valueOf(modes[3]), null);
    }

    public void setRoomSettings(@NonNull ConversationConfig settings) {

        roomSettings = settings.getChatMode() + "," + settings.getCallMode() + "," + settings.getNotifyMode() + "," + settings.getInviteMode();
    }

    /**
     * The contacts invited to the room.
     */
    @NonNull
    public List<UUID> getParticipants() {

        List<UUID> ids = new ArrayList<>();
        if (participants != null) {
            for (String id : participants.split(",")) {
                ids.add(UUID.fromString(id));
            }
        }
        return ids;
    }

    public void setParticipants(@NonNull List<UUID> ids) {

        participants = ids.isEmpty() ? null : android.text.TextUtils.join(",", ids);
    }
}
