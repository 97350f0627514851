/*
 * Holds one peer key record and moves it to and from bytes through the nested serializer. A record
 * either has a key, with timestamps, alias, secret, nickname, tag and a peer list, or has none, in
 * which case only the id and revision are kept. createEmpty builds the keyless form, and create
 * copies id, name and data from a CryptoPacket. serialize writes a presence tag after the
 * revision. deserialize reads the key fields only when that tag is nonzero.
 */
package app.iq;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import serialization.SerializerContext;
import app.util.BinaryPacketIQ;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.evroren.evroren.BinaryWriter;
import org.evroren.evroren.StreamSource;
import org.evroren.evroren.crypto.CryptoPacket;

/**
 * {@link BinaryPacketIQ} holding a peer key: its id, timestamps, alias, secret, nickname, tag
 * and the list of peers that share it.
 */
class PeerKeyRecord extends BinaryPacketIQ {

    /**
     * Written right after the id whether or not a key is present, so even a keyless record keeps
     * it.
     */
    final int revision;
    /**
     * Holds PeerKeyEntry objects. deserialize leaves it null when there is no key or the stored
     * count is zero, so an empty list that is sent comes back as null.
     */
    @Nullable
    public final List peers;
    /**
     * Decides the encoding: when null, serialize writes only the revision and tag 0 and drops
     * every other field.
     */
    public final UUID keyId;
    public final long keyTimestamp;
    @Nullable
    public final String nickname;
    @Nullable
    public final String tag;
    @Nullable
    public final String alias;
    /**
     * Filled from the CryptoPacket data by create, null in an empty record, and written with
     * writeOptionalBytes.
     */
    public final byte[] secret;
    public final long expirationDate;

    /**
     * Paired with schema version 2 for the shared serializer below.
     */
    static final UUID schemaId = UUID.fromString("3d175317-f1f7-4cd1-abd8-2f538b342e41");
    @NonNull
    public static final BinaryPacketIQ.BinaryPacketIQSerializer serializer = new PeerKeyRecord.PeerKeyRecordSerializer(PeerKeyRecord.schemaId, 2);

    //
    // Object methods
    //

    @NonNull
    static PeerKeyRecord createEmpty(long id, int revision) {

        // No key id and zero timestamps, so serializing this writes only the id, the revision and
        // tag 0.
        return new PeerKeyRecord(serializer, id, revision, null, 0, null, null, 0, null, null, null);
    }

    /**
     * Maps the packet's id to keyId, its name to alias and its data to secret; the peers list is
     * stored as given.
     */
    @NonNull
    static PeerKeyRecord create(long id, int revision, @NonNull CryptoPacket cryptoPacket, long expirationDate, long keyTimestamp, @Nullable String nickname, @Nullable String tag, @NonNull List peers) {

        return new PeerKeyRecord(serializer, id, revision, cryptoPacket.id, expirationDate, cryptoPacket.name, cryptoPacket.data, keyTimestamp, nickname, tag, peers);
    }

    @Override
    protected void appendTo(@NonNull StringBuilder stringBuilder) {
    }

    /**
     * appendTo adds nothing, so this always returns an empty string.
     */
    @Override
    @NonNull
    public String toString() {

        final StringBuilder stringBuilder = new StringBuilder();

        appendTo(stringBuilder);

        return stringBuilder.toString();
    }

    /**
     * Private, so records come only from createEmpty, create or the nested serializer.
     */
    private PeerKeyRecord(@NonNull BinaryPacketIQ.BinaryPacketIQSerializer serializer, long id, int revision, @Nullable UUID keyId,
                          long expirationDate, @Nullable String alias, @Nullable byte[] secret, long keyTimestamp,
                          @Nullable String nickname, @Nullable String tag, @Nullable List peers) {

        super(serializer, id);

        this.revision = revision;
        this.alias = alias;
        this.secret = secret;
        this.expirationDate = expirationDate;
        this.keyId = keyId;
        this.keyTimestamp = keyTimestamp;
        this.nickname = nickname;
        this.tag = tag;
        this.peers = peers;
    }

    static class PeerKeyRecordSerializer extends BinaryPacketIQ.BinaryPacketIQSerializer {
        PeerKeyRecordSerializer(UUID uuid, int schemaVersion) {

            super(uuid, schemaVersion, PeerKeyRecord.class);
        }

        @NonNull
        @Override
        public Object deserialize(@NonNull SerializerContext serializationContext, @NonNull StreamSource streamSource) {

            // Read order mirrors serialize: the id from the base part, then the revision, then the
            // presence tag.
            final long id = streamSource.readLong();
            final int revision = streamSource.readInt();

            UUID keyId = null;
            long keyTimestamp = 0;
            long expireTimeout = 0;
            String alias = null;
            byte[] secret = null;
            String nickname = null;
            String tag = null;
            List peers = null;

            // Any nonzero tag means a key follows, though serialize writes only 0 or 1. The fields
            // then come as key timestamp, key id, expiration, alias, secret, nickname and tag.
            final int payloadSize = streamSource.readEnum();
            if (payloadSize != 0) {

                keyTimestamp = streamSource.readLong();
                keyId = streamSource.readUUID();
                expireTimeout = streamSource.readLong();
                alias = streamSource.readOptionalString();
                secret = streamSource.readOptionalBytes(null);
                nickname = streamSource.readOptionalString();
                tag = streamSource.readOptionalString();

                // Only a count of 0 leaves peers null. For a count of 2, the loop reads two
                // triples of id, timestamp and name.
                int count = streamSource.readInt();
                if (count != 0) {
                    peers = new ArrayList();
                    while (count > 0) {
                        --count;
                        final UUID peerId = streamSource.readUUID();
                        final long peerTimestamp = streamSource.readLong();
                        final String peerName = streamSource.readOptionalString();
                        // PeerKeyEntry takes the name before the timestamp, the reverse of the
                        // read order.
                        peers.add(new PeerKeyRecord.PeerKeyEntry(peerId, peerName, peerTimestamp));
                    }
                }
            }

            return new PeerKeyRecord(this, id, revision, keyId, expireTimeout, alias, secret, keyTimestamp, nickname, tag, peers);
        }

        @Override
        public void serialize(@NonNull SerializerContext serializationContext, @NonNull BinaryWriter binaryWriter, @NonNull Object object) {

            super.serialize(serializationContext, binaryWriter, object);

            final PeerKeyRecord peerKeyRecord = (PeerKeyRecord) object;

            // The revision precedes the tag, matching deserialize, which reads it unconditionally.
            binaryWriter.writeInt(peerKeyRecord.revision);
            // A keyless record stops after tag 0; every other field, peers included, is left out.
            if (peerKeyRecord.keyId == null) {
                binaryWriter.writeEnum(0);
                return;
            }

            binaryWriter.writeEnum(1);
            binaryWriter.writeLong(peerKeyRecord.keyTimestamp);
            binaryWriter.writeUUID(peerKeyRecord.keyId);
            binaryWriter.writeLong(peerKeyRecord.expirationDate);
            binaryWriter.writeOptionalString(peerKeyRecord.alias);
            binaryWriter.writeOptionalBytes(peerKeyRecord.secret);
            binaryWriter.writeOptionalString(peerKeyRecord.nickname);
            binaryWriter.writeOptionalString(peerKeyRecord.tag);

            // A null list is written as count 0, which deserialize turns back into null.
            final List peers = peerKeyRecord.peers;
            if (peers == null) {
                binaryWriter.writeInt(0);
                return;
            }

            // Each entry is written as id, timestamp and optional name, the order deserialize
            // reads.
            binaryWriter.writeInt(peers.size());
            for (Object peerObject : peerKeyRecord.peers) {
                final PeerKeyEntry peer = (PeerKeyEntry) peerObject;
                binaryWriter.writeUUID(peer.peerId);
                binaryWriter.writeLong(peer.peerTimestamp);
                binaryWriter.writeOptionalString(peer.peerName);
            }
        }
    }

    /**
     * Entry of the list of peers sharing the key.
     */
    public static class PeerKeyEntry {

        @NonNull
        public final UUID peerId;
        @NonNull
        public final String peerName;
        public final long peerTimestamp;

        public PeerKeyEntry(@NonNull UUID peerId, @NonNull String peerName, long peerTimestamp) {

            this.peerId = peerId;
            this.peerName = peerName;
            this.peerTimestamp = peerTimestamp;
        }
    }
}
