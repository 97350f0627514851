package services;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import core.AvatarLoader;

import org.evroren.evroren.BaseService;
import org.evroren.twinme.ui.AppState;

import app.model.Group;
import app.model.Profile;

/**
 * Start-up of the app context for the splash screen: it connects the context, reads the stored
 * profiles and contacts, marks the application ready and tells the observer, on the UI thread,
 * whether this is a first install and whether conversations exist.
 */
public class StartupService {

    public interface Observer {

        void onInitialized(boolean firstInstall, boolean firstMigration, boolean hasConversations);

        void onStateChanged(AppState.StartupState state);

        void onFatalError(BaseService.CopyResult errorCode);
    }

    @NonNull
    private final Activity activity;
    @Nullable
    private final AvatarLoader twinmeContext;
    @Nullable
    private Observer observer;

    public StartupService(@NonNull Activity activity, @Nullable AvatarLoader twinmeContext, @NonNull Observer observer) {

        this.activity = activity;
        this.twinmeContext = twinmeContext;
        this.observer = observer;

        start();
    }

    /**
     * Stops the reports: nothing reaches the observer afterwards.
     */
    public void dispose() {

        observer = null;
    }

    //
    // Private Methods
    //

    private void start() {

        if (twinmeContext == null) {
            onError(BaseService.CopyResult.LIBRARY_ERROR);
            return;
        }

        if (twinmeContext.isDatabaseUpgraded()) {
            activity.runOnUiThread(() -> {
                if (observer != null) {
                    observer.onStateChanged(AppState.StartupState.UPGRADING);
                }
            });
        }
        twinmeContext.connect();
        twinmeContext.getProfiles((result, profiles) -> {
            if (result != BaseService.CopyResult.SUCCESS || profiles == null) {
                onError(result == BaseService.CopyResult.SUCCESS ? BaseService.CopyResult.DATABASE_ERROR : result);
                return;
            }
            twinmeContext.getContacts((contactResult, contacts) -> {
                if (contactResult != BaseService.CopyResult.SUCCESS || contacts == null) {
                    onError(contactResult == BaseService.CopyResult.SUCCESS ? BaseService.CopyResult.DATABASE_ERROR : contactResult);
                    return;
                }
                onReady(profiles, contacts);
            });
        });
    }

    private void onReady(@NonNull List<Profile> profiles, @NonNull List<Group> contacts) {

        ((AppState) activity.getApplication()).markReady();
        // A migration left staged by an earlier run (its id is still kept) is shown first.
        final AppState.StartupState state = twinmeContext.getAccountMigrationService().getMigrationId() != null
                ? AppState.StartupState.MIGRATION : AppState.StartupState.READY;
        activity.runOnUiThread(() -> {
            if (observer != null) {
                observer.onStateChanged(state);
                observer.onInitialized(profiles.isEmpty(), false, !contacts.isEmpty());
            }
        });
    }

    private void onError(@NonNull BaseService.CopyResult errorCode) {

        activity.runOnUiThread(() -> {
            if (observer != null) {
                observer.onFatalError(errorCode);
            }
        });
    }
}
