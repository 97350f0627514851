package org.evroren.twinme.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.evroren.evroren.ConversationService;
import org.evroren.evroren.DescriptorService.Descriptor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.model.Group;
import core.ServiceImpl;

/**
 * A profile that has added a contact by its code, and so has a public key, is added by another
 * device scanning its code: the contact exists on both sides and carries messages both ways.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannedProfileTest {

    /**
     * Whether the text reaches the device's conversation with the contact.
     */
    private static boolean received(ServiceImpl device, Group contact, String text) throws InterruptedException {

        ConversationService service = device.getConversationService();
        for (int i = 0; i < 200; i++) {
            for (Descriptor message : service.getDescriptors(service.getConversation(contact), new Descriptor.Type[] { Descriptor.Type.OBJECT_DESCRIPTOR },
                    ConversationService.DescriptorFilter.ALL, Long.MAX_VALUE, 10)) {
                if (text.equals(((ConversationService.ObjectDescriptor) message).getContent())) {
                    return true;
                }
            }
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void aProfileThatAddedAContactIsAddedByAnother() throws Exception {

        Devices.withPeer((context, alice) -> {
            // Alice scans my code, then Carol scans Alice's.
            Devices.pair(context, alice, 1);
            ServiceImpl carol = Devices.peer("Carol");
            try {
                Devices.pair(alice, carol, 1);
                Group toAlice = Devices.paired(carol, 1).get(0);
                assertTrue(toAlice.hasPeer());
                List<Group> contacts = Devices.paired(alice, 2);
                assertEquals(2, contacts.stream().filter(Group::hasPeer).count());
                Group toCarol = contacts.stream().filter(contact -> "Carol".equals(contact.getName())).findFirst().get();

                carol.execute(() -> carol.getConversationService().pushMessage(1, carol.getConversationService().getConversation(toAlice),
                        toAlice.getTwincodeOutboundId(), "hello Alice"));
                assertTrue(received(alice, toCarol, "hello Alice"));
                alice.execute(() -> alice.getConversationService().pushMessage(1, alice.getConversationService().getConversation(toCarol),
                        toCarol.getTwincodeOutboundId(), "hello Carol"));
                assertTrue(received(carol, toAlice, "hello Carol"));
            } finally {
                carol.stop();
            }
        });
    }
}
