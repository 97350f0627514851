/*
 * Loads a profile, contact or call receiver by id and hands it, with an avatar, to the screen's
 * IdentityObserver on the UI thread; it also saves a new name, description and avatar for a
 * profile, contact, call receiver or space. Each save is a chain of callbacks: a picked picture is
 * uploaded first, then the twincode gets the identity attributes, then the object is stored. For a
 * profile, the update mode may then push the same attributes to contacts' twincodes, one contact
 * after another. createProfile keeps the picked picture in fields until the context's observer
 * reports the created profile under the request id from newOperation. Errors go to
 * onOperationError under one of the operation codes.
 */
package app.contacts;

import android.app.Activity;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.evroren.evroren.BaseService.AttributeNameValue;
import org.evroren.evroren.BaseService.CopyResult;
import org.evroren.evroren.ImageService;
import org.evroren.evroren.ResultCallback;

import app.model.ContactInfo;
import app.model.Group;
import app.model.PeerInfo;
import app.model.Profile;
import core.AvatarLoader;
import model.CallReceiver;
import org.evroren.twinme.ui.AppState;
import p8.Image2;
import twincode.TwincodeOutbound;

/**
 * Presenter of the identity screens: loads the profile, contact, call receiver or space whose
 * identity (name, description and avatar) is shown, gives their avatars, and saves a new
 * identity: a picked picture is stored first, then the identity's twincode is published again
 * and the object stored.
 */
public class IdentityService extends ImageLoader {
    /**
     * Handed to the base class as its tag.
     */
    private static final String LOG_TAG = "IdentityService";

    /**
     * Operation codes: they are kept with request ids by newOperation, and passed to
     * onOperationError so that an error is tied to the step that failed. GET_PROFILE is used for
     * failed loads of every kind, through notifyMissing.
     */
    private static final int GET_PROFILE = 1;
    private static final int CREATE_PROFILE = 2;
    private static final int UPDATE_PROFILE = 4;
    private static final int UPDATE_CONTACT = 5;
    private static final int UPDATE_CALL_RECEIVER = 6;
    /**
     * The maximum age passed to getTwincode for each contact's twincode in updateContacts; its
     * value is 24 × 60 × 60 × 1000.
     */
    private static final long TWINCODE_MAX_AGE = 86400000L;

    // The picture of the profile being created.
    @Nullable
    private Bitmap newAvatar;
    /**
     * Set together with newAvatar by createProfile and read by onProfileCreated; a picture is
     * uploaded only when both are non-null.
     */
    @Nullable
    private File newAvatarFile;

    /**
     * What the identity screens are told; each screen overrides the callbacks it needs.
     */
    public interface IdentityObserver extends ImageLoader.Listener {

        /**
         * notifyProfile calls this two-argument overload and onContactUpdated(Profile, Bitmap) one
         * after the other, so a screen can implement either one.
         */
        default void onProfileUpdated(@NonNull Profile profile, @Nullable Bitmap avatar) {
        }

        default void onProfileUpdated(@Nullable Bitmap avatar) {
        }

        default void onContactUpdated(@NonNull Profile profile, @Nullable Bitmap avatar) {
        }

        default void onProfileDeleted(@NonNull Profile profile) {
        }

        default void onProfileRemoved(@NonNull Profile profile) {
        }

        default void onProfileIdReceived(@NonNull UUID profileId) {
        }

        default void onCreateProfile(@NonNull Profile profile) {
        }

        default void onContactCreated(@NonNull Profile profile) {
        }

        default void onContactDeleted(@NonNull Profile profile) {
        }

        default void onContactUpdated(@NonNull ContactInfo contact) {
        }

        default void onContactInfo(@NonNull ContactInfo contactInfo) {
        }

        default void onContactInfoUpdated(@NonNull ContactInfo contactInfo, @Nullable Bitmap avatar) {
        }

        default void onContactAvatarUpdated(@NonNull ContactInfo contact, @Nullable Bitmap avatar) {
        }

        default void onAvatarLoaded(@Nullable Bitmap avatar) {
        }

        default void onTwincodeUpdated() {
        }

        /**
         * Sent by updateProfile with the saved profile's outbound twincode id, only when that id
         * exists and the mode is not NONE.
         */
        default void onUuidNavigated(@NonNull UUID twincodeId) {
        }

        default void onGroupCreated(@NonNull Group group, @Nullable Bitmap avatar) {
        }

        /**
         * Both getContact (and so getGroup) and updateGroup report a contact through this
         * callback, with the avatar of my twincode in the relation.
         */
        default void onGroupUpdated(@NonNull Group group, @Nullable Bitmap avatar) {
        }

        default void onGroupAvatarUpdated(@NonNull Group group, @Nullable Bitmap avatar) {
        }

        default void onGroupJoined(@NonNull PeerInfo member) {
        }

        default void onGroupMemberUpdated(@NonNull PeerInfo member) {
        }

        /**
         * Used both by getCallReceiver and by updateCallReceiver with the stored object.
         */
        default void onCallReceiverUpdated(@NonNull CallReceiver callReceiver) {
        }

        default void onCallReceiverDeleted(@NonNull CallReceiver callReceiver) {
        }

        default void onSpaceCreated(@NonNull ContactInfo space) {
        }

        default void onSpaceUpdated(@NonNull ContactInfo space) {
        }

        default void onSpaceDeleted(@NonNull ContactInfo space) {
        }

        /**
         * notifyMissing sends this together with onError when the requested object is not stored.
         */
        default void onRegistrationRequired() {
        }

        default void onNetworkChanged() {
        }

        default void onIdentityReset() {
        }

        default void onServiceError() {
        }

        default void onError() {
        }

        default void onFinish() {
        }

        default void onCancel() {
        }

        default void onClose() {
        }

        default void onClosed() {
        }
    }

    public IdentityService(@NonNull Activity activity, @NonNull AvatarLoader avatarLoader, @NonNull IdentityObserver observer) {

        super(LOG_TAG, activity, avatarLoader, observer);

        // Replaces the base class's loaderObserver, so dispose removes this observer from the
        // context.
        loaderObserver = new ImageObserver() {

            @Override
            public void onCreateProfile(long requestId, @NonNull Profile profile) {

                // finishRequest is non-null only for a request this presenter made with
                // newOperation that is still pending; the entry is removed, so a reply is handled
                // at most once, and replies after cancelLoads or dispose are dropped.
                if (finishRequest(requestId) != null) {
                    onProfileCreated(profile);
                }
            }
        };
        avatarLoader.addObserver(loaderObserver);
    }

    //
    // Loading
    //

    /**
     * Loads the profile: the observer gets it with its avatar, or onRegistrationRequired and
     * onError when it is not stored.
     */
    public void getProfile(@NonNull UUID profileId) {

        // Lists every profile and picks the one with the id.
        avatarLoader.getProfiles((result, profiles) -> {
            Profile profile = null;
            if (profiles != null) {
                // The loop does not stop at a match, so if two profiles share the id the last one
                // wins.
                for (Profile candidate : profiles) {
                    if (profileId.equals(candidate.getId())) {
                        profile = candidate;
                    }
                }
            }
            // Both a null list and a list without a match count as missing; notifyMissing tells a
            // failed listing apart from an absent profile.
            if (profile == null) {
                notifyMissing(result);
                return;
            }
            notifyProfile(profile);
        });
    }

    /**
     * Loads the contact: the observer gets it, with the avatar I show in it, as onGroupUpdated.
     */
    public void getContact(@NonNull UUID contactId) {

        avatarLoader.loadContact(contactId, (result, contact) -> {
            if (contact == null) {
                notifyMissing(result);
                return;
            }
            // The avatar shown is that of the contact's twincode, which is my identity in the
            // relation, and not the contact's own avatar.
            getIdentityImage(contact, avatar -> notify(observer -> observer.onGroupUpdated(contact, avatar)));
        });
    }

    /**
     * A room is a contact (Group.isRoom): loaded as one.
     */
    public void getGroup(@NonNull UUID groupId) {

        getContact(groupId);
    }

    public void getCallReceiver(@NonNull UUID callReceiverId) {

        // The filter keeps only objects with the id, so at most the first match is reported.
        avatarLoader.getRepositoryService().listObjects(CallReceiver.SCHEMA, object -> callReceiverId.equals(object.getId()), (result, callReceivers) -> {
            if (callReceivers == null || callReceivers.isEmpty()) {
                notifyMissing(result);
                return;
            }
            notify(observer -> observer.onCallReceiverUpdated(callReceivers.get(0)));
        });
    }

    //
    // Avatars, given on the UI thread (null when there is none)
    //

    public void getProfileImage(@Nullable Profile profile, @NonNull AvatarLoader.AvatarCallback callback) {

        // A null profile goes through loadImage with a null id, which gives the callback null on
        // the UI thread.
        loadImage(profile == null ? null : profile.getAvatarId(), callback);
    }

    public void getImage(@NonNull Group contact, @NonNull AvatarLoader.AvatarCallback callback) {

        getIdentityImage(contact, callback);
    }

    public void getImage(@NonNull CallReceiver callReceiver, @NonNull AvatarLoader.AvatarCallback callback) {

        loadImage(callReceiver.getIdentityAvatarId(), callback);
    }

    public void getImage(@NonNull ContactInfo space, @NonNull AvatarLoader.AvatarCallback callback) {

        // A space's avatar is that of its profile; a space without a profile gives null.
        getProfileImage(space.getProfile(), callback);
    }

    //
    // Saving
    //

    /**
     * Creates the profile, then stores the picked avatar with it: onCreateProfile.
     */
    public void createProfile(@NonNull String name, @Nullable String description, @Nullable Bitmap avatar, @Nullable File avatarFile) {

        // Kept until the reply arrives: loaderObserver.onCreateProfile then calls
        // onProfileCreated, which uploads these. An error reply reaches ImageObserver.onError,
        // which reports it under CREATE_PROFILE.
        newAvatar = avatar;
        newAvatarFile = avatarFile;
        avatarLoader.createProfile(newOperation(CREATE_PROFILE), name, description);
    }

    /**
     * Saves the profile; the contacts that see it are updated as the app state's update mode
     * (the propagation choice) says.
     */
    public void updateProfile(@NonNull Profile profile, @NonNull String name, @Nullable String description, @Nullable Bitmap avatar, @Nullable File avatarFile) {

        // The stored int indexes the enum constants: 0 gives the first one. A value outside the
        // range throws ArrayIndexOutOfBoundsException.
        final Profile.UpdateMode mode = Profile.UpdateMode.values()[((AppState) activity.getApplication()).getUpdateProfileMode()];
        saveProfile(avatarLoader, profile, name, description, avatar, avatarFile, mode, (result, saved) -> {
            if (saved == null) {
                onOperationError(UPDATE_PROFILE, result, null);
                return;
            }
            notifyProfile(saved);
            // onUuidNavigated follows only when the attributes were also spread to contacts and
            // the profile has an outbound twincode.
            if (saved.getTwincodeOutboundId() != null && mode != Profile.UpdateMode.NONE) {
                notify(observer -> observer.onUuidNavigated(saved.getTwincodeOutboundId()));
            }
        });
    }

    /**
     * The identity I show the contact: my twincode in the relation, published again.
     */
    public void updateGroup(@NonNull Group contact, @NonNull String name, @Nullable String description, @Nullable Bitmap avatar, @Nullable File avatarFile) {

        final TwincodeOutbound twincode = contact.getTwincode();
        // Without a twincode in the relation there is nothing to publish, so ITEM_NOT_FOUND is
        // reported and nothing changes.
        if (twincode == null) {
            onOperationError(UPDATE_CONTACT, CopyResult.ITEM_NOT_FOUND, null);
            return;
        }
        // Without a new picture, the twincode's current avatar id is kept and published again.
        storeImage(avatar, avatarFile, twincode.getAvatarId(), (status, avatarId) -> {
            if (status != CopyResult.SUCCESS) {
                onOperationError(UPDATE_CONTACT, status, null);
                return;
            }
            avatarLoader.getTwincodeService().updateTwincode(twincode, identityAttributes(name, description, avatarId), null, (result, updated) -> {
                if (updated == null) {
                    onOperationError(UPDATE_CONTACT, result, null);
                    return;
                }
                // The in-memory contact takes the updated twincode, so getIdentityImage reads the
                // new avatar id.
                contact.setTwincodeOutbound(updated);
                getIdentityImage(contact, image -> notify(observer -> observer.onGroupUpdated(contact, image)));
            });
        });
    }

    public void updateCallReceiver(@NonNull CallReceiver callReceiver, @NonNull String name, @Nullable Bitmap avatar, @Nullable File avatarFile) {

        storeImage(avatar, avatarFile, callReceiver.getIdentityAvatarId(), (status, avatarId) -> {
            if (status != CopyResult.SUCCESS) {
                onOperationError(UPDATE_CALL_RECEIVER, status, null);
                return;
            }
            // The object is changed before it is stored; if updateObject fails, the in-memory call
            // receiver still holds the new name and avatar. Descriptions are not kept for call
            // receivers.
            callReceiver.setIdentityName(name);
            callReceiver.setIdentityAvatarId(avatarId);
            avatarLoader.getRepositoryService().updateObject(callReceiver, (result, saved) -> {
                if (saved == null) {
                    onOperationError(UPDATE_CALL_RECEIVER, result, null);
                    return;
                }
                notify(observer -> observer.onCallReceiverUpdated(saved));
            });
        });
    }

    /**
     * The identity of a space is the profile shown in it.
     */
    public void updateSpace(@NonNull ContactInfo space, @NonNull String name, @Nullable String description, @Nullable Bitmap avatar, @Nullable File avatarFile) {

        // A space without a profile has no identity to save, so ITEM_NOT_FOUND is reported under
        // UPDATE_PROFILE.
        if (space.getProfile() == null) {
            onOperationError(UPDATE_PROFILE, CopyResult.ITEM_NOT_FOUND, null);
            return;
        }
        // Going through updateProfile applies the app state's update mode and answers with
        // onProfileUpdated, not onSpaceUpdated.
        updateProfile(space.getProfile(), name, description, avatar, avatarFile);
    }

    /**
     * Stores the profile with the name, description and avatar (a new picture when avatarFile is
     * given), after publishing them on its twincode and, as mode says, on my twincode in the
     * contacts that see it: the callback gets the stored profile.
     */
    public static void saveProfile(@NonNull AvatarLoader avatarLoader, @NonNull Profile profile, @NonNull String name, @Nullable String description,
                                   @Nullable Bitmap avatar, @Nullable File avatarFile, @NonNull Profile.UpdateMode mode,
                                   @NonNull ResultCallback<Profile> callback) {

        // Captured before the setters below change them; updateContacts compares contacts'
        // twincodes with these to find those still showing the old identity.
        final String previousName = profile.getName();
        final String previousDescription = profile.getDescription();
        storeImage(avatarLoader, avatar, avatarFile, profile.getAvatarId(), (status, avatarId) -> {
            // A failed upload ends the save before the profile is touched.
            if (status != CopyResult.SUCCESS) {
                callback.onResult(status, null);
                return;
            }
            // The profile is changed in memory first; if a later step fails, the object keeps the
            // new values although it was not stored.
            profile.setName(name);
            profile.setDescription(description);
            profile.setAvatarId(avatarId);
            final TwincodeOutbound twincode = profile.getTwincodeOutbound();
            // A profile without a twincode is only stored, and nothing is spread to contacts
            // whatever the mode.
            if (twincode == null) {
                avatarLoader.getRepositoryService().updateObject(profile, callback);
                return;
            }
            avatarLoader.getTwincodeService().updateTwincode(twincode, identityAttributes(name, description, avatarId), null, (result, updated) -> {
                if (updated == null) {
                    callback.onResult(result, null);
                    return;
                }
                // Set before storing, so the stored profile refers to the updated twincode.
                profile.setTwincodeOutbound(updated);
                avatarLoader.getRepositoryService().updateObject(profile, (stored, saved) -> {
                    // A failed store or mode NONE ends here with the store's result.
                    if (saved == null || mode == Profile.UpdateMode.NONE) {
                        callback.onResult(stored, saved);
                        return;
                    }
                    // A contact keeps its own copy of the avatar unless a new picture was picked.
                    final List<AttributeNameValue> attributes = identityAttributes(name, description, avatarFile != null ? avatarId : null);
                    // Lists the spaces whose profile is this one; the status of the listing is
                    // ignored, and a null list means no spaces.
                    avatarLoader.getRepositoryService().listObjects(ContactInfo.SCHEMA, object -> saved.getId().equals(((ContactInfo) object).getProfileId()),
                            (listed, spaces) -> avatarLoader.getContacts((found, contacts) -> {
                                // With no contacts the iterator is empty, so updateContacts calls
                                // done at once.
                                List<Group> list = contacts == null ? new ArrayList<>() : contacts;
                                // The callback gets the store's result only once every contact has
                                // been handled; failures on contacts do not change it.
                                updateContacts(avatarLoader, list.iterator(), spaces, previousName, previousDescription, mode, attributes,
                                        () -> callback.onResult(stored, saved));
                            }));
                });
            });
        });
    }

    /**
     * Publishes the attributes on my twincode in each contact that sees the profile: with DEFAULT
     * those that still show the profile's previous name and description (no identity of their
     * own), with ALL also each contact kept in one of the profile's spaces.
     */
    private static void updateContacts(@NonNull AvatarLoader avatarLoader, @NonNull Iterator<Group> contacts, @Nullable List<ContactInfo> spaces,
                                       @Nullable String previousName, @Nullable String previousDescription, @NonNull Profile.UpdateMode mode,
                                       @NonNull List<AttributeNameValue> attributes, @NonNull Runnable done) {

        // Contacts are handled one at a time: the next one starts from the previous one's
        // callback, and done runs after the last.
        if (!contacts.hasNext()) {
            done.run();
            return;
        }
        final Group contact = contacts.next();
        final Runnable next = () -> updateContacts(avatarLoader, contacts, spaces, previousName, previousDescription, mode, attributes, done);
        // A contact without my outbound twincode has nothing to update.
        if (contact.getTwincodeOutboundId() == null) {
            next.run();
            return;
        }
        // True when any of the profile's spaces contains the contact; the loop checks every space.
        boolean inSpace = false;
        for (ContactInfo space : spaces == null ? new ArrayList<ContactInfo>() : spaces) {
            inSpace |= space.contains(contact);
        }
        // With ALL, a contact in one of the profile's spaces is updated whatever its twincode
        // shows now.
        final boolean allOfProfile = inSpace && mode == Profile.UpdateMode.ALL;
        avatarLoader.getTwincodeService().getTwincode(contact.getTwincodeOutboundId(), TWINCODE_MAX_AGE, (result, twincode) -> {
            // Null counts as empty for both descriptions: a previous null description matches a
            // twincode with no description attribute.
            boolean shown = twincode != null && Objects.equals(twincode.getName(), previousName)
                    && Objects.toString(twincode.getAttribute("description"), "").equals(Objects.toString(previousDescription, ""));
            // A twincode that cannot be fetched, or one that shows neither case, is skipped.
            if (twincode == null || !(allOfProfile || shown)) {
                next.run();
                return;
            }
            // The update's result is ignored; the next contact follows either way.
            avatarLoader.getTwincodeService().updateTwincode(twincode, attributes, null, (status, updated) -> next.run());
        });
    }

    //
    // Private methods
    //

    private interface Notification {

        void send(@NonNull IdentityObserver observer);
    }

    private void notify(@NonNull Notification notification) {

        // The listener is checked when the task runs, so nothing is delivered after dispose has
        // set it to null; progress is hidden before each notification.
        runOnUi(() -> {
            if (listener instanceof IdentityObserver) {
                listener.hideProgress();
                notification.send((IdentityObserver) listener);
            }
        });
    }

    private void notifyProfile(@NonNull Profile profile) {

        getProfileImage(profile, avatar -> notify(observer -> {
            observer.onProfileUpdated(profile, avatar);
            observer.onContactUpdated(profile, avatar);
        }));
    }

    private void notifyMissing(@NonNull CopyResult result) {

        // A real failure is reported under GET_PROFILE, where EVROREN_OFFLINE only marks the
        // presenter offline. SUCCESS with no object and ITEM_NOT_FOUND both mean the object is
        // absent.
        if (result != CopyResult.SUCCESS && result != CopyResult.ITEM_NOT_FOUND) {
            onOperationError(GET_PROFILE, result, null);
            return;
        }
        notify(observer -> {
            observer.onRegistrationRequired();
            observer.onError();
        });
    }

    /**
     * The thumbnail of the image, or null when there is none, given on the UI thread.
     */
    public void loadImage(@Nullable Image2 imageId, @NonNull AvatarLoader.AvatarCallback callback) {

        if (imageId == null) {
            runOnUi(() -> callback.accept(null));
            return;
        }
        // The status of the load is not checked; the callback gets the image it is given.
        avatarLoader.getImageService().loadImage(imageId, ImageService.Kind.THUMBNAIL, (result, image) -> runOnUi(() -> callback.accept(image)));
    }

    private void storeImage(@Nullable Bitmap avatar, @Nullable File avatarFile, @Nullable Image2 current, @NonNull ResultCallback<Image2> callback) {

        storeImage(avatarLoader, avatar, avatarFile, current, callback);
    }

    /**
     * A picked picture (avatarFile given) is stored as a new image; otherwise the current one
     * stays.
     */
    private static void storeImage(@NonNull AvatarLoader avatarLoader, @Nullable Bitmap avatar, @Nullable File avatarFile, @Nullable Image2 current,
                                   @NonNull ResultCallback<Image2> callback) {

        // Both the bitmap and its file are needed: a bitmap without a file keeps the current image
        // id.
        if (avatar == null || avatarFile == null) {
            callback.onResult(CopyResult.SUCCESS, current);
            return;
        }
        // The upload's status and new image id go straight to the callback.
        avatarLoader.getImageService().uploadImage(avatarFile, avatar, callback);
    }

    private void onProfileCreated(@NonNull Profile profile) {

        // A null name becomes an empty string, and mode NONE keeps a new profile from touching any
        // contact.
        saveProfile(avatarLoader, profile, profile.getName() == null ? "" : profile.getName(), profile.getDescription(), newAvatar, newAvatarFile,
                Profile.UpdateMode.NONE, (result, saved) -> {
                    if (saved == null) {
                        onOperationError(CREATE_PROFILE, result, null);
                        return;
                    }
                    notify(observer -> observer.onCreateProfile(saved));
                });
    }

    @NonNull
    private static List<AttributeNameValue> identityAttributes(@NonNull String name, @Nullable String description, @Nullable Image2 avatarId) {

        // The name is always sent; description and avatar id are added only when non-null, so the
        // list never holds a null value.
        List<AttributeNameValue> attributes = new ArrayList<>();
        attributes.add(new AttributeNameValue(TwincodeOutbound.NAME, name));
        if (description != null) {
            attributes.add(new AttributeNameValue("description", description));
        }
        if (avatarId != null) {
            attributes.add(new AttributeNameValue(TwincodeOutbound.AVATAR_ID, avatarId.getId()));
        }
        return attributes;
    }
}
