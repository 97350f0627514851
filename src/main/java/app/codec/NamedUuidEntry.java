package app.codec;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.evroren.evroren.BinaryWriter;
import org.evroren.evroren.StreamSource;

import serialization.SerializationException;

class NamedUuidEntry {

    final String name;
    final UUID uuid;

    NamedUuidEntry(@NonNull String name, @Nullable UUID uuid) {

        this.name = name;
        this.uuid = uuid;
    }

    /**
     * Reads a count followed by that many name and UUID pairs. A count of zero returns null rather
     * than an empty array, and a negative count throws SerializationException.
     */
    @Nullable
    static NamedUuidEntry[] readArray(@NonNull StreamSource decoder) {

        int length = decoder.readInt();
        if (length == 0) {

            return null;
        }

        if (length < 0) {

            throw sneakyThrow(new SerializationException());
        }

        List<NamedUuidEntry> entries = new ArrayList<>();

        for (int i = 0; i < length; i++) {

            String name = decoder.readString();
            UUID uuid = decoder.readOptionalUUID();
            entries.add(new NamedUuidEntry(name, uuid));
        }

        return entries.toArray(new NamedUuidEntry[0]);
    }

    @SuppressWarnings("SameParameterValue")
    static void writeArray(@NonNull BinaryWriter encoder, @Nullable NamedUuidEntry[] entries) {

        // A null array is written as count 0, so both null and an empty array read back as null.
        if (entries == null) {

            encoder.writeInt(0);

        } else {

            encoder.writeInt(entries.length);

            for (NamedUuidEntry entry : entries) {

                // A null element aborts with SerializationException after the count and any earlier
                // entries are already written.
                if (entry == null) {

                    throw sneakyThrow(new SerializationException());
                }

                encoder.writeString(entry.name);
                encoder.writeOptionalUUID(entry.uuid);
            }
        }
    }

    // Throws the checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(@NonNull Throwable throwable) throws T {

        throw (T) throwable;
    }
}
