/*
 * Builds outgoing geolocation, message and twincode descriptors for IqManager.pushObject. Each
 * descriptor gets its own reference from the subclass's createTwincodeOutbound, and its two
 * numeric fields are set to zero.
 */
package app.iq;

import java.util.UUID;

import org.evroren.evroren.DescriptorService.Descriptor;
import org.evroren.evroren.DescriptorService.DescriptorRef;
import org.evroren.evroren.DescriptorService.Geolocation;

public abstract class ObjectFactory {

    public Geolocation createGeolocation(double latitude, double longitude, double altitude, double accuracy, double altitudeAccuracy) {
        DescriptorRef twincodeOutboundRef = createTwincodeOutbound();
        return new GeolocationImpl(twincodeOutboundRef, 0, 0, latitude, longitude, altitude, accuracy, altitudeAccuracy);
    }

    public Descriptor createObject(String message, DescriptorRef peerRef, boolean sent) {
        DescriptorRef twincodeOutboundRef = createTwincodeOutbound();
        return new ObjectDescriptorImpl(twincodeOutboundRef, 0, 0, null, peerRef, message, sent);
    }

    public Descriptor createTwincode(UUID twincodeId, UUID inboxId, String label, DescriptorRef ref, boolean isValid) {
        DescriptorRef twincodeOutboundRef = createTwincodeOutbound();
        return new TwincodeOutboundImpl(twincodeOutboundRef, 0, 0, null, ref, twincodeId, inboxId, label, isValid);
    }

    /**
     * Called once for each descriptor created above, and its result is that descriptor's
     * reference.
     */
    public abstract DescriptorRef createTwincodeOutbound();
}
