/*
 * Shows a splash screen while StartupService prepares the application, then opens the next screen
 * at most once. onCreate leaves at once when the application state is already READY. Otherwise it
 * builds the views and starts the service, which reports back through onStateChanged and
 * onInitialized. onResume fades the views in and schedules pollReady every second until ready is
 * set. openNextScreen, guarded by launched, picks the migration, welcome, upgrade or main screen.
 * finish and onPause cancel the pending poll, and finish and onDestroy dispose the service.
 */
package org.evroren.twinme.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import androidx.core.splashscreen.SplashScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;

import org.evroren.evroren.BaseService;
import org.evroren.twinme.ui.accountMigrationActivity.AccountMigrationActivity;
import org.evroren.twinme.ui.mainActivity.MainActivity;
import org.evroren.twinme.ui.premiumServicesActivity.PremiumServicesActivity;
import org.evroren.twinme.ui.welcomeActivity.WelcomeActivity;

import resources.LayoutIds;
import app.resources.ResourceIds;
import services.StartupService;
import app.style.DesignConstants;

public class SplashScreenActivity extends TwinmeBaseActivity implements StartupService.Observer {

    private StartupService startupController;
    private AnimatorSet fadeAnimator;

    private TextView upgradingLabel;

    /**
     * Views faded in by startFadeIn, filled by setupViews. The list is cleared first so that a
     * repeated setup does not add duplicates.
     */
    private final List animatedViews = new ArrayList();

    /**
     * Set when startup begins. onInitialized opens the next screen directly only when at least 500
     * ms have passed since then; otherwise it leaves that to the poll.
     */
    private long startTime;
    private boolean ready = false;
    /**
     * Guards openNextScreen, which both onInitialized and the poll can reach, so the next screen
     * is started only once.
     */
    private boolean launched = false;
    private boolean hasConversations = false;

    private AppState.StartupState startupState;
    private ScheduledFuture pollTask = null;

    private void setupViews() {

        DesignConstants.setupColors(this, getTwinmeApplication());
        setContentView(LayoutIds.splash_screen_activity);
        setStatusBarColor(DesignConstants.SPLASH_SCREEN_COLOR);

        ImageView backView = findViewById(ResourceIds.splash_screen_activity_background_view);
        ImageView contentView = findViewById(ResourceIds.splash_screen_activity_content_view);
        upgradingLabel = findViewById(ResourceIds.splash_screen_activity_upgrading_view);
        DesignConstants.updateTextFont(upgradingLabel, DesignConstants.SPLASH_SCREEN_FONT);
        upgradingLabel.setTextColor(DesignConstants.SPLASH_SCREEN_TEXT_COLOR);

        // Both views start fully transparent so the fade in startFadeIn runs from 0 to 1.
        backView.setAlpha(0f);
        contentView.setAlpha(0f);
        contentView.setColorFilter(DesignConstants.SPLASH_SCREEN_LOGO_COLOR);
        animatedViews.clear();
        animatedViews.add(backView);
        animatedViews.add(contentView);

        setNavigationBarColor(DesignConstants.SPLASH_SCREEN_COLOR);

    }

    private void startFadeIn() {

        // ~~~ start fade in ~~~~

        PropertyValuesHolder pvhAlpha = PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f);
        List<Animator> animators = new ArrayList<>();
        // One animator per view shares the same alpha holder, and all of them run together for
        // 1000 ms.
        for (View v : (List<View>) animatedViews) {
            ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(v, pvhAlpha);
            animator.setDuration(1000);
            animators.add(animator);
        }

        fadeAnimator = new AnimatorSet();
        fadeAnimator.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(@NonNull Animator animation) { }

            @Override
            public void onAnimationEnd(@NonNull Animator animation) {
                // Clearing the field on end stops finish from cancelling a set that has already
                // completed.
                fadeAnimator = null;
            }

            @Override public void onAnimationCancel(@NonNull Animator animation) { }

            @Override public void onAnimationRepeat(@NonNull Animator animation) { }
        });
        fadeAnimator.playTogether(animators);
        fadeAnimator.start();
        SplashScreenActivity activity = this;
        // The first readiness check comes one second after the fade starts, which matches the
        // fade's length.
        pollTask = getTwinmeContext().getScheduler().schedule(() -> activity.pollReady(), 1000L);
    }

    private void pollReady() {

        // Runs on the scheduler, so openNextScreen is posted to the UI thread because it starts
        // activities. While not ready, the method reschedules itself one second later until ready
        // is set or the task is cancelled.
        if (ready) {
            SplashScreenActivity activity = this;
            runOnUiThread(() -> activity.openNextScreen());
        } else {
            SplashScreenActivity activity = this;
            pollTask = getTwinmeContext().getScheduler().schedule(() -> activity.pollReady(), 1000L);
        }
    }

    private void openNextScreen() {
        if (launched) return;
        else launched = true;
        android.content.Intent intent = new android.content.Intent();
        // Clearing the task keeps the splash screen out of the back stack. NO_ANIMATION, together
        // with overridePendingTransition(0, 0), suppresses the transition.
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
                | android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION | android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK);

        intent.putExtra("org.evroren.device.android.twinme.HasConversations", hasConversations);
        UUID requestId = getTwinmeContext().getAccountMigrationService().getMigrationId();
        // Precedence runs migration, then welcome, then upgrade, then main. The migration id is
        // attached only when the startup state is MIGRATION.
        if (startupState == AppState.StartupState.MIGRATION) {
            intent.putExtra("org.evroren.device.android.twinme.AccountMigrationId", requestId);
            intent.setClass(SplashScreenActivity.this, AccountMigrationActivity.class);
        } else if (getTwinmeApplication().showWelcomeScreen()) {
            intent.setClass(SplashScreenActivity.this, WelcomeActivity.class);
        } else if (getTwinmeApplication().showUpgradeScreen()) {
            intent.putExtra("org.evroren.device.android.twinme.UpgradeFromSplashscreen", true);
            intent.setClass(SplashScreenActivity.this, PremiumServicesActivity.class);
        } else {
            intent.setClass(SplashScreenActivity.this, MainActivity.class);
            // For the main screen only, the starting intent's extras, action and data are
            // forwarded, but only when both the action and the data URI are present. An action
            // without data is dropped.
            android.content.Intent intent1 = getIntent();
            if (intent1 != null) {
                // Restore the action and data of the intent that started this activity.
                String action = intent1.getAction();
                if (action != null) {
                    Uri uri = intent1.getData();
                    if (uri != null) {
                        intent.putExtras(intent1);
                        intent.setAction(action);
                        intent.setData(uri);
                    }
                }
            }
        }
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }

    // ~~~~~~ overrides

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The splash screen API is installed only on S_V2 and later, where its exit animation
        // fades the system splash view before it is removed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) {
        SplashScreen.installSplashScreen(this).setOnExitAnimationListener(handler -> {

             ObjectAnimator exitTransition = ObjectAnimator.ofPropertyValuesHolder(
                       handler.getView(),
                       PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0f));
               // Fades the splash view from opaque to transparent over 500 ms.
               exitTransition.setDuration(500L);
          // Remove the splash view when the exit animation is complete.
               exitTransition.addListener(new AnimationEndListener(this, handler));

               exitTransition.start();

        });
    }

        super.onCreate(savedInstanceState);
        TwinmeApplicationImpl twinmeApplicationImpl = TwinmeApplicationImpl.getInstance(this);
        // Without an application instance, the activity reports a library error and returns before
        // building any views.
        if (twinmeApplicationImpl == null) {
            onFatalError(BaseService.CopyResult.LIBRARY_ERROR);
            return;
        } else {
            startupState = twinmeApplicationImpl.getState();
            // When startup has already finished, the activity goes straight on without views or a
            // StartupService.
            if (startupState == AppState.StartupState.READY) {
                openNextScreen();
            } else {
                setupViews();
                startTime = System.currentTimeMillis();
                // The service reports back to this activity as its observer.
                startupController = new StartupService(this, getTwinmeContext(), this);
            }

        }
    }



    @Override
    public void onInitialized(boolean firstInstall, boolean firstMigration, boolean hasConversations) {
        this.hasConversations = hasConversations;
        long elapsed = System.currentTimeMillis() - startTime;


        // ready is set before the elapsed check. If initialization finishes early, for example at
        // 300 ms, pollReady picks it up at its next one-second check.
        ready = true;
        if (elapsed >= 500L) {
            openNextScreen();
        }
    }

    @Override
    public void onStateChanged(AppState.StartupState state) {
        startupState = state;
        // INVISIBLE rather than GONE keeps the label's layout space, so the screen does not shift
        // when the label appears.
        upgradingLabel.setVisibility(state == AppState.StartupState.UPGRADING ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the pending poll without interrupting it. onResume schedules a new one through
        // startFadeIn.
        if (pollTask != null) {
            pollTask.cancel(false);
            pollTask = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startFadeIn();
    }

    @Override
    public void finish() {
        if (pollTask != null) {
            pollTask.cancel(false);
            pollTask = null;
        }
        // Stops a fade that is still running when the activity is finishing.
        if (fadeAnimator != null) {
            fadeAnimator.cancel();
        }
        if (startupController != null) {
            startupController.dispose();
            startupController = null;
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Null-guarded because finish may already have disposed the service.
        if (startupController != null) {
            startupController.dispose();
            startupController = null;
        }
        super.onDestroy();
    }



    @Override
    public void onFatalError(BaseService.CopyResult errorCode) {
        Intent intent = new Intent(this, FatalErrorActivity.class);
        // The upgraded flag is false when no context is available, and the error code is sent as
        // its string form.
        intent.putExtra("org.evroren.device.android.twinme.DatabaseUpgraded", getTwinmeContext() != null && getTwinmeContext().isDatabaseUpgraded());
        intent.putExtra("org.evroren.device.android.twinme.ErrorId", errorCode.toString());
        startActivity(intent);
        finish();
    }
}
