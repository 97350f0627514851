package app.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.evroren.evroren.BaseService.AttributeNameValue;
import org.evroren.evroren.RepositoryService;

import p8.Image2;

/**
 * A space: a name under which contacts and groups are kept apart, with the profile shown in it.
 */
public class ContactInfo implements RepositoryService.RepositoryObject {

    public static final RepositoryService.Schema<ContactInfo> SCHEMA = RepositoryService.Schema.of(UUID.fromString("a8c5ab1e-4f3a-4b6e-9d2b-6f1e0c3d7a03"), ContactInfo::new);
    /**
     * The capability of a space that moves with an account migration.
     */
    public static final String CAPABILITY_MIGRATE = "migrate";

    @NonNull
    private final UUID id;
    @Nullable
    private String name;
    /**
     * The profile shown in the space, once the context has it; its id is stored.
     */
    @Nullable
    private Profile profile;
    @Nullable
    private UUID profileId;

    ContactInfo(@NonNull UUID id, @NonNull List<AttributeNameValue> attributes) {

        this.id = id;
        for (AttributeNameValue attribute : attributes) {
            if ("name".equals(attribute.name)) {
                name = (String) attribute.value;
            } else if ("profileId".equals(attribute.name)) {
                profileId = (UUID) attribute.value;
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
        return attributes;
    }

    @Nullable
    public String getName() {

        return name;
    }

    /**
     * The name shown in the space: its profile's.
     */
    @Nullable
    public String getIdentityName() {

        return profile == null ? null : profile.getName();
    }

    @Nullable
    public String getIdentityDescription() {

        return profile == null ? null : profile.getDescription();
    }

    public void setName(@Nullable String name) {

        this.name = name;
    }

    @Nullable
    public Profile getProfile() {

        return profile;
    }

    @Nullable
    public UUID getProfileId() {

        return profileId;
    }

    public void setProfile(@Nullable Profile profile) {

        this.profile = profile;
        this.profileId = profile == null ? null : profile.getId();
    }

    /**
     * The avatar of the space's profile.
     */
    @Nullable
    public Image2 getAvatarId() {

        return profile == null ? null : profile.getAvatarId();
    }

    /**
     * Always false: a deleted space is removed from the repository, so one read from it is there.
     */
    public boolean isDeleted() {

        return false;
    }

    /**
     * Whether the object is kept in this space: it names the space in its contactInfoId attribute.
     */
    public boolean contains(@NonNull RepositoryService.RepositoryObject object) {

        for (AttributeNameValue attribute : object.getAttributes()) {
            if ("contactInfoId".equals(attribute.name)) {
                return id.equals(attribute.value);
            }
        }
        return false;
    }
}
