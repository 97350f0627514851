/*
 * Sends only a new position, five doubles, and names no geolocation. serialize writes the base
 * packet fields and then the doubles. deserialize reads a long as the request id and then the five
 * doubles in the same order. All fields are final, so an update does not change once built.
 */
package app.iq;

import androidx.annotation.NonNull;

import java.util.UUID;

import app.util.BinaryPacketIQ;
import org.evroren.evroren.BinaryWriter;
import org.evroren.evroren.StreamSource;
import serialization.SerializerContext;

/**
 * {@link BinaryPacketIQ} moving the geolocation that was pushed before to a new position.
 */
class GeolocationUpdate extends BinaryPacketIQ {

    static final UUID SCHEMA_ID = UUID.fromString("8e0b5d27-41c6-4f3a-a7d9-62c1e5b90f38");

    static final BinaryPacketIQ.BinaryPacketIQSerializer SERIALIZER = new GeolocationUpdateSerializer(SCHEMA_ID, 1);

    /**
     * Same five values, in the same order, as GeolocationImpl.setLocation takes.
     */
    final double latitude;
    final double longitude;
    final double altitude;
    final double accuracy;
    final double altitudeAccuracy;

    GeolocationUpdate(@NonNull BinaryPacketIQ.BinaryPacketIQSerializer serializer, long requestId, double latitude, double longitude,
                      double altitude, double accuracy, double altitudeAccuracy) {

        super(serializer, requestId);

        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.accuracy = accuracy;
        this.altitudeAccuracy = altitudeAccuracy;
    }

    @Override
    protected void appendTo(@NonNull StringBuilder stringBuilder) {
    }

    @Override
    @NonNull
    public String toString() {

        return "";
    }

    static class GeolocationUpdateSerializer extends BinaryPacketIQ.BinaryPacketIQSerializer {

        GeolocationUpdateSerializer(@NonNull UUID schemaId, int schemaVersion) {

            super(schemaId, schemaVersion, GeolocationUpdate.class);
        }

        @Override
        @NonNull
        public Object deserialize(@NonNull SerializerContext context, @NonNull StreamSource source) {

            // Arguments are evaluated left to right: for a stream holding 7, 48.85, 2.35, 35.0,
            // 5.0 and 3.0, this gives request id 7, latitude 48.85, longitude 2.35, altitude 35.0,
            // accuracy 5.0 and altitudeAccuracy 3.0.
            return new GeolocationUpdate(this, source.readLong(), source.readDouble(), source.readDouble(), source.readDouble(),
                    source.readDouble(), source.readDouble());
        }

        @Override
        public void serialize(@NonNull SerializerContext context, @NonNull BinaryWriter writer, @NonNull Object object) {

            // Base fields first, then the doubles in the exact order that deserialize reads them.
            super.serialize(context, writer, object);

            GeolocationUpdate update = (GeolocationUpdate) object;
            writer.writeDouble(update.latitude);
            writer.writeDouble(update.longitude);
            writer.writeDouble(update.altitude);
            writer.writeDouble(update.accuracy);
            writer.writeDouble(update.altitudeAccuracy);
        }
    }
}
