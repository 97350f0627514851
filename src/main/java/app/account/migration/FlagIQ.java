/*
 * Packet carrying one boolean after the base packet fields, which FlagSerializer writes and reads
 * in that order.
 */
package app.account.migration;

import androidx.annotation.NonNull;

import app.util.BinaryPacketIQ;

import java.util.UUID;

import org.evroren.evroren.BinaryWriter;
import org.evroren.evroren.StreamSource;

import serialization.SerializerContext;
import serialization.SerializationException;

class FlagIQ extends BinaryPacketIQ {

    final boolean flag;

    FlagIQ(@NonNull BinaryPacketIQ.BinaryPacketIQSerializer factory, long id, boolean flag) {

        super(factory, id);

        this.flag = flag;
    }

    public static BinaryPacketIQ.BinaryPacketIQSerializer createFactory(@NonNull UUID schemaId, int schemaVersion) {

        return new FlagIQ.FlagSerializer(schemaId, schemaVersion);
    }

    @Override
    protected void appendTo(@NonNull StringBuilder stringBuilder) {
    }

    @NonNull
    @Override
    public String toString() {
        return "";
    }

    static class FlagSerializer extends BinaryPacketIQ.BinaryPacketIQSerializer {

        FlagSerializer(@NonNull UUID schemaId, int schemaVersion) {

            super(schemaId, schemaVersion, FlagIQ.class);
        }

        @Override
        public Object deserialize(@NonNull SerializerContext serializerContext,
                                  @NonNull StreamSource source) throws SerializationException {

            BinaryPacketIQ iq = (BinaryPacketIQ) super.deserialize(serializerContext, source);

            boolean flag = source.readBoolean();
            // Rebuilt from the request id alone through the same constructor senders use, so
            // nothing else from the decoded base packet is kept.
            return new FlagIQ(this, iq.getRequestId(), flag);
        }

        @Override
        public void serialize(@NonNull SerializerContext serializerContext,
                              @NonNull BinaryWriter binaryWriter, @NonNull Object object) {

            super.serialize(serializerContext, binaryWriter, object);

            FlagIQ iq = (FlagIQ) object;

            // Written last to match the read order in deserialize.
            binaryWriter.writeBoolean(iq.flag);
        }
    }
}
