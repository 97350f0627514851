/*
 * Holds a schema id and the version 2 serializer that PushResponse.createSerializer builds for
 * that id.
 */
package app.iq;

import app.util.BinaryPacketIQ;

import java.util.UUID;

abstract class ObjectDescriptorSchema {

    static final UUID SCHEMA_ID = UUID.fromString("afa81c21-beb5-4829-a5d0-8816afda602f");

    static final BinaryPacketIQ.BinaryPacketIQSerializer serializer = PushResponse.createSerializer(SCHEMA_ID, 2);
}
