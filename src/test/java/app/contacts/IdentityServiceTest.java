/*
 * Each helper turns a callback service into a blocking call by having the callback add to a
 * LinkedBlockingQueue that Devices.await then waits on. The test starts a server on port 7474,
 * connects two profiles, files three contacts under no space, Bob's space and Work's space, then
 * renames Bob with each update mode and reads back the name each contact's twincode shows.
 */
package app.contacts;

import static org.evroren.twinme.ui.contacts.Devices.await;
import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import org.evroren.evroren.BaseService.AttributeNameValue;
import org.evroren.twinme.ui.contacts.Devices;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.model.ContactInfo;
import app.model.Group;
import app.model.Profile;
import core.AvatarLoader;
import core.BaseApplication;
import server.ServerStandIn;
import twincode.TwincodeOutbound;

/**
 * Which contacts a profile change reaches: none with NONE; with DEFAULT those that still show the
 * profile's name; with ALL also those of the profile's space that show an identity of their own,
 * never those of another profile.
 */
@RunWith(RobolectricTestRunner.class)
public class IdentityServiceTest {

    /**
     * Shared by all helpers, so each twincode, object and profile is created in the same
     * application context.
     */
    private final AvatarLoader context = BaseApplication.getTwinmeContext(RuntimeEnvironment.getApplication());

    /**
     * A contact whose twincode for the peer shows the name, kept in the space.
     */
    private UUID contact(String name, ContactInfo space) throws Exception {

        // Creates a twincode named after the contact, stores a group record pointing at it and at
        // the space, and returns the twincode id that shown reads later.
        LinkedBlockingQueue<TwincodeOutbound> twincodes = new LinkedBlockingQueue<>();
        context.getTwincodeService().createTwincode(List.of(new AttributeNameValue(TwincodeOutbound.NAME, name)), (result, twincode) -> twincodes.add(twincode));
        TwincodeOutbound twincode = await(twincodes);
        Devices.store(context, Group.SCHEMA, group -> {
            group.setName("peer");
            group.setTwincodeOutbound(twincode);
            group.setContactInfo(space);
        });
        return twincode.getId();
    }

    private String shown(UUID twincodeId) throws Exception {

        LinkedBlockingQueue<String> names = new LinkedBlockingQueue<>();
        context.getTwincodeService().getTwincode(twincodeId, 86400000L, (result, twincode) -> names.add(twincode.getName()));
        return await(names);
    }

    private void save(Profile profile, String name, Profile.UpdateMode mode) throws Exception {

        LinkedBlockingQueue<Profile> saved = new LinkedBlockingQueue<>();
        // Only the name and mode are given; waiting for the stored profile keeps the next save or
        // check from racing this one.
        IdentityService.saveProfile(context, profile, name, null, null, null, mode, (result, stored) -> saved.add(stored));
        await(saved);
    }

    @Test
    public void theUpdateModeChoosesTheContacts() throws Exception {

        ServerStandIn server = new ServerStandIn(7474);
        server.start();
        try {
            Devices.connect(context, "Work");
            Devices.connect(context, "Bob");
            LinkedBlockingQueue<List<Profile>> profiles = new LinkedBlockingQueue<>();
            context.getProfiles((result, list) -> profiles.add(list));
            List<Profile> list = await(profiles);
            // The order getProfiles returns is not relied on: Bob is picked by name and Work is
            // whichever of the two is left.
            Profile bob = "Bob".equals(list.get(0).getName()) ? list.get(0) : list.get(1);
            Profile work = bob == list.get(0) ? list.get(1) : list.get(0);
            ContactInfo bobSpace = Devices.store(context, ContactInfo.SCHEMA, space -> space.setProfile(bob));
            ContactInfo workSpace = Devices.store(context, ContactInfo.SCHEMA, space -> space.setProfile(work));
            // plain has no space, own sits in Bob's space under its own name, other sits in Work's
            // space.
            UUID plain = contact("Bob", null);
            UUID own = contact("Bobby", bobSpace);
            UUID other = contact("Robin", workSpace);

            save(bob, "Rob", Profile.UpdateMode.NONE);
            assertEquals("Bob", shown(plain));
            // After the NONE save the profile is named Rob while plain still shows Bob; saving Bob
            // again makes plain match the profile's name before DEFAULT is tried.
            save(bob, "Bob", Profile.UpdateMode.NONE);
            save(bob, "Robert", Profile.UpdateMode.DEFAULT);
            assertEquals("Robert", shown(plain));
            assertEquals("Bobby", shown(own));
            // ALL also renames own, yet other keeps Robin because its space belongs to the Work
            // profile.
            save(bob, "Bert", Profile.UpdateMode.ALL);
            assertEquals("Bert", shown(plain));
            assertEquals("Bert", shown(own));
            assertEquals("Robin", shown(other));
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            server.stop();
        }
    }
}
