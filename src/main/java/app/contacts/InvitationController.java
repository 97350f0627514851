package app.contacts;

import android.app.Activity;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.evroren.evroren.BaseService.CopyResult;

import app.executor.CreateContactPhase1Executor;
import app.executor.GetInvitationCodeExecutor;
import app.model.Group;
import app.model.Profile;
import core.AvatarLoader;
import core.ServiceImpl;
import models.Invitation;
import twincode.TwincodeOutbound;

/**
 * The presenter of the invitation code screens: the server resolves a six-character code to the
 * twincode of the peer who made it, whose name and avatar the screen shows; once confirmed, the
 * contact is made with the current profile, in its space. It also lists, makes and deletes my
 * invitations, each with a code the server issued for its twincode.
 */
public class InvitationController extends ImageLoader {

    // Operation ids.
    private static final int GET_INVITATION_CODE = 1;
    private static final int CREATE_CONTACT = 2;
    private static final int CREATE_INVITATION = 3;
    private static final int DELETE_INVITATION = 4;

    // Hours an invitation code stays valid.
    private static final int CODE_VALIDITY = 24;

    public interface Observer extends ImageLoader.Listener {

        /**
         * There is no profile to make a contact with.
         */
        default void showErrorAndExit() {
        }

        default void onOperationError(@NonNull CopyResult errorCode, @Nullable String errorParameter, @Nullable Runnable action) {
        }

        /**
         * The peer's twincode for the code.
         */
        default void onContactFound(@NonNull TwincodeOutbound twincode, @Nullable Bitmap avatar, @NonNull String code) {
        }

        /**
         * The contact is made.
         */
        default void onFinishWith(@NonNull Group contact) {
        }

        /**
         * No peer made the code, or it expired.
         */
        default void onInvalidCode() {
        }

        /**
         * My stored invitations.
         */
        default void onInvitationsLoaded(@Nullable List<Invitation> invitations) {
        }

        /**
         * A new invitation, with its code.
         */
        default void onInvitationReceived(@NonNull Invitation invitation) {
        }

        default void onInvitationRemoved(@NonNull UUID invitationId) {
        }

        /**
         * My invitations could not be read.
         */
        default void onLoadError() {
        }
    }

    @Nullable
    private Observer observer;
    @Nullable
    private Profile profile;
    // My invitations by id, as listed or made.
    private final Map<UUID, Invitation> invitations = new ConcurrentHashMap<>();

    public InvitationController(@NonNull Activity activity, @NonNull AvatarLoader avatarLoader, @NonNull Observer observer) {
        super("InvitationController", activity, avatarLoader, observer);

        this.observer = observer;
        this.loaderObserver = new InvitationObserver();

        avatarLoader.addObserver(loaderObserver);
    }

    /**
     * Loads the current profile: without one, the screen is told it cannot go on.
     */
    public void start() {

        avatarLoader.getCurrentProfile((result, current) -> {
            if (current != null) {
                profile = current;
                return;
            }
            runOnUi(() -> {
                final Observer observer = this.observer;
                if (observer != null) {
                    observer.showErrorAndExit();
                }
            });
        });
    }

    /**
     * Asks the server for the twincode of the code: onContactFound, or onInvalidCode.
     */
    public void verifyCode(@NonNull String code) {

        avatarLoader.execute(new GetInvitationCodeExecutor((ServiceImpl) avatarLoader, newOperation(GET_INVITATION_CODE), code));
    }

    /**
     * Makes the contact with the peer's twincode: onFinishWith.
     */
    public void confirmContact(@NonNull TwincodeOutbound twincode) {

        if (profile == null) {
            return;
        }
        // The contact is kept in the space of the current profile.
        avatarLoader.getDefaultContactInfo((result, space) -> {
            if (space == null) {
                onOperationError(CREATE_CONTACT, result, null);
                return;
            }
            avatarLoader.execute(new CreateContactPhase1Executor((ServiceImpl) avatarLoader, newOperation(CREATE_CONTACT), twincode, space, space.getProfile(), null));
        });
    }

    /**
     * With reload, reads my invitations again: onInvitationsLoaded. Without, makes a new
     * invitation in my default space and asks the server for its code: onInvitationReceived.
     */
    public void loadInvitations(boolean reload) {

        if (reload) {
            avatarLoader.getRepositoryService().listObjects(Invitation.SCHEMA, null, (result, list) -> {
                if (list == null) {
                    runOnUi(() -> {
                        final Observer observer = this.observer;
                        if (observer != null) {
                            observer.onLoadError();
                        }
                    });
                    return;
                }
                for (Invitation invitation : list) {
                    invitations.put(invitation.getId(), invitation);
                }
                runOnUi(() -> {
                    final Observer observer = this.observer;
                    if (observer != null) {
                        observer.onInvitationsLoaded(new ArrayList<>(list));
                    }
                });
            });
            return;
        }
        avatarLoader.getDefaultContactInfo((result, space) -> {
            if (space == null) {
                onOperationError(CREATE_INVITATION, result, null);
                return;
            }
            ((ServiceImpl) avatarLoader).createInvitation(newOperation(CREATE_INVITATION), space, null);
        });
    }

    public void refreshInvitations() {

        loadInvitations(true);
    }

    /**
     * Deletes my invitation: onInvitationRemoved.
     */
    public void removeInvitation(@NonNull UUID invitationId) {

        final Invitation invitation = invitations.get(invitationId);
        if (invitation != null) {
            ((ServiceImpl) avatarLoader).deleteInvitation(newOperation(DELETE_INVITATION), invitation);
        }
    }

    /**
     * The server issues a code for the new invitation's twincode; the invitation is stored with it.
     */
    private void createCode(@NonNull Invitation invitation) {

        avatarLoader.getTwincodeService().getTwincode(invitation.getTwincodeOutboundId(), 0, (result, twincode) -> {
            if (twincode == null) {
                onOperationError(CREATE_INVITATION, result, null);
                return;
            }
            avatarLoader.getTwincodeService().createInvitationCode(twincode, CODE_VALIDITY, (status, code) -> {
                if (code == null) {
                    onOperationError(CREATE_INVITATION, status, null);
                    return;
                }
                invitation.setInvitationCode(code);
                avatarLoader.getRepositoryService().updateObject(invitation, (updated, stored) -> {
                    if (stored == null) {
                        onOperationError(CREATE_INVITATION, updated, null);
                        return;
                    }
                    invitations.put(invitation.getId(), invitation);
                    runOnUi(() -> {
                        final Observer observer = this.observer;
                        if (observer != null) {
                            observer.onInvitationReceived(invitation);
                        }
                    });
                });
            });
        });
    }

    @Override
    protected void onOperationError(int operationId, @NonNull CopyResult errorCode, @Nullable String errorParameter) {

        runOnUi(() -> {
            final Observer observer = this.observer;
            if (observer == null) {
                return;
            }
            if (operationId == GET_INVITATION_CODE && errorCode == CopyResult.ITEM_NOT_FOUND) {
                observer.onInvalidCode();
            } else {
                observer.onOperationError(errorCode, errorParameter, null);
            }
        });
    }

    @Override
    public void dispose() {

        this.observer = null;

        super.dispose();
    }

    private class InvitationObserver extends ImageObserver {

        @Override
        public void onGetInvitationCode(long requestId, @NonNull TwincodeOutbound twincode, @Nullable String code) {

            if (finishRequest(requestId) == null) {
                return;
            }
            runOnUi(() -> {
                final Observer observer = InvitationController.this.observer;
                if (observer != null) {
                    observer.onContactFound(twincode, null, code == null ? "" : code);
                }
            });
        }

        @Override
        public void onCreateInvitation(long requestId, @NonNull Invitation invitation) {

            if (finishRequest(requestId) == null) {
                return;
            }
            createCode(invitation);
        }

        @Override
        public void onDeleteInvitation(long requestId, @NonNull UUID invitationId) {

            if (finishRequest(requestId) == null) {
                return;
            }
            invitations.remove(invitationId);
            runOnUi(() -> {
                final Observer observer = InvitationController.this.observer;
                if (observer != null) {
                    observer.onInvitationRemoved(invitationId);
                }
            });
        }

        @Override
        public void onCreateContact(long requestId, @NonNull Group contact) {

            if (finishRequest(requestId) == null) {
                return;
            }
            runOnUi(() -> {
                final Observer observer = InvitationController.this.observer;
                if (observer != null) {
                    observer.onFinishWith(contact);
                }
            });
        }
    }
}
