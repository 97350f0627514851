/*
 * Represents a revoke-invite-group request that carries one InvitationDescriptor on top of the
 * base IQ fields. serialize(context, major, minor) returns Constants.HEADER followed by the output
 * of the nested RevokeInviteGroupSerializer. That serializer writes the base IQ fields and then
 * the invitation through InvitationDescriptor.SERIALIZER. Its deserialize reverses this, checking
 * the invitation's schema id and version first.
 */
package app.iq;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

import app.util.BinaryEncoder;
import app.util.IQ;
import org.evroren.evroren.Constants;
import org.evroren.evroren.StreamSource;
import org.evroren.evroren.BinaryWriter;
import serialization.SerializationException;
import serialization.SerializerContext;

class RevokeInviteGroupIQ extends IQ {

    static final UUID SCHEMA_ID = UUID.fromString("f04f5123-b42d-456b-ac5c-45af7b26e6a0");
    static final RevokeInviteGroupSerializer SERIALIZER = new RevokeInviteGroupSerializer();

    final InvitationDescriptor invitation;

    public byte[] serialize(@NonNull SerializerContext serializerFactory, int majorVersion, int minorVersion) {

        // Starts at 1024 bytes and grows as needed, so a larger invitation is not cut off.
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream(1024);
        final BinaryEncoder binaryEncoder = new BinaryEncoder(outputStream);

        // The header is written before the version check. On an unsupported version the exception
        // abandons this buffer and no bytes are returned.
        binaryEncoder.write(Constants.HEADER, 0, Constants.HEADER.length);
        // Only major version 2 with minor 7 or higher passes. For example, 2.7 and 2.9 serialize,
        // while 2.6 and 3.0 both throw.
        if (majorVersion == 2 && minorVersion >= 7) {
            SERIALIZER.serialize(serializerFactory, binaryEncoder, this);
        } else {
            throw new UnsupportedOperationException("Need 2.7 version at least");
        }

        return outputStream.toByteArray();
    }

    @NonNull
    @Override
    public String toString() {

        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("RevokeInviteGroupIQ\n");
        appendTo(stringBuilder);

        return stringBuilder.toString();
    }

    RevokeInviteGroupIQ(@NonNull String id, @NonNull String from, long to, int majorVersion, int minorVersion, @NonNull InvitationDescriptor invitation) {
        super(id, from, to, "conversation", "revoke-invite-group", majorVersion, minorVersion);

        this.invitation = invitation;
    }

    /**
     * Used only by the deserializer to combine the already decoded base IQ with the decoded
     * invitation.
     */
    private RevokeInviteGroupIQ(@NonNull IQ invokeTwincodeIQ, @NonNull InvitationDescriptor invitation) {

        super(invokeTwincodeIQ);

        this.invitation = invitation;
    }

    static class RevokeInviteGroupSerializer extends IQ.IQSerializer {

        RevokeInviteGroupSerializer() {

            super(SCHEMA_ID, 1, RevokeInviteGroupIQ.class);
        }

        @Override
        public Object deserialize(@NonNull SerializerContext serializerFactory, @NonNull StreamSource binaryDecoder) throws SerializationException {

            IQ invokeTwincodeIQ = (IQ) super.deserialize(serializerFactory, binaryDecoder);

            // The invitation is written with its own schema id and version.
            UUID schemaId = binaryDecoder.readUUID();
            // Any schema id other than InvitationDescriptor's, or any version other than 1, stops
            // decoding before the invitation bytes are read.
            int schemaVersion = binaryDecoder.readInt();
            if (!InvitationDescriptor.SCHEMA_ID.equals(schemaId)
                    || 1 != schemaVersion) {
                throw new SerializationException();
            }
            InvitationDescriptor invitation = (InvitationDescriptor) InvitationDescriptor.SERIALIZER.deserialize(serializerFactory, binaryDecoder);

            return new RevokeInviteGroupIQ(invokeTwincodeIQ, invitation);
        }

        //
        // Override Serializer methods
        //

        @Override
        public void serialize(@NonNull SerializerContext serializerFactory, @NonNull BinaryWriter binaryEncoder, @NonNull Object object) {

            // Base IQ fields go first, matching the super.deserialize call at the start of
            // deserialize.
            super.serialize(serializerFactory, binaryEncoder, object);

            RevokeInviteGroupIQ inviteGroupIQ = (RevokeInviteGroupIQ) object;
            // The invitation follows directly after the base fields, where deserialize expects it.
            InvitationDescriptor.SERIALIZER.serialize(serializerFactory, binaryEncoder, inviteGroupIQ.invitation);
        }
    }
}
