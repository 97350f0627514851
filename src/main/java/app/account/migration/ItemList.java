/*
 * Packet carrying a list of ItemInfo entries after the base BinaryPacketIQ fields. The serializer
 * writes an int count followed by each item's name, index, size and timestamp, and the
 * deserializer rebuilds the list in that order. estimateSize gives a buffer hint that grows with
 * the item count.
 */
package app.account.migration;

import androidx.annotation.NonNull;

import app.util.ItemInfo;
import app.util.BinaryPacketIQ;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.evroren.evroren.StreamSource;
import org.evroren.evroren.BinaryWriter;

import serialization.SerializationException;
import serialization.SerializerContext;

class ItemList extends BinaryPacketIQ {

    /**
     * Sent as it stands. The deserializer always produces an ArrayList, which may be empty.
     */
    final List<ItemInfo> items;

    @NonNull
    public static BinaryPacketIQ.BinaryPacketIQSerializer create(@NonNull UUID schemaId, int schemaVersion) {

        return new ItemListSerializer(schemaId, schemaVersion);
    }

    //
    // Constructor
    //

    ItemList(@NonNull BinaryPacketIQ.BinaryPacketIQSerializer serializer, long requestId,
             @NonNull List<ItemInfo> items) {

        super(serializer, requestId);

        this.items = items;
    }

    private ItemList(@NonNull BinaryPacketIQ.BinaryPacketIQSerializer serializer, @NonNull BinaryPacketIQ object,
                     @NonNull List<ItemInfo> items) {

        super(serializer, object);

        this.items = items;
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

        // Allows 256 per item plus a fixed 1024; for example, 10 items give 10 * 256 + 1024 =
        // 3584.
        return items.size() * 256 + 1024;
    }

    static class ItemListSerializer extends BinaryPacketIQ.BinaryPacketIQSerializer {

        ItemListSerializer(@NonNull UUID schemaId, int schemaVersion) {

            super(schemaId, schemaVersion, ItemList.class);
        }

        @Override
        @NonNull
        public Object deserialize(@NonNull SerializerContext context,
                                  @NonNull StreamSource binaryDecoder) throws SerializationException {

            BinaryPacketIQ object = (BinaryPacketIQ) super.deserialize(context, binaryDecoder);

            final List<ItemInfo> items = new ArrayList<>();
            // The count prefix drives the loop. A count of zero or less yields an empty list.
            int size = binaryDecoder.readInt();
            while (size-- > 0) {
                // Wire order is title, index, length, timestamp, while the ItemInfo constructor
                // takes index first. Changing either side means keeping serialize in step.
                String title = binaryDecoder.readString();
                int index = binaryDecoder.readInt();
                long length = binaryDecoder.readLong();
                long timestamp = binaryDecoder.readLong();
                ItemInfo item = new ItemInfo(index, title, length, timestamp);
                items.add(item);
            }

            return new ItemList(this, object, items);
        }

        @Override
        public void serialize(@NonNull SerializerContext context, @NonNull BinaryWriter binaryEncoder, @NonNull Object object) {

            super.serialize(context, binaryEncoder, object);

            ItemList item = (ItemList) object;
            // Writes the count first so the reader knows how many items follow.
            binaryEncoder.writeInt(item.items.size());
            for (ItemInfo info : item.items) {
                binaryEncoder.writeString(info.getName());
                binaryEncoder.writeInt(info.getIndex());
                binaryEncoder.writeLong(info.getSize());
                binaryEncoder.writeLong(info.getTimestamp());
            }
        }
    }
}
