/*
 * Creates a local contact from a peer's twincode in a chain of asynchronous steps: make sure the
 * profile's outbound twincode has a private key, copy the profile avatar if there is one, create a
 * pairing twincode factory that carries the profile name and avatar, create a private Group object
 * bound to the pairing and the peer, then send "pair::invite" to the peer. Each service callback
 * records its success bit in steps and re-enters runSteps. runSteps walks the stages from the top
 * and issues the first one not yet started, so the stages run in that order. The created contact
 * is reported through onCreateContact before finish.
 */
package app.executor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import core.ServiceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.evroren.evroren.BaseService;
import org.evroren.evroren.RepositoryService;

import p8.Image2;
import twincode.TwincodeFactory;
import twincode.TwincodeOutbound;

import data.Attributes;
import app.model.ContactInfo;
import app.model.Group;
import app.model.PeerInfo;
import app.model.Profile;

public class CreateContactPhase1Executor extends BaseExecutor {

    /**
     * Bits come in pairs per stage. The lower bit is set when the request is issued and the next
     * bit when its callback succeeds. For example, after the subject and avatar stages, steps
     * holds 1|2|4|8 = 0xF.
     */
    private static final int STEP_SUBJECT = 1;
    private static final int STEP_SUBJECT_CREATE = 2;
    /**
     * This pair guards the avatar copy. STEP_RELATION guards the pairing factory and STEP_GROUP
     * the repository object.
     */
    private static final int STEP_FACTORY = 4;
    private static final int STEP_FACTORY_GET = 8;
    private static final int STEP_RELATION = 0x10;
    private static final int STEP_RELATION_CREATE = 0x20;
    private static final int STEP_GROUP = 0x40;
    private static final int STEP_GROUP_CREATE = 0x80;
    private static final int STEP_INVITE = 0x100;
    private static final int STEP_INVITE_PAIR = 0x200;

    @NonNull
    private final String name;
    @Nullable
    private final Image2 avatarId;
    /**
     * Set by onAvatarCopied. When non-null, it becomes the avatar attribute of the new pairing
     * twincode.
     */
    @Nullable
    private Image2 avatarCopyId;
    @Nullable
    private final UUID peerSubjectId;
    @Nullable
    private final UUID peerFactoryId;
    @Nullable
    private final ContactInfo contactFactory;
    @NonNull
    private final TwincodeOutbound twincode;
    @Nullable
    private final TwincodeOutbound outboundTwincode;
    /**
     * Filled by onPairingCreated and read by the group and invite stages, which run only after
     * STEP_RELATION_CREATE is set.
     */
    @Nullable
    private TwincodeFactory pairing;
    @Nullable
    private TwincodeOutbound peerSubject;
    /**
     * Filled by onContactCreated. The final stage requires it to be non-null and valid.
     */
    @Nullable
    private Group contact;

    public CreateContactPhase1Executor(@NonNull ServiceImpl context, long requestId, @NonNull TwincodeOutbound twincode, @Nullable ContactInfo contactFactory, @NonNull Profile profile, @Nullable PeerInfo peerInfo) {
        super(context, requestId, "CreateContactPhase1E...", 15000);

        this.contactFactory = contactFactory;
        this.twincode = twincode;
        this.name = profile.getName();
        this.avatarId = profile.getAvatarId();
        // peerSubject and outboundTwincode start as the same profile twincode. The subject stage
        // tests the first for a private key and creates one on the second.
        this.peerSubject = profile.getTwincodeOutbound();
        this.outboundTwincode = profile.getTwincodeOutbound();
        // Peer ids are kept only when a PeerInfo is given. The group stage sets them only when
        // both are non-null.
        if (peerInfo != null) {
            this.peerSubjectId = peerInfo.getSubject().getId();
            this.peerFactoryId = peerInfo.getFactoryId();

        } else {
            this.peerSubjectId = null;
            this.peerFactoryId = null;
        }
    }

    /**
     * Failure is reported under STEP_FACTORY with the source avatar id. A success without a copy
     * id also counts as a failure.
     */
    private void onAvatarCopied(BaseService.CopyResult result, @Nullable Image2 avatarCopyId) {
        if (result == BaseService.CopyResult.SUCCESS && avatarCopyId != null) {
            steps |= STEP_FACTORY_GET;
            this.avatarCopyId = avatarCopyId;
            runSteps();

            return;
        }
        onError(STEP_FACTORY, result, avatarId != null ? avatarId.toString() : null);
    }

    private void onContactCreated(BaseService.CopyResult result, @Nullable RepositoryService.RepositoryObject contact) {

        // The created object must be a Group. Any other type, or a null object, goes to onError as
        // a group failure.
        if (result == BaseService.CopyResult.SUCCESS && contact instanceof Group) {
            steps |= STEP_GROUP_CREATE;
            this.contact = (Group) contact;
            runSteps();
        } else {
            onError(STEP_GROUP, result, twincode.toString());
        }
    }

    private void onPairingCreated(BaseService.CopyResult result, @Nullable TwincodeFactory pairing) {

        if (result == BaseService.CopyResult.SUCCESS && pairing != null) {
            steps |= STEP_RELATION_CREATE;
            this.pairing = pairing;
            runSteps();
        } else {
            onError(STEP_RELATION, result, null);
        }
    }

    private void onPairInvited(BaseService.CopyResult result, @Nullable UUID id) {

        if (result == BaseService.CopyResult.SUCCESS && id != null) {
            steps |= STEP_INVITE_PAIR;
            runSteps();
        } else {
            onError(STEP_INVITE, result, twincode.toString());
        }
    }

    /**
     * Only the result is checked; the twincode handed back is not kept.
     */
    private void onSubjectCreated(BaseService.CopyResult result, @Nullable TwincodeOutbound contact) {
        if (result != BaseService.CopyResult.SUCCESS) {
            onError(STEP_SUBJECT, result, null);
            return;
        }
        steps |= STEP_SUBJECT_CREATE;
        runSteps();
    }

    @Override
    public void resume() {

        // After going offline, any of the subject, avatar, pairing or invite stages that was sent
        // but not confirmed has its started bit cleared, so a later runSteps issues that request
        // again.
        if (offline) {
            if ((steps & STEP_SUBJECT) != 0 && (steps & STEP_SUBJECT_CREATE) == 0) {
                steps &= ~STEP_SUBJECT;
            }

            if ((steps & STEP_FACTORY) != 0 && (steps & STEP_FACTORY_GET) == 0) {
                steps &= ~STEP_FACTORY;
            }

            if ((steps & STEP_RELATION) != 0 && (steps & STEP_RELATION_CREATE) == 0) {
                steps &= ~STEP_RELATION;
            }

            if ((steps & STEP_INVITE) != 0 && (steps & STEP_INVITE_PAIR) == 0) {
                steps &= ~STEP_INVITE;
            }
        }

        super.resume();
    }

    @Override
    protected void runSteps() {

        if (stopped) {
            return;
        }

        if ((steps & STEP_SUBJECT) == 0) {
            steps |= STEP_SUBJECT;

            // A reserved twincode id is refused with BAD_REQUEST before any service call.
            if (context.isReservedTwincode(twincode.getId())) {
                onError(STEP_SUBJECT, BaseService.CopyResult.BAD_REQUEST, twincode.getId().toString());
                return;
            }

            // No key request is needed when the profile twincode already holds a private key or
            // there is no outbound twincode. Both cases mark the stage done at once and fall
            // through to the next stage.
            if (peerSubject != null && peerSubject.hasPrivateKey()) {
                steps |= STEP_SUBJECT_CREATE;

            } else if (outboundTwincode == null) {
                steps |= STEP_SUBJECT_CREATE;

            } else {
                context.getInvocationService().createPrivateKey(outboundTwincode, this::onSubjectCreated);
                return;
            }
        }
        // While onSubjectCreated is pending, every call returns here. The same wait-until-success
        // pattern guards each later stage.
        if ((steps & STEP_SUBJECT_CREATE) == 0) {
            return;
        }

        // The avatar stage exists only when the profile has an avatar. Without one, avatarCopyId
        // stays null and no avatar attribute is added.
        if (avatarId != null) {
            if ((steps & STEP_FACTORY) == 0) {
                steps |= STEP_FACTORY;

                context.getImageService().copyImage(avatarId, this::onAvatarCopied);
                return;
            }

            if ((steps & STEP_FACTORY_GET) == 0) {
                return;
            }
        }

        if ((steps & STEP_RELATION) == 0) {
            steps |= STEP_RELATION;

            // Factory-level attributes go in the first list. The twincode's name, the copied
            // avatar and the profile twincode's attributes go in the third. The factory is typed
            // Group.TYPE.
            List attributes = new ArrayList<>();
            Attributes.addFactoryAttributes(attributes);
            List twincodeAttributes = new ArrayList<>();
            Attributes.addName(twincodeAttributes, name);
            if (avatarCopyId != null) {
                Attributes.addAvatarId(twincodeAttributes, avatarCopyId);
            }
            if (peerSubject != null) {
                context.addTwincodeAttributes(twincodeAttributes, peerSubject);
            }
            context.getTwincodeFactoryService().createTwincodeFactory(attributes, null, twincodeAttributes, null, Group.TYPE, this::onPairingCreated);
            return;
        }
        if ((steps & STEP_RELATION_CREATE) == 0) {
            return;
        }

        if ((steps & STEP_GROUP) == 0) {
            steps |= STEP_GROUP;
            // The initializer fills in the new Group before it is stored, and onContactCreated
            // receives the result.
            context.getRepositoryService().createObject(Group.SCHEMA, RepositoryService.AccessMode.PRIVATE, identity -> {
                String name = twincode.getName();
                // A peer twincode without a name is flagged by an assertion and given the default
                // contact name instead of failing.
                if (name == null) {
                    context.assertion(ErrorCode.CREATE_CONTACT1_NAME, twincode);
                    name = context.getDefaultContactName();
                }

                Group group = identity;
                group.setName(name);
                group.setPairing(pairing);
                group.setPeerTwincode(twincode);
                group.setContactInfo(contactFactory);
                if (peerSubjectId != null && peerFactoryId != null) {
                    group.setPeerIds(peerSubjectId, peerFactoryId);
                }
            }, this::onContactCreated);
            return;
        }
        if ((steps & STEP_GROUP_CREATE) == 0) {
            return;
        }

        if ((steps & STEP_INVITE) == 0) {
            steps |= STEP_INVITE;
            // The pairing from the relation stage must exist. Its outbound twincode id is the only
            // attribute sent to the peer.
            context.assertNotNull(ErrorCode.NULL_OBJECT, pairing, 291);

            TwincodeOutbound pairingContact = pairing.getTwincodeOutbound();
            List attributes = new ArrayList<>();
            Attributes.addTwincodeId(attributes, pairingContact.getId());
            // If the peer has a public key, the invite goes through secureInvokeTwincode, with the
            // pairing twincode as both of its first two arguments. Otherwise a plain
            // invokeTwincode is used.
            if (twincode.hasPublicKey()) {

                context.getInvocationService().secureInvokeTwincode(pairingContact, pairingContact, twincode, 5, "pair::invite", attributes,
                        this::onPairInvited);

                return;
            }

            context.getInvocationService().invokeTwincode(twincode, 1, "pair::invite", attributes, this::onPairInvited);
            return;
        }
        if ((steps & STEP_INVITE_PAIR) == 0) {
            return;
        }

        // All stages are done at this point. The contact is checked, handed to onCreateContact
        // under the original requestId, and the executor finishes.
        context.assertNotNull(ErrorCode.NULL_RESULT, contact, 322);
        if (!contact.isValid()) {
            context.assertion(ErrorCode.CONTACT_INVARIANT, contact);
        }
        context.onCreateContact(requestId, contact);
        finish();
    }

    @Override
    protected void onError(int operationId, BaseService.CopyResult errorCode, String errorParameter) {

        // Not-found and key errors on the group or invite stage also start a ContactPhase2Executor
        // under a fresh request id with the current contact, before the base class handles the
        // error as usual.
        if ((operationId == STEP_INVITE || operationId == STEP_GROUP)
                && (errorCode == BaseService.CopyResult.ITEM_NOT_FOUND || errorCode == BaseService.CopyResult.NO_PRIVATE_KEY
                || errorCode == BaseService.CopyResult.INVALID_PUBLIC_KEY || errorCode == BaseService.CopyResult.INVALID_PRIVATE_KEY)) {

            ContactPhase2Executor executor = new ContactPhase2Executor(context, context.newRequestId(), contact, null, 0);
            executor.start();
        }
        super.onError(operationId, errorCode, errorParameter);
    }
}
