/*
 * Holds a schema id paired with a version-2 serializer built by PushResponse.createSerializer.
 */
package app.iq;

import app.util.BinaryPacketIQ;

import java.util.UUID;

abstract class IqSchemas {

    static final UUID SCHEMA_ID = UUID.fromString("3d4e8b77-bca3-477d-a949-5ec4f36e01a3");
    static final BinaryPacketIQ.BinaryPacketIQSerializer SERIALIZER = PushResponse.createSerializer(SCHEMA_ID, 2);
}
