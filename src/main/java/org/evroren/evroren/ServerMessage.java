package org.evroren.evroren;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.util.BinaryEncoder;
import packet.CompressedStreamSource;
import serialization.SerializationException;

/**
 * A message between the library and its server, one per frame on the link: a request from the
 * device, the server's result for it (same request id), or an invocation or IQ the server relays
 * to the device that owns the twincode. Fields that a type does not use stay null, 0 or empty.
 */
public class ServerMessage {

    public enum Type {
        // Device -> server: twincodeId is the device id; opens the device's session.
        SESSION,
        // attributes -> twincodeId of the new twincode.
        CREATE_TWINCODE,
        // twincodeId, attributes to set, names (attributes with no value) to remove.
        UPDATE_TWINCODE,
        // twincodeId -> attributes.
        GET_TWINCODE,
        DELETE_TWINCODE,
        // twincodeId, value = validity in hours -> name = the code, value = the expiry date (ms).
        CREATE_INVITATION_CODE,
        // name = the code -> twincodeId and attributes.
        GET_INVITATION_CODE,
        // twincodeId = target, peerTwincodeId = sender, name = action, attributes, data -> peerTwincodeId = invocation id.
        INVOKE,
        // Server -> device: as INVOKE, with requestId 0 and peerTwincodeId the sender.
        INVOCATION,
        // Device -> server -> device: an IQ for the owner of twincodeId (peerTwincodeId = sender,
        // name = the IQ type, data = the IQ's bytes, attributes = its group's owner twincode in a
        // group); relayed and held like an invocation.
        IQ,
        // Server -> device: result of the request, with the values it asked for.
        RESULT
    }

    // Kinds of attribute values.
    private static final int STRING = 0;
    private static final int LONG = 1;
    private static final int BOOLEAN = 2;
    private static final int UUID_VALUE = 3;
    private static final int NONE = 4;

    @NonNull
    public final Type type;
    public final long requestId;
    @NonNull
    public final BaseService.CopyResult result;
    @Nullable
    public final UUID twincodeId;
    @Nullable
    public final UUID peerTwincodeId;
    @Nullable
    public final String name;
    public final long value;
    @NonNull
    public final List<BaseService.AttributeNameValue> attributes;
    @Nullable
    public final byte[] data;

    public ServerMessage(@NonNull Type type, long requestId, @NonNull BaseService.CopyResult result, @Nullable UUID twincodeId,
                         @Nullable UUID peerTwincodeId, @Nullable String name, long value,
                         @Nullable List<BaseService.AttributeNameValue> attributes, @Nullable byte[] data) {

        this.type = type;
        this.requestId = requestId;
        this.result = result;
        this.twincodeId = twincodeId;
        this.peerTwincodeId = peerTwincodeId;
        this.name = name;
        this.value = value;
        this.attributes = attributes == null ? new ArrayList<>() : attributes;
        this.data = data;
    }

    /**
     * A request of the given type; the link sets the request id.
     */
    public ServerMessage(@NonNull Type type, @Nullable UUID twincodeId, @Nullable String name, long value,
                         @Nullable List<BaseService.AttributeNameValue> attributes) {

        this(type, 0, BaseService.CopyResult.SUCCESS, twincodeId, null, name, value, attributes, null);
    }

    /**
     * The result of this request.
     */
    @NonNull
    public ServerMessage result(@NonNull BaseService.CopyResult result, @Nullable UUID twincodeId, @Nullable String name, long value,
                                @Nullable List<BaseService.AttributeNameValue> attributes) {

        return new ServerMessage(Type.RESULT, requestId, result, twincodeId, null, name, value, attributes, null);
    }

    @NonNull
    public byte[] serialize() {

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(256);
        BinaryEncoder encoder = new BinaryEncoder(outputStream);
        encoder.writeEnum(type.ordinal());
        encoder.writeLong(requestId);
        encoder.writeEnum(result.ordinal());
        encoder.writeOptionalUUID(twincodeId);
        encoder.writeOptionalUUID(peerTwincodeId);
        encoder.writeOptionalString(name);
        encoder.writeLong(value);
        writeAttributes(encoder, attributes);
        encoder.writeOptionalBytes(data);
        return outputStream.toByteArray();
    }

    /**
     * Attributes as written in a message, also used to keep them in the database.
     */
    @NonNull
    public static byte[] encodeAttributes(@NonNull List<BaseService.AttributeNameValue> attributes) {

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(256);
        writeAttributes(new BinaryEncoder(outputStream), attributes);
        return outputStream.toByteArray();
    }

    @NonNull
    public static List<BaseService.AttributeNameValue> decodeAttributes(@NonNull byte[] content) throws SerializationException {

        try {
            return readAttributes(new CompressedStreamSource(new ByteArrayInputStream(content)));

        } catch (UncheckedIOException exception) {
            throw new SerializationException(exception.getMessage());
        }
    }

    private static void writeAttributes(@NonNull BinaryEncoder encoder, @NonNull List<BaseService.AttributeNameValue> attributes) {

        encoder.writeInt(attributes.size());
        for (BaseService.AttributeNameValue attribute : attributes) {
            encoder.writeString(attribute.name);
            Object value = attribute.value;
            if (value instanceof Long || value instanceof Integer) {
                encoder.writeEnum(LONG);
                encoder.writeLong(((Number) value).longValue());
            } else if (value instanceof Boolean) {
                encoder.writeEnum(BOOLEAN);
                encoder.writeBoolean((Boolean) value);
            } else if (value instanceof UUID) {
                encoder.writeEnum(UUID_VALUE);
                encoder.writeUUID((UUID) value);
            } else if (value == null) {
                encoder.writeEnum(NONE);
            } else {
                encoder.writeEnum(STRING);
                encoder.writeString(value.toString());
            }
        }
    }

    @NonNull
    private static List<BaseService.AttributeNameValue> readAttributes(@NonNull StreamSource decoder) {

        int count = decoder.readInt();
        List<BaseService.AttributeNameValue> attributes = new ArrayList<>();
        while (count-- > 0) {
            String attributeName = decoder.readString();
            int kind = decoder.readEnum();
            Object attributeValue;
            if (kind == LONG) {
                attributeValue = decoder.readLong();
            } else if (kind == BOOLEAN) {
                attributeValue = decoder.readBoolean();
            } else if (kind == UUID_VALUE) {
                attributeValue = decoder.readUUID();
            } else if (kind == NONE) {
                attributeValue = null;
            } else {
                attributeValue = decoder.readString();
            }
            attributes.add(new BaseService.AttributeNameValue(attributeName, attributeValue));
        }
        return attributes;
    }

    @NonNull
    public static ServerMessage deserialize(@NonNull byte[] content) throws SerializationException {

        try {
            StreamSource decoder = new CompressedStreamSource(new ByteArrayInputStream(content));
            Type[] types = Type.values();
            BaseService.CopyResult[] results = BaseService.CopyResult.values();
            int type = decoder.readEnum();
            long requestId = decoder.readLong();
            int result = decoder.readEnum();
            if (type >= types.length || result >= results.length) {
                throw new SerializationException("bad server message");
            }
            UUID twincodeId = decoder.readOptionalUUID();
            UUID peerTwincodeId = decoder.readOptionalUUID();
            String name = decoder.readOptionalString();
            long value = decoder.readLong();
            List<BaseService.AttributeNameValue> attributes = readAttributes(decoder);
            byte[] data = decoder.readOptionalBytes(null);
            return new ServerMessage(types[type], requestId, results[result], twincodeId, peerTwincodeId, name, value, attributes, data);

        } catch (UncheckedIOException exception) {
            throw new SerializationException(exception.getMessage());
        }
    }
}
