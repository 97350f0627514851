/*
 * Defines a packet carrying part of an image for a twincode, tagged with the image kind, a
 * sequence number and an offset, together with its serializer. After the base packet fields, the
 * wire layout is the twincode UUID, the kind as an enum number, the sequence number, the offset
 * and the data bytes. serialize and deserialize must keep this order and the same kind numbering.
 */
package app.descriptor;

import androidx.annotation.NonNull;

import java.util.UUID;

import app.util.BinaryPacketIQ;

import org.evroren.evroren.BinaryWriter;
import org.evroren.evroren.ImageService;
import org.evroren.evroren.StreamSource;

import serialization.SerializationException;
import serialization.SerializerContext;

class ImageDescriptor extends BinaryPacketIQ {
    final ImageService.Kind kind;
    final long offset;
    /**
     * Index in content where the bytes to send begin. This is separate from offset, which is only
     * carried in the packet.
     */
    final int start;
    final long sequenceNumber;
    /**
     * Count of content bytes written, starting at start.
     */
    final int size;
    final byte[] content;
    final UUID twincodeId;

    //
    // Constructors
    //

    ImageDescriptor(@NonNull BinaryPacketIQSerializer serializer, long descriptorId, @NonNull UUID twincodeId, @NonNull ImageService.Kind kind, @NonNull byte[] content, int start,
                    long offset, int size, long sequenceNumber) {
        super(serializer, descriptorId);

        this.twincodeId = twincodeId;
        this.kind = kind;
        this.offset = offset;
        this.start = start;
        this.sequenceNumber = sequenceNumber;
        this.size = size;
        this.content = content;
    }

    @NonNull
    public static BinaryPacketIQSerializer createSerializer(@NonNull UUID schemaId, int schemaVersion) {

        return new ImageDescriptorSerializer(schemaId, schemaVersion);
    }

    //
    // Override Methods
    //

    @Override
    protected int estimateSize() {

        // Estimates 1024 bytes plus the content slice, so size 2000 gives 3024.
        return 1024 + this.size;
    }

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

    static class ImageDescriptorSerializer extends BinaryPacketIQSerializer {

        ImageDescriptorSerializer(@NonNull UUID schemaId, int schemaVersion) {

            super(schemaId, schemaVersion, ImageDescriptor.class);
        }

        @NonNull
        @Override
        public Object deserialize(@NonNull SerializerContext context, @NonNull StreamSource binaryDecoder) throws SerializationException {

            final BinaryPacketIQ baseDescriptor = (BinaryPacketIQ) super.deserialize(context, binaryDecoder);
            final UUID twincodeId = binaryDecoder.readUUID();
            final ImageService.Kind kind;
            // Numbers 0, 1 and 2 map to NORMAL, THUMBNAIL and LARGE. Any other number makes the
            // whole packet fail with SerializationException.
            switch (binaryDecoder.readEnum()) {
                case 0:
                    kind = ImageService.Kind.NORMAL;
                    break;

                case 1:
                    kind = ImageService.Kind.THUMBNAIL;
                    break;

                case 2:
                    kind = ImageService.Kind.LARGE;
                    break;

                default:
                    throw new SerializationException("Invalid image kind");
            }

            final long sequenceNumber = binaryDecoder.readLong();
            final long offset = binaryDecoder.readLong();
            final byte[] buffer = binaryDecoder.readData(null).array();

            // The decoded bytes form their own array, so start is 0 and size is its length. From
            // the base packet only the request id is kept.
            return new ImageDescriptor(this, baseDescriptor.getRequestId(), twincodeId, kind, buffer, 0, offset,
                    buffer.length, sequenceNumber);
        }

        @Override
        public void serialize(@NonNull SerializerContext context, @NonNull BinaryWriter binaryEncoder, @NonNull Object object) {

            super.serialize(context, binaryEncoder, object);

            final ImageDescriptor imageDescriptor = (ImageDescriptor) object;
            binaryEncoder.writeUUID(imageDescriptor.twincodeId);

            // A new Kind value needs a case here and in deserialize so that both sides use the
            // same number.
            switch (imageDescriptor.kind) {
                case NORMAL:
                    binaryEncoder.writeEnum(0);
                    break;

                case THUMBNAIL:
                    binaryEncoder.writeEnum(1);
                    break;

                case LARGE:
                    binaryEncoder.writeEnum(2);
                    break;
            }

            binaryEncoder.writeLong(imageDescriptor.sequenceNumber);
            binaryEncoder.writeLong(imageDescriptor.offset);
            binaryEncoder.writeData(imageDescriptor.content, imageDescriptor.start, imageDescriptor.size);
        }
    }
}
