/*
 * Holds a schema id together with the serializer that PushResponse.createSerializer builds from
 * that id and 2.
 */
package app.iq;

import java.util.UUID;

import app.util.BinaryPacketIQ;

abstract class GeolocationPushResponse {

    static final UUID SCHEMA_ID = UUID.fromString("5f2a8c61-0b7e-4d93-8e14-a6c3d9f07b25");

    static final BinaryPacketIQ.BinaryPacketIQSerializer SERIALIZER = PushResponse.createSerializer(SCHEMA_ID, 2);
}
