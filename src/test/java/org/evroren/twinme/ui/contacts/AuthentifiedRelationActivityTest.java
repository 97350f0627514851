/*
 * Tests the QR-code authentication screen on the two contexts that Devices.withPeer sets up. open
 * reaches the screen through the contact card's authenticate row, as a user would, and retries
 * until an activity start is recorded. trust polls a contact's trust level until it matches, and
 * success checks whether the screen's container ends with the success view. The camera is
 * bypassed: onFrame is handed a luminance picture built by Devices.picture.
 */
package org.evroren.twinme.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.ParsedUri;
import org.evroren.twinme.ui.ShowContactActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import app.model.Group;
import app.model.TrustLevel;
import core.AvatarLoader;
import menus.AvatarPicker;
import p8.ConnectionMethod;
import resources.ViewIds;

/**
 * Authenticating a contact by QR code, from the card's authenticate entry: the screen shows my
 * code and its camera reads the peer's (the test hands the camera's frame callback a picture of
 * it); both sides' trust rises and the success shows; another contact's code is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthentifiedRelationActivityTest {

    /**
     * Side in pixels of the square frames given to onFrame; the picture holds SIZE*SIZE bytes, so
     * the width and height arguments must be this same value.
     */
    private static final int SIZE = 300;

    /**
     * The screen the card's authenticate entry opens, with the extras it sets.
     */
    private static AuthentifiedRelationActivity open(Group contact) throws InterruptedException {

        Application application = RuntimeEnvironment.getApplication();
        Intent card = new Intent(application, ShowContactActivity.class);
        card.putExtra("org.evroren.device.android.twinme.ContactId", contact.getId().toString());
        ShowContactActivity showContact = Robolectric.buildActivity(ShowContactActivity.class, card).setup().get();
        ViewGroup root = showContact.findViewById(ViewIds.container);
        Intent intent = null;
        // Up to 200 rounds of 50 ms (about 10 s); each round runs pending main-thread work and
        // clicks the row again, so a click made before the card was ready is repeated.
        for (int i = 0; i < 200 && intent == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            showContact.findViewById(ViewIds.authenticateRow).performClick();
            View last = root.getChildAt(root.getChildCount() - 1);
            // When the container's last child is a picker, a fixed nested child of it is clicked,
            // and the loop then checks again for a started activity.
            if (last instanceof AvatarPicker) {
                ((ViewGroup) ((ViewGroup) ((ViewGroup) last).getChildAt(1)).getChildAt(1)).getChildAt(0).performClick();
            }
            intent = shadowOf(application).getNextStartedActivity();
        }
        assertNotNull("no authentication screen", intent);
        // The screen is built from the recorded intent, so it gets exactly the extras the card
        // set.
        return Robolectric.buildActivity(AuthentifiedRelationActivity.class, intent).setup().get();
    }

    private static TrustLevel trust(AvatarLoader context, int index, TrustLevel expected) throws InterruptedException {

        List<Group> contacts = Devices.contacts(context);
        // After 200 rounds the last level read is returned even if it never matched, so the
        // caller's assertEquals reports the actual level.
        for (int i = 0; i < 200 && contacts.get(index).getTrustLevel() != expected; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            contacts = Devices.contacts(context);
        }
        return contacts.get(index).getTrustLevel();
    }

    private static boolean success(AuthentifiedRelationActivity activity) {

        ViewGroup container = activity.findViewById(R.id.authentified_relation_activity_container);
        // Only the container's last child is checked, so a success view covered by a later child
        // counts as false.
        return container.getChildAt(container.getChildCount() - 1) instanceof SuccessAuthentifiedRelationView;
    }

    @Test
    public void readingEachOthersCodeAuthenticatesTheRelation() throws Exception {

        Devices.withPeer((context, peer) -> {
            Devices.pair(context, peer, 1);
            Group alice = Devices.contacts(context).get(0);
            AuthentifiedRelationActivity activity = open(alice);
            String mine = Devices.shown(activity.findViewById(R.id.authentified_relation_activity_qrcode_view));
            // The shown code must decode to an Authenticate URI carrying the twincode that this
            // contact uses toward the peer.
            assertEquals(new ParsedUri(ParsedUri.Kind.Authenticate, alice.getTwincodeOutboundId()).toString(), mine);

            // Alice's screen shows the code of her twincode in the relation; my camera reads it.
            activity.onFrame(Devices.picture(new ParsedUri(ParsedUri.Kind.Authenticate, Devices.contacts(peer).get(0).getTwincodeOutboundId()).toString(), SIZE), SIZE, SIZE);
            // Once my camera reads the peer's code, my side rises to level 3 and the peer's to
            // level 2; each side is polled on its own because the updates arrive asynchronously.
            assertEquals(TrustLevel.LEVEL_3, trust(context, 0, TrustLevel.LEVEL_3));
            assertEquals(TrustLevel.LEVEL_2, trust(peer, 0, TrustLevel.LEVEL_2));
            Devices.waitFor(() -> success(activity));

            // Alice's device reads the code my screen shows: the relation is authenticated on both.
            LinkedBlockingQueue<Object> read = new LinkedBlockingQueue<>();
            // The peer reads my code by parsing the text my screen shows and passing it to
            // createContact as a QR code; the callback's status only signals that the call
            // finished.
            peer.createContact(ParsedUri.parse(mine), ConnectionMethod.QR_CODE, (status, contact) -> read.add(status));
            Devices.await(read);
            // With each side having read the other's code, both reach level 4.
            assertEquals(TrustLevel.LEVEL_4, trust(peer, 0, TrustLevel.LEVEL_4));
            assertEquals(TrustLevel.LEVEL_4, trust(context, 0, TrustLevel.LEVEL_4));
        });
    }

    @Test
    public void anotherContactsCodeIsRefused() throws Exception {

        Devices.withPeer((context, peer) -> {
            // Two pairings give two contacts; the screen is opened for the first, and the frame
            // carries the second contact's peer twincode, a well-formed Authenticate code from
            // another relation.
            Devices.pair(context, peer, 2);
            List<Group> contacts = Devices.contacts(context);
            AuthentifiedRelationActivity activity = open(contacts.get(0));
            // Waits until a code is shown before feeding a frame; the decoded text itself is not
            // needed.
            Devices.shown(activity.findViewById(R.id.authentified_relation_activity_qrcode_view));

            activity.onFrame(Devices.picture(new ParsedUri(ParsedUri.Kind.Authenticate, contacts.get(1).getPeerTwincodeOutboundId()).toString(), SIZE), SIZE, SIZE);
            Devices.waitFor(() -> ShadowToast.getLatestToast() != null);
            // The refusal appears as a toast with the wrong-code string; both contacts stay at
            // level 1 and no success view is added.
            assertEquals(activity.getString(R.string.authentified_relation_activity_wrong_code), ShadowToast.getTextOfLatestToast());
            assertEquals(TrustLevel.LEVEL_1, Devices.contacts(context).get(0).getTrustLevel());
            assertEquals(TrustLevel.LEVEL_1, Devices.contacts(context).get(1).getTrustLevel());
            assertTrue(!success(activity));
        });
    }
}
