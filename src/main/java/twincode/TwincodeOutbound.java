package twincode;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.UUID;

import org.evroren.evroren.BaseService.AttributeNameValue;
import org.evroren.evroren.RepositoryService;

import p8.Image2;

/**
 * A twincode as published on the server: its id and attributes (name, avatar, public key...).
 * hasPrivateKey tells whether this device holds the matching private key.
 */
public class TwincodeOutbound implements RepositoryService.RepositoryObject {

    /**
     * Attribute that holds the Base64 public key of the twincode.
     */
    public static final String PUBLIC_KEY = "publicKey";
    public static final String NAME = "name";
    public static final String AVATAR_ID = "avatarId";

    @NonNull
    private final UUID id;
    @NonNull
    private final List<AttributeNameValue> attributes;
    private final boolean privateKey;

    public TwincodeOutbound(@NonNull UUID id, @NonNull List<AttributeNameValue> attributes, boolean privateKey) {

        this.id = id;
        this.attributes = attributes;
        this.privateKey = privateKey;
    }

    @NonNull
    public UUID getId() {

        return id;
    }

    @NonNull
    public List<AttributeNameValue> getAttributes() {

        return attributes;
    }

    @Nullable
    public Object getAttribute(@NonNull String name) {

        for (AttributeNameValue attribute : attributes) {
            if (attribute.name.equals(name)) {
                return attribute.value;
            }
        }
        return null;
    }

    @Nullable
    public String getName() {

        Object name = getAttribute(NAME);
        return name == null ? null : name.toString();
    }

    /**
     * The avatar image, when the twincode has one.
     */
    @Nullable
    public Image2 getAvatarId() {

        Object avatarId = getAttribute(AVATAR_ID);
        return avatarId instanceof UUID ? new Image2((UUID) avatarId) : null;
    }

    public boolean hasPublicKey() {

        return getAttribute(PUBLIC_KEY) != null;
    }

    public boolean hasPrivateKey() {

        return privateKey;
    }

    @NonNull
    @Override
    public String toString() {

        return id.toString();
    }
}
