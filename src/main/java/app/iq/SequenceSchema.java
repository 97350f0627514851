package app.iq;

import app.util.BinaryPacketIQ;

import java.util.UUID;

abstract class SequenceSchema {

    static final UUID SCHEMA_ID = UUID.fromString("b4ca7a06-f512-403a-b31f-58e19bf777a0");

    /**
     * Version 1 record serializer for this schema id, built through SequenceInfo.
     */
    static final BinaryPacketIQ.BinaryPacketIQSerializer serializer = SequenceInfo.createSerializer(SCHEMA_ID, 1);
}
