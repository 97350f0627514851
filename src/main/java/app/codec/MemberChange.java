/*
 * Describes a change to a call's membership: a member id and name, an optional session id, the
 * kind of change and three integers. Its nested serializer reads the base header, then these
 * fields, mapping the wire enum value to a PeerCallService.MemberChange constant. Writing is
 * rejected, so this type can only be decoded, not encoded.
 */
package app.codec;

import androidx.annotation.NonNull;

import java.util.UUID;

import org.evroren.evroren.BinaryWriter;
import org.evroren.evroren.PeerCallService;
import org.evroren.evroren.StreamSource;

import app.util.BinaryPacketIQ;
import serialization.SerializerContext;
import serialization.SerializationException;

class MemberChange extends BinaryPacketIQ {

    final UUID id;
    final String name;
    final PeerCallService.MemberChange memberChange;
    final UUID sessionId;
    final int sequence;
    final int priority;
    final int version;

    MemberChange(@NonNull BinaryPacketIQSerializer serializer, long date, @NonNull UUID id, @NonNull String name, @NonNull  UUID sessionId, @NonNull PeerCallService.MemberChange memberChange, int sequence, int priority, int version) {

        super(serializer, date);

        this.id = id;
        this.name = name;
        this.sessionId = sessionId;
        this.memberChange = memberChange;
        this.sequence = sequence;
        this.priority = priority;
        this.version = version;
    }


    @Override
    protected void appendTo(@NonNull StringBuilder stringBuilder) {

    }

    public static BinaryPacketIQSerializer createSerializer(@NonNull UUID schemaId, int schemaVersion) {

        return new MemberChangeSerializer(schemaId, schemaVersion);
    }

    @NonNull
    public String toString() {

        return "";
    }

    private static class MemberChangeSerializer extends BinaryPacketIQSerializer {

        MemberChangeSerializer(@NonNull UUID schemaId, int schemaVersion) {

            super(schemaId, schemaVersion, MemberChange.class);
        }

        @Override
        public Object deserialize(@NonNull SerializerContext serializerFactory, @NonNull StreamSource decoder) throws SerializationException {

            // The superclass reads the header first, and its request id becomes the date of the
            // new object.
            BinaryPacketIQ record = (BinaryPacketIQ) super.deserialize(serializerFactory, decoder);
            UUID id = decoder.readUUID();
            String name = decoder.readString();
            // The session id is optional on the wire and may come back null.
            UUID sessionId = decoder.readOptionalUUID();
            PeerCallService.MemberChange memberChangeOperation;
            // Enum value 0 maps to NEW_MEMBER and 1 maps to NEW_MEMBER_NEED_SESSION. Any other
            // value, such as 2 or an unexpected 7, becomes DEL_MEMBER rather than failing.
            switch (decoder.readEnum()) {
                case 0:
                    memberChangeOperation = PeerCallService.MemberChange.NEW_MEMBER;
                    break;

                case 1:
                    memberChangeOperation = PeerCallService.MemberChange.NEW_MEMBER_NEED_SESSION;
                    break;

                default:
                    memberChangeOperation = PeerCallService.MemberChange.DEL_MEMBER;
            }
            // These three integers follow the enum directly, so reading them depends on the enum
            // having been consumed first.
            int sequence = decoder.readInt();
            int priority = decoder.readInt();
            int version = decoder.readInt();

            return new MemberChange(this, record.getRequestId(), id, name, sessionId, memberChangeOperation, sequence, priority, version);
        }

        @Override
        public void serialize(@NonNull SerializerContext serializerFactory, @NonNull BinaryWriter encoder, @NonNull Object object) {

            // Writing is not supported. This always throws SerializationException, which reaches the
            // caller unchecked.
            throw sneakyThrow(new SerializationException());
        }

        // Throws the checked exception without declaring it, as the overridden method does not declare it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(@NonNull Throwable throwable) throws T {

            throw (T) throwable;
        }
    }
}
