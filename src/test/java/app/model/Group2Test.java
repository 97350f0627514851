/*
 * Checks how Group2 derives ownership, membership and call permissions. The attributes name an
 * owner twincode id, which isOwner compares with the twincode given to setTwincodeOutbound.
 * isMember needs such a twincode and no deletion. Call permissions follow the capabilities
 * attribute of the twincode passed to setOwnerTwincode.
 */
package app.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.evroren.evroren.BaseService.AttributeNameValue;
import org.junit.Test;

import twincode.TwincodeOutbound;

public class Group2Test {

    /**
     * The capabilities attribute "audio=1;video=0" on this twincode is what later turns video off
     * in the group's permissions.
     */
    private final TwincodeOutbound owner = new TwincodeOutbound(UUID.randomUUID(),
            Collections.singletonList(new AttributeNameValue(CallCapabilities.ATTRIBUTE, "audio=1;video=0")), false);

    /**
     * Passing null leaves the group without a twincode of its own, which the test treats as an
     * invitation not yet joined.
     */
    private Group2 group(TwincodeOutbound mine) {
        Group2 group = new Group2(UUID.randomUUID(), Arrays.asList(new AttributeNameValue("name", "Team"),
                new AttributeNameValue("ownerTwincodeId", owner.getId())));
        if (mine != null) {
            group.setTwincodeOutbound(mine);
        }
        return group;
    }

    @Test
    public void ownerAndMemberFollowMyTwincode() {
        Group2 made = group(owner);
        assertTrue(made.isOwner());
        assertTrue(made.isMember());

        Group2 joined = group(new TwincodeOutbound(UUID.randomUUID(), Collections.emptyList(), false));
        assertFalse(joined.isOwner());
        assertTrue(joined.isMember());
        // After delete the group is no longer a member, even though its twincode is still set.
        joined.delete();
        assertFalse(joined.isMember());

        Group2 invited = group(null);
        assertFalse(invited.isOwner());
        assertFalse(invited.isMember());
        assertNull(invited.getOwner());
    }

    @Test
    public void callsFollowTheOwnersCapabilities() {
        Group2 group = group(null);
        // With no owner twincode set, both audio and video are allowed.
        assertTrue(group.getPermissions().hasAudio() && group.getPermissions().hasVideo());

        group.setOwnerTwincode(owner);
        assertTrue(group.getPermissions().hasAudio());
        assertFalse(group.getPermissions().hasVideo());
        // getOwner's subject must be this same group instance, checked by identity rather than
        // equality.
        assertTrue(group.getOwner().getSubject() == group);
    }
}
