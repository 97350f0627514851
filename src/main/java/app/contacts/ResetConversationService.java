/*
 * Resolves a subject id to either a contact or a group, finds the conversation that belongs to it,
 * and lets the caller clear that conversation and hear when it is reset. setContactId or
 * setSubjectId chooses which lookup runs by presetting state flags, then load() drives loadNext.
 * loadNext issues one asynchronous step at a time and is re-entered from each completion until it
 * reaches finish(). Results and failures reach the listener through runOnUi. The loader observer
 * watches for deletion of the subject from construction on, while the conversation observer is
 * attached in onStart and detached in dispose.
 */
package app.contacts;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

import org.evroren.evroren.BaseService;
import org.evroren.evroren.ConversationService;
import org.evroren.evroren.ConversationService.ClearMode;
import org.evroren.evroren.ConversationService.Conversation;
import org.evroren.evroren.ImageService;
import app.util2.ActivityHost;

import core.AvatarLoader;
import app.model.Group;
import app.model.Group2;
import app.model.Contact;
import p8.Image2;

public class ResetConversationService extends ImageLoader {

    // State flags.
    private static final int TYPE_CONTACT = 1;
    /**
     * Each lookup uses a started bit and a finished bit: TYPE_CONTACT/CONTACT for the contact
     * load, TYPE_GROUP/GROUP for the group listing, FIND_ITEM/FIND_ITEM_DONE for the conversation
     * lookup; presetting both bits of a pair makes loadNext skip that step.
     */
    private static final int CONTACT = 2;
    private static final int TYPE_GROUP = 4;
    private static final int GROUP = 8;
    private static final int FIND_ITEM = 16;
    private static final int FIND_ITEM_DONE = 32;

    // Operation ids.
    private static final int ITEM_CONTACT = 1;
    /**
     * Passed to onError to say which step failed; ITEM_UPDATE is used when no conversation exists
     * for a loaded contact.
     */
    private static final int ITEM_GROUP = 4;
    private static final int ITEM_UPDATE = 16;

    /**
     * Id given to setContactId or setSubjectId; the loader observer compares deleted contact and
     * group ids against it.
     */
    @Nullable
    private UUID subjectId;
    /**
     * Loaded contact or group; the conversation lookup uses it when groupTarget is null.
     */
    @Nullable
    private Contact target;
    @Nullable
    private Group2 groupTarget;
    @Nullable
    private UUID entityId;
    /**
     * Set only by setItem; matchesSubject compares reset notifications against it.
     */
    @Nullable
    private UUID itemId;
    @Nullable
    private Conversation item;

    private int stateFlags = 0;

    @Nullable
    private ResetConversationListener listener;

   @NonNull
    private final ResetConversationObserver observer;

    public ResetConversationService(@NonNull ActivityHost actionSheet, @NonNull AvatarLoader twinmeService, @NonNull ResetConversationListener listener) {
        super("ResetConversation...", actionSheet, twinmeService, listener);

        this.listener = listener;
        // Both callbacks report the subject as missing only when the deleted id equals subjectId,
        // whichever kind of lookup was requested.
        this.loaderObserver = new ImageObserver() {

            @Override
            public void onContactDeleted(long requestId, @NonNull UUID contactId) {

                if (contactId.equals(subjectId)) {
                    notifyMissing(ResetConversationService.this.listener, contactId);
                }
            }

            @Override
            public void onDeleteGroup(long requestId, @NonNull UUID groupId) {

                if (groupId.equals(subjectId)) {
                    notifyMissing(ResetConversationService.this.listener, groupId);
                }
            }
        };
        this.observer = new ResetConversationObserver();

        // This registers only the loader observer. The conversation observer is added in onStart
        // and removed in dispose.
        twinmeService.addObserver(loaderObserver);
    }

    private boolean matchesSubject(@Nullable Conversation item) {

        return item != null && item.isConversation(this.itemId);
    }

    //
    // Private
    //

    private void onContactLoaded(@NonNull BaseService.CopyResult modificationResult, @Nullable Group contact) {

        // Setting TYPE_GROUP and GROUP together with CONTACT marks the group lookup as done, so
        // after a contact load loadNext goes straight to finding the conversation.
        this.stateFlags |= (CONTACT | TYPE_GROUP | GROUP);
        this.target = contact;
        if (contact != null) {
            this.entityId = contact.getId();

            runOnUi(() -> {
                if (listener != null) {
                    listener.onContactLoaded(contact, null);
                }
            });
        } else {
            // A missing contact arrives as ITEM_NOT_FOUND, which onError only logs for
            // ITEM_CONTACT; other codes reach the base handler.
            onError(ITEM_CONTACT, modificationResult, null);
            runOnUi(() -> {
                if (listener != null) {
                    listener.onUnavailable();
                }
            });
        }

        // Called on both branches so the sequence goes on; with a null contact, target is null and
        // the conversation step finds nothing to look up.
        loadNext();
    }

    private void onGroupLoaded(@NonNull BaseService.CopyResult modificationResult, @Nullable Group2 group) {

        // Marks the contact steps done and clears both conversation bits, so the next loadNext
        // looks up the conversation again, now for this group.
        this.stateFlags |= (TYPE_CONTACT | CONTACT | GROUP);
        this.stateFlags &= ~(FIND_ITEM | FIND_ITEM_DONE);
        this.target = group;
        this.groupTarget = group;
        if (group != null) {
            this.entityId = group.getId();

            runOnUi(() -> {
                if (listener != null) {
                    listener.onGroup(group);
                }
            });
        } else {
            onError(ITEM_GROUP, modificationResult, null);
            runOnUi(() -> {
                if (listener != null) {
                    listener.onGroupNotFound();
                }
            });
        }

        loadNext();
    }

    private void setItem(@NonNull Conversation item) {

        // FIND_ITEM_DONE is what lets loadNext go on to finish() after the lookup.
        stateFlags |= FIND_ITEM_DONE;

        this.item = item;
        this.itemId = item.getId();
    }

    private void onItemUpdated(Conversation item, ClearMode clearMode) {

        runOnUi(() -> {
            if (listener != null) {
                listener.onItemChanged(item, clearMode);
            }
        });
    }

    //
    // Override ImageLoader methods
    //

    @Override
    public void dispose() {

        // Removal goes through the conversation service only when the loader reports its services
        // ready.
        if (avatarLoader.isEvrorenReady()) {
            avatarLoader.getConversationService().removeServiceObserver(observer);
        }
        // Cleared before super.dispose so that UI callbacks still queued see null and do
        // nothing.
        listener = null;

        super.dispose();

    }

    /**
     * Presets the group bits so only the contact load runs; clearing the contact and conversation
     * bits restarts those steps for the new id.
     */
    public void setContactId(@NonNull UUID contactId) {

        this.subjectId = contactId;
        this.stateFlags &= ~(TYPE_CONTACT | CONTACT | FIND_ITEM | FIND_ITEM_DONE);
        this.stateFlags |= TYPE_GROUP | GROUP;
        load();
    }

    /**
     * Mirrors setContactId: the contact bits are preset, so loadNext goes straight to listing
     * groups with this id.
     */
    public void setSubjectId(@NonNull UUID subjectId) {

        this.subjectId = subjectId;
        this.stateFlags &= ~(TYPE_GROUP | GROUP | FIND_ITEM | FIND_ITEM_DONE);
        this.stateFlags |= TYPE_CONTACT | CONTACT;
        load();
    }

    public void clearConversation() {

        // Does nothing until the conversation lookup has set item.
        if (item == null) {
            return;
        }

        avatarLoader.execute(() -> avatarLoader.getConversationService().clear(item, System.currentTimeMillis(), ClearMode.CLEAR_BOTH));
    }

    /**
     * The avatar of the contact or group, or null when it has none, given on the UI thread.
     */
    public void getImage(@NonNull Contact subject, @NonNull AvatarLoader.AvatarCallback callback) {

        // Group supplies getAvatarId and Group2 getAvatar; any other Contact yields null, and the
        // callback then gets null without any load.
        Image2 avatarId = subject instanceof Group ? ((Group) subject).getAvatarId() : subject instanceof Group2 ? ((Group2) subject).getAvatar() : null;
        if (avatarId == null) {
            runOnUi(() -> callback.accept(null));
            return;
        }
        // The result is wrapped in runOnUi, so the callback runs on the UI thread whatever thread
        // loadImage answers on.
        avatarLoader.getImageService().loadImage(avatarId, ImageService.Kind.THUMBNAIL, (result, image) -> runOnUi(() -> callback.accept(image)));
    }

    //
    // Override ImageLoader methods
    //

    @Override
    protected void onError(int operationId, @NonNull BaseService.CopyResult errorCode, @Nullable String errorParameter) {

        // Offline only sets the flag; no listener is told and the base handler is skipped.
        if (errorCode == BaseService.CopyResult.EVROREN_OFFLINE) {
            this.offline = true;
            return;
        }

        switch (errorCode) {
            case ITEM_NOT_FOUND:
                // A missing contact or group is only logged: errorParameter is parsed as a UUID,
                // errorId stays null when parsing throws, and the base handler is not called.
                // ITEM_UPDATE with ITEM_NOT_FOUND instead breaks out and reaches super.onError.
                if (operationId == ITEM_CONTACT || operationId == ITEM_GROUP) {
                    if (errorParameter != null) {
                        UUID errorId = null;
                        try {
                            errorId = UUID.fromString(errorParameter);
                        } catch(Exception exception) {
                            // ignore
                        }
                        this.avatarLoader.error(tag, "invalid id " + this.subjectId + ": " + errorId);
                    }
                    return;
                }
                break;

            // Storage errors are swallowed here.
            case NO_STORAGE_SPACE:
                return;

            default:
                break;
        }

        super.onError(operationId, errorCode, errorParameter);
    }

    @Override
    protected void loadNext() {

        // Calls made before start do nothing; onStart in the base class is expected to re-enter
        // loading.
        if (!started) {
            return;
        }

        if (subjectId != null && (stateFlags & TYPE_CONTACT) == 0) {
            stateFlags |= TYPE_CONTACT;

            this.avatarLoader.loadContact(subjectId, this::onContactLoaded);
            return;
        }
        // Contact load still in flight: wait for onContactLoaded to call back in.
        if (subjectId != null && (stateFlags & CONTACT) == 0) {
            return;
        }

        if (subjectId != null && (stateFlags & TYPE_GROUP) == 0) {
            stateFlags |= TYPE_GROUP;

            // Lists Group2 objects filtered by id and passes the first match to onGroupLoaded; a
            // null or empty list becomes ITEM_NOT_FOUND with a null group, whatever result the
            // service gave.
            this.avatarLoader.getRepositoryService().listObjects(Group2.SCHEMA, object -> subjectId.equals(object.getId()), (result, groups) -> onGroupLoaded(groups == null || groups.isEmpty() ? BaseService.CopyResult.ITEM_NOT_FOUND : result, groups == null || groups.isEmpty() ? null : groups.get(0)));
            return;
        }
        if (subjectId != null && (stateFlags & GROUP) == 0) {
            return;
        }

        // Runs once until FIND_ITEM is cleared again; a group uses getGroupConversation, otherwise
        // target goes to getConversation.
        if ((stateFlags & FIND_ITEM) == 0) {
            stateFlags |= FIND_ITEM;
            if (groupTarget != null && entityId != null) {
                Conversation item = this.avatarLoader.getConversationService().getGroupConversation(groupTarget);
                if (item != null) {
                    setItem(item);
                } else {
                    // When the group has no conversation, the lookup counts as done after
                    // reporting it, so the service still finishes.
                    this.avatarLoader.error(tag, "no conversation for group " + entityId);
                    this.stateFlags |= FIND_ITEM_DONE;
                }
            } else if (target != null) {
                Conversation item = this.avatarLoader.getConversationService().getConversation(target);
                if (item == null) {
                    // Returns with FIND_ITEM set and FIND_ITEM_DONE clear; the next loadNext call
                    // skips this block entirely and reaches finish().
                    onError(ITEM_UPDATE, BaseService.CopyResult.ITEM_NOT_FOUND, null);
                    return;
                }
                setItem(item);
            }

            // Reached without FIND_ITEM_DONE only when neither groupTarget nor target was set; the
            // call then waits.
            if ((stateFlags & FIND_ITEM_DONE) == 0) {
                return;
            }
        }

        finish();
    }

    @Override
    protected void onStart() {

        super.onStart();

        // Added after the base start so reset events are observed only while the service is
        // running.
        avatarLoader.getConversationService().addServiceObserver(observer);
    }

    //
    // Class
    //

    public interface ResetConversationListener extends LoaderListener, ImageListener {

        void onGroup(@NonNull Group2 group);

        void onGroupNotFound();

        void onItemChanged(Conversation item, ClearMode clearMode);
    }

    private class ResetConversationObserver extends ConversationService.ServiceObserver {

        @Override
        public void onResetConversation(Conversation item, ClearMode clearMode) {
            // Resets of other conversations are dropped.
            if (!matchesSubject(item)) {
                return;
            }

            onItemUpdated(item, clearMode);
        }

        @Override
        public void onError(long requestId, @NonNull BaseService.CopyResult errorCode, @Nullable String errorParameter) {
            // finishRequest maps the request id back to its operation id; null means no pending
            // operation matches, and the error is ignored.
            Integer operationId = finishRequest(requestId);
            if (operationId == null) {
                return;
            }

            ResetConversationService.this.onError(operationId, errorCode, errorParameter);
            // Continues the sequence after the error is handled, so a failed step does not stall
            // loading.
            loadNext();
        }
    }
}
