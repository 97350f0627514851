/*
 * Defines a packet holding a sequence number, an offset, a slice of a byte buffer and an optional
 * trailer, together with its serializer. After the base packet fields, the serializer writes the
 * sequence number, the offset, the slice bytes and the trailer, and deserialize reads them back in
 * that same order.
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

/**
 * Carries one chunk of a file: the bytes mBuffer[mOffset, mOffset + mLength) plus an optional
 * trailer. A conversation sends the file of its descriptor of sequence mSequenceNumber this way.
 */
public class FileDescriptor extends BinaryPacketIQ {
    /**
     * Shared serializer for this packet type, bound to a fixed schema id at version 1.
     */
    public static final BinaryPacketIQSerializer SERIALIZER = createSerializer(UUID.fromString("3b0e7f52-9d41-4a6c-8e27-c5f1a0d9b364"), 1);

    public final byte[] mBuffer;
    public final long mOffset;
    /**
     * Number of bytes taken from mBuffer, starting at mOffset, when serializing.
     */
    final long mLength;
    public final long mSequenceNumber;
    final byte[] mTrailer;

    //
    // Constructors
    //

    public FileDescriptor(@NonNull BinaryPacketIQSerializer serializer, @Nullable BinaryPacketIQ replyTo, @NonNull byte[] buffer,
                   long offset, long length, long sequenceNumber, @Nullable byte[] trailer) {
        super(serializer, replyTo);

        mBuffer = buffer;
        mOffset = offset;
        mLength = length;
        mSequenceNumber = sequenceNumber;
        mTrailer = trailer;
    }

    @NonNull
    public static BinaryPacketIQSerializer createSerializer(@NonNull UUID schemaId, int schemaVersion) {

        return new FileDescriptorSerializer(schemaId, schemaVersion);
    }

    //
    // Override Methods
    //

    @Override
    protected void appendTo(@NonNull StringBuilder stringBuilder) {

        // Nothing to dump.
    }

    @Override
    protected int estimateSize() {

        // Estimates 1024 bytes plus the slice and the trailer. A 4096-byte slice with a 16-byte
        // trailer gives 5136. mLength is cast to int here.
        return (mTrailer != null ? mTrailer.length : 0) + 1024 + (int) mLength;
    }

    @NonNull
    @Override
    public String toString() {

        return "";
    }

    //
    // Inner Class
    //

    static class FileDescriptorSerializer extends BinaryPacketIQSerializer {

        FileDescriptorSerializer(@NonNull UUID schemaId, int schemaVersion) {

            super(schemaId, schemaVersion, FileDescriptor.class);
        }

        @NonNull
        @Override
        public Object deserialize(@NonNull SerializerContext context, @NonNull StreamSource binaryDecoder) throws SerializationException {

            final BinaryPacketIQ baseDescriptor = (BinaryPacketIQ) super.deserialize(context, binaryDecoder);
            final long sequenceNumber = binaryDecoder.readLong();
            final long offset = binaryDecoder.readLong();
            // The whole decoded data array becomes the buffer, and its length becomes mLength.
            final byte[] buffer = binaryDecoder.readData(null).array();
            final byte[] trailer = binaryDecoder.readOptionalBytes(null);

            return new FileDescriptor(this, baseDescriptor, buffer, offset,
                    buffer.length, sequenceNumber, trailer);
        }

        @Override
        public void serialize(@NonNull SerializerContext context, @NonNull BinaryWriter binaryEncoder, @NonNull Object object) {

            super.serialize(context, binaryEncoder, object);

            final FileDescriptor fileDescriptor = (FileDescriptor) object;
            binaryEncoder.writeLong(fileDescriptor.mSequenceNumber);
            binaryEncoder.writeLong(fileDescriptor.mOffset);
            // mOffset is both the value written just above and the start of the slice. It and
            // mLength are cast to int for writeData.
            binaryEncoder.writeData(fileDescriptor.mBuffer, (int) fileDescriptor.mOffset, (int) fileDescriptor.mLength);
            binaryEncoder.writeOptionalBytes(fileDescriptor.mTrailer);
        }
    }
}
