package serializer;

import androidx.annotation.NonNull;

import app.util.BinaryPacketIQ;

/**
 * Handles one received packet of the schema it is registered for.
 */
public interface ResponseHandler {

    void handle(@NonNull BinaryPacketIQ packet);
}
