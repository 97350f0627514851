/*
 * Answers a group join with the member's status, a timestamp and a list of peer ids with their
 * timestamps, as a legacy IQ. serialize builds a whole packet, header first, but only for mode 2
 * version 7 or later. It then hands the body to SERIALIZER, which writes the base IQ fields before
 * this class's own. deserialize reads the base IQ, then the status code, the timestamp and a
 * counted list of peer entries.
 */
package app.iq;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import serialization.SerializationException;
import serialization.SerializerContext;
import app.util.BinaryEncoder;
import app.util.IQ;
import org.evroren.evroren.BinaryWriter;
import org.evroren.evroren.ConversationService.GroupConversation;
import org.evroren.evroren.Constants;
import org.evroren.evroren.StreamSource;

class OnResultJoinIQ extends IQ {

    final GroupConversation.MemberStatus membership;
    final long timestamp;
    /**
     * A raw list of PeerKeyRecord.PeerKeyEntry. serialize casts each element, so an element of any
     * other type throws ClassCastException. The list may be null, which is written as a count of
     * 0.
     */
    final List members;

    public byte[] serialize(SerializerContext serializerFactory, int iqMode, int iqVersion) {

        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream(1024);
        final BinaryEncoder binaryEncoder = new BinaryEncoder(outputStream);
        // The header goes into the buffer before the version check. If the check throws, the
        // buffer is simply dropped.
        binaryEncoder.write(Constants.HEADER, 0, Constants.HEADER.length);

        // Both conditions apply: 2.6 throws, 2.7 and 2.12 pass, and 3.0 throws because the mode
        // must be exactly 2.
        if (iqMode != 2 || iqVersion < 7) {
            throw new UnsupportedOperationException("Need 2.7 version at least");
        }

        OnResultJoinIQ.SERIALIZER.serialize(serializerFactory, binaryEncoder, this);

        return outputStream.toByteArray();
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("OnResultJoinIQ\n");
        appendTo(stringBuilder);

        return stringBuilder.toString();
    }

    OnResultJoinIQ(String id, String from, String to, String service, long creationDate,
                   int iqMode, int iqVersion, GroupConversation.MemberStatus membership, long timestamp, List members) {
        super(id, from, to, creationDate, "conversation", service, iqMode, iqVersion);

        this.membership = membership;
        this.timestamp = timestamp;
        this.members = members;
    }

    /**
     * Copies the base fields from the IQ already read by super.deserialize.
     */
    private OnResultJoinIQ(IQ item, GroupConversation.MemberStatus membership, long timestamp, List members) {
        super(item);

        this.membership = membership;
        this.timestamp = timestamp;
        this.members = members;
    }

    //
    // Inner Classes
    //

    static class OnResultJoinIQSerializer extends IQ.IQSerializer {

        OnResultJoinIQSerializer() {
            super(PeerKeyRecord.schemaId, 1, OnResultJoinIQ.class);
        }

        @Override
        public Object deserialize(SerializerContext encoderDecoder, StreamSource binaryDecoder) throws SerializationException {

            final IQ item = (IQ) super.deserialize(encoderDecoder, binaryDecoder);
            // Only code 1 means JOINED; 0 and any other value decode as WITHDRAWN.
            final GroupConversation.MemberStatus membership = (binaryDecoder.readEnum() == 1) ? GroupConversation.MemberStatus.JOINED : GroupConversation.MemberStatus.WITHDRAWN;
            final long timestamp = binaryDecoder.readLong();

            List members;
            // A count of 0 or below gives a null list, not an empty one. So an empty list that
            // serialize writes as 0 comes back as null.
            long count = binaryDecoder.readLong();
            if (count > 0) {
                members = new ArrayList<>();
                while (count > 0) {
                    count--;
                    final UUID peerId = binaryDecoder.readUUID();
                    final long peerTimestamp = binaryDecoder.readLong();

                    // The wire carries no key, so each entry gets null in its second slot. For
                    // example, a count of 2 reads two id and timestamp pairs into two entries.
                    members.add(new PeerKeyRecord.PeerKeyEntry(peerId, null, peerTimestamp));
                }
            } else {
                members = null;
            }
            return new OnResultJoinIQ(item, membership, timestamp, members);
        }

        @Override
        public void serialize(SerializerContext encoderDecoder, BinaryWriter binaryEncoder, Object object) {

            super.serialize(encoderDecoder, binaryEncoder, object);

            final OnResultJoinIQ onResultJoinIQ = (OnResultJoinIQ) object;
            // Every status other than JOINED goes out as 0 and decodes back as WITHDRAWN.
            if (onResultJoinIQ.membership == GroupConversation.MemberStatus.JOINED) {
                binaryEncoder.writeEnum(1);
            } else {
                binaryEncoder.writeEnum(0);
            }
            binaryEncoder.writeLong(onResultJoinIQ.timestamp);
            if (onResultJoinIQ.members == null) {
                binaryEncoder.writeLong(0);
            } else {
                binaryEncoder.writeLong(onResultJoinIQ.members.size());

                for (Object o : onResultJoinIQ.members) {
                    final PeerKeyRecord.PeerKeyEntry peerKey = (PeerKeyRecord.PeerKeyEntry) o;
                    binaryEncoder.writeUUID(peerKey.peerId);
                    binaryEncoder.writeLong(peerKey.peerTimestamp);
                }
            }
        }
    }

    //
    // Package specific Members
    //

    static final OnResultJoinIQSerializer SERIALIZER = new OnResultJoinIQSerializer();
}
