/*
 * Creates an invitation for a space's profile as a chain of asynchronous steps driven by advance.
 * It copies the profile avatar when one is set, creates a twincode factory whose key attributes
 * describe the invitation, and stores an Invitation object. When a group or peer channel is the
 * subject, it also pushes the invitation into that conversation and saves the invitation again
 * with the pushed descriptor id. Each step sets a started bit in state before its call, and the
 * callback sets a done bit and calls advance, which re-enters from the top and skips finished
 * steps. The observer added in start routes push results back into the chain until finish removes
 * it.
 */
package app.executor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import core.ServiceImpl;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.evroren.evroren.RepositoryService;
import org.evroren.evroren.BaseService;
import org.evroren.evroren.ConversationService;
import org.evroren.evroren.ErrorStatus;
import org.evroren.evroren.Identity;

import twincode.TwincodeOutbound;
import p8.Image2;
import twincode.TwincodeFactory;

import app.model.ContactInfo;
import app.model.Profile;
import app.model.Group2;
import models.Invitation;
import app.model.PeerInfo;
import app.model.Group;

import data.Attributes;

/**
 * Runs a single invitation request; the constructors only capture inputs and decide whether to
 * stop, and all work happens from start onward through advance.
 */
public class CreateInvitationExec extends BaseExecutor {
    /**
     * Bits of the inherited state word, used in pairs: the first of each pair marks a call as
     * issued and the second marks its result as received, for example the avatar copy issued and
     * done gives 0x001 | 0x002 = 0x003.
     */
    private static final int INVITATION_CONTACT_ID = 0x001;
    private static final int INVITATION_CONTACT = 0x002;
    private static final int INVITATION_SPACE_ID = 0x004;
    private static final int INVITATION_SPACE = 0x008;
    private static final int INVITATION_DEFAULT_DESCRIPTOR = 0x010;
    private static final int INVITATION_DEFAULT_DESCRIPTOR_ID = 0x020;
    private static final int INVITATION_CONTACT_CHANNEL = 0x040;
    private static final int INVITATION_CONTACT_CHANNEL_ID = 0x080;
    private static final int INVITATION_ID = 0x100;
    private static final int INVITATION = 0x200;
    private static final int INVITATION_SENT = 0x400;
    private static final int INVITATION_PUSHED = 0x800;
    private static final int INVITATION_INFO = 0x1000;
    private static final int INVITATION_NOTIFIED = 0x2000;
    private static final int OUT_INVITATION_CREATED = 0x4000;
    private static final int OUT_INVITATION_SENT = 0x8000;

    /**
     * One observer instance, so the object added in start is the same one removed in finish.
     */
    @NonNull
    private final InvitationObserver mObserver = new InvitationObserver();
    @Nullable
    private final UUID mContactId = null;
    @Nullable
    private final UUID mOwnerId;
    @NonNull
    private final ContactInfo mSpace;
    @Nullable
    private final String mName;
    @Nullable
    private final Image2 mAvatarId;
    @Nullable
    private final Group mContactSubject;
    @Nullable
    private final UUID mContactUuid;
    @Nullable
    private final UUID mChannelId;
    @Nullable
    private final UUID mSubjectId;
    /**
     * Channel taken from the peer's contact; when there is no peer twincode id its owner twincode
     * id goes into the factory attributes, and its conversation can receive the push in step 6.
     */
    @Nullable
    private Group2 mChannel;
    @Nullable
    private TwincodeOutbound mContactChannel;
    /**
     * Twincode factory created in step 2 and set on the invitation in step 5.
     */
    @Nullable
    private TwincodeFactory mSpaceInfo;
    @Nullable
    private Image2 mAvatarCopyId;
    @Nullable
    private TwincodeOutbound mDefaultDescriptor;
    /**
     * Outbound twincode of the created factory, set in onSpaceLoaded; step 5 uses it both as the
     * source for createStatus and as the invitation's outbound twincode.
     */
    @Nullable
    private TwincodeOutbound mInvitationDesc;
    /**
     * Filled by the createStatus callback; step 6 needs its targetId and payload and skips the
     * push while it is null.
     */
    @Nullable
    private ErrorStatus mInvitationInfo;
    @Nullable
    private Invitation mInvitation;

    /**
     * With a peer, the channel comes from the peer's contact, and both the contact uuid and the
     * subject id come from the peer's twincode id. Without a peer, all three stay null and step 6
     * never pushes.
     */
    public CreateInvitationExec(@NonNull ServiceImpl context, long requestId, @NonNull ContactInfo space, @Nullable PeerInfo peer) {
        super(context, requestId, "CreateInvitationExec", 15000L);

        mOwnerId = null;
        mContactSubject = null;
        mSpace = space;
        if (peer != null) {
            mChannel = (Group2) peer.getContact();
            mChannelId = mChannel.getId();
            mContactUuid = peer.getTwincodeId();
        } else {
            mChannelId = null;
            mContactUuid = null;
        }
        mSubjectId = mContactUuid;

        // Name, avatar and default descriptor come from the space profile; without a profile the
        // executor is marked stopped, so advance returns at once and nothing is created.
        Profile profile = mSpace.getProfile();
        if (profile != null) {
            mName = profile.getName();
            mAvatarId = profile.getAvatarId();
            mDefaultDescriptor = profile.getTwincodeOutbound();
        } else {
            stopped = true;
            mName = null;
            mAvatarId = null;
            mDefaultDescriptor = null;
        }
    }

    /**
     * Group variant: the group is the conversation to push into and subjectId is passed to
     * pushInvitation; no peer or channel is set, so the factory gets no type attribute.
     */
    public CreateInvitationExec(@NonNull ServiceImpl context, long requestId, @NonNull ContactInfo space, @NonNull Group subject, @Nullable UUID subjectId) {
        super(context, requestId, "CreateInvitationExec", 15000L);

        mOwnerId = null;
        mChannelId = null;
        mContactSubject = subject;
        mSpace = space;
        mSubjectId = subjectId;
        mContactUuid = null;

        Profile profile = mSpace.getProfile();
        if (profile != null) {
            mName = profile.getName();
            mAvatarId = profile.getAvatarId();
            mDefaultDescriptor = profile.getTwincodeOutbound();
        } else {
            stopped = true;
            mName = null;
            mAvatarId = null;
            mDefaultDescriptor = null;
        }
    }

    /**
     * Callback of createObject in step 5; on success it keeps the stored invitation and sets the
     * bit that lets step 6 run.
     */
    private void onInvitationCreated(@NonNull BaseService.CopyResult results, @Nullable Invitation invitation) {
        if (results != BaseService.CopyResult.SUCCESS || !(invitation instanceof Invitation)) {
            onError(INVITATION_SENT, results, null);
            return;
        }
        state |= INVITATION_PUSHED;
        mInvitation = invitation;
        advance();
    }

    private void onChannelCreated(@NonNull BaseService.CopyResult results, @Nullable TwincodeOutbound channel) {
        if (results != BaseService.CopyResult.SUCCESS || channel == null) {
            onError(INVITATION_CONTACT_CHANNEL, results, null);
            return;
        }
        state |= INVITATION_CONTACT_CHANNEL_ID;
        mContactChannel = channel;
        advance();
    }

    private void onDescriptorLoaded(@NonNull BaseService.CopyResult results, @Nullable TwincodeOutbound descriptor) {
        if (results != BaseService.CopyResult.SUCCESS || descriptor == null) {
            onError(INVITATION_DEFAULT_DESCRIPTOR, results, null);
            return;
        }
        state |= INVITATION_DEFAULT_DESCRIPTOR_ID;

        mInvitationDesc = descriptor;
        advance();
    }

    /**
     * Stores the pushed descriptor id on the invitation so the update in step 6 saves it; it does
     * not resume the chain itself, the observer calls advance right after.
     */
    private void onInvitationPushed(@NonNull ConversationService.Descriptor descriptor) {
        state |= INVITATION_NOTIFIED;

        mInvitation.setDescriptorId(descriptor.getDescriptorId());
    }

    /**
     * Callback of updateObject in step 6; success sets the last bit step 6 waits for before
     * completion.
     */
    private void onInvitationSent(@NonNull BaseService.CopyResult results, @Nullable Invitation invitation) {
        if (results != BaseService.CopyResult.SUCCESS || invitation == null) {
            onError(OUT_INVITATION_CREATED, results, null);
            return;
        }
        state |= OUT_INVITATION_SENT;

        advance();
    }

    private void onInvitationIdLoaded(@NonNull BaseService.CopyResult results, @Nullable UUID invitationDescId) {
        if (results != BaseService.CopyResult.SUCCESS || invitationDescId == null) {
            onError(INVITATION_ID, results, null);
            return;
        }
        state |= INVITATION;
        advance();
    }

    /**
     * mAvatarId is non-null here because the lookup is issued only when mAvatarId is set.
     */
    private void onAvatarCopied(@NonNull BaseService.CopyResult results, @Nullable Image2 avatarCopyId) {
        if (results != BaseService.CopyResult.SUCCESS || avatarCopyId == null) {
            onError(INVITATION_CONTACT_ID, results, mAvatarId.toString());
            return;
        }
        state |= INVITATION_CONTACT;
        mAvatarCopyId = avatarCopyId;
        advance();
    }

    /**
     * Keeps the factory and its outbound twincode; that twincode is what step 5 passes to
     * createStatus and sets on the invitation.
     */
    private void onSpaceLoaded(@NonNull BaseService.CopyResult results, @Nullable TwincodeFactory space) {
        if (results != BaseService.CopyResult.SUCCESS || space == null) {
            onError(INVITATION_SPACE_ID, results, null);
            return;
        }
        state |= INVITATION_SPACE;
        mSpaceInfo = space;
        mInvitationDesc = space.getTwincodeOutbound();
        advance();
    }

    /**
     * Clearing a started bit whose done bit never arrived makes advance issue that call again; for
     * example state 0x005 (avatar copy and factory creation issued, neither finished) becomes
     * 0x000, so both calls are repeated.
     */
    @Override
    public void resetState() {

        // Operations that were started but not completed are started again.
        if (restoring) {
            if ((state & INVITATION_CONTACT_ID) != 0 && (state & INVITATION_CONTACT) == 0) {
                state &= ~INVITATION_CONTACT_ID;
            }
            if ((state & INVITATION_SPACE_ID) != 0 && (state & INVITATION_SPACE) == 0) {
                state &= ~INVITATION_SPACE_ID;
            }
            if ((state & INVITATION_CONTACT_CHANNEL) != 0 && (state & INVITATION_CONTACT_CHANNEL_ID) == 0) {
                state &= ~INVITATION_CONTACT_CHANNEL;
            }
            if ((state & INVITATION_ID) != 0 && (state & INVITATION) == 0) {
                state &= ~INVITATION_ID;
            }
        }
        super.resetState();
    }

    @Override
    public void start() {

        // Added before super.start so it is in place when step 6 pushes the invitation; finish
        // removes it again.
        service.getConversationService().addServiceObserver(mObserver);
        super.start();
    }

    @Override
    protected void advance() {

        // Set by finish and by a constructor that found no profile; every callback re-enters here,
        // so results arriving after finish do nothing.
        if (stopped) {

            return;
        }

        if (mContactId == null) {

            // Step 1: load the contact state from the peer image.
            if (mAvatarId != null) {
                // The copy is issued once: the started bit is set before the call, and while the
                // done bit is missing advance returns and waits for onAvatarCopied.
                if ((state & INVITATION_CONTACT_ID) == 0) {
                    state |= INVITATION_CONTACT_ID;

                    service.getImageService().copyImage(mAvatarId, this::onAvatarCopied);
                    return;
                } else if ((state & INVITATION_CONTACT) == 0) {
                    return;
                }
            }

            // Step 2: create the space information used by the invitation.
            if ((state & INVITATION_SPACE_ID) == 0) {
                state |= INVITATION_SPACE_ID;
                // properties holds only the generic factory attributes, while keyProperties
                // carries the name, the avatar copy, the type and the default descriptor's
                // attributes.
                service.assertNotNull(ErrorCode.NULL_OBJECT, mName, 297);

                ArrayList properties = new ArrayList<>();
                Attributes.addFactoryAttributes(properties);

                ArrayList keyProperties = new ArrayList<>();
                Attributes.addName(keyProperties, mName);
                if (mAvatarCopyId != null) {
                    Attributes.addAvatarId(keyProperties, mAvatarCopyId);
                }
                // A peer twincode id takes precedence and gives type contact; only without it does
                // a channel give type channel plus the channel owner's twincode id.
                if (mContactUuid != null) {
                    Attributes.addType(keyProperties, "contact");
                } else if (mChannel != null) {
                    Attributes.addType(keyProperties, "channel");
                    Attributes.addChannelId(keyProperties, mChannel.getOwnerTwincodeId());
                }

                // Adds the profile's outbound twincode attributes to the key attributes.
                if (mDefaultDescriptor != null) {
                    service.addTwincodeAttributes(keyProperties, mDefaultDescriptor);
                }

                // The factory is created under the invitation schema id; onSpaceLoaded resumes the
                // chain.
                service.getTwincodeFactoryService().createTwincodeFactory(properties, null, keyProperties, null, Invitation.SCHEMA_ID, this::onSpaceLoaded);
                return;
            } else if ((state & INVITATION_SPACE) == 0) {
                return;
            }
        } else {

            // Step 2: load the owner's default descriptor.
            if ((state & INVITATION_DEFAULT_DESCRIPTOR) == 0) {
                state |= INVITATION_DEFAULT_DESCRIPTOR;
                service.assertNotNull(ErrorCode.NULL_OBJECT, mOwnerId, 340);

                service.getTwincodeService().getTwincode(mOwnerId, TimeUnit.HOURS.toMillis(1), this::onDescriptorLoaded);
                return;
            } else if ((state & INVITATION_DEFAULT_DESCRIPTOR_ID) == 0) {
                return;
            }

            // Step 3: create the channel attached to the contact.
            if ((state & INVITATION_CONTACT_CHANNEL) == 0) {
                state |= INVITATION_CONTACT_CHANNEL;
                service.assertNotNull(ErrorCode.NULL_OBJECT, mContactId, 356);

                service.getTwincodeService().createTwincode(mInvitationDesc.getAttributes(), this::onChannelCreated);
                return;
            } else if ((state & INVITATION_CONTACT_CHANNEL_ID) == 0) {
                return;
            }

            // Step 4: register the channel to get its identifier.
            if ((state & INVITATION_ID) == 0) {
                state |= INVITATION_ID;
                service.assertNotNull(ErrorCode.NULL_OBJECT, mContactChannel, 374);

                service.getInvocationService().invokeTwincode(mContactChannel, 1, "register", null, this::onInvitationIdLoaded);
                return;
            } else if ((state & INVITATION) == 0) {
                return;
            }
        }

        // Step 5: create the invitation object.
        if ((state & INVITATION_SENT) == 0) {
            state |= INVITATION_SENT;

            service.getDescriptorService().createStatus(ErrorStatus.Type.Invitation, mInvitationDesc, (status, info) -> mInvitationInfo = info);
            // The initializer fills space, twincode factory and twincode before the object is stored; the
            // stored object arrives in onInvitationCreated.
            service.getRepositoryService().createObject(Invitation.SCHEMA, RepositoryService.AccessMode.PRIVATE, descriptor -> {
                final Invitation invitation = descriptor;

                invitation.setSpace(mSpace);

                invitation.setTwincodeFactory(mSpaceInfo);
                invitation.setTwincodeOutbound(mInvitationDesc);
            }, this::onInvitationCreated);
            return;
        } else if ((state & INVITATION_PUSHED) == 0) {
            return;
        }

        // Step 6: push the invitation in the group or channel conversation and update it.
        if (mSubjectId != null && mInvitationInfo != null && mInvitationInfo.targetId != null && (mContactSubject != null || mChannel != null)) {
            if ((state & INVITATION_INFO) == 0) {
                state |= INVITATION_INFO;
                // This request id is what onPushDescriptor checks through getOperation to
                // recognise the push result.
                long requestId = newOperation(INVITATION_INFO);
                ConversationService evroren = service.getConversationService();
                Group group = mContactSubject;
                // The group subject's conversation is used when set, otherwise the peer channel's
                // conversation.
                ConversationService.Conversation identifier = group != null ? evroren.getGroupConversation(group) : evroren.getGroupConversation(mChannel);
                if (identifier != null) {
                    evroren.pushInvitation(requestId, identifier, mSubjectId, null, mInvitationInfo.targetId,
                            Invitation.SCHEMA_ID, mInvitationInfo.payload, false, 0L);
                    return;
                }
                // With no conversation to push into, the three remaining bits are set together so
                // the checks below fall through to completion without an update.
                state |= INVITATION_NOTIFIED | OUT_INVITATION_CREATED | OUT_INVITATION_SENT;
            }
            if ((state & INVITATION_NOTIFIED) == 0) {
                return;
            }
            // After the push, the invitation holding the new descriptor id is saved again;
            // onInvitationSent resumes the chain.
            if ((state & OUT_INVITATION_CREATED) == 0) {
                state |= OUT_INVITATION_CREATED;
                service.assertNotNull(ErrorCode.NULL_OBJECT, mInvitation, 437);

                service.getRepositoryService().updateObject(mInvitation, this::onInvitationSent);
                return;
            } else if ((state & OUT_INVITATION_SENT) == 0) {
                return;
            }
        }

        // Reached once every required step is done; the stored invitation is handed to the service
        // and the executor finishes.
        service.assertNotNull(ErrorCode.NULL_RESULT, mInvitation, 453);
        service.onCreateInvitation(requestId, mInvitation);
        finish();
    }

    @Override
    protected void finish() {

        // stopped is set first so callbacks arriving later return in advance, and removing the
        // observer keeps further pushes away from this executor.
        stopped = true;
        service.getConversationService().removeServiceObserver(mObserver);
        super.finish();
    }

    //
    // Inner classes
    //

    private class InvitationObserver extends ConversationService.ServiceObserver {

        /**
         * Ignores pushes for other requests; for this executor's push it records the descriptor id
         * and lets advance run the update.
         */
        @Override
        public void onPushDescriptor(long requestId, ConversationService.Conversation identifier, @Nullable ConversationService.Descriptor object) {

            if (getOperation(requestId) > 0) {
                onInvitationPushed(object);
                advance();
            }
        }
    }
}
