/*
 * Packet carrying a list of index/timestamp pairs after the base BinaryPacketIQ fields. On the
 * wire it is an int count followed by an int and a long per entry, and both directions use that
 * order.
 */
package app.account.migration;

import androidx.annotation.NonNull;

import app.util.BinaryPacketIQ;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.evroren.evroren.StreamSource;
import org.evroren.evroren.BinaryWriter;

import serialization.SerializationException;
import serialization.SerializerContext;

class TimestampList extends BinaryPacketIQ {

    /**
     * One IndexTimestamp per entry, in wire order.
     */
    final List<IndexTimestamp> entries;

    @NonNull
    public static BinaryPacketIQ.BinaryPacketIQSerializer create(@NonNull UUID schemaId, int schemaVersion) {

        return new TimestampListSerializer(schemaId, schemaVersion);
    }

    //
    // Constructor
    //

    TimestampList(@NonNull BinaryPacketIQ.BinaryPacketIQSerializer serializer, @NonNull BinaryPacketIQ object,
                  @NonNull List<IndexTimestamp> entries) {

        super(serializer, object);

        this.entries = entries;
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

    @Override
    protected int estimateSize() {

        // Allows 16 per entry plus a fixed 1024; for example, 100 entries give 100 * 16 + 1024 =
        // 2624.
        return entries.size() * 16 + 1024;
    }

    static class TimestampListSerializer extends BinaryPacketIQ.BinaryPacketIQSerializer {

        TimestampListSerializer(@NonNull UUID schemaId, int schemaVersion) {

            super(schemaId, schemaVersion, TimestampList.class);
        }

        @Override
        @NonNull
        public Object deserialize(@NonNull SerializerContext context,
                                  @NonNull StreamSource binaryDecoder) throws SerializationException {

            BinaryPacketIQ object = (BinaryPacketIQ) super.deserialize(context, binaryDecoder);

            final List<IndexTimestamp> items = new ArrayList<>();
            // The count prefix drives the loop. A count of zero or less yields an empty list.
            int size = binaryDecoder.readInt();
            while (size-- > 0) {
                int index = binaryDecoder.readInt();
                long timestamp = binaryDecoder.readLong();
                IndexTimestamp item = new IndexTimestamp(index, timestamp);
                items.add(item);
            }

            return new TimestampList(this, object, items);
        }

        @Override
        public void serialize(@NonNull SerializerContext context, @NonNull BinaryWriter binaryEncoder, @NonNull Object object) {

            super.serialize(context, binaryEncoder, object);

            TimestampList list = (TimestampList) object;
            // Count first, then each pair as int then long, matching deserialize.
            binaryEncoder.writeInt(list.entries.size());
            for (IndexTimestamp item : list.entries) {
                binaryEncoder.writeInt(item.index);
                binaryEncoder.writeLong(item.timestamp);
            }
        }
    }
}
