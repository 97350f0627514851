package app.account.migration;

import androidx.annotation.NonNull;

import app.util.SerializableObject;

import java.util.UUID;

import org.evroren.evroren.BinaryDecoder;
import org.evroren.evroren.BinaryEncoder;

import core.SerializationException;
import core.SerializerContext;

/**
 * Message carrying a single index and timestamp.
 */
class IndexTime extends SerializableObject {

    final int index;
    final long timestamp;

    @NonNull
    public static SerializableObject.Serializer create(@NonNull UUID schemaId, int schemaVersion) {

        return new IndexTimeSerializer(schemaId, schemaVersion);
    }

    //
    // Constructor
    //

    IndexTime(@NonNull SerializableObject.Serializer serializer, @NonNull SerializableObject object, int index, long timestamp) {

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

    static class IndexTimeSerializer extends SerializableObject.Serializer {

        IndexTimeSerializer(@NonNull UUID schemaId, int schemaVersion) {

            super(schemaId, schemaVersion, IndexTime.class);
        }

        @Override
        @NonNull
        public Object deserialize(@NonNull SerializerContext context,
                                  @NonNull BinaryDecoder binaryDecoder) throws SerializationException {

            SerializableObject object = (SerializableObject) super.deserialize(context, binaryDecoder);

            // Read order must stay index then timestamp, matching serialize.
            int index = binaryDecoder.readInt();
            long timestamp = binaryDecoder.readLong();

            return new IndexTime(this, object, index, timestamp);
        }

        @Override
        public void serialize(@NonNull SerializerContext context, @NonNull BinaryEncoder binaryEncoder, @NonNull Object object) {

            super.serialize(context, binaryEncoder, object);

            IndexTime item = (IndexTime) object;
            binaryEncoder.writeInt(item.index);
            binaryEncoder.writeLong(item.timestamp);
        }
    }
}
