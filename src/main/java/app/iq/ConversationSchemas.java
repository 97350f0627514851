package app.iq;

import java.util.UUID;

abstract class ConversationSchemas {

    static final UUID SCHEMA_ID = UUID.fromString("7c4f2a1e-93b8-4d6a-b0e5-2f81c6d94a37");

    /**
     * The update-descriptor-timestamp request and its reply are both keyed on this schema id.
     */
    static final UUID UPDATE_DESCRIPTOR_TIMESTAMP_SCHEMA_ID = UUID.fromString("c2e95b04-5d17-4f3e-8a6c-91b4d7e0f582");
}
