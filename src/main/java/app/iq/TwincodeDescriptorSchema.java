/*
 * Holds a schema id and the version 2 serializer that PushResponse.createSerializer builds for it.
 */
package app.iq;

import app.util.BinaryPacketIQ;

import java.util.UUID;

abstract class TwincodeDescriptorSchema {

    static final UUID SCHEMA_ID = UUID.fromString("4453dbf3-1b26-4c13-956c-4b83fc1d0c49");

    static final BinaryPacketIQ.BinaryPacketIQSerializer serializer = PushResponse.createSerializer(SCHEMA_ID, 2);
}
