/*
 * Packet that carries seven long migration counters after the fields handled by BinaryPacketIQ.
 * Its serializer writes counter1 to counter7 in order and reads them back in the same order into a
 * MigrationCounters. create returns a serializer tied to one schema id and version.
 */
package app.account.migration;

import androidx.annotation.NonNull;

import app.util.BinaryPacketIQ;

import java.util.UUID;

import org.evroren.evroren.StreamSource;
import org.evroren.evroren.BinaryWriter;

import serialization.SerializationException;
import serialization.SerializerContext;

class CounterStats extends BinaryPacketIQ {

    /**
     * Filled by the deserializer or by the caller of the constructor, and written out field by
     * field by the serializer.
     */
    final MigrationCounters counters;

    /**
     * Each call returns a new serializer bound to schemaId and schemaVersion.
     */
    @NonNull
    public static BinaryPacketIQ.BinaryPacketIQSerializer create(@NonNull UUID schemaId, int schemaVersion) {

        return new CounterStatsSerializer(schemaId, schemaVersion);
    }

    //
    // Constructor
    //

    CounterStats(@NonNull BinaryPacketIQ.BinaryPacketIQSerializer serializer, @NonNull BinaryPacketIQ object,
                 @NonNull MigrationCounters counters) {

        super(serializer, object);

        this.counters = counters;
    }

    //
    // Override Object methods
    //

    @Override
    @NonNull
    public String toString() {

        StringBuilder stringBuilder = new StringBuilder();

        return stringBuilder.toString();
    }

    @Override
    protected void appendTo(@NonNull StringBuilder stringBuilder) {

    }

    static class CounterStatsSerializer extends BinaryPacketIQ.BinaryPacketIQSerializer {

        CounterStatsSerializer(@NonNull UUID schemaId, int schemaVersion) {

            super(schemaId, schemaVersion, CounterStats.class);
        }

        @Override
        @NonNull
        public Object deserialize(@NonNull SerializerContext context,
                                  @NonNull StreamSource binaryDecoder) throws SerializationException {

            // The base fields come first on the wire, so the base class must read them before the
            // counters.
            BinaryPacketIQ object = (BinaryPacketIQ) super.deserialize(context, binaryDecoder);

            // Reads exactly seven longs. The order must match serialize below, or counters would
            // land in the wrong fields.
            long counter1 = binaryDecoder.readLong();
            long counter2 = binaryDecoder.readLong();
            long counter3 = binaryDecoder.readLong();
            long counter4 = binaryDecoder.readLong();
            long counter5 = binaryDecoder.readLong();
            long counter6 = binaryDecoder.readLong();
            long counter7 = binaryDecoder.readLong();
            MigrationCounters counters = new MigrationCounters(counter1, counter2, counter3, counter4,
                    counter5, counter6, counter7);

            return new CounterStats(this, object, counters);
        }

        @Override
        public void serialize(@NonNull SerializerContext context, @NonNull BinaryWriter binaryEncoder, @NonNull Object object) {

            super.serialize(context, binaryEncoder, object);

            CounterStats item = (CounterStats) object;
            // Write order counter1 to counter7 must stay in step with deserialize.
            binaryEncoder.writeLong(item.counters.getCounter1());
            binaryEncoder.writeLong(item.counters.getCounter2());
            binaryEncoder.writeLong(item.counters.getCounter3());
            binaryEncoder.writeLong(item.counters.getCounter4());
            binaryEncoder.writeLong(item.counters.getCounter5());
            binaryEncoder.writeLong(item.counters.getCounter6());
            binaryEncoder.writeLong(item.counters.getCounter7());
        }
    }
}
