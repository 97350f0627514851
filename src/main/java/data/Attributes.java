package data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.UUID;

import org.evroren.evroren.BaseService.AttributeNameValue;
import org.evroren.evroren.RepositoryService;

import p8.Image2;
import twincode.TwincodeOutbound;

/**
 * Writes and reads the attributes of twincodes, factories and invocations.
 */
public final class Attributes {

    /**
     * Attribute of a pairing invocation: the twincode the sender made for the relation.
     */
    public static final String TWINCODE_ID = "twincodeId";
    public static final String TYPE = "type";

    private Attributes() {
    }

    /**
     * Marks the attributes of a factory whose twincodes make contacts.
     */
    public static void addFactoryAttributes(@NonNull List<AttributeNameValue> attributes) {

        attributes.add(new AttributeNameValue(TYPE, "contact"));
    }

    /**
     * What an invitation's twincode leads to: "contact" or "channel".
     */
    public static void addType(@NonNull List<AttributeNameValue> attributes, @NonNull String type) {

        attributes.add(new AttributeNameValue(TYPE, type));
    }

    /**
     * The group a channel invitation leads to, named by its owner's twincode.
     */
    public static void addChannelId(@NonNull List<AttributeNameValue> attributes, @Nullable UUID groupTwincodeId) {

        if (groupTwincodeId != null) {
            attributes.add(new AttributeNameValue("groupTwincodeId", groupTwincodeId));
        }
    }

    public static void addDescription(@NonNull List<AttributeNameValue> attributes, @NonNull String description) {

        attributes.add(new AttributeNameValue("description", description));
    }

    /**
     * What may be done through the twincode (CallCapabilities' attribute value).
     */
    public static void addCapabilities(@NonNull List<AttributeNameValue> attributes, @NonNull String capabilities) {

        attributes.add(new AttributeNameValue(RepositoryService.CAPABILITIES, capabilities));
    }

    /**
     * An account migration's twincode: the migration's version, and "migrate" when the account
     * holds what may move.
     */
    public static void addCapabilities(@NonNull List<AttributeNameValue> attributes, @NonNull String version, boolean migrate) {

        addCapabilities(attributes, migrate ? version + ";migrate" : version);
    }

    public static void addTwincodeId(@NonNull List<AttributeNameValue> attributes, @NonNull UUID twincodeId) {

        attributes.add(new AttributeNameValue(TWINCODE_ID, twincodeId));
    }

    public static void addName(@NonNull List<AttributeNameValue> attributes, @NonNull String name) {

        attributes.add(new AttributeNameValue(TwincodeOutbound.NAME, name));
    }

    public static void addAvatarId(@NonNull List<AttributeNameValue> attributes, @NonNull Image2 avatarId) {

        attributes.add(new AttributeNameValue(TwincodeOutbound.AVATAR_ID, avatarId.getId()));
    }

    /**
     * What a member tells the group it joined: its conversation of the group, where it stands in
     * it (a sequence id) and the permissions it has there.
     */
    public static void addConversationId(@NonNull List<AttributeNameValue> attributes, @NonNull UUID conversationId) {

        attributes.add(new AttributeNameValue("conversationId", conversationId));
    }

    public static void addSequenceId(@NonNull List<AttributeNameValue> attributes, long sequenceId) {

        attributes.add(new AttributeNameValue("sequenceId", sequenceId));
    }

    public static void addPermissions(@NonNull List<AttributeNameValue> attributes, long permissions) {

        attributes.add(new AttributeNameValue("permissions", permissions));
    }

    /**
     * The TWINCODE_ID attribute, or null.
     */
    @Nullable
    public static UUID getTwincodeId(@Nullable List<AttributeNameValue> attributes) {

        if (attributes != null) {
            for (AttributeNameValue attribute : attributes) {
                if (TWINCODE_ID.equals(attribute.name) && attribute.value instanceof UUID) {
                    return (UUID) attribute.value;
                }
            }
        }
        return null;
    }
}
