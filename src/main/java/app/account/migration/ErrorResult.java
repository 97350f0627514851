/*
 * Packet that reports an ErrorCode for a request. Each code travels as a small enum number, and
 * the serializer and deserializer must keep the same table. Outgoing results are built from a
 * request id; incoming ones are rebuilt around the decoded base packet.
 */
package app.account.migration;

import androidx.annotation.NonNull;

import app.util.BinaryPacketIQ;

import java.util.UUID;

import org.evroren.evroren.AccountService.ErrorCode;
import org.evroren.evroren.StreamSource;
import org.evroren.evroren.BinaryWriter;

import serialization.SerializationException;
import serialization.SerializerContext;

/**
 * Error result with the error code reported by the peer.
 */
class ErrorResult extends BinaryPacketIQ {

    final ErrorCode errorCode;

    //
    // Constructor
    //

    ErrorResult(@NonNull BinaryPacketIQ.BinaryPacketIQSerializer serializer, long requestId, @NonNull ErrorCode errorCode) {

        super(serializer, requestId);

        this.errorCode = errorCode;
    }

    /**
     * Used only by the deserializer, which already holds the decoded base packet.
     */
    private ErrorResult(@NonNull BinaryPacketIQ.BinaryPacketIQSerializer serializer, @NonNull BinaryPacketIQ object,
                        @NonNull ErrorCode errorCode) {

        super(serializer, object);

        this.errorCode = errorCode;
    }

    //
    // Override Object methods
    //

    @Override
    @NonNull
    public String toString() {

        StringBuilder stringBuilder = new StringBuilder();

        return stringBuilder.toString();
    }

    @Override
    protected void appendTo(@NonNull StringBuilder stringBuilder) {
    }

    @NonNull
    public static BinaryPacketIQ.BinaryPacketIQSerializer create(@NonNull UUID schemaId, int schemaVersion) {

        return new ErrorSerializer(schemaId, schemaVersion);
    }

    static class ErrorSerializer extends BinaryPacketIQ.BinaryPacketIQSerializer {

        ErrorSerializer(@NonNull UUID schemaId, int schemaVersion) {

            super(schemaId, schemaVersion, ErrorResult.class);
        }

        @Override
        @NonNull
        public Object deserialize(@NonNull SerializerContext context,
                                  @NonNull StreamSource binaryDecoder) throws SerializationException {

            BinaryPacketIQ object = (BinaryPacketIQ) super.deserialize(context, binaryDecoder);

            ErrorCode errorCode;
            // Numbers 2 to 7 map to specific codes. Any other value, including 1, decodes as
            // INTERNAL_ERROR.
            switch (binaryDecoder.readEnum()) {
                case 2:
                    errorCode = ErrorCode.NO_SPACE_LEFT;
                    break;

                case 3:
                    errorCode = ErrorCode.IO_ERROR;
                    break;

                case 4:
                    errorCode = ErrorCode.REVOKED;
                    break;

                case 5:
                    errorCode = ErrorCode.BAD_PEER_VERSION;
                    break;

                case 6:
                    errorCode = ErrorCode.BAD_DATABASE;
                    break;

                case 7:
                    errorCode = ErrorCode.SECURE_STORE_ERROR;
                    break;

                default:
                    errorCode = ErrorCode.INTERNAL_ERROR;
                    break;
            }

            return new ErrorResult(this, object, errorCode);
        }

        @Override
        public void serialize(@NonNull SerializerContext context, @NonNull BinaryWriter
                binaryEncoder, @NonNull Object object) {

            super.serialize(context, binaryEncoder, object);

            ErrorResult errorResult = (ErrorResult) object;
            // INTERNAL_ERROR and any code not listed are written as 1. A new code must be added to
            // both switches, or the peer decodes it as INTERNAL_ERROR. Example: REVOKED is written
            // as 4 and read back as REVOKED.
            switch (errorResult.errorCode) {
                case INTERNAL_ERROR:
                default:
                    binaryEncoder.writeEnum(1);
                    break;

                case NO_SPACE_LEFT:
                    binaryEncoder.writeEnum(2);
                    break;

                case IO_ERROR:
                    binaryEncoder.writeEnum(3);
                    break;

                case REVOKED:
                    binaryEncoder.writeEnum(4);
                    break;

                case BAD_PEER_VERSION:
                    binaryEncoder.writeEnum(5);
                    break;

                case BAD_DATABASE:
                    binaryEncoder.writeEnum(6);
                    break;

                case SECURE_STORE_ERROR:
                    binaryEncoder.writeEnum(7);
                    break;
            }
        }
    }
}
