/*
 * Holds one profile's name, description, twincode ids and avatar, and converts them to and from
 * the repository's list of named attributes. The repository builds a Profile through SCHEMA, which
 * passes the id and the stored attributes to the constructor. getAttributes writes the fields back
 * under the same five names and skips null fields, so a field left null reads back as null. The
 * TwincodeOutbound object itself is never written: setTwincodeOutbound copies its id into
 * twincodeOutboundId, and only that id is kept.
 */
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
 * One of my identities: its name, description and the twincode that others see of it.
 */
public class Profile implements RepositoryService.RepositoryObject {

    /**
     * Which contacts see a change of the profile: none, those that use the default, or all.
     * Stored by ordinal: append new constants.
     */
    public enum UpdateMode {
        /**
         * NONE, DEFAULT and ALL are read back from ordinals 0, 1 and 2, so moving a constant would
         * change what existing stored values mean.
         */
        NONE,
        DEFAULT,
        ALL
    }

    /**
     * Pairs the profile type id with the constructor reference, so the repository can rebuild a
     * Profile from an id and its attribute list.
     */
    public static final RepositoryService.Schema<Profile> SCHEMA = RepositoryService.Schema.of(UUID.fromString("a8c5ab1e-4f3a-4b6e-9d2b-6f1e0c3d7a01"), Profile::new);

    @NonNull
    private final UUID id;
    @Nullable
    private String name;
    @Nullable
    private String description;
    @Nullable
    private UUID twincodeOutboundId;
    @Nullable
    private UUID twincodeFactoryId;
    @Nullable
    private Image2 avatarId;
    /**
     * The twincode itself, once the context has it (not stored: the twincode service keeps it).
     */
    @Nullable
    private TwincodeOutbound twincodeOutbound;

    /**
     * Each attribute is matched by exact name and its value is cast. Names not listed here are
     * skipped, a missing name leaves its field null, and a name seen twice keeps the last value. A
     * value of the wrong type fails the cast with ClassCastException.
     */
    Profile(@NonNull UUID id, @NonNull List<AttributeNameValue> attributes) {

        this.id = id;
        for (AttributeNameValue attribute : attributes) {
            switch (attribute.name) {
                case "name":
                    name = (String) attribute.value;
                    break;
                case "description":
                    description = (String) attribute.value;
                    break;
                case "twincodeOutboundId":
                    twincodeOutboundId = (UUID) attribute.value;
                    break;
                case "twincodeFactoryId":
                    twincodeFactoryId = (UUID) attribute.value;
                    break;
                case "avatarId":
                    // The avatar is stored as a bare UUID and wrapped in an Image2 here;
                    // getAttributes unwraps it again with getId.
                    avatarId = new Image2((UUID) attribute.value);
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

        // Null fields are left out rather than stored, so an empty list means every field is null.
        // The order does not matter to the constructor, which matches by name.
        List<AttributeNameValue> attributes = new ArrayList<>();
        if (name != null) {
            attributes.add(new AttributeNameValue("name", name));
        }
        if (description != null) {
            attributes.add(new AttributeNameValue("description", description));
        }
        if (twincodeOutboundId != null) {
            attributes.add(new AttributeNameValue("twincodeOutboundId", twincodeOutboundId));
        }
        if (twincodeFactoryId != null) {
            attributes.add(new AttributeNameValue("twincodeFactoryId", twincodeFactoryId));
        }
        if (avatarId != null) {
            attributes.add(new AttributeNameValue("avatarId", avatarId.getId()));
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
    public String getDescription() {

        return description;
    }

    public void setDescription(@Nullable String description) {

        this.description = description;
    }

    @Nullable
    public UUID getTwincodeOutboundId() {

        return twincodeOutboundId;
    }

    public void setTwincodeOutboundId(@Nullable UUID twincodeOutboundId) {

        this.twincodeOutboundId = twincodeOutboundId;
    }

    @Nullable
    public UUID getTwincodeFactoryId() {

        // Only the constructor assigns this field, from a stored attribute.
        return twincodeFactoryId;
    }

    @Nullable
    public Image2 getAvatarId() {

        return avatarId;
    }

    public void setAvatarId(@Nullable Image2 avatarId) {

        this.avatarId = avatarId;
    }

    @Nullable
    public TwincodeOutbound getTwincodeOutbound() {

        return twincodeOutbound;
    }

    /**
     * The profile's twincode, also kept as its twincodeOutboundId.
     */
    public void setTwincodeOutbound(@NonNull TwincodeOutbound twincodeOutbound) {

        this.twincodeOutbound = twincodeOutbound;
        // Copying the id is what makes the twincode persist, because getAttributes writes only the
        // id and never this object.
        this.twincodeOutboundId = twincodeOutbound.getId();
    }
}
