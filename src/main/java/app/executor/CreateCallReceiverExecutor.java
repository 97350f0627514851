package app.executor;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import core.AvatarLoader;
import core.ServiceImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.evroren.evroren.BaseService;
import org.evroren.evroren.Identity;
import org.evroren.evroren.RepositoryService;

import model.Avatar;
import model.Contact;
import p8.Image2;
import model.PeerTwincode;

import data.Attributes;
import app.model.CallCapabilities;
import app.model.ContactInfo;
import data.JobMode;
import app.model.Profile;
import app.model.Space;
import data.TwincodeKind;

import util.ObjectProperties;

/**
 * Creates a call receiver in chained steps: avatar, peer object, twincode, then registration. Each
 * step has a sent bit and a completed bit, and each callback runs executeSteps again.
 */
public class CreateCallReceiverExecutor extends TimedExecutor {
    private static final int BIND_AVATAR = 1;
    private static final int BIND_AVATAR_COMPLETED = 2;
    private static final int BIND_CALL_RECEIVER_PEER = 4;
    private static final int BIND_CALL_RECEIVER_PEER_COMPLETED = 8;
    private static final int BIND_CALL_RECEIVER_CREATE = 0x40;
    private static final int BIND_CALL_RECEIVER_CREATED = 0x80;

    private final ContactInfo contact;
    @Nullable
    private final String inboundId;
    @Nullable
    private final String outboundId;
    @Nullable
    private final String displayName;
    @Nullable
    private final String title;
    @Nullable
    private final Image2 avatarId;
    @Nullable
    private Avatar avatar;
    private final String receiverTwincodeId;
    @Nullable
    private final Bitmap image;
    @Nullable
    private final File imageFile;
    private Space callReceiver;
    private PeerTwincode peerTwincode;
    private Contact peerInfo;
    @NonNull
    private final AvatarLoader.AvatarCallback listener;
    
    public CreateCallReceiverExecutor(@NonNull ServiceImpl executorContext, long timeout,
                               @NonNull ContactInfo contact, @Nullable String inboundId, @Nullable String outboundId,
                               @Nullable String name, @Nullable String description,
                               @Nullable Bitmap avatar, @Nullable File avatarFile,
                               @Nullable CallCapabilities capabilities,
                               @NonNull AvatarLoader.AvatarCallback listener) {
        super(executorContext, timeout, "CreateCallReceiverExec", 15000L);

        this.listener = listener;
        this.inboundId = inboundId;
        this.outboundId = outboundId;
        this.contact = contact;
        final Profile profile = contact.getProfile();
        service.handleErrorCode(ErrorCode.PARAMETER, profile, 103);
        // A missing name or description falls back to the profile's. The title may still be null,
        // and it is then left out of the properties.
        this.displayName = (name != null ? name : profile.getName());
        this.title = (description != null ? description : profile.getDescription());
        // Capabilities passed in take precedence over the profile's. Only their twincode id is
        // kept.
        String twincodeOutboundId = (capabilities != null ? capabilities.getTwincodeId() : profile.getCapabilities().getTwincodeId());
        final CallCapabilities callCapabilities = new CallCapabilities(twincodeOutboundId);
        // The receiver uses the given or profile capabilities marked with the call receiver kind.
        callCapabilities.setKind(TwincodeKind.CALL_RECEIVER);
        receiverTwincodeId = callCapabilities.getTwincodeId();
        // A supplied bitmap is uploaded with its file and the profile avatar is ignored. Otherwise
        // the profile avatar id is fetched.
        if (avatar != null) {
            service.handleErrorCode(ErrorCode.PARAMETER, avatarFile, 114);
            avatarId = null;
            image = avatar;
            imageFile = avatarFile;
        } else {
            avatarId = profile.getAvatarId();
            image = null;
            imageFile = null;
        }
    }

    private void onImageUploaded(BaseService.CopyResult result, @Nullable Avatar avatar) {

        if (result == BaseService.CopyResult.SUCCESS && avatar != null) {
            steps |= BIND_AVATAR_COMPLETED;
            this.avatar = avatar;
            executeSteps();
            return;
        }
        // The error carries the avatar id, or a placeholder when a bitmap was being uploaded.
        fail(BIND_AVATAR, result, avatarId != null ? avatarId.toString() : "[NO AVATAR ID]");
    }

    private void onCallReceiverCreated(@NonNull BaseService.CopyResult result, @Nullable Identity identity) {

        // Any identity other than a Space counts as a failure, because it is stored and registered
        // as a call receiver.
        if (result == BaseService.CopyResult.SUCCESS && identity instanceof Space) {
            steps |= BIND_CALL_RECEIVER_CREATED;
            callReceiver = (Space) identity;
            executeSteps();
            return;
        }
        fail(BIND_CALL_RECEIVER_CREATE, result, null);
    }

    private void onPeerFetched(BaseService.CopyResult result, @Nullable PeerTwincode peerTwincode) {

        if (result == BaseService.CopyResult.SUCCESS && peerTwincode != null) {
            steps |= BIND_CALL_RECEIVER_PEER_COMPLETED;
            this.peerTwincode = peerTwincode;
            peerInfo = peerTwincode.getContact();
            executeSteps();
            return;
        }
        fail(BIND_CALL_RECEIVER_PEER, result, null);
    }

    @Override
    public void onResume() {

        if (suspended) {

            // On resume, an avatar or peer step that was sent but not completed is sent again. The
            // twincode creation step keeps its sent bit.
            if ((steps & BIND_AVATAR) != 0 && (steps & BIND_AVATAR_COMPLETED) == 0) {
                steps &= ~BIND_AVATAR;
            }
            if ((steps & BIND_CALL_RECEIVER_PEER) != 0 && (steps & BIND_CALL_RECEIVER_PEER_COMPLETED) == 0) {
                steps &= ~BIND_CALL_RECEIVER_PEER;
            }
        }
        super.onResume();
    }

    @Override
    protected void executeSteps() {
        if (stopped) {
            return;
        }

        if ((steps & BIND_AVATAR) == 0) {
            steps |= BIND_AVATAR;
            if (image != null) {
                service.getCrypto().uploadImage(imageFile, image, (@NonNull BaseService.CopyResult result, @Nullable Avatar avatar) -> onImageUploaded(result, avatar));
                return;
            } else if (avatarId != null) {
                service.getCrypto().fetchImage(avatarId, (@NonNull BaseService.CopyResult result, @Nullable Avatar avatar) -> onImageUploaded(result, avatar));
                return;
            }
        }
        // Nothing continues until an avatar callback has set the completed bit.
        if ((steps & BIND_AVATAR_COMPLETED) == 0) {
            return;
        }

        if ((steps & BIND_CALL_RECEIVER_PEER) == 0) {
            steps |= BIND_CALL_RECEIVER_PEER;

            // The description, capabilities and avatar are added only when known. The name is
            // always added.
            List<BaseService.AttributeNameValue> attributes = new ArrayList<>();
            Attributes.init(attributes);
            final List<BaseService.AttributeNameValue> properties = new ArrayList<>();
            ObjectProperties.addName(properties, displayName);
            if (title != null) {
                ObjectProperties.addDescription(properties, title);
            }
            if (receiverTwincodeId != null) {
                ObjectProperties.addCapabilities(properties, receiverTwincodeId);
            }
            if (avatar != null) {
                ObjectProperties.addAvatar(properties, avatar);
            }
            // The peer object is created with the Space schema. Its callback supplies the peer
            // twincode and its contact.
            service.getJobQueue().createObject(attributes, null, properties, null, Space.SCHEMA_ID,
                    (@NonNull BaseService.CopyResult result, @Nullable PeerTwincode peerTwincode) -> onPeerFetched(result, peerTwincode));
            return;
        }
        if ((steps & BIND_CALL_RECEIVER_PEER_COMPLETED) == 0) {
            return;
        }

        if ((steps & BIND_CALL_RECEIVER_CREATE) == 0) {
            steps |= BIND_CALL_RECEIVER_CREATE;
            service.handleErrorCode(ErrorCode.NULL_OBJECT, peerInfo, 226);

            // The initializer fills the new identity, so peerTwincode and peerInfo from the
            // previous step must already be set. It casts to Space, so any other identity type
            // would throw here.
            service.getRepositoryService().createObject(JobMode.CREATE_TWINCODE, RepositoryService.AccessMode.PRIVATE, (@NonNull Identity identity) -> {
                Space space = (Space) identity;
                space.setInboundId(inboundId);
                space.setOutboundId(outboundId);
                space.setPeerTwincode(peerTwincode);
                space.setPeerInfo(peerInfo);
                space.setContact(contact);
            }, (@NonNull BaseService.CopyResult result, @Nullable Identity identity) -> onCallReceiverCreated(result, identity));
            return;
        }
        if ((steps & BIND_CALL_RECEIVER_CREATED) == 0) {
            return;
        }

        // Registration happens only after the twincode was created, and finish follows it.
        service.handleErrorCode(ErrorCode.NULL_RESULT, callReceiver, 242);
        service.registerCallReceiver(account, callReceiver, listener);
        finish();
    }
}
