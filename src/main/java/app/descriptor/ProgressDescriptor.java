/*
 * Defines a packet reporting a timestamp and a progress status, together with its serializer.
 * After the base packet fields, the serializer writes the timestamp as a long and the status as an
 * enum number, and reading follows the same order.
 */
package app.descriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

import app.util.BinaryPacketIQ;

import org.evroren.evroren.BinaryWriter;
import org.evroren.evroren.StreamSource;

import serialization.SerializationException;
import serialization.SerializerContext;

class ProgressDescriptor extends BinaryPacketIQ {
    /**
     * Timestamp written and read as a plain long, with no unit applied in this code.
     */
    final long mTimestamp;
    final @NonNull
    ProgressStatus mStatus;

    //
    // Constructors
    //

    ProgressDescriptor(@NonNull BinaryPacketIQSerializer serializer, @Nullable BinaryPacketIQ replyTo, long timestamp, @NonNull ProgressStatus status) {
        super(serializer, replyTo);

        mTimestamp = timestamp;
        mStatus = status;
    }

    @NonNull
    public static BinaryPacketIQSerializer createSerializer(@NonNull UUID schemaId, int schemaVersion) {

        return new ProgressDescriptorSerializer(schemaId, schemaVersion);
    }

    //
    // Override Methods
    //

    @Override
    protected void appendTo(@NonNull StringBuilder stringBuilder) {

        // Nothing to dump.
    }

    @NonNull
    @Override
    public String toString() {

        return "";
    }

    //
    // Inner Class
    //

    static class ProgressDescriptorSerializer extends BinaryPacketIQSerializer {

        ProgressDescriptorSerializer(@NonNull UUID schemaId, int schemaVersion) {

            super(schemaId, schemaVersion, ProgressDescriptor.class);
        }

        @NonNull
        @Override
        public Object deserialize(@NonNull SerializerContext context, @NonNull StreamSource binaryDecoder) throws SerializationException {

            final BinaryPacketIQ baseDescriptor = (BinaryPacketIQ) super.deserialize(context, binaryDecoder);
            final long timestamp = binaryDecoder.readLong();

            // status starts as INCOMPLETE, so number 0 needs no assignment. Numbers outside 0 to 2
            // throw SerializationException.
            ProgressStatus status = ProgressStatus.INCOMPLETE;
            switch (binaryDecoder.readEnum()) {
                case 0:
                    break;

                case 1:
                    status = ProgressStatus.COMPLETE;
                    break;

                case 2:
                    status = ProgressStatus.ERROR;
                    break;

                default:
                    throw new SerializationException();
            }
            return new ProgressDescriptor(this, baseDescriptor, timestamp, status);
        }

        @Override
        public void serialize(@NonNull SerializerContext context, @NonNull BinaryWriter binaryEncoder, @NonNull Object object) {

            super.serialize(context, binaryEncoder, object);

            final ProgressDescriptor progressDescriptor = (ProgressDescriptor) object;
            binaryEncoder.writeLong(progressDescriptor.mTimestamp);
            // These cases, not the order of the enum declaration, set the status numbers, and they
            // must match the deserialize switch.
            switch (progressDescriptor.mStatus) {
                case INCOMPLETE:
                    binaryEncoder.writeEnum(0);
                    break;
                case COMPLETE:
                    binaryEncoder.writeEnum(1);
                    break;

                case ERROR:
                    binaryEncoder.writeEnum(2);
                    break;
            }
        }
    }

    /**
     * The serializer switches choose the wire numbers, so reordering these constants does not
     * change the encoding, but a new constant needs a case in both switches.
     */
    public enum ProgressStatus {
        INCOMPLETE, COMPLETE, ERROR
    }
}
