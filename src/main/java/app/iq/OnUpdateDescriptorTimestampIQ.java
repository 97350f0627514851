package app.iq;

import app.serializer.SerializerException;
import app.serializer.SerializerFactory;
import app.util.ServiceIQ;
import org.evroren.evroren.StreamSource;

/**
 * Reply to an update-descriptor-timestamp request. It carries only the common service IQ fields.
 */
class OnUpdateDescriptorTimestampIQ extends ServiceIQ {

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("OnUpdateDescriptorTimestampIQ\n");
        appendTo(stringBuilder);

        return stringBuilder.toString();
    }

    OnUpdateDescriptorTimestampIQ(String id, String from, String to, long creationDate,
                                  int iqMode, int iqVersion) {

        super(id, from, to, creationDate, "conversation", "on-update-descriptor-timestamp", iqMode, iqVersion);
    }

    private OnUpdateDescriptorTimestampIQ(ServiceIQ item) {
        super(item);
    }

    //
    // Inner Classes
    //

    static class OnUpdateDescriptorTimestampIQSerializer extends ServiceIQ.ServiceIQSerializer {

        OnUpdateDescriptorTimestampIQSerializer() {
            // Keyed on the request's schema id, UpdateDescriptorTimestampIQ.SCHEMA_ID, with
            // version 1.
            super(UpdateDescriptorTimestampIQ.SCHEMA_ID, 1, OnUpdateDescriptorIQ.class);
        }

        @Override
        public Object deserialize(SerializerFactory encoderDecoder, StreamSource binaryDecoder) throws SerializerException {
            // Nothing follows the base fields, so no fields of its own are read.
            final ServiceIQ item = (ServiceIQ) super.deserialize(encoderDecoder, binaryDecoder);
            return new OnUpdateDescriptorTimestampIQ(item);
        }
    }

    //
    // Package specific Members
    //

    static final OnUpdateDescriptorTimestampIQSerializer SERIALIZER = new OnUpdateDescriptorTimestampIQSerializer();
}
