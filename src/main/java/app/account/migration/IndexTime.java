/*
 * Packet holding one int index and one long timestamp after the base BinaryPacketIQ fields. Its
 * serializer writes and reads them in that order.
 */
package app.account.migration;

import androidx.annotation.NonNull;

import app.util.BinaryPacketIQ;

import java.util.UUID;

import org.evroren.evroren.StreamSource;
import org.evroren.evroren.BinaryWriter;

import serialization.SerializationException;
import serialization.SerializerContext;

class IndexTime extends BinaryPacketIQ {

    /**
     * Carried unchanged between the two ends; the shown code does not interpret either value.
     */
    final int index;
    final long timestamp;

    @NonNull
    public static BinaryPacketIQ.BinaryPacketIQSerializer create(@NonNull UUID schemaId, int schemaVersion) {

        return new IndexTimeSerializer(schemaId, schemaVersion);
    }

    //
    // Constructor
    //

    IndexTime(@NonNull BinaryPacketIQ.BinaryPacketIQSerializer serializer, @NonNull BinaryPacketIQ object, int index, long timestamp) {

        super(serializer, object);

        this.index = index;
        this.timestamp = timestamp;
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

    static class IndexTimeSerializer extends BinaryPacketIQ.BinaryPacketIQSerializer {

        IndexTimeSerializer(@NonNull UUID schemaId, int schemaVersion) {

            super(schemaId, schemaVersion, IndexTime.class);
        }

        @Override
        @NonNull
        public Object deserialize(@NonNull SerializerContext context,
                                  @NonNull StreamSource binaryDecoder) throws SerializationException {

            BinaryPacketIQ object = (BinaryPacketIQ) super.deserialize(context, binaryDecoder);

            // Read order int then long must match serialize.
            int index = binaryDecoder.readInt();
            long timestamp = binaryDecoder.readLong();

            return new IndexTime(this, object, index, timestamp);
        }

        @Override
        public void serialize(@NonNull SerializerContext context, @NonNull BinaryWriter binaryEncoder, @NonNull Object object) {

            super.serialize(context, binaryEncoder, object);

            IndexTime item = (IndexTime) object;
            binaryEncoder.writeInt(item.index);
            binaryEncoder.writeLong(item.timestamp);
        }
    }
}
