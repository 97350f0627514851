/*
 * Result of an update-descriptor-timestamp request. It carries nothing beyond the base IQ fields,
 * so its serializer only rewraps what IQ.IQSerializer reads.
 */
package app.iq;

import serialization.SerializationException;
import serialization.SerializerContext;
import app.util.IQ;
import org.evroren.evroren.StreamSource;

class OnUpdateDescriptorTimestampIQ extends IQ {

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("OnUpdateDescriptorTimestampIQ\n");
        appendTo(stringBuilder);

        return stringBuilder.toString();
    }

    /**
     * The type is fixed to "conversation" and the service to "on-update-descriptor-timestamp";
     * only ids, date, mode and version vary.
     */
    OnUpdateDescriptorTimestampIQ(String id, String from, String to, long creationDate,
                                  int iqMode, int iqVersion) {

        super(id, from, to, creationDate, "conversation", "on-update-descriptor-timestamp", iqMode, iqVersion);
    }

    /**
     * Takes every field from the IQ decoded by the base serializer.
     */
    private OnUpdateDescriptorTimestampIQ(IQ item) {
        super(item);
    }

    //
    // Inner Classes
    //

    static class OnUpdateDescriptorTimestampIQSerializer extends IQ.IQSerializer {

        OnUpdateDescriptorTimestampIQSerializer() {
            // Keyed on the request's schema id, ConversationSchemas.UPDATE_DESCRIPTOR_TIMESTAMP_SCHEMA_ID,
            // with version 1.
            super(ConversationSchemas.UPDATE_DESCRIPTOR_TIMESTAMP_SCHEMA_ID, 1, OnUpdateDescriptorTimestampIQ.class);
        }

        /**
         * Reads no payload of its own; the base IQ decoded by super is rewrapped so callers get
         * this class. There is no serialize override, so writing uses the inherited body.
         */
        @Override
        public Object deserialize(SerializerContext encoderDecoder, StreamSource binaryDecoder) throws SerializationException {
            return new OnUpdateDescriptorTimestampIQ((IQ) super.deserialize(encoderDecoder, binaryDecoder));
        }
    }

    //
    // Package specific Members
    //

    static final OnUpdateDescriptorTimestampIQSerializer SERIALIZER = new OnUpdateDescriptorTimestampIQSerializer();
}
