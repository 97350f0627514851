/*
 * Holds the schema id and the version 2 DescriptorIQ serializer used for push transient IQs.
 */
package app.iq;

import app.util.BinaryPacketIQ;

import java.util.UUID;

abstract class PushIQSchemas {

    static final UUID SCHEMA_ID = UUID.fromString("e8a69b58-1014-4d3c-9357-8331c19c5f59");

    static final BinaryPacketIQ.BinaryPacketIQSerializer SERIALIZER = DescriptorIQ.createSerializer(SCHEMA_ID, 2);
}
