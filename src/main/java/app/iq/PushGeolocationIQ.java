/*
 * Sends a GeolocationImpl inside a legacy IQ named "conversation" / "push-geolocation". The byte
 * form is Constants.HEADER followed by the output of the static serializer.
 * PushGeolocationIQSerializer writes the base IQ fields and then hands the geolocation to
 * GeolocationImpl.serializer. On reading, it decodes the base IQ, checks that the next schema id
 * and version are the geolocation serializer's, and only then decodes the descriptor. It throws
 * SerializationException if either differs.
 */
package app.iq;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

import serialization.SerializerContext;
import serialization.SerializationException;
import app.util.BinaryEncoder;
import app.util.IQ;
import org.evroren.evroren.BinaryWriter;
import org.evroren.evroren.Constants;
import org.evroren.evroren.StreamSource;

/**
 * IQ sent to push a geolocation to a peer that does not read {@link GeolocationPush}.
 */
class PushGeolocationIQ extends IQ {

    final GeolocationImpl geolocation;

    PushGeolocationIQ(@NonNull String identityName, @NonNull String twincodeFactoryId, long serviceId, int minSequenceId,
                      int maxSequenceId, @NonNull GeolocationImpl geolocation) {

        super(identityName, twincodeFactoryId, serviceId, "conversation", "push-geolocation", minSequenceId, maxSequenceId);

        this.geolocation = geolocation;
    }

    /**
     * Used by deserialize to add the decoded geolocation to an already decoded base IQ.
     */
    private PushGeolocationIQ(@NonNull IQ iq, @NonNull GeolocationImpl geolocation) {
        super(iq);

        this.geolocation = geolocation;
    }

    /**
     * Constants.HEADER, then the IQ fields and the geolocation.
     */
    @NonNull
    public byte[] serialize(@NonNull SerializerContext serializationContext, int minSequenceId, int maxSequenceId) {

        // 1024 bytes is only the starting capacity; the stream grows if the IQ is larger.
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1024);
        final BinaryEncoder binaryEncoder = new BinaryEncoder(byteArrayOutputStream);
        // The header is written before any IQ field, so it leads the byte array.
        binaryEncoder.write(Constants.HEADER, 0, Constants.HEADER.length);
        serializer.serialize(serializationContext, binaryEncoder, this);
        return byteArrayOutputStream.toByteArray();
    }

    static class PushGeolocationIQSerializer extends IQSerializer {

        PushGeolocationIQSerializer() {

            // Reuses GeolocationPush's schema id with version 0, so this IQ differs from
            // GeolocationPush by version alone.
            super(GeolocationPush.SCHEMA_ID, 0, PushGeolocationIQ.class);
        }

        @Override
        public void serialize(@NonNull SerializerContext serializationContext, @NonNull BinaryWriter binaryWriter, @NonNull Object object) {

            super.serialize(serializationContext, binaryWriter, object);

            // deserialize expects GeolocationImpl.serializer's schema id and version next, ahead
            // of the descriptor's own fields.
            GeolocationImpl.serializer.serialize(serializationContext, binaryWriter, ((PushGeolocationIQ) object).geolocation);
        }

        @NonNull
        @Override
        public Object deserialize(@NonNull SerializerContext serializationContext, @NonNull StreamSource streamSource) throws SerializationException {

            final IQ iq = (IQ) super.deserialize(serializationContext, streamSource);

            final UUID schemaId = streamSource.readUUID();
            final int schemaVersion = streamSource.readInt();
            // Both must match: a record with the right schema id but version 2 is rejected,
            // because the geolocation serializer is at version 1.
            if (!GeolocationImpl.serializer.schemaId.equals(schemaId) || GeolocationImpl.serializer.version != schemaVersion) {
                throw new SerializationException();
            }
            return new PushGeolocationIQ(iq, (GeolocationImpl) GeolocationImpl.serializer.deserialize(serializationContext, streamSource));
        }
    }

    /**
     * A static field, so every PushGeolocationIQ shares one serializer; serialize(context, min,
     * max) uses it.
     */
    @NonNull
    static final PushGeolocationIQSerializer serializer = new PushGeolocationIQSerializer();
}
