package core;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.function.Consumer;

import org.evroren.evroren.BaseService.CopyResult;
import org.evroren.evroren.ConversationService;
import org.evroren.evroren.CryptoService;
import org.evroren.evroren.DescriptorService;
import org.evroren.evroren.EvrorenImpl;
import org.evroren.evroren.ImageService;
import org.evroren.evroren.InvocationService;
import org.evroren.evroren.JobService;
import org.evroren.evroren.LogService;
import org.evroren.evroren.ParsedUri;
import org.evroren.evroren.PeerConnectionService;
import org.evroren.evroren.PreferenceService;
import org.evroren.evroren.RelationService;
import org.evroren.evroren.RepositoryService;
import org.evroren.evroren.ResultCallback;
import org.evroren.evroren.ServiceContext;
import org.evroren.evroren.TwincodeFactoryService;
import org.evroren.evroren.TwincodeOutboundService;

import account.NotificationSettings;

import app.account.migration.AccountMigrationService2;

import app.model.Group;
import app.model.Profile;
import p8.ConnectionMethod;
import app.twinme.core.models.CallConnection;
import twincode.TwincodeOutbound;

/**
 * The app's context: the library's services, created once with the application, the executors
 * and tasks that run through it and the observers of what they change.
 */
public interface AvatarLoader {

    /**
     * A unit of work run by the context; each hook does nothing unless overridden.
     */
    abstract class Task {

        public void start() {
        }

        public void onCancel() {
        }

        public void onResponse(long requestId, @NonNull CopyResult result, @Nullable String response) {
        }

        public void onActivated() {
        }

        public void onDeactivated() {
        }

        public void checkConnection() {
        }
    }

    /**
     * What the context reports; each callback does nothing unless overridden.
     */
    interface Observer {

        default void onConnectionStatusChange(@NonNull ConnectionStatus status) {
        }

        default void onError(long requestId, @NonNull CopyResult errorCode, @Nullable String errorParameter) {
        }

        default void onCreateProfile(long requestId, @NonNull Profile profile) {
        }

        default void onDeleteProfile(long requestId, @NonNull UUID profileId) {
        }

        default void onDeleteGroup(long requestId, @NonNull UUID groupId) {
        }

        default void onDeleteSpace(long requestId, @NonNull UUID spaceId) {
        }

        default void onDeleteInvitation(long requestId, @NonNull UUID invitationId) {
        }

        default void onCreateInvitation(long requestId, @NonNull models.Invitation invitation) {
        }

        default void onCreateCallReceiver(long requestId, @NonNull model.CallReceiver callReceiver) {
        }

        default void onCreateContact(long requestId, @NonNull Group contact) {
        }

        default void onContactUpdated(long requestId, @NonNull Group contact) {
        }

        default void onContactDeleted(long requestId, @NonNull UUID contactId) {
        }

        default void onResult(@NonNull UUID requestId, @NonNull CopyResult result) {
        }

        /**
         * A group I was invited to is joined, and the contact who invited me is told; or a contact
         * joined my group.
         */
        default void onSubscribeGroup(long requestId, @NonNull app.model.Group2 group) {
        }

        default void onGetInvitationCode(long requestId, @NonNull TwincodeOutbound twincode, @Nullable String code) {
        }

        /**
         * The services are created: told at once to an observer added afterwards.
         */
        default void onEvrorenReady() {
        }

        default void onEvrorenOnline() {
        }

        default void onEvrorenOffline() {
        }

        default void onUpdateCallConnection(long requestId, @NonNull CallConnection callConnection) {
        }

        default void onUpdateNotification(long requestId, @NonNull ServiceContext notification) {
        }
    }

    /**
     * An observer that overrides only the callbacks it needs.
     */
    abstract class DefaultObserver implements Observer {
    }

    /**
     * Runs a command once after a delay in milliseconds.
     */
    interface Scheduler {

        @NonNull
        ScheduledFuture<?> schedule(@NonNull Runnable command, long delay);
    }

    /**
     * Receives an avatar, or null when there is none.
     */
    interface AvatarCallback {

        void accept(@Nullable android.graphics.Bitmap avatar);
    }

    /**
     * Receives an image made by the context, or null with the error.
     */
    interface ImageCallback {

        void onGet(@NonNull CopyResult errorCode, @Nullable Object image);
    }

    @NonNull
    SharedPreferences getConfigService();

    @NonNull
    EvrorenImpl getEvrorenImpl();

    @NonNull
    ConnectionStatus getConnectionStatus();

    boolean isConnected();

    boolean isEvrorenReady();

    void connect();

    boolean isDatabaseUpgraded();

    /**
     * Where the library keeps its files; file paths of descriptors are relative to it.
     */
    @NonNull
    File getFilesDir();

    long newRequestId();

    void execute(@NonNull Task task);

    /**
     * Runs the command on the services' thread.
     */
    void execute(@NonNull Runnable command);

    void addTask(@NonNull Task task);

    void removeTask(@NonNull Task task);

    @NonNull
    Scheduler getScheduler();

    @Nullable
    NotificationCenter getNotificationCenter();

    void addObserver(@NonNull Observer observer);

    void removeObserver(@NonNull Observer observer);

    void addAttribute(@NonNull String name, @NonNull String attribute);

    /**
     * Sets up the notification channel that the app's notifications go to, shown under title.
     */
    void setNotificationSettings(@NonNull NotificationSettings settings, @NonNull String title);

    @NonNull
    LogService getLogService();

    @NonNull
    RepositoryService getRepositoryService();

    @NonNull
    ImageService getImageService();

    @NonNull
    PreferenceService getPreferenceService();

    @NonNull
    JobService getJobService();

    @NonNull
    CryptoService getCryptoService();

    @NonNull
    TwincodeOutboundService getTwincodeService();

    @NonNull
    TwincodeFactoryService getTwincodeFactoryService();

    @NonNull
    InvocationService getInvocationService();

    @NonNull
    ConversationService getConversationService();

    @NonNull
    DescriptorService getDescriptorService();

    @NonNull
    RelationService getRelationService();

    @NonNull
    PeerConnectionService getPeerConnectionService();

    /**
     * The library's account service: the account's migration to or from another device.
     */
    @NonNull
    AccountMigrationService2 getAccountMigrationService();

    /**
     * The account migration whose twincode this device shows to the device that the account
     * moves from: the callback gets it, or the error.
     */
    void createAccountMigration(@NonNull ResultCallback<app.model.Profile2> callback);

    /**
     * The account moves from this device to the one that shows the twincode peerTwincodeId: the
     * callback gets the account migration paired with it, or the error.
     */
    void bindAccountMigration(@NonNull UUID peerTwincodeId, @NonNull ResultCallback<app.model.Profile2> callback);

    /**
     * Deletes the account migration, its twincode and factory, and tells its peer.
     */
    void deleteAccountMigration(@NonNull UUID accountMigrationId, @NonNull ResultCallback<UUID> callback);

    /**
     * What a call with the contact needs; the callback is not called when the contact is unknown
     * (onError reports it).
     */
    void getCallConnection(long requestId, @NonNull UUID contactId, @NonNull Consumer<CallConnection> callback);

    void error(@NonNull String tag, @NonNull String message);

    void exception(@NonNull String tag, @NonNull String message, @NonNull Exception exception);

    void assertNotNull(@NonNull String tag, @Nullable Object value);

    void assertNotNull(@NonNull app.executor.ErrorCode errorCode, @Nullable Object value, int line);

    /**
     * Logs an assertion when value is not the one expected.
     */
    void reportInvalid(@NonNull app.executor.ErrorCode errorCode, @Nullable Object value, @Nullable Object expected);

    void createProfile(long requestId, @NonNull String name, @Nullable String description);

    void getProfiles(@NonNull ResultCallback<java.util.List<Profile>> callback);

    /**
     * The profile chosen as the current one, kept in the preferences; the first profile until
     * one is chosen, or ITEM_NOT_FOUND when there is none.
     */
    void getCurrentProfile(@NonNull ResultCallback<Profile> callback);

    void setCurrentProfile(@NonNull Profile profile);

    void getContacts(@NonNull ResultCallback<java.util.List<Group>> callback);

    /**
     * The space of my current profile, shown with that profile; it is made when there is none yet.
     */
    void getDefaultContactInfo(@NonNull ResultCallback<app.model.ContactInfo> callback);

    /**
     * The stored contact with its twincodes, or ITEM_NOT_FOUND.
     */
    void loadContact(@NonNull UUID contactId, @NonNull ResultCallback<Group> callback);

    /**
     * The contact or the group of the id, the subject of a conversation, or ITEM_NOT_FOUND.
     */
    default void getOriginator(@NonNull UUID subjectId, @NonNull ResultCallback<app.model.Contact> callback) {

        loadContact(subjectId, (result, contact) -> {
            if (contact != null) {
                callback.onResult(result, contact);
                return;
            }
            getRepositoryService().listObjects(app.model.Group2.SCHEMA, object -> subjectId.equals(object.getId()), (status, groups) ->
                    callback.onResult(groups == null || groups.isEmpty() ? CopyResult.ITEM_NOT_FOUND : status, groups == null || groups.isEmpty() ? null : groups.get(0)));
        });
    }

    /**
     * Reports what happened to the analytics of the application; here, to the log.
     */
    default void reportEvent(@NonNull analytics.AnalyticsEvent event, @Nullable Object value) {

        android.util.Log.i("Analytics", event + ": " + value);
    }

    /**
     * The stored space, or ITEM_NOT_FOUND.
     */
    void getContactInfo(@NonNull UUID spaceId, @NonNull ResultCallback<app.model.ContactInfo> callback);

    /**
     * Accepts the invitation that names the member, on the services' thread: the relation
     * observers get onMemberChanged under requestId, or the observers onError.
     */
    void acceptInvitation(long requestId, @NonNull RelationService.GroupMember member);

    /**
     * Deletes the descriptor on the services' thread; one that I sent goes on the peers' devices
     * too. Observers of the conversations get onDeleteDescriptors under requestId.
     */
    void deleteDescriptor(long requestId, @NonNull DescriptorService.DescriptorRef descriptorRef);

    /**
     * Marks the peer's descriptor read on the services' thread, once; its sender learns when.
     * Observers of the conversations get onUpdateDescriptor.
     */
    void markDescriptorRead(@NonNull DescriptorService.DescriptorRef descriptorRef);

    /**
     * Gives my reaction to the descriptor on the services' thread, or takes mine back (null); the
     * peers see it. Observers of the conversations get onUpdateDescriptor.
     */
    void setReaction(long requestId, @NonNull DescriptorService.DescriptorRef descriptorRef, @Nullable ConversationService.ReactionInfo reaction);

    /**
     * Reloads the contact with the peer's twincode from the server: observers get
     * onContactUpdated, or onError with ITEM_NOT_FOUND once the contact is deleted.
     */
    void fetchContact(long requestId, @NonNull Group contact);

    /**
     * Makes a contact of the twincode an invitation link names, with the current profile, or
     * authenticates the contact whose peer's twincode an authenticate link names: the callback
     * gets the contact, or the error.
     */
    void createContact(@NonNull ParsedUri uri, @NonNull ConnectionMethod method, @NonNull ImageCallback callback);
}
