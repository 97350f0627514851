/*
 * Exercises ConversationService on a real SQLite file under Robolectric: messages pushed in
 * through an IqManager and a reopened database, call history, error codes and group permissions.
 * The observer copies each error, reset and pushed descriptor into a list, and only services it is
 * added to fill those lists. The database field is replaced when the first test reopens the file,
 * and the @After method closes whichever handle is current.
 */
package app.iq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.evroren.evroren.BaseService.AttributeNameValue;
import org.evroren.evroren.BaseService.CopyResult;
import org.evroren.evroren.CallTerminateReason;
import org.evroren.evroren.ConversationService;
import org.evroren.evroren.DescriptorService.Descriptor;
import org.evroren.evroren.DescriptorService.DescriptorRef;
import org.evroren.evroren.IqService;
import org.evroren.evroren.RelationService.Permission;
import org.evroren.evroren.RepositoryService.RepositoryObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.util.BinaryPacketIQ;
import serialization.SerializerContext;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConversationServiceTest {

    /**
     * Type filter for getDescriptors, so only object descriptors, the text messages, are listed.
     */
    private static final Descriptor.Type[] MESSAGES = { Descriptor.Type.OBJECT_DESCRIPTOR };

    private final File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "conversations.db");
    /**
     * Not final because the restart test closes and reopens it.
     */
    private SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(file, null);
    private final SerializerContext context = new SerializerContext();
    private final List<CopyResult> errors = new ArrayList<>();
    private final List<ConversationService.ClearMode> resets = new ArrayList<>();
    private final List<Descriptor> pushed = new ArrayList<>();
    private final ConversationService.ServiceObserver observer = new ConversationService.ServiceObserver() {

        @Override
        public void onError(long requestId, CopyResult errorCode, String errorParameter) {

            errors.add(errorCode);
        }

        @Override
        public void onPushDescriptor(long requestId, ConversationService.Conversation conversation, Descriptor descriptor) {

            pushed.add(descriptor);
        }

        @Override
        public void onResetConversation(ConversationService.Conversation conversation, ConversationService.ClearMode clearMode) {

            resets.add(clearMode);
        }
    };

    /**
     * A fresh random id with no attributes is enough to key a contact conversation or a group.
     */
    private static RepositoryObject subject() {

        UUID id = UUID.randomUUID();
        return new RepositoryObject() {

            @Override
            public UUID getId() {

                return id;
            }

            @Override
            public List<AttributeNameValue> getAttributes() {

                return Collections.emptyList();
            }
        };
    }

    /**
     * The peer pushes a message as the link delivers it: the packet's bytes.
     */
    private void receive(IqManager manager, BinaryPacketIQ packet) {

        // The packet is serialized with the test's context and fed in as raw bytes under a random
        // session id, as if it came off the link.
        manager.onReceive(UUID.randomUUID(), ByteBuffer.wrap(packet.serialize(context)), true);
    }

    /**
     * The sequence serves both as request id and descriptor sequence, giving the descriptor id (0,
     * peer, sequence); there is no recipient, no reply, copying is allowed and the reset time is
     * 0.
     */
    private static ObjectDescriptorWrapper message(UUID peer, long sequence, long time, String text) {

        return new ObjectDescriptorWrapper(ObjectDescriptorWrapper.serializer, sequence,
                new ObjectDescriptorImpl(peer, time, 0, null, null, text, true, sequence, 0));
    }

    private static List<String> texts(List<Descriptor> descriptors) {

        List<String> texts = new ArrayList<>();
        for (Descriptor descriptor : descriptors) {
            // The cast holds because the MESSAGES filter lets only object descriptors through.
            texts.add(((ConversationService.ObjectDescriptor) descriptor).getContent());
        }
        return texts;
    }

    /**
     * Every call is dropped, so whatever the manager sends back goes nowhere.
     */
    private final IqService link = new IqService() {

        @Override
        public void acknowledge(UUID sessionId, IqType iqType) {
        }

        @Override
        public void sendIq(UUID userId, IqType iqType, BinaryPacketIQ packet) {
        }

        @Override
        public void sendIqBytes(UUID userId, IqType iqType, byte[] iq) {
        }
    };

    @After
    public void close() {

        database.close();
    }

    @Test
    public void pushedMessagesSurviveARestartInOrderUntilCleared() {

        RepositoryObject contact = subject();
        UUID peer = UUID.randomUUID();
        ConversationService service = new ConversationService(database, RuntimeEnvironment.getApplication().getFilesDir());
        UUID conversationId = service.getConversation(contact).getId();
        IqManager manager = service.createIqManager(service.getConversation(contact), peer, link, context);
        // Sequences 1, 2, 3 carry creation times 1000, 3000, 2000, so the order by time differs
        // from the order of arrival.
        receive(manager, message(peer, 1, 1000, "first"));
        receive(manager, message(peer, 2, 3000, "third"));
        receive(manager, message(peer, 3, 2000, "second"));
        // Marks sequence 2, the message "third", as read at 4000.
        receive(manager, new ObjectUpdate(ObjectUpdate.SERIALIZER, 9, new DescriptorRef(0, peer, 2), DescriptorImpl.TimestampType.READ, 4000));

        // Closing and reopening forces the later checks to read what was written to the file.
        database.close();
        database = SQLiteDatabase.openOrCreateDatabase(file, null);
        ConversationService restarted = new ConversationService(database, RuntimeEnvironment.getApplication().getFilesDir());
        restarted.addServiceObserver(observer);
        ConversationService.Conversation conversation = restarted.getConversation(contact);
        // The same contact must map to the same conversation id after the restart.
        assertEquals(conversationId, conversation.getId());
        // With Long.MAX_VALUE as bound all three come back newest first by creation time: third at
        // 3000, second at 2000, first at 1000.
        assertEquals(List.of("third", "second", "first"), texts(restarted.getDescriptors(conversation, MESSAGES,
                ConversationService.DescriptorFilter.ALL, Long.MAX_VALUE, 10)));
        // With 3000 as bound, "third", created exactly at 3000, is left out, so the bound excludes
        // its own value.
        assertEquals(List.of("second", "first"), texts(restarted.getDescriptors(conversation, MESSAGES,
                ConversationService.DescriptorFilter.ALL, 3000, 10)));
        assertEquals(4000, ((DescriptorImpl) restarted.getDescriptor(new DescriptorRef(0, peer, 2))).getReadTime());

        // A DELETE update for sequence 1 removes "first" from storage, not only from the listing.
        receive(restarted.createIqManager(conversation, peer, link, context), new ObjectUpdate(ObjectUpdate.SERIALIZER, 10, new DescriptorRef(0, peer, 1), DescriptorImpl.TimestampType.DELETE, 5000));
        assertNull(restarted.getDescriptor(new DescriptorRef(0, peer, 1)));

        // A local clear empties the listing and reaches the observer as exactly one CLEAR_LOCAL
        // reset.
        assertEquals(CopyResult.SUCCESS, restarted.clear(conversation, System.currentTimeMillis(), ConversationService.ClearMode.CLEAR_LOCAL));
        assertTrue(restarted.getDescriptors(conversation, MESSAGES, ConversationService.DescriptorFilter.ALL, Long.MAX_VALUE, 10).isEmpty());
        assertEquals(List.of(ConversationService.ClearMode.CLEAR_LOCAL), resets);
    }

    @Test
    public void callsAreKeptInTheHistoryOfTheConversation() {

        ConversationService service = new ConversationService(database, RuntimeEnvironment.getApplication().getFilesDir());
        service.addServiceObserver(observer);
        UUID conversationId = service.getConversation(subject()).getId();
        // The call descriptor is obtained only through onPushDescriptor, so the observer must be
        // added before startCall.
        service.startCall(1, conversationId, UUID.randomUUID(), UUID.randomUUID(), null, true, false);
        ConversationService.CallDescriptor call = (ConversationService.CallDescriptor) pushed.get(0);
        service.acceptCall(2, conversationId, call);
        service.terminateCall(3, conversationId, call, CallTerminateReason.TRANSFER_DONE);

        // Accepting set a positive accepted time and terminating stored the reason given.
        CallDescriptorImpl stored = (CallDescriptorImpl) service.getDescriptor(call.getDescriptorId());
        assertTrue(stored.isVideo() && stored.getAcceptedTime() > 0);
        assertEquals(CallTerminateReason.TRANSFER_DONE, stored.getTerminateReason());
        // Terminating under an unknown conversation id is reported as ITEM_NOT_FOUND through
        // onError, the only error in this test.
        service.terminateCall(4, UUID.randomUUID(), call, CallTerminateReason.CANCEL);
        assertEquals(List.of(CopyResult.ITEM_NOT_FOUND), errors);
    }

    @Test
    public void missingDescriptorsAndMissingPermissionsAreReported() {

        ConversationService service = new ConversationService(database, RuntimeEnvironment.getApplication().getFilesDir());
        service.addServiceObserver(observer);
        // Deleting a descriptor that was never created reports ITEM_NOT_FOUND.
        service.deleteDescriptor(1, new DescriptorRef(0, UUID.randomUUID(), 1));
        assertEquals(List.of(CopyResult.ITEM_NOT_FOUND), errors);

        RepositoryObject group = subject();
        // Permissions are a bit mask with one bit per Permission ordinal; here only SEND_MESSAGE
        // is set.
        long permissions = 1L << Permission.SEND_MESSAGE.ordinal();
        assertEquals(CopyResult.SUCCESS, service.joinGroup(2, group, subject(), permissions));
        ConversationService.GroupConversation conversation = service.getGroupConversation(group);
        // Without RESET_CONVERSATION a CLEAR_BOTH is refused, and the NO_PERMISSION also shows in
        // errors, while CLEAR_LOCAL needs no such bit.
        assertEquals(CopyResult.NO_PERMISSION, service.clear(conversation, System.currentTimeMillis(), ConversationService.ClearMode.CLEAR_BOTH));
        assertEquals(CopyResult.SUCCESS, service.clear(conversation, System.currentTimeMillis(), ConversationService.ClearMode.CLEAR_LOCAL));

        // Joining again with RESET_CONVERSATION added is what lets the next CLEAR_BOTH succeed.
        service.joinGroup(3, group, subject(), permissions | 1L << Permission.RESET_CONVERSATION.ordinal());
        assertEquals(CopyResult.SUCCESS, service.clear(service.getGroupConversation(group), System.currentTimeMillis(),
                ConversationService.ClearMode.CLEAR_BOTH));
        assertEquals(CopyResult.ITEM_NOT_FOUND, service.joinGroup(4, UUID.randomUUID(), null));
        service.leaveGroup(5, conversation.getId());
        // The delete at the start, the refused CLEAR_BOTH, and one more ITEM_NOT_FOUND from the
        // unknown-group join or the leave are the only errors reported.
        assertEquals(List.of(CopyResult.ITEM_NOT_FOUND, CopyResult.NO_PERMISSION, CopyResult.ITEM_NOT_FOUND), errors);
    }

    @Test
    public void removingAMemberBeforeTheGroupsFirstMessageKeepsItsGroupConversation() {

        ConversationService service = new ConversationService(database, RuntimeEnvironment.getApplication().getFilesDir());
        RepositoryObject group = subject();
        // Removing a member from a group with no messages yet succeeds and still leaves a group
        // conversation to fetch.
        assertEquals(CopyResult.SUCCESS, service.removeMember(1, group, UUID.randomUUID()));
        assertNotNull(service.getGroupConversation(group));
    }
}
