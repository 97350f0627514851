/*
 * Drives one contact through its second phase as a step machine. runSteps is re-entered after each
 * asynchronous answer and walks the bits in steps from the top: it starts the first request not
 * yet sent, and it returns while one is still pending. A new contact fetches the peer twincode,
 * finds the profile, creates a factory, creates the contact and binds; an existing contact only
 * fetches the peer twincode and is updated. Each callback sets its completion bit and calls
 * runSteps again, or passes the failed step to onError; the result reaches onCreateContact or
 * onUpdateContact before finish.
 */
package app.executor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import core.ServiceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.evroren.evroren.BaseService;
import org.evroren.evroren.BaseService.AttributeNameValue;
import org.evroren.evroren.InvocationService;
import org.evroren.evroren.RepositoryService;

import twincode.TwincodeFactory;
import twincode.TwincodeOutbound;

import data.Attributes;
import app.model.ContactInfo;
import app.model.Group;
import app.model.Profile;
import models.Invitation;

/**
 * Completes a contact with the peer's answer, in ordered steps.
 * <p>
 * With a contact, the peer's "pair::bind" names its twincode in the relation: the contact gets it
 * and is stored. Without a contact, the invocation is a "pair::invite" to one of my profiles, or to
 * an invitation I made in a space, which gives the space and the profile it shows: the contact is
 * made (my twincode from a new factory, the peer's twincode in the relation) and the peer is
 * answered with "pair::bind". Without an invocation there is no answer to take yet.
 */
public class ContactPhase2Executor extends BaseExecutor {

    /**
     * Each request bit is followed by its completion bit one place higher (request << 1), for
     * example STEP_FACTORY 0x10 and STEP_FACTORY_CREATE 0x20; resume relies on that pairing.
     */
    private static final int STEP_PEER = 1;
    private static final int STEP_PEER_GET = 2;
    private static final int STEP_PROFILE = 4;
    private static final int STEP_PROFILE_GET = 8;
    private static final int STEP_FACTORY = 0x10;
    private static final int STEP_FACTORY_CREATE = 0x20;
    private static final int STEP_CONTACT = 0x40;
    private static final int STEP_CONTACT_STORE = 0x80;
    private static final int STEP_BIND = 0x100;
    private static final int STEP_BIND_DONE = 0x200;

    @Nullable
    private Group contact;
    /**
     * Fixed at construction from whether a contact was given. onContactStored later fills contact,
     * but created stays true, so the new-contact branches keep running through the bind.
     */
    private final boolean created;
    @Nullable
    private final InvocationService.TwincodeInvocation invocation;
    private final long maxAge;
    @Nullable
    private TwincodeOutbound peerTwincode;
    @Nullable
    private Profile profile;
    @Nullable
    private ContactInfo space;
    @Nullable
    private TwincodeFactory pairing;

    /**
     * maxAge: how old (ms) a local copy of the peer's twincode may be.
     */
    public ContactPhase2Executor(@NonNull ServiceImpl context, long requestId, @Nullable Group contact,
                                 @Nullable InvocationService.TwincodeInvocation invocation, long maxAge) {
        super(context, requestId, "ContactPhase2Executor", 15000);

        this.contact = contact;
        this.created = contact == null;
        this.invocation = invocation;
        this.maxAge = maxAge;
    }

    private void onPeerTwincode(BaseService.CopyResult result, @Nullable TwincodeOutbound peerTwincode) {

        // The fetched twincode is used to name and store the contact and, for a new contact, as
        // the target of the bind. A null twincode with SUCCESS also fails at STEP_PEER.
        if (result == BaseService.CopyResult.SUCCESS && peerTwincode != null) {
            steps |= STEP_PEER_GET;
            this.peerTwincode = peerTwincode;
            runSteps();
            return;
        }
        onError(STEP_PEER, result, null);
    }

    private void onProfiles(BaseService.CopyResult result, @Nullable List<Profile> profiles) {

        // Only the first profile is used. A SUCCESS that found nothing is turned into
        // ITEM_NOT_FOUND, so a STEP_PROFILE failure never carries SUCCESS.
        if (result == BaseService.CopyResult.SUCCESS && profiles != null && !profiles.isEmpty()) {
            steps |= STEP_PROFILE_GET;
            this.profile = profiles.get(0);
            runSteps();
            return;
        }
        onError(STEP_PROFILE, result == BaseService.CopyResult.SUCCESS ? BaseService.CopyResult.ITEM_NOT_FOUND : result, null);
    }

    /**
     * The invitation's space, which shows the profile it was made for (the first one for a space
     * that names none).
     */
    private void onInvitations(BaseService.CopyResult result, @Nullable List<Invitation> invitations) {

        // With no matching invitation, onProfiles gets null profiles and STEP_PROFILE fails; the
        // result is ITEM_NOT_FOUND when the lookup itself succeeded.
        if (invitations == null || invitations.isEmpty()) {
            onProfiles(result, null);
            return;
        }
        // Only the first invitation and the first space that contains it are used. The space is
        // kept so the new contact can store it as its contact info.
        context.getRepositoryService().listObjects(ContactInfo.SCHEMA, object -> ((ContactInfo) object).contains(invitations.get(0)), (status, spaces) -> {
            space = spaces == null || spaces.isEmpty() ? null : spaces.get(0);
            final UUID profileId = space == null ? null : space.getProfileId();
            context.getProfiles((found, profiles) -> {
                if (profiles != null) {
                    // When the space names a profile id, only that profile is kept. With no space
                    // or no id the predicate is false for every candidate, so all profiles stay
                    // and onProfiles takes the first.
                    profiles.removeIf(candidate -> profileId != null && !profileId.equals(candidate.getId()));
                }
                onProfiles(found, profiles);
            });
        });
    }

    private void onPairingCreated(BaseService.CopyResult result, @Nullable TwincodeFactory pairing) {

        if (result == BaseService.CopyResult.SUCCESS && pairing != null) {
            steps |= STEP_FACTORY_CREATE;
            this.pairing = pairing;
            runSteps();
            return;
        }
        onError(STEP_FACTORY, result, null);
    }

    private void onContactStored(BaseService.CopyResult result, @Nullable Group contact) {

        if (result == BaseService.CopyResult.SUCCESS && contact != null) {
            steps |= STEP_CONTACT_STORE;
            // The stored object replaces contact, so onCreateContact receives the group that was
            // created, not null.
            this.contact = contact;
            runSteps();
            return;
        }
        onError(STEP_CONTACT, result, null);
    }

    private void onBound(BaseService.CopyResult result, @Nullable UUID id) {

        // Any SUCCESS completes the bind; the returned id is not used.
        if (result == BaseService.CopyResult.SUCCESS) {
            steps |= STEP_BIND_DONE;
            runSteps();
            return;
        }
        onError(STEP_BIND, result, null);
    }

    @Override
    public void resume() {

        // Requests sent but not answered before going offline are sent again.
        if (offline) {
            // For each listed step whose request bit is set but whose completion bit (step << 1)
            // is not, the request bit is cleared so runSteps sends it again. For example, steps
            // 0x1F (PEER through FACTORY) becomes 0x0F, and the factory is created again.
            for (int step : new int[] { STEP_PEER, STEP_PROFILE, STEP_FACTORY, STEP_BIND }) {
                if ((steps & step) != 0 && (steps & (step << 1)) == 0) {
                    steps &= ~step;
                }
            }
        }

        super.resume();
    }

    @Override
    protected void runSteps() {

        // A stopped executor ignores callbacks that arrive late.
        if (stopped) {
            return;
        }

        // Without an invocation, or without a twincode id in its attributes, there is nothing to
        // answer: finish runs and no contact callback is made.
        UUID peerTwincodeId = invocation == null ? null : Attributes.getTwincodeId(invocation.attributes);
        if (peerTwincodeId == null) {
            finish();
            return;
        }

        // Every step follows the same pattern: set the request bit, start the call and return;
        // then, while the completion bit is unset, return and wait for the callback to re-enter.
        if ((steps & STEP_PEER) == 0) {
            steps |= STEP_PEER;
            context.getTwincodeService().getTwincode(peerTwincodeId, maxAge, this::onPeerTwincode);
            return;
        }
        if ((steps & STEP_PEER_GET) == 0) {
            return;
        }

        if (created) {
            if ((steps & STEP_PROFILE) == 0) {
                steps |= STEP_PROFILE;
                // invocation is non-null here, because peerTwincodeId was read from it. Profiles
                // are matched on the twincode that was invoked.
                context.getRepositoryService().listObjects(Profile.SCHEMA,
                        object -> invocation.twincodeId.equals(((Profile) object).getTwincodeOutboundId()), (result, profiles) -> {
                            // An empty (not null) profile list falls back to the invitations made
                            // with that twincode; a null list goes straight to onProfiles and
                            // fails.
                            if (profiles != null && profiles.isEmpty()) {
                                context.getRepositoryService().listObjects(Invitation.SCHEMA,
                                        object -> invocation.twincodeId.equals(((Invitation) object).getTwincodeOutboundId()), this::onInvitations);
                            } else {
                                onProfiles(result, profiles);
                            }
                        });
                return;
            }
            if ((steps & STEP_PROFILE_GET) == 0) {
                return;
            }

            if ((steps & STEP_FACTORY) == 0) {
                steps |= STEP_FACTORY;
                // The factory attributes go to the factory itself, while the profile's name and
                // twincode attributes, when present, go to its outbound twincode. profile is
                // non-null here, because STEP_PROFILE_GET is set only with a non-empty list.
                List<AttributeNameValue> attributes = new ArrayList<>();
                Attributes.addFactoryAttributes(attributes);
                List<AttributeNameValue> twincodeAttributes = new ArrayList<>();
                if (profile.getName() != null) {
                    Attributes.addName(twincodeAttributes, profile.getName());
                }
                if (profile.getTwincodeOutbound() != null) {
                    context.addTwincodeAttributes(twincodeAttributes, profile.getTwincodeOutbound());
                }
                context.getTwincodeFactoryService().createTwincodeFactory(attributes, null, twincodeAttributes, null, Group.TYPE, this::onPairingCreated);
                return;
            }
            if ((steps & STEP_FACTORY_CREATE) == 0) {
                return;
            }
        }

        if ((steps & STEP_CONTACT) == 0) {
            steps |= STEP_CONTACT;
            if (created) {
                context.getRepositoryService().createObject(Group.SCHEMA, RepositoryService.AccessMode.PRIVATE, group -> {
                    // The name is the peer twincode's name, or the default contact name when it
                    // has none. space stays null unless the profile was found through an
                    // invitation's space.
                    String name = peerTwincode.getName();
                    group.setName(name != null ? name : context.getDefaultContactName());
                    group.setPairing(pairing);
                    group.setPeerTwincode(peerTwincode);
                    group.setPeerTwincodeOutbound(peerTwincode);
                    group.setContactInfo(space);
                }, this::onContactStored);
            } else {
                // contact is non-null in this branch, because created is false only when a contact
                // was given.
                contact.setPeerTwincodeOutbound(peerTwincode);
                context.getRepositoryService().updateObject(contact, this::onContactStored);
            }
            return;
        }
        if ((steps & STEP_CONTACT_STORE) == 0) {
            return;
        }

        if (created) {
            if ((steps & STEP_BIND) == 0) {
                steps |= STEP_BIND;
                List<AttributeNameValue> attributes = new ArrayList<>();
                // pairing is set here, because STEP_FACTORY_CREATE has passed. The bind tells the
                // peer the id of my new outbound twincode.
                Attributes.addTwincodeId(attributes, pairing.getTwincodeOutbound().getId());
                context.getInvocationService().invokeTwincode(peerTwincode, 1, "pair::bind", attributes, this::onBound);
                return;
            }
            if ((steps & STEP_BIND_DONE) == 0) {
                return;
            }
            // A new contact is reported only after the bind succeeded; an existing one is reported
            // as soon as it is stored.
            context.onCreateContact(requestId, contact);
        } else {
            context.onUpdateContact(requestId, contact);
        }
        finish();
    }
}
