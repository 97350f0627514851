/*
 * Creates a call receiver for a contact and registers it. First it obtains an avatar by uploading
 * a given bitmap or copying the profile's avatar. It then creates a twincode factory that carries
 * the name, description, capabilities and avatar. After that it creates a private CallReceiver
 * object linked to the factory, its outbound twincode and the contact, and passes it with the
 * listener to registerCallReceiver. The name, description and avatar fall back to the contact's
 * profile when they are not given.
 */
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
import org.evroren.evroren.RepositoryService;

import model.CallReceiver;
import p8.Image2;
import twincode.TwincodeFactory;
import twincode.TwincodeOutbound;

import data.Attributes;
import app.model.CallCapabilities;
import app.model.ContactInfo;
import app.model.Profile;

/**
 * Creates a call receiver in chained steps: avatar, peer object, twincode, then registration. Each
 * step has a sent bit and a completed bit, and each callback runs runSteps again.
 */
public class CreateCallReceiverExecutor extends BaseExecutor {
    /**
     * Flags in the inherited steps mask; each odd-named pair is the sent and completed bit of one
     * request.
     */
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
    /**
     * Filled by onImageUploaded; it stays null when there is no avatar, and then no avatar
     * property is added to the factory.
     */
    @Nullable
    private Image2 avatar;
    /**
     * Holds a capabilities string, not an id returned by a service, and is added as the
     * capabilities property.
     */
    private final String receiverTwincodeId;
    @Nullable
    private final Bitmap image;
    @Nullable
    private final File imageFile;
    /**
     * These three are filled by the callbacks and read by later steps, so they are only valid once
     * the matching completed bit is set.
     */
    private CallReceiver callReceiver;
    private TwincodeFactory peerTwincode;
    private TwincodeOutbound peerInfo;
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
        service.assertNotNull(ErrorCode.PARAMETER, profile, 103);
        this.displayName = (name != null ? name : profile.getName());
        this.title = (description != null ? description : profile.getDescription());
        // The given capabilities, or a default, are turned into a string and parsed into a new
        // CallCapabilities, so setKind changes only that copy and never the caller's object.
        String twincodeOutboundId = (capabilities != null ? capabilities.toString() : new CallCapabilities().toString());
        final CallCapabilities callCapabilities = new CallCapabilities(twincodeOutboundId);
        // The receiver uses the given or profile capabilities marked with the call receiver kind.
        callCapabilities.setKind(CallCapabilities.CALL_RECEIVER);
        receiverTwincodeId = callCapabilities.toString();
        // A given bitmap needs its file and replaces the profile avatar; avatarId is then null, so
        // an upload error carries "[NO AVATAR ID]" as its parameter.
        if (avatar != null) {
            service.assertNotNull(ErrorCode.PARAMETER, avatarFile, 114);
            avatarId = null;
            image = avatar;
            imageFile = avatarFile;
        } else {
            avatarId = profile.getAvatarId();
            image = null;
            imageFile = null;
        }
    }

    /**
     * Both uploadImage and copyImage return here, and the resulting image is what the factory
     * properties reference.
     */
    private void onImageUploaded(BaseService.CopyResult result, @Nullable Image2 avatar) {

        if (result == BaseService.CopyResult.SUCCESS && avatar != null) {
            steps |= BIND_AVATAR_COMPLETED;
            this.avatar = avatar;
            runSteps();
            return;
        }
        onError(BIND_AVATAR, result, avatarId != null ? avatarId.toString() : "[NO AVATAR ID]");
    }

    private void onCallReceiverCreated(@NonNull BaseService.CopyResult result, @Nullable CallReceiver identity) {

        // The instanceof test also rejects a null identity, which is sent to onError.
        if (result == BaseService.CopyResult.SUCCESS && identity instanceof CallReceiver) {
            steps |= BIND_CALL_RECEIVER_CREATED;
            callReceiver = identity;
            runSteps();
            return;
        }
        onError(BIND_CALL_RECEIVER_CREATE, result, null);
    }

    private void onPeerFetched(BaseService.CopyResult result, @Nullable TwincodeFactory peerTwincode) {

        // The factory's outbound twincode is kept separately because the CallReceiver stores both
        // the factory and that twincode.
        if (result == BaseService.CopyResult.SUCCESS && peerTwincode != null) {
            steps |= BIND_CALL_RECEIVER_PEER_COMPLETED;
            this.peerTwincode = peerTwincode;
            peerInfo = peerTwincode.getTwincodeOutbound();
            runSteps();
            return;
        }
        onError(BIND_CALL_RECEIVER_PEER, result, null);
    }

    @Override
    public void resume() {

        // Offline clears the sent bit of an unfinished avatar or factory request so that runSteps
        // issues it again. Example: steps 7 (avatar done, factory sent) becomes 3, and the factory
        // is requested again; the create bit is not cleared here.
        if (offline) {

            if ((steps & BIND_AVATAR) != 0 && (steps & BIND_AVATAR_COMPLETED) == 0) {
                steps &= ~BIND_AVATAR;
            }
            if ((steps & BIND_CALL_RECEIVER_PEER) != 0 && (steps & BIND_CALL_RECEIVER_PEER_COMPLETED) == 0) {
                steps &= ~BIND_CALL_RECEIVER_PEER;
            }
        }
        super.resume();
    }

    @Override
    protected void runSteps() {
        if (stopped) {
            return;
        }

        if ((steps & BIND_AVATAR) == 0) {
            steps |= BIND_AVATAR;
            // A given bitmap takes priority over the profile's avatar id; with neither, the step
            // completes without any request.
            if (image != null) {
                service.getImageService().uploadImage(imageFile, image, (@NonNull BaseService.CopyResult result, @Nullable Image2 avatar) -> onImageUploaded(result, avatar));
                return;
            } else if (avatarId != null) {
                service.getImageService().copyImage(avatarId, (@NonNull BaseService.CopyResult result, @Nullable Image2 avatar) -> onImageUploaded(result, avatar));
                return;
            }
            // Without an avatar there is nothing to wait for.
            steps |= BIND_AVATAR_COMPLETED;
        }
        // Nothing continues until the avatar step has set the completed bit.
        if ((steps & BIND_AVATAR_COMPLETED) == 0) {
            return;
        }

        if ((steps & BIND_CALL_RECEIVER_PEER) == 0) {
            steps |= BIND_CALL_RECEIVER_PEER;

            // The type goes in attributes and the descriptive fields go in properties;
            // description, capabilities and avatar are added only when they are not null.
            List<BaseService.AttributeNameValue> attributes = new ArrayList<>();
            Attributes.addType(attributes, CallCapabilities.CALL_RECEIVER);
            final List<BaseService.AttributeNameValue> properties = new ArrayList<>();
            Attributes.addName(properties, displayName);
            if (title != null) {
                Attributes.addDescription(properties, title);
            }
            if (receiverTwincodeId != null) {
                Attributes.addCapabilities(properties, receiverTwincodeId);
            }
            if (avatar != null) {
                Attributes.addAvatarId(properties, avatar);
            }
            service.getTwincodeFactoryService().createTwincodeFactory(attributes, null, properties, null, CallReceiver.SCHEMA.getId(),
                    (@NonNull BaseService.CopyResult result, @Nullable TwincodeFactory peerTwincode) -> onPeerFetched(result, peerTwincode));
            return;
        }
        if ((steps & BIND_CALL_RECEIVER_PEER_COMPLETED) == 0) {
            return;
        }

        // Before the object is stored, the initializer fills it: inboundId as its name, outboundId
        // as its description, then the factory, the outbound twincode and the contact as its
        // space.
        if ((steps & BIND_CALL_RECEIVER_CREATE) == 0) {
            steps |= BIND_CALL_RECEIVER_CREATE;
            service.assertNotNull(ErrorCode.NULL_OBJECT, peerInfo, 226);

            service.getRepositoryService().createObject(CallReceiver.SCHEMA, RepositoryService.AccessMode.PRIVATE, (@NonNull CallReceiver identity) -> {
                CallReceiver space = identity;
                space.setName(inboundId);
                space.setDescription(outboundId);
                space.setTwincodeFactory(peerTwincode);
                space.setTwincodeOutbound(peerInfo);
                space.setSpace(contact);
            }, (@NonNull BaseService.CopyResult result, @Nullable CallReceiver identity) -> onCallReceiverCreated(result, identity));
            return;
        }
        if ((steps & BIND_CALL_RECEIVER_CREATED) == 0) {
            return;
        }

        // This is reached only after all four completed bits are set; the receiver is registered
        // under requestId with the listener, and then the executor finishes.
        service.assertNotNull(ErrorCode.NULL_RESULT, callReceiver, 242);
        service.registerCallReceiver(requestId, callReceiver, listener);
        finish();
    }
}
