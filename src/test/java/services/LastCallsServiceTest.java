/*
 * Tests LastCallsService on ConversationService and RepositoryService, each backed by an SQLite
 * file in filesDir. start builds the app context and the observer as java.lang.reflect.Proxy
 * instances. The context answers a few method names with fixed values and runs work inline. The
 * observer records every callback in events, which event() searches. Because all work is
 * synchronous, the checks can follow the constructor directly.
 */
package services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.evroren.evroren.BaseService.CopyResult;
import org.evroren.evroren.ConversationService;
import org.evroren.evroren.RepositoryService;
import org.evroren.evroren.ResultCallback;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.model.Contact;
import app.model.Group;
import app.model.Group2;
import core.AvatarLoader;

/**
 * A contact's calls come newest first, calls of other conversations are not reported, and a
 * deleted call leaves the conversation; a group's calls come after the group.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LastCallsServiceTest {

    /**
     * Each entry holds the callback name and its first argument, or null when the callback has no
     * arguments, in call order.
     */
    private final List<Object[]> events = new ArrayList<>();
    /**
     * Runnable::run makes repository work finish inside the call that starts it.
     */
    private final RepositoryService repository = new RepositoryService(database("repository.db"), Runnable::run);

    private static SQLiteDatabase database(String name) {

        // openOrCreateDatabase reuses the file if it already exists in filesDir.
        return SQLiteDatabase.openOrCreateDatabase(new File(RuntimeEnvironment.getApplication().getFilesDir(), name), null);
    }

    /**
     * Returns the first argument recorded under the name, and null both when that callback never
     * came and when it came with a null argument.
     */
    private Object event(String name) {

        for (Object[] event : events) {
            if (event[0].equals(name)) {
                return event[1];
            }
        }
        return null;
    }

    /**
     * The service on an app context where the contact and the repository are stored and work
     * runs at once.
     */
    private LastCallsService start(ConversationService conversations, Group contact, UUID subjectId, Contact.Type type) {

        // The handler dispatches by method name alone, so overloads share one answer. Any other
        // method returns null, which throws a NullPointerException for a primitive return type.
        AvatarLoader context = (AvatarLoader) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { AvatarLoader.class }, (proxy, method, args) -> {
            switch (method.getName()) {
                case "isConnected":
                    return true;
                case "getConversationService":
                    return conversations;
                case "newRequestId":
                    return 7L;
                case "execute":
                    ((Runnable) args[0]).run();
                    return null;
                case "getRepositoryService":
                    return repository;
                case "loadContact":
                    ((ResultCallback<Group>) args[1]).onResult(CopyResult.SUCCESS, contact);
                    return null;
                default:
                    return null;
            }
        });
        LastCallsService.Observer observer = (LastCallsService.Observer) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { LastCallsService.Observer.class }, (proxy, method, args) -> {
                    events.add(new Object[] { method.getName(), args == null ? null : args[0] });
                    return null;
                });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return new LastCallsService(activity, context, observer, subjectId, type);
    }

    @Test
    public void listsGroupCalls() {

        ConversationService conversations = new ConversationService(database("groups.db"), RuntimeEnvironment.getApplication().getFilesDir());
        List<Group2> groups = new ArrayList<>();
        // The initializer does nothing, and the result callback adds the group synchronously, so
        // groups.get(0) exists on the next line.
        repository.createObject(Group2.SCHEMA, RepositoryService.AccessMode.PRIVATE, group -> { }, (result, group) -> groups.add(group));
        // One call is started in the group's conversation, so the descriptor list must hold
        // exactly one entry.
        conversations.startCall(1, conversations.getGroupConversation(groups.get(0)).getId(), UUID.randomUUID(), UUID.randomUUID(), null, true, false);

        start(conversations, null, groups.get(0).getId(), Contact.Type.GROUP);

        assertEquals(groups.get(0).getId(), ((Group2) event("onGetGroup")).getId());
        assertEquals(1, ((List<?>) event("onGetDescriptors")).size());
    }

    @Test
    public void listsNewestFirstAndDeletes() throws InterruptedException {

        ConversationService conversations = new ConversationService(database("calls.db"), RuntimeEnvironment.getApplication().getFilesDir());
        Group contact = Group.SCHEMA.createObject(UUID.randomUUID(), Collections.emptyList());
        Group other = Group.SCHEMA.createObject(UUID.randomUUID(), Collections.emptyList());
        UUID conversationId = conversations.getConversation(contact).getId();
        UUID me = UUID.randomUUID();
        // Three calls are started in the order audio, video, audio, with a 3 ms sleep between them
        // so their times differ.
        for (boolean video : new boolean[] { false, true, false }) {
            conversations.startCall(1, conversationId, UUID.randomUUID(), me, null, video, false);
            Thread.sleep(3);
        }

        LastCallsService service = start(conversations, contact, contact.getId(), Contact.Type.CONTACT);

        assertEquals(contact, event("onGetContact"));
        List<ConversationService.CallDescriptor> calls = (List<ConversationService.CallDescriptor>) event("onGetDescriptors");
        assertEquals(3, calls.size());
        // Sequence ids follow start order, 1 to 3, so newest first puts 3 at index 0, the video
        // call at 1 and 1 at 2.
        assertEquals(3, calls.get(0).getSequenceId());
        assertTrue(calls.get(1).isVideo());
        assertEquals(1, calls.get(2).getSequenceId());
        assertTrue(service.isGetDescriptorDone());

        conversations.startCall(1, conversations.getConversation(other).getId(), UUID.randomUUID(), me, null, true, false);
        // A call in another conversation must not reach this observer, so no onPushDescriptor is
        // recorded and the lookup gives null.
        assertEquals(null, event("onPushDescriptor"));

        service.deleteDescriptor(calls.get(1));
        // Deletion is reported as a set holding only the id of the deleted descriptor.
        assertEquals(Collections.singleton(calls.get(1).getDescriptorId()), (Set<?>) event("onDeleteDescriptors"));
        // Reading the conversation back through ConversationService shows that two call
        // descriptors remain.
        assertEquals(2, conversations.getDescriptors(conversations.getConversation(contact),
                new ConversationService.Descriptor.Type[] { ConversationService.Descriptor.Type.CALL_DESCRIPTOR },
                ConversationService.DescriptorFilter.ALL, Long.MAX_VALUE, 10).size());
        service.dispose();
    }
}
