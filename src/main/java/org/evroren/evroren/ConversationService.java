package org.evroren.evroren;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import app.iq.CallDescriptorImpl;
import app.iq.ClearDescriptorImpl;
import app.iq.DescriptorImpl;
import app.iq.GroupDescriptor;
import app.iq.FileDescriptorImpl;
import app.iq.IqManager;
import app.iq.ObjectDescriptorImpl;
import app.util.AppUtils;
import app.util.BinaryEncoder;
import packet.CompressedStreamSource;
import serialization.SerializerContext;

/**
 * The conversations of the account, one per contact or group, and the descriptors that they hold,
 * kept in the database in the order of their creation.
 */
public class ConversationService implements RelationService, BaseService {

    /**
     * What clear removes: the local descriptors, the local files, images and videos only, or the
     * descriptors on both sides.
     */
    public enum ClearMode {
        CLEAR_LOCAL,
        CLEAR_MEDIA,
        CLEAR_BOTH
    }

    /**
     * What changed in an updated descriptor.
     */
    public enum UpdateType {
        TIMESTAMPS,
        CONTENT
    }

    /**
     * The kinds of reaction that one gives to a descriptor.
     */
    public enum ReactionType {
        LIKE
    }

    /**
     * A reaction to a descriptor: its kind and its value (which of the annotations it shows).
     */
    public static class ReactionInfo {

        @NonNull
        private final ReactionType type;
        private final int reactionData;

        public ReactionInfo(@NonNull ReactionType type, int reactionData) {

            this.type = type;
            this.reactionData = reactionData;
        }

        @NonNull
        public ReactionType getType() {

            return type;
        }

        public int getReactionData() {

            return reactionData;
        }
    }

    /**
     * Which descriptors getDescriptors returns among those of the given types.
     */
    public enum DescriptorFilter {
        ALL
    }

    public interface Conversation {

        @NonNull
        UUID getId();

        /**
         * Whether the id names this conversation or its contact or group.
         */
        boolean isConversation(@NonNull UUID id);
    }

    public interface GroupConversation extends Conversation {

        /**
         * Where a member stands in the group.
         */
        enum MemberStatus {
            JOINED,
            WITHDRAWN
        }

        @NonNull
        DescriptorState getState();
    }

    /**
     * Observer of the conversations: it overrides the notifications it needs.
     */
    public abstract static class ServiceObserver extends BaseServiceImpl {

        /**
         * A descriptor that this device added.
         */
        public void onPushDescriptor(long requestId, @NonNull Conversation conversation, @NonNull Descriptor descriptor) {
        }

        /**
         * A descriptor that the peer added.
         */
        public void onPopDescriptor(long requestId, @NonNull Conversation conversation, @NonNull Descriptor descriptor) {
        }

        public void onUpdateDescriptor(long requestId, @NonNull Conversation conversation, @NonNull Descriptor descriptor, @NonNull UpdateType updateType) {
        }

        public void onDeleteDescriptors(long requestId, @NonNull Conversation conversation, @NonNull DescriptorRef[] descriptorIds) {
        }

        public void onResetConversation(@NonNull Conversation conversation, @NonNull ClearMode clearMode) {
        }

        /**
         * The peer of the group conversation tells whether I am (or, a member, whether it is) in
         * the group, with the members I send to.
         */
        public void onJoinResult(@NonNull Conversation conversation, @NonNull UUID peerTwincodeId, boolean joined, @NonNull List<UUID> members) {
        }

        /**
         * The peer tells what the group of the conversation is and what its members may do.
         */
        public void onGroupInfo(@NonNull Conversation conversation, @NonNull UUID peerTwincodeId, @NonNull GroupDescriptor group) {
        }
    }

    private static final String DESCRIPTOR_COLUMNS = "id, twincodeOutboundId, sequenceId, type, creationDate, sentSequence, sendTo,"
            + " replyTwincodeId, replySequence, copyAllowed, sendDate, receiveDate, readDate, details, conversationId";

    /**
     * A file descriptor's thumbnail is kept beside its file, under the file's path with this suffix.
     */
    private static final String THUMBNAIL_SUFFIX = ".thumbnail";
    /**
     * The longer side of a thumbnail, in pixels.
     */
    private static final int THUMBNAIL_SIZE = 320;

    @NonNull
    private final SQLiteDatabase database;
    @NonNull
    private final File filesDir;
    private final CopyOnWriteArrayList<BaseServiceListener> observers = new CopyOnWriteArrayList<>();
    private final AtomicLong requestCounter = new AtomicLong();

    /**
     * The tables are created in the database when they are not there yet; descriptor file paths are
     * relative to filesDir.
     */
    public ConversationService(@NonNull SQLiteDatabase database, @NonNull File filesDir) {

        this.database = database;
        this.filesDir = filesDir;

        database.execSQL("CREATE TABLE IF NOT EXISTS conversation (id TEXT PRIMARY KEY, subjectId TEXT NOT NULL UNIQUE,"
                + " groupConversation INTEGER NOT NULL, state INTEGER NOT NULL, permissions INTEGER NOT NULL, creationDate INTEGER NOT NULL)");
        database.execSQL("CREATE TABLE IF NOT EXISTS descriptor (id INTEGER PRIMARY KEY AUTOINCREMENT, conversationId TEXT NOT NULL,"
                + " twincodeOutboundId TEXT NOT NULL, sequenceId INTEGER NOT NULL, type INTEGER NOT NULL, creationDate INTEGER NOT NULL,"
                + " sentSequence INTEGER NOT NULL, sendTo TEXT, replyTwincodeId TEXT, replySequence INTEGER, copyAllowed INTEGER NOT NULL,"
                + " sendDate INTEGER NOT NULL, receiveDate INTEGER NOT NULL, readDate INTEGER NOT NULL, details BLOB,"
                + " UNIQUE (twincodeOutboundId, sequenceId))");
        database.execSQL("CREATE TABLE IF NOT EXISTS member (conversationId TEXT NOT NULL, twincodeId TEXT NOT NULL, PRIMARY KEY (conversationId, twincodeId))");
        database.execSQL("CREATE TABLE IF NOT EXISTS sequence (twincodeOutboundId TEXT PRIMARY KEY, last INTEGER NOT NULL)");
        database.execSQL("CREATE TABLE IF NOT EXISTS reaction (twincodeOutboundId TEXT NOT NULL, sequenceId INTEGER NOT NULL, twincodeId TEXT NOT NULL,"
                + " type INTEGER NOT NULL, value INTEGER NOT NULL, PRIMARY KEY (twincodeOutboundId, sequenceId, twincodeId))");
    }

    @Override
    public void addServiceObserver(@NonNull BaseServiceListener serviceObserver) {

        observers.addIfAbsent(serviceObserver);
    }

    @Override
    public void removeServiceObserver(@NonNull BaseServiceListener serviceObserver) {

        observers.remove(serviceObserver);
    }

    /**
     * The conversation with a contact, made the first time it is asked for.
     */
    @Nullable
    public Conversation getConversation(@NonNull RepositoryService.RepositoryObject subject) {

        return findConversation(subject.getId(), false);
    }

    /**
     * The conversation of a group, made the first time it is asked for.
     */
    @Nullable
    public GroupConversation getGroupConversation(@NonNull RepositoryService.RepositoryObject group) {

        ConversationImpl conversation = findConversation(group.getId(), true);
        return conversation instanceof GroupConversation ? (GroupConversation) conversation : null;
    }

    /**
     * Records that the account joined the group with the permissions the group gave it. Telling
     * the member who invited us is left to the caller.
     */
    @NonNull
    public CopyResult joinGroup(long requestId, @NonNull RepositoryService.RepositoryObject group, @Nullable RepositoryService.RepositoryObject member,
                                long permissions) {

        GroupConversation conversation = getGroupConversation(group);
        if (conversation == null) {
            return CopyResult.DATABASE_ERROR;
        }
        ContentValues values = new ContentValues();
        values.put("state", DescriptorState.State.JOINED.ordinal());
        values.put("permissions", permissions);
        try {
            database.update("conversation", values, "id = ?", new String[] { conversation.getId().toString() });
        } catch (SQLiteException exception) {
            return CopyResult.DATABASE_ERROR;
        }
        return CopyResult.SUCCESS;
    }

    @Override
    @Nullable
    public GroupMember findMember(@NonNull DescriptorRef invitationRef) {

        Descriptor descriptor = getDescriptor(invitationRef);
        if (!(descriptor instanceof app.iq.InvitationDescriptor)) {
            return null;
        }
        UUID groupTwincodeId = ((app.iq.InvitationDescriptor) descriptor).getGroupTwincodeId();
        ConversationImpl conversation = findConversation(groupTwincodeId, true);
        return conversation == null ? null : new GroupMemberImpl(groupTwincodeId, conversation.id);
    }

    @Override
    @NonNull
    public CopyResult joinGroup(long requestId, @NonNull UUID conversationId, @Nullable UUID memberTwincodeId) {

        ConversationImpl conversation = getConversationById(conversationId);
        if (conversation == null || !conversation.group) {
            return CopyResult.ITEM_NOT_FOUND;
        }
        ContentValues values = new ContentValues();
        values.put("state", DescriptorState.State.JOINED.ordinal());
        try {
            database.update("conversation", values, "id = ?", new String[] { conversationId.toString() });
        } catch (SQLiteException exception) {
            return CopyResult.DATABASE_ERROR;
        }
        DescriptorState state = new DescriptorState(DescriptorState.State.JOINED, conversation.state.getPermissions());
        GroupMember member = new GroupMemberImpl(memberTwincodeId == null ? conversation.subjectId : memberTwincodeId, conversationId);
        for (BaseServiceListener observer : observers) {
            if (observer instanceof RelationObserver) {
                ((RelationObserver) observer).onMemberChanged(requestId, state, member);
            }
        }
        return CopyResult.SUCCESS;
    }

    @Override
    public void leaveGroup(long requestId, @NonNull UUID conversationId) {

        ConversationImpl conversation = getConversationById(conversationId);
        app.iq.InvitationDescriptor invitation = getInvitation(conversationId);
        if (invitation == null) {
            notifyError(requestId, CopyResult.ITEM_NOT_FOUND, conversationId.toString());
            return;
        }
        deleteDescriptors("conversationId = ?", new String[] { conversationId.toString() });
        database.delete("member", "conversationId = ?", new String[] { conversationId.toString() });
        database.delete("conversation", "id = ?", new String[] { conversationId.toString() });
        for (BaseServiceListener observer : observers) {
            if (observer instanceof RelationObserver) {
                ((RelationObserver) observer).onGroupDeleted(requestId, conversation, invitation);
            }
        }
    }

    /**
     * The invitation by which the account came to the group of the conversation (the last one
     * when there are several); null when there is none.
     */
    @Nullable
    public app.iq.InvitationDescriptor getInvitation(@NonNull UUID conversationId) {

        ConversationImpl conversation = getConversationById(conversationId);
        List<DescriptorImpl> invitations = queryDescriptors("type = ?", new String[] { Integer.toString(Descriptor.Type.INVITATION_DESCRIPTOR.ordinal()) }, null);
        app.iq.InvitationDescriptor invitation = null;
        if (conversation != null && invitations != null) {
            for (DescriptorImpl descriptor : invitations) {
                if (((app.iq.InvitationDescriptor) descriptor).getGroupTwincodeId().equals(conversation.subjectId)) {
                    invitation = (app.iq.InvitationDescriptor) descriptor;
                }
            }
        }
        return invitation;
    }

    @Override
    public boolean isJoined(@NonNull RepositoryService.RepositoryObject subject) {

        try (Cursor cursor = database.rawQuery("SELECT state FROM conversation WHERE subjectId = ?", new String[] { subject.getId().toString() })) {
            return cursor.moveToNext() && cursor.getInt(0) == DescriptorState.State.JOINED.ordinal();
        } catch (SQLiteException exception) {
            return false;
        }
    }

    @Override
    public void deleteGroup(@NonNull RepositoryService.RepositoryObject subject) {

        try (Cursor cursor = database.rawQuery("SELECT id FROM conversation WHERE subjectId = ?", new String[] { subject.getId().toString() })) {
            while (cursor.moveToNext()) {
                deleteDescriptors("conversationId = ?", new String[] { cursor.getString(0) });
                database.delete("member", "conversationId = ?", new String[] { cursor.getString(0) });
                database.delete("conversation", "id = ?", new String[] { cursor.getString(0) });
            }
        } catch (SQLiteException exception) {
            // The conversation stays; the next deletion tries again.
        }
    }

    /**
     * Forgets the last sequence number of every twincode: the account is deleted.
     */
    public void deleteSequences() {

        database.delete("sequence", null, null);
    }

    /**
     * Records the twincode as a member of the group, as the owner's device keeps the members that
     * joined its group.
     */
    @NonNull
    public CopyResult addMember(long requestId, @NonNull RepositoryService.RepositoryObject group, @NonNull UUID memberTwincodeId) {

        ConversationImpl conversation = findConversation(group.getId(), true);
        if (conversation == null) {
            return CopyResult.ITEM_NOT_FOUND;
        }
        ContentValues values = new ContentValues();
        values.put("conversationId", conversation.id.toString());
        values.put("twincodeId", memberTwincodeId.toString());
        try {
            database.insertWithOnConflict("member", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (SQLiteException exception) {
            return CopyResult.DATABASE_ERROR;
        }
        return CopyResult.SUCCESS;
    }

    /**
     * The twincodes of the members recorded in the group, in the order they joined.
     */
    @NonNull
    public List<UUID> getMembers(@NonNull RepositoryService.RepositoryObject group) {

        List<UUID> members = new ArrayList<>();
        try (Cursor cursor = database.rawQuery("SELECT m.twincodeId FROM member m, conversation c WHERE m.conversationId = c.id AND c.subjectId = ?"
                + " ORDER BY m.rowid", new String[] { group.getId().toString() })) {
            while (cursor.moveToNext()) {
                members.add(UUID.fromString(cursor.getString(0)));
            }
        } catch (SQLiteException exception) {
            // No member is listed.
        }
        return members;
    }

    /**
     * The groups whose conversation the account joined, among those the filter accepts; the
     * library keeps no attributes of a group, so the filter sees each by its id alone.
     */
    @NonNull
    public List<UUID> findMemberships(@NonNull RepositoryService.Filter filter) {

        List<UUID> groups = new ArrayList<>();
        try (Cursor cursor = database.rawQuery("SELECT subjectId FROM conversation WHERE groupConversation = 1 AND state = ?",
                new String[] { Integer.toString(DescriptorState.State.JOINED.ordinal()) })) {
            while (cursor.moveToNext()) {
                UUID id = UUID.fromString(cursor.getString(0));
                RepositoryService.RepositoryObject group = new RepositoryService.RepositoryObject() {

                    @NonNull
                    @Override
                    public UUID getId() {

                        return id;
                    }

                    @NonNull
                    @Override
                    public List<AttributeNameValue> getAttributes() {

                        return new ArrayList<>();
                    }
                };
                if (filter.accept(group)) {
                    groups.add(id);
                }
            }
        } catch (SQLiteException exception) {
            // No group is listed.
        }
        return groups;
    }

    /**
     * The members of the group become those of the list, as its owner gives them.
     */
    public void setMembers(@NonNull RepositoryService.RepositoryObject group, @NonNull List<UUID> memberTwincodeIds) {

        ConversationImpl conversation = findConversation(group.getId(), true);
        if (conversation == null) {
            return;
        }
        database.delete("member", "conversationId = ?", new String[] { conversation.id.toString() });
        for (UUID memberTwincodeId : memberTwincodeIds) {
            addMember(0, group, memberTwincodeId);
        }
    }

    /**
     * Drops a member from the group: its record goes, and the group's conversation stays.
     */
    @NonNull
    public CopyResult removeMember(long requestId, @NonNull RepositoryService.RepositoryObject group, @NonNull UUID memberTwincodeId) {

        ConversationImpl conversation = findConversation(group.getId(), true);
        if (conversation == null) {
            return CopyResult.ITEM_NOT_FOUND;
        }
        database.delete("member", "conversationId = ? AND twincodeId = ?", new String[] { conversation.id.toString(), memberTwincodeId.toString() });
        return CopyResult.SUCCESS;
    }

    /**
     * Records a call in the history of the conversation: the observers get the call descriptor
     * through onPushDescriptor for a call we make, onPopDescriptor for a call we receive.
     */
    public void startCall(long requestId, @NonNull UUID conversationId, @NonNull UUID peerTwincodeId, @NonNull UUID twincodeId,
                          @Nullable UUID contactId, boolean video, boolean incoming) {

        ConversationImpl conversation = getConversationById(conversationId);
        if (conversation == null) {
            notifyError(requestId, CopyResult.ITEM_NOT_FOUND, conversationId.toString());
            return;
        }
        UUID senderId = incoming ? peerTwincodeId : twincodeId;
        long sequence = nextSequence(senderId);
        CallDescriptorImpl call = new CallDescriptorImpl(new DescriptorRef(0, senderId, sequence), System.currentTimeMillis(), video);
        storeDescriptor(conversation, call);
        for (BaseServiceListener observer : observers) {
            if (!(observer instanceof ServiceObserver)) {
                continue;
            }
            if (incoming) {
                ((ServiceObserver) observer).onPopDescriptor(requestId, conversation, call);
            } else {
                ((ServiceObserver) observer).onPushDescriptor(requestId, conversation, call);
            }
        }
    }

    public void acceptCall(long requestId, @NonNull UUID conversationId, @NonNull CallDescriptor callDescriptor) {

        updateCall(requestId, conversationId, callDescriptor, null);
    }

    public void terminateCall(long requestId, @NonNull UUID conversationId, @NonNull CallDescriptor callDescriptor,
                              @NonNull CallTerminateReason terminateReason) {

        updateCall(requestId, conversationId, callDescriptor, terminateReason);
    }

    /**
     * The descriptor, with the one it answers (getRef).
     */
    @Nullable
    public Descriptor getDescriptor(@NonNull DescriptorRef descriptorRef) {

        List<DescriptorImpl> descriptors = queryDescriptors("twincodeOutboundId = ? AND sequenceId = ?",
                new String[] { descriptorRef.twincodeId.toString(), Long.toString(descriptorRef.sequence) }, null);
        if (descriptors == null || descriptors.isEmpty()) {
            return null;
        }
        DescriptorRef replyTo = descriptors.get(0).getReplyTo();
        List<DescriptorImpl> refs = replyTo == null ? null : queryDescriptors("twincodeOutboundId = ? AND sequenceId = ?",
                new String[] { replyTo.twincodeId.toString(), Long.toString(replyTo.sequence) }, null);
        descriptors.get(0).setRef(refs == null || refs.isEmpty() ? null : refs.get(0));
        return descriptors.get(0);
    }

    /**
     * The reaction that twincodeId (mine, or the peer's) gives to the descriptor, in place of the
     * one it gave; null takes it back. Observers get onUpdateDescriptor.
     */
    public void setReaction(long requestId, @NonNull DescriptorRef descriptorRef, @NonNull UUID twincodeId, @Nullable ReactionInfo reaction) {

        Descriptor descriptor = getDescriptor(descriptorRef);
        Conversation conversation = descriptor == null ? null : getConversationOf(descriptor);
        if (conversation == null) {
            notifyError(requestId, CopyResult.ITEM_NOT_FOUND, descriptorRef.toString());
            return;
        }
        String[] key = { descriptorRef.twincodeId.toString(), Long.toString(descriptorRef.sequence), twincodeId.toString() };
        database.delete("reaction", "twincodeOutboundId = ? AND sequenceId = ? AND twincodeId = ?", key);
        if (reaction != null) {
            ContentValues values = new ContentValues();
            values.put("twincodeOutboundId", key[0]);
            values.put("sequenceId", descriptorRef.sequence);
            values.put("twincodeId", key[2]);
            values.put("type", reaction.getType().ordinal());
            values.put("value", reaction.getReactionData());
            database.insert("reaction", null, values);
        }
        for (BaseServiceListener observer : observers) {
            if (observer instanceof ServiceObserver) {
                ((ServiceObserver) observer).onUpdateDescriptor(requestId, conversation, descriptor, UpdateType.CONTENT);
            }
        }
    }

    /**
     * Marks the peer's descriptor read now, the first time only; observers get onUpdateDescriptor.
     * Null when it is not stored or was read already.
     */
    @Nullable
    public Descriptor markDescriptorRead(@NonNull DescriptorRef descriptorRef) {

        Descriptor descriptor = getDescriptor(descriptorRef);
        return descriptor == null || descriptor.getReadTime() > 0 ? null
                : updateTimestamps(descriptorRef, read -> read.setReadTime(System.currentTimeMillis()));
    }

    /**
     * The reactions to the descriptor, by the twincode that gave each.
     */
    @NonNull
    public Map<UUID, ReactionInfo> getReactions(@NonNull DescriptorRef descriptorRef) {

        Map<UUID, ReactionInfo> reactions = new LinkedHashMap<>();
        try (Cursor cursor = database.rawQuery("SELECT twincodeId, type, value FROM reaction WHERE twincodeOutboundId = ? AND sequenceId = ? ORDER BY rowid",
                new String[] { descriptorRef.twincodeId.toString(), Long.toString(descriptorRef.sequence) })) {
            while (cursor.moveToNext()) {
                reactions.put(UUID.fromString(cursor.getString(0)), new ReactionInfo(ReactionType.values()[cursor.getInt(1)], cursor.getInt(2)));
            }
        } catch (SQLiteException exception) {
            // No reaction is listed.
        }
        return reactions;
    }

    /**
     * At most maxCount descriptors of the types, created before the given time, newest first; null
     * when the database cannot be read.
     */
    @Nullable
    public List<Descriptor> getDescriptors(@NonNull Conversation conversation, @NonNull Descriptor.Type[] types, @NonNull DescriptorFilter filter,
                                           long beforeTimestamp, int maxCount) {

        StringBuilder selection = new StringBuilder("conversationId = ? AND creationDate < ? AND type IN (");
        List<String> arguments = new ArrayList<>();
        arguments.add(conversation.getId().toString());
        arguments.add(Long.toString(beforeTimestamp));
        for (int i = 0; i < types.length; i++) {
            selection.append(i == 0 ? "?" : ", ?");
            arguments.add(Integer.toString(types[i].ordinal()));
        }
        selection.append(")");
        List<DescriptorImpl> descriptors = queryDescriptors(selection.toString(), arguments.toArray(new String[0]),
                "creationDate DESC, id DESC LIMIT " + maxCount);
        return descriptors == null ? null : new ArrayList<>(descriptors);
    }

    /**
     * Removes a descriptor; observers get onError with ITEM_NOT_FOUND when it is not stored.
     */
    public void deleteDescriptor(long requestId, @NonNull DescriptorRef descriptorRef) {

        Descriptor descriptor = getDescriptor(descriptorRef);
        Conversation conversation = descriptor == null ? null : getConversationOf(descriptor);
        if (conversation == null) {
            notifyError(requestId, CopyResult.ITEM_NOT_FOUND, descriptorRef.toString());
            return;
        }
        deleteDescriptors("twincodeOutboundId = ? AND sequenceId = ?",
                new String[] { descriptorRef.twincodeId.toString(), Long.toString(descriptorRef.sequence) });
        for (BaseServiceListener observer : observers) {
            if (observer instanceof ServiceObserver) {
                ((ServiceObserver) observer).onDeleteDescriptors(requestId, conversation, new DescriptorRef[] { descriptor.getDescriptorId() });
            }
        }
    }

    /**
     * Stores a message that this device sends in the conversation, under my twincode in it and
     * that twincode's next sequence number; observers get onPushDescriptor. Null when the
     * database cannot be written.
     */
    @Nullable
    public ObjectDescriptor pushMessage(long requestId, @NonNull Conversation conversation, @NonNull UUID twincodeOutboundId, @NonNull String content) {

        return pushMessage(requestId, conversation, twincodeOutboundId, content, null);
    }

    /**
     * The same, for a message that answers the descriptor replyTo.
     */
    @Nullable
    public ObjectDescriptor pushMessage(long requestId, @NonNull Conversation conversation, @NonNull UUID twincodeOutboundId, @NonNull String content,
                                       @Nullable DescriptorRef replyTo) {

        ObjectDescriptorImpl descriptor;
        try {
            long sequence = nextSequence(twincodeOutboundId);
            descriptor = new ObjectDescriptorImpl(new DescriptorRef(0, twincodeOutboundId, sequence), System.currentTimeMillis(), sequence, null, replyTo,
                    content, true);
            storeDescriptor(conversation, descriptor);
        } catch (SQLiteException exception) {
            notifyError(requestId, CopyResult.DATABASE_ERROR, conversation.getId().toString());
            return null;
        }
        notifyPushDescriptor(requestId, conversation, descriptor);
        return descriptor;
    }

    /**
     * Stores the clear descriptor of a reset for both sides that this device made, under my
     * twincode in the conversation: observers get onPushDescriptor, which sends it to the peer.
     */
    @Nullable
    public Descriptor pushClear(long requestId, @NonNull Conversation conversation, @NonNull UUID twincodeOutboundId) {

        ClearDescriptorImpl descriptor;
        try {
            long sequence = nextSequence(twincodeOutboundId);
            descriptor = new ClearDescriptorImpl(new DescriptorRef(0, twincodeOutboundId, sequence), System.currentTimeMillis(), sequence);
            storeDescriptor(conversation, descriptor);
        } catch (SQLiteException exception) {
            notifyError(requestId, CopyResult.DATABASE_ERROR, conversation.getId().toString());
            return null;
        }
        notifyPushDescriptor(requestId, conversation, descriptor);
        return descriptor;
    }

    /**
     * Stores a file that this device sends in the conversation, as a descriptor of the type
     * (IMAGE, VIDEO, NAMED_FILE or AUDIO) under my twincode and its next sequence number: a copy
     * of source named name is kept under the conversation's files, with a thumbnail for an image
     * or a video; observers get onPushDescriptor. Null when the file cannot be copied or the
     * database cannot be written.
     */
    @Nullable
    public FileDescriptor pushFile(long requestId, @NonNull Conversation conversation, @NonNull UUID twincodeOutboundId, @NonNull File source,
                                   @NonNull Descriptor.Type type, @NonNull String name, boolean copyAllowed, @Nullable DescriptorRef replyTo) {

        FileDescriptorImpl descriptor;
        try {
            long sequence = nextSequence(twincodeOutboundId);
            DescriptorRef descriptorRef = new DescriptorRef(0, twincodeOutboundId, sequence);
            int dot = name.lastIndexOf('.');
            String path = getFilePath(conversation, descriptorRef, dot < 0 ? null : name.substring(dot + 1));
            File file = new File(filesDir, path);
            if (AppUtils.copyFile(source, file) != CopyResult.SUCCESS) {
                throw new IOException("copy of " + source + " failed");
            }
            long[] media = getMediaInfo(type, source);
            descriptor = FileDescriptorImpl.create(type, descriptorRef, System.currentTimeMillis(), sequence, null, replyTo, copyAllowed, path,
                    file.length(), file.length(), (int) media[0], (int) media[1], media[2], type == Descriptor.Type.NAMED_FILE_DESCRIPTOR ? name : null);
            storeDescriptor(conversation, descriptor);
        } catch (SQLiteException | IOException exception) {
            notifyError(requestId, CopyResult.DATABASE_ERROR, conversation.getId().toString());
            return null;
        }
        saveThumbnail(descriptor);
        notifyPushDescriptor(requestId, conversation, descriptor);
        return descriptor;
    }

    /**
     * Stores an invitation to the twincode targetId, named payload, that the sender twincode
     * pushes in the group conversation: observers get onPushDescriptor under requestId.
     */
    @Nullable
    public Descriptor pushInvitation(long requestId, @NonNull Conversation conversation, @NonNull UUID twincodeOutboundId, @Nullable UUID sendTo,
                                     @NonNull UUID targetId, @NonNull UUID schemaId, @Nullable String payload, boolean copyAllowed, long expireTimeout) {

        return storeInvitation(requestId, conversation, twincodeOutboundId, sendTo, targetId, payload, false);
    }

    /**
     * Stores an invitation to the group of groupTwincodeId, named name, that a contact sent to my
     * twincode sendTo in our conversation: observers get onPopDescriptor. It is kept under the
     * group's twincode, whose sequence numbers no message of the contact takes.
     */
    @Nullable
    public Descriptor popInvitation(@NonNull Conversation conversation, @NonNull UUID groupTwincodeId, @NonNull UUID sendTo, @Nullable String name) {

        return storeInvitation(0, conversation, groupTwincodeId, sendTo, groupTwincodeId, name, true);
    }

    @Nullable
    private Descriptor storeInvitation(long requestId, @NonNull Conversation conversation, @NonNull UUID twincodeOutboundId, @Nullable UUID sendTo,
                                       @NonNull UUID targetId, @Nullable String payload, boolean received) {

        app.iq.InvitationDescriptor descriptor;
        try {
            long sequence = nextSequence(twincodeOutboundId);
            descriptor = new app.iq.InvitationDescriptor(new DescriptorRef(0, twincodeOutboundId, sequence), System.currentTimeMillis(), sequence,
                    sendTo, null, targetId, payload);
            storeDescriptor(conversation, descriptor);
        } catch (SQLiteException exception) {
            notifyError(requestId, CopyResult.DATABASE_ERROR, conversation.getId().toString());
            return null;
        }
        for (BaseServiceListener observer : observers) {
            if (observer instanceof ServiceObserver && received) {
                ((ServiceObserver) observer).onPopDescriptor(requestId, conversation, descriptor);
            } else if (observer instanceof ServiceObserver) {
                ((ServiceObserver) observer).onPushDescriptor(requestId, conversation, descriptor);
            }
        }
        return descriptor;
    }

    /**
     * Removes the descriptors created until clearDate. Clearing both sides of a group
     * conversation needs the RESET_CONVERSATION permission.
     */
    @NonNull
    public CopyResult clear(@NonNull Conversation conversation, long clearDate, @NonNull ClearMode clearMode) {

        if (clearMode == ClearMode.CLEAR_BOTH && !((ConversationImpl) conversation).state.hasPermission(Permission.RESET_CONVERSATION)) {
            notifyError(0, CopyResult.NO_PERMISSION, conversation.getId().toString());
            return CopyResult.NO_PERMISSION;
        }
        String selection = "conversationId = ? AND creationDate <= ?";
        if (clearMode == ClearMode.CLEAR_MEDIA) {
            selection += " AND type IN (" + Descriptor.Type.IMAGE_DESCRIPTOR.ordinal() + ", " + Descriptor.Type.VIDEO_DESCRIPTOR.ordinal()
                    + ", " + Descriptor.Type.NAMED_FILE_DESCRIPTOR.ordinal() + ")";
        }
        try {
            deleteDescriptors(selection, new String[] { conversation.getId().toString(), Long.toString(clearDate) });
        } catch (SQLiteException exception) {
            notifyError(0, CopyResult.DATABASE_ERROR, conversation.getId().toString());
            return CopyResult.DATABASE_ERROR;
        }
        for (BaseServiceListener observer : observers) {
            if (observer instanceof ServiceObserver) {
                ((ServiceObserver) observer).onResetConversation(conversation, clearMode);
            }
        }
        return CopyResult.SUCCESS;
    }

    /**
     * Removes the descriptors that the selection picks, and the file and thumbnail of each file
     * among them.
     */
    private void deleteDescriptors(@NonNull String selection, @NonNull String[] arguments) {

        List<DescriptorImpl> descriptors = queryDescriptors(selection, arguments, null);
        database.delete("descriptor", selection, arguments);
        for (DescriptorImpl descriptor : descriptors == null ? new ArrayList<DescriptorImpl>() : descriptors) {
            if (descriptor instanceof FileDescriptorImpl) {
                File file = new File(filesDir, ((FileDescriptorImpl) descriptor).getPath());
                file.delete();
                new File(file.getPath() + THUMBNAIL_SUFFIX).delete();
            }
        }
    }

    @Nullable
    @Override
    public File getThumbnailFile(@NonNull FileDescriptor descriptor) {

        File file = new File(filesDir, descriptor.getPath() + THUMBNAIL_SUFFIX);
        return file.exists() ? file : null;
    }

    /**
     * The receiver of the descriptors that the peer of a conversation pushes, on the link to that
     * peer.
     */
    @NonNull
    public IqManager createIqManager(@NonNull Conversation conversation, @NonNull UUID twincodeId, @NonNull IqService iqService,
                                     @NonNull SerializerContext context) {

        return new ConversationIqManager(conversation, twincodeId, iqService, context);
    }

    //
    // Private methods
    //

    @Nullable
    private synchronized ConversationImpl findConversation(@NonNull UUID subjectId, boolean group) {

        try (Cursor cursor = database.rawQuery("SELECT id, groupConversation, state, permissions FROM conversation WHERE subjectId = ?",
                new String[] { subjectId.toString() })) {
            if (cursor.moveToNext()) {
                return newConversation(UUID.fromString(cursor.getString(0)), subjectId, cursor.getInt(1) != 0,
                        new DescriptorState(DescriptorState.State.values()[cursor.getInt(2)], cursor.getLong(3)));
            }
            ConversationImpl conversation = newConversation(UUID.randomUUID(), subjectId, group,
                    new DescriptorState(DescriptorState.State.CREATED, group ? 0 : -1L));
            ContentValues values = new ContentValues();
            values.put("id", conversation.id.toString());
            values.put("subjectId", subjectId.toString());
            values.put("groupConversation", group ? 1 : 0);
            values.put("state", conversation.state.getState().ordinal());
            values.put("permissions", conversation.state.getPermissions());
            values.put("creationDate", System.currentTimeMillis());
            database.insertOrThrow("conversation", null, values);
            return conversation;
        } catch (SQLiteException exception) {
            return null;
        }
    }

    /**
     * The next sequence number of the twincode's descriptors: past the last one it took, even when
     * that descriptor is deleted here (the peer may still keep it, after a local reset).
     */
    private synchronized long nextSequence(@NonNull UUID twincodeOutboundId) {

        long sequence = 1;
        try (Cursor cursor = database.rawQuery("SELECT MAX(sequence) FROM (SELECT MAX(sequenceId) AS sequence FROM descriptor WHERE twincodeOutboundId = ?"
                + " UNION ALL SELECT last FROM sequence WHERE twincodeOutboundId = ?)", new String[] { twincodeOutboundId.toString(), twincodeOutboundId.toString() })) {
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                sequence = cursor.getLong(0) + 1;
            }
        }
        ContentValues values = new ContentValues();
        values.put("twincodeOutboundId", twincodeOutboundId.toString());
        values.put("last", sequence);
        database.insertWithOnConflict("sequence", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return sequence;
    }

    @NonNull
    private static ConversationImpl newConversation(@NonNull UUID id, @NonNull UUID subjectId, boolean group, @NonNull DescriptorState state) {

        return group ? new GroupConversationImpl(id, subjectId, state) : new ConversationImpl(id, subjectId, false, state);
    }

    @Nullable
    private ConversationImpl getConversationById(@NonNull UUID conversationId) {

        try (Cursor cursor = database.rawQuery("SELECT subjectId, groupConversation FROM conversation WHERE id = ?",
                new String[] { conversationId.toString() })) {
            if (cursor.moveToNext()) {
                return findConversation(UUID.fromString(cursor.getString(0)), cursor.getInt(1) != 0);
            }
        } catch (SQLiteException exception) {
            return null;
        }
        return null;
    }

    /**
     * The conversation that holds the descriptor, or null.
     */
    @Nullable
    public Conversation getConversationOf(@NonNull Descriptor descriptor) {

        try (Cursor cursor = database.rawQuery("SELECT c.subjectId, c.groupConversation FROM conversation c, descriptor d"
                        + " WHERE d.conversationId = c.id AND d.twincodeOutboundId = ? AND d.sequenceId = ?",
                new String[] { descriptor.getTwincodeOutboundId().toString(), Long.toString(descriptor.getSequenceId()) })) {
            if (cursor.moveToNext()) {
                return findConversation(UUID.fromString(cursor.getString(0)), cursor.getInt(1) != 0);
            }
        } catch (SQLiteException exception) {
            return null;
        }
        return null;
    }

    /**
     * Where the file of the descriptor is kept, relative to the files directory: under the
     * conversation's folder, named by the sender's twincode and sequence.
     */
    @NonNull
    private static String getFilePath(@NonNull Conversation conversation, @NonNull DescriptorRef descriptorRef, @Nullable String extension) {

        return "conversations/" + conversation.getId() + "/" + descriptorRef.twincodeId + "-" + descriptorRef.sequence
                + (extension == null ? "" : "." + new File(extension).getName());
    }

    /**
     * The width and height of an image or a video, and the length in seconds of a video or a
     * recording; 0 for what the file does not tell.
     */
    @NonNull
    private static long[] getMediaInfo(@NonNull Descriptor.Type type, @NonNull File file) {

        long[] media = new long[3];
        if (type == Descriptor.Type.IMAGE_DESCRIPTOR) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            media[0] = Math.max(options.outWidth, 0);
            media[1] = Math.max(options.outHeight, 0);
        } else if (type == Descriptor.Type.VIDEO_DESCRIPTOR || type == Descriptor.Type.AUDIO_DESCRIPTOR) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(file.getPath());
                int[] keys = { MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT,
                        MediaMetadataRetriever.METADATA_KEY_DURATION };
                for (int i = 0; i < keys.length; i++) {
                    String value = retriever.extractMetadata(keys[i]);
                    media[i] = value == null ? 0 : Long.parseLong(value);
                }
                media[2] /= 1000;
            } catch (RuntimeException exception) {
                // A file that the retriever cannot read tells nothing.
            } finally {
                release(retriever);
            }
        }
        return media;
    }

    /**
     * Keeps a small picture of an image, or a video's first frame, beside its file.
     */
    private void saveThumbnail(@NonNull FileDescriptorImpl descriptor) {

        File file = new File(filesDir, descriptor.getPath());
        Bitmap bitmap = null;
        if (descriptor.getType() == Descriptor.Type.IMAGE_DESCRIPTOR) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (Math.max(descriptor.getWidth(), descriptor.getHeight()) / (options.inSampleSize * 2) >= THUMBNAIL_SIZE) {
                options.inSampleSize *= 2;
            }
            bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        } else if (descriptor.getType() == Descriptor.Type.VIDEO_DESCRIPTOR) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(file.getPath());
                bitmap = retriever.getFrameAtTime(0);
            } catch (RuntimeException exception) {
                // No frame: no thumbnail.
            } finally {
                release(retriever);
            }
        }
        if (bitmap == null) {
            return;
        }
        try (FileOutputStream output = new FileOutputStream(file.getPath() + THUMBNAIL_SUFFIX)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, output);
        } catch (IOException exception) {
            // The file shows without a thumbnail.
        }
    }

    private static void release(@NonNull MediaMetadataRetriever retriever) {

        try {
            retriever.release();
        } catch (IOException exception) {
            // Nothing more to free.
        }
    }

    @Nullable
    private List<DescriptorImpl> queryDescriptors(@NonNull String selection, @NonNull String[] arguments, @Nullable String order) {

        List<DescriptorImpl> descriptors = new ArrayList<>();
        try (Cursor cursor = database.rawQuery("SELECT " + DESCRIPTOR_COLUMNS + " FROM descriptor WHERE " + selection
                + (order == null ? "" : " ORDER BY " + order), arguments)) {
            while (cursor.moveToNext()) {
                DescriptorRef descriptorRef = new DescriptorRef(cursor.getLong(0), UUID.fromString(cursor.getString(1)), cursor.getLong(2));
                UUID sendTo = cursor.isNull(6) ? null : UUID.fromString(cursor.getString(6));
                DescriptorRef replyTo = cursor.isNull(7) ? null : new DescriptorRef(0, UUID.fromString(cursor.getString(7)), cursor.getLong(8));
                DescriptorImpl descriptor = DescriptorImpl.readDescriptor(Descriptor.Type.values()[cursor.getInt(3)], descriptorRef,
                        cursor.getLong(4), cursor.getLong(5), sendTo, replyTo, cursor.getInt(9) != 0,
                        new CompressedStreamSource(new ByteArrayInputStream(cursor.getBlob(13))));
                if (descriptor != null) {
                    descriptor.setPushTime(cursor.getLong(10));
                    descriptor.setResponseTime(cursor.getLong(11));
                    descriptor.setReadTime(cursor.getLong(12));
                    descriptors.add(descriptor);
                }
            }
        } catch (SQLiteException | IllegalArgumentException exception) {
            return null;
        }
        return descriptors;
    }

    /**
     * Stores a new descriptor, or the new state of a stored one; true when it was new.
     */
    private boolean storeDescriptor(@NonNull Conversation conversation, @NonNull DescriptorImpl descriptor) {

        ByteArrayOutputStream details = new ByteArrayOutputStream();
        descriptor.writeDetails(new BinaryEncoder(details));
        ContentValues values = new ContentValues();
        values.put("creationDate", descriptor.getCreatedTimestamp());
        values.put("sendDate", descriptor.getPushTime());
        values.put("receiveDate", descriptor.getResponseTime());
        values.put("readDate", descriptor.getReadTime());
        values.put("details", details.toByteArray());
        String[] key = { descriptor.getTwincodeOutboundId().toString(), Long.toString(descriptor.getSequenceId()) };
        if (database.update("descriptor", values, "twincodeOutboundId = ? AND sequenceId = ?", key) > 0) {
            return false;
        }
        values.put("conversationId", conversation.getId().toString());
        values.put("twincodeOutboundId", key[0]);
        values.put("sequenceId", descriptor.getSequenceId());
        values.put("type", descriptor.getType().ordinal());
        values.put("sentSequence", descriptor.getSentSequence());
        values.put("sendTo", descriptor.getSendTo() == null ? null : descriptor.getSendTo().toString());
        DescriptorRef replyTo = descriptor.getReplyTo();
        values.put("replyTwincodeId", replyTo == null ? null : replyTo.twincodeId.toString());
        values.put("replySequence", replyTo == null ? null : replyTo.sequence);
        values.put("copyAllowed", descriptor.isCopyAllowed() ? 1 : 0);
        descriptor.setDescriptorId(database.insertOrThrow("descriptor", null, values));
        return true;
    }

    /**
     * Stores the time at which the call was accepted, or why it ended.
     */
    private void updateCall(long requestId, @NonNull UUID conversationId, @NonNull CallDescriptor callDescriptor,
                            @Nullable CallTerminateReason terminateReason) {

        ConversationImpl conversation = getConversationById(conversationId);
        Descriptor descriptor = getDescriptor(callDescriptor.getDescriptorId());
        if (conversation == null || !(descriptor instanceof CallDescriptorImpl)) {
            notifyError(requestId, CopyResult.ITEM_NOT_FOUND, callDescriptor.getDescriptorId().toString());
            return;
        }
        CallDescriptorImpl call = (CallDescriptorImpl) descriptor;
        if (terminateReason == null) {
            call.setAcceptedTime(System.currentTimeMillis());
        } else {
            call.setTerminateReason(terminateReason);
        }
        storeDescriptor(conversation, call);
        for (BaseServiceListener observer : observers) {
            if (observer instanceof ServiceObserver) {
                ((ServiceObserver) observer).onUpdateDescriptor(requestId, conversation, call, UpdateType.CONTENT);
            }
        }
    }

    /**
     * Stores the times that update sets on the stored descriptor; observers get onUpdateDescriptor.
     * Null when it is not stored.
     */
    @Nullable
    private Descriptor updateTimestamps(@NonNull DescriptorRef descriptorRef, @NonNull Consumer<DescriptorImpl> update) {

        DescriptorImpl descriptor = (DescriptorImpl) getDescriptor(descriptorRef);
        Conversation conversation = descriptor == null ? null : getConversationOf(descriptor);
        if (conversation == null) {
            return null;
        }
        update.accept(descriptor);
        storeDescriptor(conversation, descriptor);
        for (BaseServiceListener observer : observers) {
            if (observer instanceof ServiceObserver) {
                ((ServiceObserver) observer).onUpdateDescriptor(0, conversation, descriptor, UpdateType.TIMESTAMPS);
            }
        }
        return descriptor;
    }

    /**
     * Tells the observers of a descriptor this device put in the conversation (onPushDescriptor).
     */
    private void notifyPushDescriptor(long requestId, @NonNull Conversation conversation, @NonNull Descriptor descriptor) {

        for (BaseServiceListener observer : observers) {
            if (observer instanceof ServiceObserver) {
                ((ServiceObserver) observer).onPushDescriptor(requestId, conversation, descriptor);
            }
        }
    }

    private void notifyError(long requestId, @NonNull CopyResult errorCode, @Nullable String errorParameter) {

        for (BaseServiceListener observer : observers) {
            observer.onError(requestId, errorCode, errorParameter);
        }
    }

    /**
     * A conversation with a contact: the contact may do everything in it.
     */
    private static class ConversationImpl implements Conversation {

        @NonNull
        final UUID id;
        @NonNull
        final UUID subjectId;
        final boolean group;
        @NonNull
        final DescriptorState state;

        ConversationImpl(@NonNull UUID id, @NonNull UUID subjectId, boolean group, @NonNull DescriptorState state) {

            this.id = id;
            this.subjectId = subjectId;
            this.group = group;
            this.state = state;
        }

        @Override
        @NonNull
        public UUID getId() {

            return id;
        }

        @Override
        public boolean isConversation(@NonNull UUID id) {

            return this.id.equals(id) || subjectId.equals(id);
        }

    }

    private static class GroupConversationImpl extends ConversationImpl implements GroupConversation {

        GroupConversationImpl(@NonNull UUID id, @NonNull UUID subjectId, @NonNull DescriptorState state) {

            super(id, subjectId, true, state);
        }

        @Override
        @NonNull
        public DescriptorState getState() {

            return state;
        }
    }

    private static class GroupMemberImpl implements GroupMember {

        @NonNull
        private final UUID twincodeId;
        @NonNull
        private final UUID conversationId;

        GroupMemberImpl(@NonNull UUID twincodeId, @NonNull UUID conversationId) {

            this.twincodeId = twincodeId;
            this.conversationId = conversationId;
        }

        @Override
        @NonNull
        public UUID getTwincodeId() {

            return twincodeId;
        }

        @Override
        @NonNull
        public UUID getConversationId() {

            return conversationId;
        }

        @Override
        @NonNull
        public UUID getSchemaId() {

            return app.iq.InvitationDescriptor.SCHEMA_ID;
        }
    }

    /**
     * Keeps what the peer of one conversation pushes, updates and deletes, and tells the observers.
     */
    private class ConversationIqManager extends IqManager {

        @NonNull
        private final Conversation conversation;
        @NonNull
        private final UUID twincodeId;

        ConversationIqManager(@NonNull Conversation conversation, @NonNull UUID twincodeId, @NonNull IqService iqService, @NonNull SerializerContext context) {

            super(iqService, context);

            this.conversation = conversation;
            this.twincodeId = twincodeId;
        }

        @Override
        @NonNull
        public String getFrom() {

            return twincodeId.toString();
        }

        @Override
        @Nullable
        public Descriptor getDescriptor(long descriptorId) {

            List<DescriptorImpl> descriptors = queryDescriptors("id = ?", new String[] { Long.toString(descriptorId) }, null);
            return descriptors == null || descriptors.isEmpty() ? null : descriptors.get(0);
        }

        /**
         * A descriptor deleted meanwhile is not sent.
         */
        @Override
        public boolean isDescriptorValid(@NonNull DescriptorImpl descriptor) {

            return ConversationService.this.getDescriptor(descriptor.getDescriptorId()) != null;
        }

        @Override
        @NonNull
        public CopyResult finish(@NonNull DescriptorImpl descriptor) {

            return CopyResult.FEATURE_NOT_SUPPORTED_BY_PEER;
        }

        @Override
        public void onJoinResult(boolean joined, @NonNull List<UUID> members) {

            for (BaseServiceListener observer : observers) {
                if (observer instanceof ServiceObserver) {
                    ((ServiceObserver) observer).onJoinResult(conversation, getUserId(), joined, members);
                }
            }
        }

        @Override
        public void onGroupInfo(@NonNull GroupDescriptor group) {

            for (BaseServiceListener observer : observers) {
                if (observer instanceof ServiceObserver) {
                    ((ServiceObserver) observer).onGroupInfo(conversation, getUserId(), group);
                }
            }
        }

        /**
         * The invitations to that group that the peer left in our conversation go.
         */
        @Override
        public void onRevokeInvitation(@NonNull app.iq.InvitationDescriptor invitation) {

            List<Descriptor> invitations = getDescriptors(conversation, new Descriptor.Type[] { Descriptor.Type.INVITATION_DESCRIPTOR },
                    DescriptorFilter.ALL, Long.MAX_VALUE, Integer.MAX_VALUE);
            if (invitations != null) {
                for (Descriptor descriptor : invitations) {
                    if (((app.iq.InvitationDescriptor) descriptor).getGroupTwincodeId().equals(invitation.getGroupTwincodeId())) {
                        deleteDescriptor(0, descriptor.getDescriptorId());
                    }
                }
            }
        }

        @Override
        public long nextRequestId() {

            return requestCounter.incrementAndGet();
        }

        @Override
        public void onObjectChanged(@NonNull Descriptor objectDescriptor) {

            IqManager.setTimestampIfUnset(objectDescriptor);
            boolean added;
            try {
                // A file is kept under this conversation's files, and is there once its chunks came.
                if (objectDescriptor instanceof FileDescriptorImpl) {
                    FileDescriptorImpl file = (FileDescriptorImpl) objectDescriptor;
                    file.setPath(getFilePath(conversation, file.getDescriptorId(), file.getExtension()));
                    file.setReceived(0);
                    File content = new File(filesDir, file.getPath());
                    content.getParentFile().mkdirs();
                    new FileOutputStream(content).close();
                }
                // The peer's reset for both sides empties this side up to the time it was made.
                if (objectDescriptor instanceof ClearDescriptorImpl
                        && clear(conversation, objectDescriptor.getCreatedTimestamp(), ClearMode.CLEAR_LOCAL) != CopyResult.SUCCESS) {
                    return;
                }
                added = storeDescriptor(conversation, (DescriptorImpl) objectDescriptor);
            } catch (SQLiteException | IOException exception) {
                notifyError(0, CopyResult.DATABASE_ERROR, conversation.getId().toString());
                return;
            }
            for (BaseServiceListener observer : observers) {
                if (!(observer instanceof ServiceObserver)) {
                    continue;
                }
                if (added) {
                    ((ServiceObserver) observer).onPopDescriptor(0, conversation, objectDescriptor);
                } else {
                    ((ServiceObserver) observer).onUpdateDescriptor(0, conversation, objectDescriptor, UpdateType.CONTENT);
                }
            }
        }

        @Override
        public void onDelete(@NonNull DescriptorRef descriptorRef) {

            deleteDescriptor(0, descriptorRef);
        }

        @Override
        public void onReaction(@NonNull DescriptorRef descriptorRef, @Nullable ReactionInfo reaction) {

            setReaction(0, descriptorRef, getUserId(), reaction);
        }

        @Override
        public void onRead(@NonNull DescriptorRef descriptorRef, long readTimestamp) {

            updateTimestamps(descriptorRef, descriptor -> descriptor.setReadTime(readTimestamp));
        }

        @Override
        public void onReceived(@NonNull DescriptorRef descriptorRef, long receivedTimestamp) {

            updateTimestamps(descriptorRef, descriptor -> descriptor.setResponseTime(receivedTimestamp));
        }

        @Override
        public void onGeolocation(@NonNull Geolocation geolocation) {

            onObjectChanged(geolocation);
        }

        /**
         * The bytes go in the file at their offset; once it is all there, an image or a video gets
         * its thumbnail and the observers hear that the descriptor changed.
         */
        @Override
        public void onFileChunk(@NonNull DescriptorRef descriptorRef, long offset, @NonNull byte[] data) {

            Descriptor descriptor = ConversationService.this.getDescriptor(descriptorRef);
            if (!(descriptor instanceof FileDescriptorImpl) || ((FileDescriptorImpl) descriptor).isAvailable()) {
                return;
            }
            FileDescriptorImpl file = (FileDescriptorImpl) descriptor;
            try (RandomAccessFile content = new RandomAccessFile(new File(filesDir, file.getPath()), "rw")) {
                content.seek(offset);
                content.write(data);
                file.setReceived(Math.max(file.getReceived(), offset + data.length));
                storeDescriptor(conversation, file);
            } catch (IOException | SQLiteException exception) {
                notifyError(0, CopyResult.NO_STORAGE_SPACE, conversation.getId().toString());
                return;
            }
            if (!file.isAvailable()) {
                return;
            }
            saveThumbnail(file);
            for (BaseServiceListener observer : observers) {
                if (observer instanceof ServiceObserver) {
                    ((ServiceObserver) observer).onUpdateDescriptor(0, conversation, file, UpdateType.CONTENT);
                }
            }
        }

        @Override
        @Nullable
        protected byte[] readFile(@NonNull FileDescriptorImpl descriptor) {

            try {
                return Files.readAllBytes(new File(filesDir, descriptor.getPath()).toPath());
            } catch (IOException exception) {
                return null;
            }
        }
    }
}
