/*
 * Stores a generation, the local and peer minimum sequence ids and a reset time in a
 * BinaryPacketIQ, and round-trips them through the nested serializer. createSerializer binds that
 * serializer to a schema id and version, so one layout serves SCHEMA_ID at version 2 here and
 * SequenceSchema's id at version 1. serialize writes the base part, then the generation, minimum,
 * peer minimum and reset time. deserialize reads the id followed by those four values in the same
 * order.
 */
package app.iq;

import androidx.annotation.NonNull;

import serialization.SerializerContext;
import app.util.BinaryPacketIQ;

import java.util.UUID;

import org.evroren.evroren.BinaryWriter;
import org.evroren.evroren.StreamSource;

/**
 * {@link BinaryPacketIQ} holding a generation, the local and peer minimum sequence ids and a reset time.
 */
class SequenceInfo extends BinaryPacketIQ {

    final long minSequenceId;

    final long peerMinSequenceId;

    /**
     * Written as an int, ahead of the three long fields.
     */
    final int generation;

    final long resetTime;

    //
    // Override Object methods
    //

    @Override
    protected void appendTo(@NonNull StringBuilder stringBuilder) {
    }

    /**
     * appendTo adds nothing, so this always returns an empty string.
     */
    @Override
    @NonNull
    public String toString() {
        final StringBuilder stringBuilder = new StringBuilder();

        appendTo(stringBuilder);

        return stringBuilder.toString();
    }

    //
    // Package specific Methods
    //

    @NonNull
    static BinaryPacketIQSerializer createSerializer(@NonNull UUID schemaId, int schemaVersion) {

        // Each call returns a new serializer; the static field below and SequenceSchema each hold
        // their own.
        return new SequenceInfoSerializer(schemaId, schemaVersion);
    }

    /**
     * The peerSequenceId argument is stored as peerMinSequenceId.
     */
    SequenceInfo(@NonNull BinaryPacketIQ.BinaryPacketIQSerializer serializer, long id, int generation, long minSequenceId, long peerSequenceId, long resetTime) {

        super(serializer, id);

        this.generation = generation;
        this.minSequenceId = minSequenceId;
        this.peerMinSequenceId = peerSequenceId;
        this.resetTime = resetTime;
    }

    //
    // Package specific static Attributes
    //

    static final UUID SCHEMA_ID = UUID.fromString("af9e04d2-88c5-4054-8707-ad5f06ce9fc4");

    static final int SCHEMA_VERSION_2 = 2;

    /**
     * Paired with SCHEMA_ID at version 2, while SequenceSchema builds a version 1 serializer over
     * the same layout.
     */
    @NonNull
    static final BinaryPacketIQ.BinaryPacketIQSerializer serializer = SequenceInfo.createSerializer(SCHEMA_ID, SCHEMA_VERSION_2);

    static class SequenceInfoSerializer extends BinaryPacketIQ.BinaryPacketIQSerializer {

        SequenceInfoSerializer(@NonNull UUID schemaId, int schemaVersion) {

            super(schemaId, schemaVersion, SequenceInfo.class);
        }

        @NonNull
        @Override
        public Object deserialize(@NonNull SerializerContext serializationContext, @NonNull StreamSource streamSource) {

            // The id first, then generation, minimum, peer minimum and reset time, mirroring
            // serialize after the base part.
            final long id = streamSource.readLong();
            final int generation = streamSource.readInt();
            final long minSequenceId = streamSource.readLong();
            final long peerSequenceId = streamSource.readLong();
            final long resetTime = streamSource.readLong();

            return new SequenceInfo(this, id, generation, minSequenceId, peerSequenceId, resetTime);
        }

        @Override
        public void serialize(@NonNull SerializerContext serializationContext, @NonNull BinaryWriter binaryWriter, @NonNull Object object) {

            super.serialize(serializationContext, binaryWriter, object);

            final SequenceInfo sequenceInfo = (SequenceInfo) object;
            // The generation precedes the longs; changing this order breaks deserialize, which
            // reads by position.
            binaryWriter.writeInt(sequenceInfo.generation);
            binaryWriter.writeLong(sequenceInfo.minSequenceId);
            binaryWriter.writeLong(sequenceInfo.peerMinSequenceId);
            binaryWriter.writeLong(sequenceInfo.resetTime);
        }
    }
}
