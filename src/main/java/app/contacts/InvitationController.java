package app.contacts;

import android.app.Activity;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.evroren.evroren.BaseService.CopyResult;

import app.executor.CreateContactPhase1Executor;
import app.executor.GetInvitationCodeExecutor;
import app.model.Group;
import app.model.Profile;
import core.AvatarLoader;
import core.ServiceImpl;
import twincode.TwincodeOutbound;

/**
 * The presenter of the invitation code screens: the server resolves a six-character code to the
 * twincode of the peer who made it, whose name and avatar the screen shows; once confirmed, the
 * contact is made with the current profile (the first one).
 */
public class InvitationController extends ImageLoader {

    // Operation ids.
    private static final int GET_INVITATION_CODE = 1;
    private static final int CREATE_CONTACT = 2;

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
    }

    @Nullable
    private Observer observer;
    @Nullable
    private Profile profile;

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

        avatarLoader.getProfiles((result, profiles) -> {
            if (profiles != null && !profiles.isEmpty()) {
                profile = profiles.get(0);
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

        final Profile profile = this.profile;
        if (profile == null) {
            return;
        }
        avatarLoader.execute(new CreateContactPhase1Executor((ServiceImpl) avatarLoader, newOperation(CREATE_CONTACT), twincode, null, profile, null));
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
