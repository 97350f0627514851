package app.iq;

import app.util.BaseRecord;

import java.util.UUID;

abstract class SequenceSchema {

    static final UUID SCHEMA_ID = UUID.fromString("b4ca7a06-f512-403a-b31f-58e19bf777a0");

    /**
     * Version 1 record serializer for this schema id, built through SequenceInfoFactory.
     */
    static final BaseRecord.RecordSerializer serializer = SequenceInfoFactory.createSerializer(SCHEMA_ID, 1);
}
