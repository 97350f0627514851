package org.evroren.evroren;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

/**
 * What a descriptor pushed in a conversation will tell of: its kind, the twincode it targets and
 * the text it carries (the twincode's name).
 */
public class ErrorStatus {

    public enum Type {
        Invitation
    }

    @NonNull
    public final Type type;
    @Nullable
    public final UUID targetId;
    @Nullable
    public final String payload;

    public ErrorStatus(@NonNull Type type, @Nullable UUID targetId, @Nullable String payload) {

        this.type = type;
        this.targetId = targetId;
        this.payload = payload;
    }
}
