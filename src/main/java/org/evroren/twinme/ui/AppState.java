package org.evroren.twinme.ui;

import android.graphics.Bitmap;
import android.net.Uri;

import app.style.DesignConstants;
import app.style.TextScale;
import app.style.ThemeMode;
import app.util2.InCallInfo;
import coachmarks.CoachMarkConfig;
import org.evroren.twinme.calls.CallStatus;
import app.util2.ViewState;
import app.version.VersionStore;
import app.model.Profile;

import model.SoundSettings;

import style.MiniCodeMode;

import transfer.Transfer;

/**
 * Process-wide application state seen by the screens and services: start-up state, preferences,
 * ringtones, feature sections, theme and the prompts to rate, review or upgrade.
 * Enum values are stored by ordinal: append new constants.
 */
public interface AppState extends DesignConstants.Settings {

    enum StartupState {
        STARTING,
        READY,
        MIGRATION,
        UPGRADING
    }

    enum RingtoneType {
        AUDIO_RINGTONE,
        VIDEO_RINGTONE,
        NOTIFICATION_RINGTONE
    }

    /**
     * Sections whose onboarding or feature flag is kept, in the order of the debug settings list.
     */
    enum Section {
        PROFILE,
        CERTIFIED_RELATION,
        SPACE,
        PROXY,
        TRANSFER,
        EXTERNAL_CALL,
        TRANSFER_CALL,
        ENTER_MINI_CODE,
        MINI_CODE,
        REMOTE_CAMERA,
        REMOTE_CAMERA_SETTING
    }

    enum Language {
        SYSTEM
    }

    enum ThemeColor {
        DEFAULT
    }

    enum Tab {
        PROFILES,
        CALLS,
        CONTACTS,
        CONVERSATIONS,
        NOTIFICATIONS
    }

    /**
     * A three-way choice: follow the system, on or off.
     */
    enum ThemeChoice {
        SYSTEM,
        ON,
        OFF
    }

    enum MediaQuality {
        STANDARD,
        ORIGINAL
    }

    enum CallMode {
        STANDARD,
        ALTERNATE
    }

    //
    // Start-up and services
    //

    void markReady();

    void resumeService();

    void pauseService();

    void schedulePeerStart();

    void schedulePeerService();

    boolean isInForeground();

    void setInForeground(boolean isForeground);

    boolean showWelcomeScreen();

    void reset();

    void restart();

    AppState getAppSettings();

    //
    // Versions, upgrade and prompts
    //

    VersionStore getCurrentAccount();

    void checkForUpdate(VersionStore version);

    boolean hasNewVersion();

    boolean showUpgradeScreen();

    void skipUpgrade();

    void onPremiumServicesDone();

    boolean shouldShowRating();

    boolean shouldShowBanner();

    boolean shouldShowReview(long access);

    void recordFirstLaunch();

    String getAppLabel();

    String getAppDescription();

    String getDefaultName();

    //
    // Avatars
    //

    Bitmap getAnonymousAvatar();

    Bitmap getDefaultAvatar();

    Bitmap getDefaultGroupAvatar();

    //
    // Notifications, sounds and ringtones
    //

    boolean isNotificationEnabled();

    boolean isNotificationPreviewEnabled();

    void enableAudioNotification();

    void enableVideoNotification();

    boolean isSoundEnabled();

    boolean isVibrationEnabled();

    boolean isRingtoneEnabled(RingtoneType ringtoneType);

    Uri getRingtone(RingtoneType ringtoneType);

    void resetPreferences();

    SoundSettings getSoundSettings();

    //
    // Features and sections
    //

    boolean isSectionEnabled(Section section);

    void setSectionEnabled(Section section, boolean enable);

    void resetFeatures();

    boolean isDisclaimerAccepted();

    void disableLocation();

    boolean isOnboardingPending();

    boolean isCameraEnabled();

    void enableWindowFlag();

    void disableCameraFeature();

    boolean isSpaceEnabled();

    boolean isProfileEnabled();

    boolean isLocked();

    void setLocked(boolean locked);

    void setDebugMode(boolean enable);

    boolean isAnimationEnabled();

    //
    // Appearance
    //

    void setThemeMode(ThemeMode mode);

    int getThemeChoice();

    void setTheme(ThemeChoice choice);

    void setTextScale(TextScale textScale);

    int getSizeMode();

    float getFontSizeScale();

    void increaseFontSizeScale();

    void setThemeColor(ThemeColor color);

    int getTextSize();

    int getLanguage();

    void setLanguage(Language language);

    int getHapticFeedbackMode();

    int getSelectedTab();

    void setSelectedTab(Tab tab);

    void setAutoLock(boolean autoLock);

    boolean isKeepScreenOn();

    //
    // Profiles, media and calls
    //

    int getUpdateProfileMode();

    void setProfileVisibility(Profile.UpdateMode mode);

    int getMiniCodeMode();

    void setMiniCodeMode(MiniCodeMode mode);

    int getMediaQuality();

    CallMode getCallDisplayMode();

    boolean isAllowCopyFile();

    boolean hasPendingTransfer(Transfer.Item item);

    void addTransfer(Transfer.Item item);

    Uri getInitialUri();

    ViewState getConnectionState();

    void setConnectionState(ViewState connectionState);

    /**
     * The call in progress, or null.
     */
    InCallInfo getInCallInfo();

    void setInCallInfo(InCallInfo inCallInfo);

    /**
     * The state of the call in progress, ringing or connected, or null when there is none: no
     * other call may start then.
     */
    CallStatus getActiveCall();

    /**
     * True until the user has acted on the coach mark of this kind.
     */
    boolean shouldShowCoachMark(CoachMarkConfig.Kind kind);

    /**
     * The coach mark of this kind is not shown again.
     */
    void hideCoachMark(CoachMarkConfig.Kind kind);
}
