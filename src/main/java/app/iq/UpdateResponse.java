/*
 * Holds a schema id together with the serializer PushResponse.createSerializer builds from that id
 * and 2.
 */
package app.iq;

import java.util.UUID;

import app.util.BinaryPacketIQ;

abstract class UpdateResponse {

    static final UUID SCHEMA_ID = UUID.fromString("d6e41b09-7a3c-4f58-92be-1e0c8a5f4d76");

    static final BinaryPacketIQ.BinaryPacketIQSerializer SERIALIZER = PushResponse.createSerializer(SCHEMA_ID, 2);
}
