/*
 * Writes a profile record: two UUIDs followed by eight optional text fields, all after the base
 * header. createFactory builds the serializer for a given schema id and version. The type can only
 * be written: deserialize throws SerializationException, and serialize writes the base part, then
 * each field in a fixed order. The last field, note, is written with a different call from the
 * other strings, so any reader has to match both the order and the kind of each write.
 */
package app.transfer.serializers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.BinaryPacketIQ;

import java.util.UUID;

import org.evroren.evroren.BinaryWriter;
import org.evroren.evroren.StreamSource;

import serialization.SerializationException;
import serialization.SerializerContext;

class ProfileInfo extends BinaryPacketIQ {

    @NonNull
    public static BinaryPacketIQSerializer createFactory(@NonNull UUID uuid, int version) {
        return new ProfileInfoSerializer(uuid, version);
    }

    @NonNull
    final UUID accountId;
    @NonNull
    final UUID twincodeId;
    @Nullable
    final String firstName;
    @Nullable
    final String lastName;
    @Nullable
    final String email;
    @Nullable
    final String phone;
    @Nullable
    final String city;
    @Nullable
    final String country;
    @Nullable
    final String postalCode;
    @Nullable
    final String note;

    /**
     * Takes the parent as a long offset. accountId and twincodeId are marked non-null, while every
     * text field may be null.
     */
    ProfileInfo(BinaryPacketIQ.BinaryPacketIQSerializer factory, long parentOffset, @NonNull UUID accountId, @NonNull UUID twincodeId,
                @Nullable String firstName, @Nullable String lastName, @Nullable String email,
                @Nullable String phone, @Nullable String city, @Nullable String country,
                @Nullable String postalCode, @Nullable String note) {
        super(factory, parentOffset);

        this.accountId = accountId;
        this.twincodeId = twincodeId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.phone = phone;
        this.city = city;
        this.country = country;
        this.postalCode = postalCode;
        this.note = note;
    }

    @Override
    protected void appendTo(@NonNull StringBuilder stringBuilder) {
    }

    @NonNull
    @Override
    public String toString() {
        final StringBuilder stringBuilder = new StringBuilder();

        return stringBuilder.toString();
    }

    private static class ProfileInfoSerializer extends BinaryPacketIQ.BinaryPacketIQSerializer {

        ProfileInfoSerializer(@NonNull UUID schemaId, int schemaVersion) {
            super(schemaId, schemaVersion, ProfileInfo.class);
        }

        @NonNull
        @Override
        public Object deserialize(@NonNull SerializerContext context, @NonNull StreamSource stream) throws SerializationException {

            throw new SerializationException();
        }

        @Override
        public void serialize(@NonNull SerializerContext context, @NonNull BinaryWriter stream, @NonNull Object object) {

            // The base serializer writes first, so the profile fields follow its output.
            super.serialize(context, stream, object);
            ProfileInfo profileInfo = (ProfileInfo)object;

            // The two UUIDs lead the record: accountId first, then twincodeId.
            stream.writeUUID(profileInfo.accountId);
            stream.writeUUID(profileInfo.twincodeId);
            // The seven strings from firstName to postalCode go out in this exact order, and a
            // reader has to consume them the same way.
            stream.writeString(profileInfo.firstName);
            stream.writeString(profileInfo.lastName);
            stream.writeString(profileInfo.email);
            stream.writeString(profileInfo.phone);
            stream.writeString(profileInfo.city);
            stream.writeString(profileInfo.country);
            stream.writeString(profileInfo.postalCode);
            // Only note uses writeOptionalString. Every other text field uses writeString, so the
            // reader needs the matching optional read for this last field.
            stream.writeOptionalString(profileInfo.note);
        }
    }
}
