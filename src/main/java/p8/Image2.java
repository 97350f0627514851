/*
 * Identifies an image by its UUID alone: equals and hashCode use only the id, so two instances
 * with the same UUID match as map keys, and toString gives the UUID text.
 */
package p8;

import androidx.annotation.NonNull;

import java.util.UUID;

/**
 * Identifies an image kept by the ImageService.
 */
public final class Image2 {

    @NonNull
    private final UUID id;

    public Image2(@NonNull UUID id) {

        this.id = id;
    }

    @NonNull
    public UUID getId() {

        return id;
    }

    @Override
    public boolean equals(Object object) {

        return object instanceof Image2 && ((Image2) object).id.equals(id);
    }

    @Override
    public int hashCode() {

        return id.hashCode();
    }

    @Override
    @NonNull
    public String toString() {

        return id.toString();
    }
}
