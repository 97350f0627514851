package org.evroren.evroren;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A blob read from the ObjectStore; exists() tells whether the store had it when it was read.
 */
public class ObjectBlob implements PreferenceService.Blob {

    @NonNull
    private final String name;
    private final boolean exists;
    @Nullable
    private byte[] data;

    public ObjectBlob(@NonNull String name, @Nullable byte[] data) {

        this.name = name;
        this.data = data;
        this.exists = data != null;
    }

    @Override
    @NonNull
    public String getName() {

        return name;
    }

    @Override
    @Nullable
    public byte[] getData() {

        return data;
    }

    @Override
    public void setData(@Nullable byte[] data) {

        this.data = data;
    }

    public boolean exists() {

        return exists;
    }
}
