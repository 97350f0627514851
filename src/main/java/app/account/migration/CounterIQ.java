package app.account.migration;

import androidx.annotation.NonNull;

import app.util.SliderViewHolder;

import java.util.UUID;

import org.evroren.evroren.BinaryWriter;
import org.evroren.evroren.StreamSource;

import app.core.SerializerContext;
import app.core.SerializerException;

/**
 * Message carrying one long counter after the common header.
 */
class CounterIQ extends SliderViewHolder {

    final long counter;

    public static SliderViewHolder.Factory createFactory(@NonNull UUID schemaId, int schemaVersion) {

        return new CounterIQ.CounterSerializer(schemaId, schemaVersion);
    }

    CounterIQ(@NonNull SliderViewHolder.Factory factory, long id, long counter) {

        super(factory, id);

        this.counter = counter;
    }

    /**
     * Decoding path. It keeps what the base class took from the decoded header.
     */
    private CounterIQ(@NonNull SliderViewHolder.Factory factory, @NonNull SliderViewHolder iq, long counter) {

        super(factory, iq);

        this.counter = counter;
    }

    @Override
    protected void appendTo(@NonNull StringBuilder stringBuilder) {
    }

    @NonNull
    @Override
    public String toString() {
        return "";
    }

    static class CounterSerializer extends SliderViewHolder.Factory {

        CounterSerializer(@NonNull UUID schemaId, int schemaVersion) {

            super(schemaId, schemaVersion, CounterIQ.class);
        }

        @Override
        public Object deserialize(@NonNull SerializerContext serializerContext,
                                  @NonNull StreamSource source) throws SerializerException {

            SliderViewHolder iq = (SliderViewHolder) super.deserialize(serializerContext, source);

            // This is the only field, so serialize must write exactly one long after the header.
            long counter = source.readLong();

            return new CounterIQ(this, iq, counter);
        }

        @Override
        public void serialize(@NonNull SerializerContext serializerContext,
                              @NonNull BinaryWriter binaryWriter, @NonNull Object object) {

            super.serialize(serializerContext, binaryWriter, object);

            CounterIQ iq = (CounterIQ) object;

            binaryWriter.writeLong(iq.counter);
        }
    }
}
