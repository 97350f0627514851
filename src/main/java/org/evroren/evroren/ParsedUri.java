package org.evroren.evroren;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

/**
 * A link to a twincode, as shown in a QR code: "evroren:" then the kind, '/' and the twincode id
 * ("evroren:invitation/<id>" invites to a contact, "evroren:authenticate/<id>" authenticates a
 * relation).
 */
public final class ParsedUri {

    public enum Kind {
        Invitation,
        Authenticate,
        AccountMigration
    }

    private static final String SCHEME = "evroren:";

    @NonNull
    private final Kind kind;
    @NonNull
    private final UUID twincodeId;

    public ParsedUri(@NonNull Kind kind, @NonNull UUID twincodeId) {

        this.kind = kind;
        this.twincodeId = twincodeId;
    }

    /**
     * @return the link written in text, or null when text is none.
     */
    @Nullable
    public static ParsedUri parse(@Nullable String text) {

        if (text == null || !text.startsWith(SCHEME)) {
            return null;
        }
        int index = text.indexOf('/', SCHEME.length());
        if (index < 0) {
            return null;
        }
        String kind = text.substring(SCHEME.length(), index);
        try {
            UUID twincodeId = UUID.fromString(text.substring(index + 1));
            for (Kind item : Kind.values()) {
                if (item.name().equalsIgnoreCase(kind)) {
                    return new ParsedUri(item, twincodeId);
                }
            }
        } catch (IllegalArgumentException exception) {
            return null;
        }
        return null;
    }

    @NonNull
    public Kind getKind() {

        return kind;
    }

    @NonNull
    public UUID getTwincodeId() {

        return twincodeId;
    }

    @NonNull
    @Override
    public String toString() {

        return SCHEME + kind.name().toLowerCase(java.util.Locale.ROOT) + "/" + twincodeId;
    }
}
