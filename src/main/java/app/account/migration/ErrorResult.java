package app.account.migration;

import androidx.annotation.NonNull;

import app.util.SerializableObject;

import java.util.UUID;

import org.evroren.evroren.AccountService.ErrorCode;
import org.evroren.evroren.BinaryDecoder;
import org.evroren.evroren.BinaryEncoder;

import core.SerializationException;
import core.SerializerContext;

/**
 * Error result with the error code reported by the peer.
 */
class ErrorResult extends SerializableObject {

    /**
     * Encoded on the wire as a small integer code, see ErrorSerializer.
     */
    final ErrorCode errorCode;

    //
    // Constructor
    //

    ErrorResult(@NonNull SerializableObject.Serializer serializer, long requestId, @NonNull ErrorCode errorCode) {

        super(serializer, requestId);

        this.errorCode = errorCode;
    }

    /**
     * Used by the deserializer to keep the base fields read by the parent serializer.
     */
    private ErrorResult(@NonNull SerializableObject.Serializer serializer, @NonNull SerializableObject object,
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
    public static SerializableObject.Serializer create(@NonNull UUID schemaId, int schemaVersion) {

        return new ErrorSerializer(schemaId, schemaVersion);
    }

    static class ErrorSerializer extends SerializableObject.Serializer {

        ErrorSerializer(@NonNull UUID schemaId, int schemaVersion) {

            super(schemaId, schemaVersion, ErrorResult.class);
        }

        @Override
        @NonNull
        public Object deserialize(@NonNull SerializerContext context,
                                  @NonNull BinaryDecoder binaryDecoder) throws SerializationException {

            SerializableObject object = (SerializableObject) super.deserialize(context, binaryDecoder);

            ErrorCode errorCode;
            // Values 2 to 7 map to specific errors; any other value, including 1, becomes
            // INTERNAL_ERROR.
            switch (binaryDecoder.getSize()) {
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
        public void serialize(@NonNull SerializerContext context, @NonNull BinaryEncoder
                binaryEncoder, @NonNull Object object) {

            super.serialize(context, binaryEncoder, object);

            ErrorResult errorResult = (ErrorResult) object;
            // These numbers are decoded by the peer, so changing one breaks decoding there.
            // INTERNAL_ERROR and any unlisted code are written as 1.
            switch (errorResult.errorCode) {
                case INTERNAL_ERROR:
                default:
                    binaryEncoder.writeCode(1);
                    break;

                case NO_SPACE_LEFT:
                    binaryEncoder.writeCode(2);
                    break;

                case IO_ERROR:
                    binaryEncoder.writeCode(3);
                    break;

                case REVOKED:
                    binaryEncoder.writeCode(4);
                    break;

                case BAD_PEER_VERSION:
                    binaryEncoder.writeCode(5);
                    break;

                case BAD_DATABASE:
                    binaryEncoder.writeCode(6);
                    break;

                case SECURE_STORE_ERROR:
                    binaryEncoder.writeCode(7);
                    break;
            }
        }
    }
}
