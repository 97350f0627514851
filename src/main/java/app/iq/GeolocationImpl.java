/*
 * Holds a position shared in a conversation as a descriptor of type GEOLOCATION_DESCRIPTOR, with
 * five doubles set at construction and replaceable later through setLocation. writeDetails emits
 * those five values as doubles in a fixed order. setLocation and writeDetails both lock the
 * instance, so one write never mixes values from two updates. The static serializer registers the
 * class under its schema id, version 1.
 */
package app.iq;

import androidx.annotation.NonNull;

import java.util.UUID;

import app.util.BinaryPacketIQ;
import org.evroren.evroren.BinaryWriter;
import org.evroren.evroren.DescriptorService.DescriptorRef;
import org.evroren.evroren.DescriptorService.Geolocation;

/**
 * A shared position, which the sender may update.
 */
public class GeolocationImpl extends DescriptorImpl implements Geolocation {

    static final BinaryPacketIQ.BinaryPacketIQSerializer serializer = new DescriptorSerializer(
            UUID.fromString("a3d7f0b2-6c19-4e84-8b5a-0f2e9c61d7a4"), 1, Type.GEOLOCATION_DESCRIPTOR, GeolocationImpl.class);

    private double latitude;
    private double longitude;
    private double altitude;
    private double accuracy;
    private double altitudeAccuracy;

    public GeolocationImpl(@NonNull DescriptorRef descriptorRef, long creationTime, long sentSequence, double latitude, double longitude,
                           double altitude, double accuracy, double altitudeAccuracy) {

        // No sendTo and no replyTo: a geolocation is built with neither.
        super(descriptorRef, creationTime, sentSequence, null, null);

        // The constructor goes through setLocation, so construction and later moves fill the
        // fields the same way.
        setLocation(latitude, longitude, altitude, accuracy, altitudeAccuracy);
    }

    @Override
    @NonNull
    public Type getType() {

        return Type.GEOLOCATION_DESCRIPTOR;
    }

    public synchronized void setLocation(double latitude, double longitude, double altitude, double accuracy, double altitudeAccuracy) {

        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.accuracy = accuracy;
        this.altitudeAccuracy = altitudeAccuracy;
    }

    @Override
    public synchronized void writeDetails(@NonNull BinaryWriter writer) {

        // This order must match the five readDouble calls in GeolocationPush's deserialize, which
        // read latitude first and altitudeAccuracy last.
        writer.writeDouble(latitude);
        writer.writeDouble(longitude);
        writer.writeDouble(altitude);
        writer.writeDouble(accuracy);
        writer.writeDouble(altitudeAccuracy);
    }
}
