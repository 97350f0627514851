/*
 * Reports the outcome of an operation as a name, a UUID and a CallTerminateReason, with the reason
 * encoded as a small integer. The nested serializer reads the base header, the name and the id,
 * then maps enum values 0 to 20 to reason constants. serialize writes the same fields and maps
 * each constant back to its number. Both switch statements therefore have to keep the same table:
 * a number changed on one side alone would decode as a different reason.
 */
package app.codec;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

import org.evroren.evroren.BinaryWriter;
import org.evroren.evroren.CallTerminateReason;
import org.evroren.evroren.StreamSource;

import app.util.BinaryPacketIQ;
import serialization.SerializerContext;
import serialization.SerializationException;

class OperationResult extends BinaryPacketIQ {

    /**
     * Not final and may be null at construction. It is still written with the plain string writer,
     * and read back with the plain string reader.
     */
    String name;
    final UUID id;
    final CallTerminateReason reason;

    OperationResult(@NonNull BinaryPacketIQSerializer serializer, long date, @Nullable String name, @NonNull UUID id, @NonNull CallTerminateReason reason) {

        super(serializer, date);

        this.name = name;
        this.id = id;
        this.reason = reason;
    }

    @Override
    protected void appendTo(@NonNull StringBuilder stringBuilder) {
    }

    public static BinaryPacketIQSerializer createSerializer(@NonNull UUID schemaId, int schemaVersion) {

        return new OperationResultSerializer(schemaId, schemaVersion);
    }

    @NonNull
    public String toString() {

        return "";
    }

    private static class OperationResultSerializer extends BinaryPacketIQSerializer {

        OperationResultSerializer(@NonNull UUID schemaId, int schemaVersion) {

            super(schemaId, schemaVersion, OperationResult.class);
        }

        @Override
        public Object deserialize(@NonNull SerializerContext serializerFactory, @NonNull StreamSource decoder) throws SerializationException {

            // The superclass reads the header first. Its request id is passed on as the date of
            // the result.
            BinaryPacketIQ record = (BinaryPacketIQ) super.deserialize(serializerFactory, decoder);
            String name = decoder.readString();
            UUID id = decoder.readUUID();
            CallTerminateReason reason;
            // Maps the wire number to a reason constant. Numbers 0 to 20 each have their own case,
            // and the order of these cases defines the wire table.
            switch (decoder.readEnum()) {
                case 0:
                    reason = CallTerminateReason.SUCCESS;
                    break;

                case 1:
                    reason = CallTerminateReason.BUSY;
                    break;

                case 2:
                    reason = CallTerminateReason.CANCEL;
                    break;

                case 3:
                    reason = CallTerminateReason.CONNECTIVITY_ERROR;
                    break;

                case 4:
                    reason = CallTerminateReason.DECLINE;
                    break;

                case 5:
                    reason = CallTerminateReason.DISCONNECTED;
                    break;

                case 6:
                    reason = CallTerminateReason.GENERAL_ERROR;
                    break;

                case 7:
                    reason = CallTerminateReason.GONE;
                    break;

                case 8:
                    reason = CallTerminateReason.NOT_AUTHORIZED;
                    break;

                case 9:
                    reason = CallTerminateReason.REVOKED;
                    break;

                case 10:
                    reason = CallTerminateReason.TIMEOUT;
                    break;

                case 11:
                    reason = CallTerminateReason.UNKNOWN;
                    break;

                case 12:
                    reason = CallTerminateReason.TRANSFER_DONE;
                    break;

                case 13:
                    reason = CallTerminateReason.SCHEDULE;
                    break;

                case 14:
                    reason = CallTerminateReason.MERGE;
                    break;

                case 15:
                    reason = CallTerminateReason.NO_PRIVATE_KEY;
                    break;

                case 16:
                    reason = CallTerminateReason.NO_SECRET_KEY;
                    break;

                case 17:
                    reason = CallTerminateReason.DECRYPT_ERROR;
                    break;

                case 18:
                    reason = CallTerminateReason.ENCRYPT_ERROR;
                    break;

                case 19:
                    reason = CallTerminateReason.NO_PUBLIC_KEY;
                    break;

                case 20:
                    reason = CallTerminateReason.NOT_ENCRYPTED;
                    break;

                // The default gives the same constant as case 11. So any number outside 0 to 20,
                // such as 21 or -1, decodes as UNKNOWN instead of failing.
                default:
                    reason = CallTerminateReason.UNKNOWN;
                    break;
            }

            return new OperationResult(this, record.getRequestId(), name, id, reason);
        }

        @Override
        public void serialize(@NonNull SerializerContext serializerFactory, @NonNull BinaryWriter encoder, @NonNull Object object) {

            super.serialize(serializerFactory, encoder, object);

            OperationResult b = (OperationResult) object;

            encoder.writeString(b.name);
            encoder.writeUUID(b.id);

            // Each constant is written as the same number that deserialize maps back to it. For
            // example, TIMEOUT writes 10, and 10 reads back as TIMEOUT.
            switch (b.reason) {

                case SUCCESS:
                    encoder.writeEnum(0);
                    break;

                case BUSY:
                    encoder.writeEnum(1);
                    break;

                case CANCEL:
                    encoder.writeEnum(2);
                    break;

                case CONNECTIVITY_ERROR:
                    encoder.writeEnum(3);
                    break;

                case DECLINE:
                    encoder.writeEnum(4);
                    break;

                case DISCONNECTED:
                    encoder.writeEnum(5);
                    break;

                case GENERAL_ERROR:
                    encoder.writeEnum(6);
                    break;

                case GONE:
                    encoder.writeEnum(7);
                    break;

                case NOT_AUTHORIZED:
                    encoder.writeEnum(8);
                    break;

                case REVOKED:
                    encoder.writeEnum(9);
                    break;

                case TIMEOUT:
                    encoder.writeEnum(10);
                    break;

                // No case writes 11 explicitly. UNKNOWN goes through the default branch, which
                // writes 11.
                case TRANSFER_DONE:
                    encoder.writeEnum(12);
                    break;

                case SCHEDULE:
                    encoder.writeEnum(13);
                    break;

                case MERGE:
                    encoder.writeEnum(14);
                    break;

                case NO_PRIVATE_KEY:
                    encoder.writeEnum(15);
                    break;

                case NO_SECRET_KEY:
                    encoder.writeEnum(16);
                    break;

                case DECRYPT_ERROR:
                    encoder.writeEnum(17);
                    break;

                case ENCRYPT_ERROR:
                    encoder.writeEnum(18);
                    break;

                case NO_PUBLIC_KEY:
                    encoder.writeEnum(19);
                    break;

                case NOT_ENCRYPTED:
                    encoder.writeEnum(20);
                    break;

                // Reached by UNKNOWN and by any constant not listed above. All of them are written
                // as 11 and so read back as UNKNOWN.
                default:
                    encoder.writeEnum(11);
                    break;
            }
        }
    }
}
