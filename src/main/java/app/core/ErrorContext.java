/*
 * Immutable record of where an error happened, built up step by step: forPeer starts with only the
 * peer, and each with-method returns a new copy with one field changed, leaving the receiver as it
 * was. toString renders all three fields for a report line.
 */
package app.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

/**
 * Where an error happened, for its report: the peer connection, and the schema id and version of
 * the message being read.
 */
public final class ErrorContext {

    @NonNull
    private final UUID peerId;
    @Nullable
    private final UUID schemaId;
    private final int schemaVersion;

    private ErrorContext(@NonNull UUID peerId, @Nullable UUID schemaId, int schemaVersion) {

        this.peerId = peerId;
        this.schemaId = schemaId;
        this.schemaVersion = schemaVersion;
    }

    @NonNull
    public static ErrorContext forPeer(@NonNull UUID peerId) {

        // No schema is known yet, so schemaId is null and the version is 0 until the with-methods
        // set them.
        return new ErrorContext(peerId, null, 0);
    }

    @NonNull
    public ErrorContext withSchemaId(@Nullable UUID schemaId) {

        return new ErrorContext(peerId, schemaId, schemaVersion);
    }

    @NonNull
    public ErrorContext withSchemaVersion(int schemaVersion) {

        return new ErrorContext(peerId, schemaId, schemaVersion);
    }

    @NonNull
    @Override
    public String toString() {

        // An unset schema prints as "schema null.0", because the null id is concatenated as text.
        return "peer " + peerId + " schema " + schemaId + "." + schemaVersion;
    }
}
