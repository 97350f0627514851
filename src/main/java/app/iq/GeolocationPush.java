/*
 * Carries a whole GeolocationImpl to the peer in a binary packet. serialize writes the base packet
 * fields, then the sender's twincode id, the sequence id, the creation time and the five doubles
 * from writeDetails. deserialize reads a request id and then the same fields in the same order,
 * and rebuilds a GeolocationImpl whose DescriptorRef has 0 as its first value and whose sent
 * sequence is 0. The read and write orders must change together.
 */
package app.iq;

import androidx.annotation.NonNull;

import java.util.UUID;

import app.util.BinaryPacketIQ;
import org.evroren.evroren.BinaryWriter;
import org.evroren.evroren.DescriptorService.DescriptorRef;
import org.evroren.evroren.StreamSource;
import serialization.SerializerContext;

/**
 * {@link BinaryPacketIQ} pushing a geolocation: its ref, its creation time and the position.
 */
class GeolocationPush extends BinaryPacketIQ {

    static final UUID SCHEMA_ID = UUID.fromString("1c7d1f0e-5a4b-4e7c-9d52-3f6b0a8e2c41");

    static final BinaryPacketIQ.BinaryPacketIQSerializer SERIALIZER = new GeolocationPushSerializer(SCHEMA_ID, 1);

    @NonNull
    final GeolocationImpl geolocation;

    GeolocationPush(@NonNull BinaryPacketIQ.BinaryPacketIQSerializer serializer, long requestId, @NonNull GeolocationImpl geolocation) {

        super(serializer, requestId);

        this.geolocation = geolocation;
    }

    @Override
    protected void appendTo(@NonNull StringBuilder stringBuilder) {
    }

    @Override
    @NonNull
    public String toString() {

        return "";
    }

    static class GeolocationPushSerializer extends BinaryPacketIQ.BinaryPacketIQSerializer {

        GeolocationPushSerializer(@NonNull UUID schemaId, int schemaVersion) {

            super(schemaId, schemaVersion, GeolocationPush.class);
        }

        @Override
        @NonNull
        public Object deserialize(@NonNull SerializerContext context, @NonNull StreamSource source) {

            final long requestId = source.readLong();
            final UUID twincodeId = source.readUUID();
            final long sequenceId = source.readLong();
            final long creationTime = source.readLong();
            // Java evaluates arguments left to right, so the five readDouble calls fill latitude,
            // longitude, altitude, accuracy and altitudeAccuracy in the order writeDetails wrote
            // them.
            GeolocationImpl geolocation = new GeolocationImpl(new DescriptorRef(0, twincodeId, sequenceId), creationTime, 0,
                    source.readDouble(), source.readDouble(), source.readDouble(), source.readDouble(), source.readDouble());

            return new GeolocationPush(this, requestId, geolocation);
        }

        @Override
        public void serialize(@NonNull SerializerContext context, @NonNull BinaryWriter writer, @NonNull Object object) {

            // Base fields go first; deserialize reads the request id before the twincode id.
            super.serialize(context, writer, object);

            GeolocationImpl geolocation = ((GeolocationPush) object).geolocation;
            // The descriptor is named on the wire by twincode id and sequence id only, which is
            // all deserialize needs to rebuild its DescriptorRef.
            writer.writeUUID(geolocation.getTwincodeOutboundId());
            writer.writeLong(geolocation.getSequenceId());
            writer.writeLong(geolocation.getCreatedTimestamp());
            // writeDetails locks the geolocation, so the five doubles come from a single
            // setLocation even if the position moves meanwhile.
            geolocation.writeDetails(writer);
        }
    }
}
