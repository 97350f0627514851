/*
 * Holds a call receiver as a repository object. The package-private constructor, reached through
 * SCHEMA, rebuilds the fields from a list of named attributes, and getAttributes writes them back
 * under the same names, leaving out null fields. The setters change fields in memory only.
 * setTwincodeFactory and setSpace keep only the ids of the objects they are given, while
 * setTwincodeOutbound also copies the identity and the capabilities. Capabilities and the transfer
 * flag are always written; every other attribute is optional.
 */
package model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.evroren.evroren.BaseService.AttributeNameValue;
import org.evroren.evroren.RepositoryService;

import app.model.CallCapabilities;
import app.model.Contact;
import app.model.ContactInfo;
import p8.Image2;
import twincode.TwincodeFactory;
import twincode.TwincodeOutbound;

/**
 * A call receiver: a link others can call. It has its own name, description and avatar, the
 * identity (name, description, avatar) shown to the callers, and what the callers may do.
 */
public class CallReceiver implements Contact {

    /**
     * Gives the repository service a fixed UUID for this kind of object, with CallReceiver::new as
     * the way to rebuild one from its id and attributes.
     */
    public static final RepositoryService.Schema<CallReceiver> SCHEMA = RepositoryService.Schema.of(UUID.fromString("a8c5ab1e-4f3a-4b6e-9d2b-6f1e0c3d7a05"), CallReceiver::new);

    @NonNull
    private final UUID id;
    @Nullable
    private String name;
    @Nullable
    private String description;
    @Nullable
    private Image2 avatarId;
    @Nullable
    private String identityName;
    @Nullable
    private String identityDescription;
    @Nullable
    private Image2 identityAvatarId;
    /**
     * Starts empty, so the capabilities are never null even when no attribute holds them.
     */
    @NonNull
    private CallCapabilities capabilities = new CallCapabilities();
    /**
     * Stays false unless a "transfer" attribute sets it.
     */
    private boolean transfer;
    /**
     * The factory made for the call receiver, its twincode that callers reach and the space it is in.
     */
    @Nullable
    private UUID factoryId;
    @Nullable
    private UUID twincodeOutboundId;
    @Nullable
    private UUID contactInfoId;

    /**
     * Unknown attribute names are skipped, and a name seen twice keeps its last value. Each value
     * is cast to the type getAttributes writes: a value of another type throws ClassCastException,
     * and a null "transfer" value throws NullPointerException on unboxing.
     */
    CallReceiver(@NonNull UUID id, @NonNull List<AttributeNameValue> attributes) {

        this.id = id;
        for (AttributeNameValue attribute : attributes) {
            switch (attribute.name) {
                case "name":
                    name = (String) attribute.value;
                    break;
                case "description":
                    description = (String) attribute.value;
                    break;
                case "avatarId":
                    // Saved as a bare UUID and wrapped here; getAttributes unwraps it again with
                    // getId.
                    avatarId = new Image2((UUID) attribute.value);
                    break;
                case "identityName":
                    identityName = (String) attribute.value;
                    break;
                case "identityDescription":
                    identityDescription = (String) attribute.value;
                    break;
                case "identityAvatarId":
                    identityAvatarId = new Image2((UUID) attribute.value);
                    break;
                case CallCapabilities.ATTRIBUTE:
                    // getAttributes saves this value as capabilities.toString(), and it is parsed
                    // back here from that text.
                    capabilities = new CallCapabilities((String) attribute.value);
                    break;
                case "transfer":
                    transfer = (Boolean) attribute.value;
                    break;
                case "factoryId":
                    factoryId = (UUID) attribute.value;
                    break;
                case "twincodeOutboundId":
                    twincodeOutboundId = (UUID) attribute.value;
                    break;
                case "contactInfoId":
                    contactInfoId = (UUID) attribute.value;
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

        // Entries follow the field order. A null field is left out, so loading the list back
        // leaves that field null.
        List<AttributeNameValue> attributes = new ArrayList<>();
        if (name != null) {
            attributes.add(new AttributeNameValue("name", name));
        }
        if (description != null) {
            attributes.add(new AttributeNameValue("description", description));
        }
        if (avatarId != null) {
            attributes.add(new AttributeNameValue("avatarId", avatarId.getId()));
        }
        if (identityName != null) {
            attributes.add(new AttributeNameValue("identityName", identityName));
        }
        if (identityDescription != null) {
            attributes.add(new AttributeNameValue("identityDescription", identityDescription));
        }
        if (identityAvatarId != null) {
            attributes.add(new AttributeNameValue("identityAvatarId", identityAvatarId.getId()));
        }
        // Written even at their defaults, so they are always present.
        attributes.add(new AttributeNameValue(CallCapabilities.ATTRIBUTE, capabilities.toString()));
        attributes.add(new AttributeNameValue("transfer", transfer));
        if (factoryId != null) {
            attributes.add(new AttributeNameValue("factoryId", factoryId));
        }
        if (twincodeOutboundId != null) {
            attributes.add(new AttributeNameValue("twincodeOutboundId", twincodeOutboundId));
        }
        if (contactInfoId != null) {
            attributes.add(new AttributeNameValue("contactInfoId", contactInfoId));
        }
        return attributes;
    }

    @Nullable
    public String getName() {

        return name;
    }

    @Override
    public Type getType() {

        return Type.CALL_RECEIVER;
    }

    public void setName(@Nullable String name) {

        this.name = name;
    }

    @Nullable
    public String getDescription() {

        return description;
    }

    public void setDescription(@Nullable String description) {

        this.description = description;
    }

    @Nullable
    public Image2 getAvatarId() {

        return avatarId;
    }

    public void setAvatarId(@Nullable Image2 avatarId) {

        this.avatarId = avatarId;
    }

    @Nullable
    public String getIdentityName() {

        return identityName;
    }

    public void setIdentityName(@Nullable String identityName) {

        this.identityName = identityName;
    }

    @Nullable
    public String getIdentityDescription() {

        return identityDescription;
    }

    public void setIdentityDescription(@Nullable String identityDescription) {

        this.identityDescription = identityDescription;
    }

    @Nullable
    public Image2 getIdentityAvatarId() {

        return identityAvatarId;
    }

    public void setIdentityAvatarId(@Nullable Image2 identityAvatarId) {

        this.identityAvatarId = identityAvatarId;
    }

    @NonNull
    public CallCapabilities getCapabilities() {

        return capabilities;
    }

    public void setCapabilities(@NonNull CallCapabilities capabilities) {

        this.capabilities = capabilities;
    }

    /**
     * A call receiver made to hand a call over to another device.
     */
    public boolean isTransfer() {

        return transfer;
    }

    public void setTransfer(boolean transfer) {

        this.transfer = transfer;
    }

    /**
     * The factory made for the call receiver.
     */
    public void setTwincodeFactory(@NonNull TwincodeFactory factory) {

        // Only the factory's id is kept.
        this.factoryId = factory.getId();
    }

    @Nullable
    public UUID getFactoryId() {

        return factoryId;
    }

    /**
     * The twincode callers reach, with the identity it shows them and what it lets them do.
     */
    public void setTwincodeOutbound(@NonNull TwincodeOutbound twincode) {

        // The identity fields are overwritten from the twincode: the name and avatar as it returns
        // them, and the description only when it is a String, otherwise null.
        this.twincodeOutboundId = twincode.getId();
        this.identityName = twincode.getName();
        this.identityAvatarId = twincode.getAvatarId();
        Object description = twincode.getAttribute("description");
        this.identityDescription = description instanceof String ? (String) description : null;
        Object capabilities = twincode.getAttribute(CallCapabilities.ATTRIBUTE);
        // Capabilities are replaced only when the twincode carries them as text, so a twincode
        // without them leaves the current ones in place.
        if (capabilities instanceof String) {
            this.capabilities = new CallCapabilities((String) capabilities);
        }
    }

    @Nullable
    public UUID getTwincodeOutboundId() {

        return twincodeOutboundId;
    }

    /**
     * The space the call receiver is in.
     */
    public void setSpace(@NonNull ContactInfo space) {

        // Only the id is kept, and getAttributes saves it as contactInfoId.
        this.contactInfoId = space.getId();
    }
}
