/*
 * Defines a binary packet that carries an id, a name, a version and a raw byte payload, together
 * with the serializer that writes and reads it. Serialize lets the base serializer write first and
 * then appends id, name, version and data; deserialize reads a leading timestamp and then the same
 * four fields in the same order, so any change to one side must be mirrored on the other.
 */
package org.evroren.evroren.crypto;

import androidx.annotation.NonNull;

import java.util.UUID;

import app.util.BinaryPacketIQ;

import org.evroren.evroren.BinaryWriter;
import org.evroren.evroren.StreamSource;

import serialization.SerializerContext;

public class CryptoPacket extends BinaryPacketIQ {

    public static final UUID CRYPTO_TYPE_ID = UUID.fromString("e08a0f39-fb5c-4e54-9f4c-eb0fd60b5a37");

    /**
     * Built once at class load with schema version 1; deserialize passes this same serializer into
     * every packet it creates.
     */
    public static final BinaryPacketIQSerializer TYPE = createType(CRYPTO_TYPE_ID, 1);

    public final UUID id;
    public final String name;
    /**
     * Holds the caller's array itself, since the constructor assigns it without copying.
     */
    public final byte[] data;
    public final int version;

    //
    // Packet Constructors
    //

    CryptoPacket(@NonNull BinaryPacketIQSerializer type, long timestamp, @NonNull UUID id, @NonNull String name, @NonNull byte[] data, int version) {

        super(type, timestamp);

        this.id = id;
        this.name = name;
        this.data = data;
        this.version = version;
    }

    //
    // Packet methods
    //

    @Override
    protected void appendTo(StringBuilder stringBuilder) {
    }

    @NonNull
    @Override
    public String toString() {

        return "";
    }

    //
    // Package specifics
    //

    static BinaryPacketIQSerializer createType(UUID schemaId, int schemaVersion) {

        return new CryptoPacketSerializer(schemaId, schemaVersion);
    }

    //
    // Module specific Methods
    //

    static class CryptoPacketSerializer extends BinaryPacketIQSerializer {

        CryptoPacketSerializer(UUID schemaId, int schemaVersion) {

            super(schemaId, schemaVersion, CryptoPacket.class);
        }

        //
        // Packet type methods
        //

        @NonNull
        @Override
        public Object deserialize(@NonNull SerializerContext serializerContext, @NonNull StreamSource streamSource) {

            long timestamp = streamSource.readLong();
            UUID id = streamSource.readUUID();
            String name = streamSource.readString();
            int version = streamSource.readInt();
            // Data is read with its length, as the last field.
            byte[] data = streamSource.readData(null).array();
            return new CryptoPacket(this, timestamp, id, name, data, version);
        }

        @Override
        public void serialize(@NonNull SerializerContext serializerContext, @NonNull BinaryWriter binaryWriter, @NonNull Object object) {

            // The base serializer's output must come before these fields, because deserialize
            // reads a long timestamp ahead of the id.
            super.serialize(serializerContext, binaryWriter, object);

            CryptoPacket packet = (CryptoPacket) object;
            // The order is id, name, version, then data, matching the reads in deserialize that
            // follow its timestamp.
            binaryWriter.writeUUID(packet.id);
            binaryWriter.writeString(packet.name);
            binaryWriter.writeInt(packet.version);
            // Data is written last, with its length.
            binaryWriter.writeData(packet.data, 0, packet.data.length);
        }
    }
}
