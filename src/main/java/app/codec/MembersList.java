/*
 * Holds an owner id, a peer id and a list of members, each member a UUID with an optional name. It
 * encodes them as two UUIDs, a count, and then that many id and name pairs. The nested serializer
 * reads and writes these in the same order after the base header.
 */
package app.codec;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.evroren.evroren.BinaryWriter;
import org.evroren.evroren.StreamSource;

import app.util.BinaryPacketIQ;
import serialization.SerializerContext;
import serialization.SerializationException;

class MembersList extends BinaryPacketIQ {

    final UUID ownerId;
    final UUID peerId;
    /**
     * Always non-null. The constructor copies the given entries into this list, so later changes
     * to the caller's list do not reach it. A null argument leaves the list empty.
     */
    final List<Pair<UUID, String>> members = new ArrayList<>();

    MembersList(@NonNull BinaryPacketIQSerializer serializer, long date, @NonNull UUID ownerId, @NonNull UUID peerId, @Nullable List<Pair<UUID, String>> members) {
        super(serializer, date);

        this.ownerId = ownerId;
        this.peerId = peerId;
        if (members != null) {
            this.members.addAll(members);
        }
    }

    @Override
    protected void appendTo(@NonNull StringBuilder stringBuilder) {
    }

    public static BinaryPacketIQSerializer createSerializer(@NonNull UUID schemaId, int schemaVersion) {

        return new MembersListSerializer(schemaId, schemaVersion);
    }

    @NonNull
    public String toString() {

        return "";
    }

    // MembersList serializer
    private static class MembersListSerializer extends BinaryPacketIQSerializer {

        MembersListSerializer(@NonNull UUID schemaId, int schemaVersion) {

            super(schemaId, schemaVersion, MembersList.class);
        }

        @Override
        public Object deserialize(@NonNull SerializerContext serializerFactory, @NonNull StreamSource decoder) throws SerializationException {

            BinaryPacketIQ record = (BinaryPacketIQ) super.deserialize(serializerFactory, decoder);

            UUID ownerId = decoder.readUUID();
            UUID peerId = decoder.readUUID();

            List<Pair<UUID, String>> members = new ArrayList<>();
            // A count of zero skips the loop and gives an empty list. So does a negative count,
            // because the loop condition fails at once.
            int members_length = decoder.readInt();
            for (int member_idx = 0; member_idx < members_length; member_idx++) {

                UUID memberId = decoder.readUUID();
                // Member names may be null on the wire.
                String memberName = decoder.readOptionalString();

                members.add(new Pair<>(memberId, memberName));
            }

            // The header's request id becomes the date, and the constructor copies the decoded
            // list.
            return new MembersList(this, record.getRequestId(), ownerId, peerId, members);
        }

        @Override
        public void serialize(@NonNull SerializerContext serializerFactory, @NonNull BinaryWriter encoder, @NonNull Object object) {

            super.serialize(serializerFactory, encoder, object);

            MembersList record = (MembersList)object;

            encoder.writeUUID(record.ownerId);
            encoder.writeUUID(record.peerId);

            // The count is written before the entries so the reader knows how many pairs follow.
            // For example, two members give 2, followed by two id and name pairs.
            int members_length = record.members.size();
            encoder.writeInt(members_length);
            for (Pair<UUID, String> m : record.members) {
                encoder.writeUUID(m.first);
                encoder.writeOptionalString(m.second);
            }
        }
    }
}
