/*
 * Boots the app's runtime and holds its settings. On creation it loads a tool configuration from a
 * raw resource and joins the app context: preferences, notification settings, repository and
 * connection listener. It then registers Glide loaders for avatars, descriptors and file info, and
 * creates the transfer queue. Most other methods read or write one AppPreferences entry, storing
 * enums as ordinals, while a few combine stored timestamps to decide when the rating, banner,
 * review, welcome and upgrade screens appear. Connection state, in-call info and the current
 * activity are reached from several threads through volatile fields or blocks synchronized on
 * this, and restart rebuilds the context and swaps the avatar-bound Glide loaders.
 */
package org.evroren.twinme.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;

import core.AvatarLoader;
import core.BaseApplication;
import core.NotificationCenter;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.EvrorenImpl;
import org.evroren.twinme.services.CallService;
import org.evroren.twinme.calls.CallStatus;
import coachmarks.CoachMarkConfig;
import org.evroren.twinme.notificationCenter.FullscreenMediaAdapter;
import org.evroren.twinme.services.PeerService;
import org.evroren.twinme.utils.FileInfo;

import core.ConnectionStatus;
import p8.Image2;
import model.SoundSettings;

import account.NotificationSettings;
import app.model.Profile;

import contacts.Repository;

import app.util2.ActivityHost;
import app.util2.ClipboardUtils;
import app.util2.InCallInfo;
import app.util2.ViewState;

import app.resources.DrawableIds;
import app.resources.ResourceIds2;

import app.glide.BitmapModelLoader;
import app.glide.DescriptorFileLoader;
import app.glide.FileInfoFetchLoader;
import app.glide.FileInfoUriLoader;

import app.version.AppVersionInfo;
import version.VersionCheckTask;
import app.version.VersionStore;

import style.MiniCodeMode;
import app.style.DesignConstants;
import app.style.TextScale;
import app.style.ThemeMode;

import tools.ToolConfig;

import transfer.Transfer;
import transfer.TransferQueue;

public class TwinmeApplicationImpl extends BaseApplication implements AppState, EvrorenImpl.Listener {
    /**
     * Static weak reference to the running application, set first thing in onCreate. getInstance
     * reads it so code holding any Context can find the application, and the weak reference does
     * not keep it alive.
     */
    private static WeakReference instance;

    static {
        // Explicitly null until onCreate runs; getInstance checks for null before calling get().
        instance = null;
    }

    /**
     * Created anew by every setupContext call, so after restart the old repository and the
     * VersionStore cached in it are dropped, and getCurrentAccount loads the store again.
     */
    private Repository repository;
    /**
     * Taken from the avatar loader in setupContext, which registers this object as its listener.
     * It answers the isConnected checks and runs the one-second delayed peer-service tasks, and
     * restart removes the listener from the old instance before replacing it.
     */
    private EvrorenImpl evrorenImpl;
    /**
     * Created only at the end of onCreate and never by restart, so queued transfers outlive a
     * restart.
     */
    private TransferQueue transferQueue;

    /**
     * STARTING until markReady moves it to READY; restart and reset both put it back to STARTING.
     */
    private AppState.StartupState state = AppState.StartupState.STARTING;
    /**
     * Weak reference to the current ActivityHost, written by setActivity and read by
     * notifyConnectionChange, both inside blocks synchronized on this.
     */
    private WeakReference activityRef;
    /**
     * Volatile because it is set and read from different threads with no lock; each read sees the
     * latest whole value.
     */
    private volatile ViewState connectionState;
    /**
     * The flag returned by isInForeground. It changes only through setInForeground and starts as
     * true.
     */
    private boolean enabled = true;
    /**
     * Set to true by resumeService and to false by pauseService.
     */
    private boolean active = true;
    private volatile InCallInfo inCallInfo;
    /**
     * Set to the current time by resumeService.
     */
    private Date backgroundDate;

    /**
     * The three avatar bitmaps are decoded from drawables on first request and kept for the life
     * of the application.
     */
    private Bitmap anonymousAvatar;
    private Bitmap defaultAvatar;
    private Bitmap groupAvatar;

    /**
     * Set by createNotificationCenter; resetPreferences calls it, so that method must have run
     * first.
     */
    private FullscreenMediaAdapter notificationCenter;

    public TwinmeApplicationImpl() {
    }

    /**
     * Maps an error code to a string resource id without needing an instance. Internal codes share
     * internal_error_message, and SERVICE_UNAVAILABLE and EVROREN_OFFLINE both give
     * connecting_message. Codes not listed, such as TIMEOUT_ERROR or ITEM_NOT_FOUND, fall to
     * unexpected_error_message. Unlike getErrorMessage, it does not look at the live connection
     * status. A null code throws NullPointerException at the switch.
     */
    public static int getErrorMessageId(org.evroren.evroren.BaseService.CopyResult errorCode) {
        int messageId;

        switch (errorCode) {
            case FEATURE_NOT_IMPLEMENTED:
            case BAD_REQUEST:
            case SERVER_ERROR:
            case LIBRARY_ERROR:
                messageId = ResourceIds2.internal_error_message;
                break;

            case WRONG_LIBRARY_CONFIGURATION:
            case LIBRARY_TOO_OLD:
                messageId = ResourceIds2.library_error_message;
                break;

            case FEATURE_NOT_SUPPORTED_BY_PEER:
                messageId = ResourceIds2.feature_not_supported_by_peer_message;
                break;

            case WEBRTC_ERROR:
                messageId = ResourceIds2.webrtc_error_message;
                break;

            case SERVICE_UNAVAILABLE:
            case EVROREN_OFFLINE:
                messageId = ResourceIds2.connecting_message;
                break;

            case NO_STORAGE_SPACE:
                messageId = ResourceIds2.no_storage_space_message;
                break;

            case FILE_NOT_FOUND:
                messageId = ResourceIds2.file_not_found_message;
                break;

            case FILE_NOT_SUPPORTED:
                messageId = ResourceIds2.file_not_supported_message;
                break;

            case DATABASE_ERROR:
                messageId = ResourceIds2.database_error_message;
                break;

            case ACCOUNT_DELETED:
                messageId = ResourceIds2.account_deleted_message;
                break;

            default:
                messageId = ResourceIds2.unexpected_error_message;
        }

        return messageId;
    }

    /**
     * Each round tries three sources in order: the context itself, the static weak reference, then
     * the context's application context. After ten rounds with a 100 ms sleep between them, it
     * returns null, so a caller can block for about one second. An interrupt only ends the current
     * sleep, and the loop goes on.
     */
    public static TwinmeApplicationImpl getInstance(Context context) {

        // Retry for a while in case the application instance is not registered yet.
        for (int i = 0; i < 10; i++) {
            if (context instanceof TwinmeApplicationImpl) {
                return (TwinmeApplicationImpl) context;
            }

            if (instance != null) {
                final Object inst = instance.get();
                if (inst instanceof TwinmeApplicationImpl) {
                    return (TwinmeApplicationImpl) inst;
                }
            }

            if (context != null) {
                final Context applicationContext = context.getApplicationContext();
                if (applicationContext instanceof TwinmeApplicationImpl) {
                    return (TwinmeApplicationImpl) applicationContext;
                }
            }

            try {
                Thread.sleep(100);

            } catch (InterruptedException exception) {
            }
        }
        return null;
    }

    @Override
    public void onCreate() {

        instance = new WeakReference<>(this);
        // Try-with-resources closes the stream whatever happens. Any exception, including one
        // thrown inside loadConfiguration itself, leads to a second call with a null stream, so a
        // configuration is always loaded before super.onCreate.
        try (InputStream inputStream = getResources().openRawResource(R.raw.tool)) {
            loadConfiguration(new ToolConfig(), inputStream);
        } catch (Exception exception) {
            loadConfiguration(new ToolConfig(), null);
        }

        // The instance reference and the configuration are both in place before the base class
        // starts, so getInstance already succeeds during super.onCreate.
        super.onCreate();

        final AvatarLoader applicationAvatar = setupContext();
        // Without an avatar loader, onCreate stops here and repository, evrorenImpl and
        // transferQueue stay null. The methods that use these fields assume this point was passed.
        if (applicationAvatar == null) {

            return;
        }

        // append adds these loaders after any already registered for the same model and data
        // types. FileInfo gets two: one that yields an InputStream and one that yields a Bitmap.
        // The first two factories are bound to the current avatar loader, which is why restart
        // replaces only those two.
        final com.bumptech.glide.Glide glide = com.bumptech.glide.Glide.get(this);

        glide.getRegistry().append(Image2.class, Bitmap.class, BitmapModelLoader.Factory.of(applicationAvatar))
                .append(org.evroren.evroren.DescriptorService.FileDescriptor.class, InputStream.class, DescriptorFileLoader.Factory.of(applicationAvatar))
                .append(FileInfo.class, InputStream.class, FileInfoUriLoader.Factory.of())
                .append(FileInfo.class, Bitmap.class, FileInfoFetchLoader.Factory.of(this));

        // clearDiskCache runs on a one-shot background thread. shutdown() only lets that thread end
        // after the task finishes; it does not cancel the task.
        final ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
        singleExecutor.execute(() -> glide.clearDiskCache());
        singleExecutor.shutdown();

        // Created last, after the Glide setup.
        transferQueue = new TransferQueue();
    }

    /**
     * A restore replaced the account's data: the app context is made again from it, and the
     * application and the image loaders are joined to the new one. The start goes through the
     * splash screen again.
     */
    @Override
    public void restart() {

        // Removing the listener from the old instance before super.restart stops it from calling
        // this object. Without that, the application would stay registered on both the old and the
        // new instance once setupContext adds it again.
        if (evrorenImpl != null) {
            evrorenImpl.removeListener(this);
        }
        super.restart();
        state = AppState.StartupState.STARTING;

        // If no context can be made, the Glide registry keeps the factories bound to the previous
        // avatar loader, and repository and evrorenImpl keep their old values.
        final AvatarLoader applicationAvatar = setupContext();
        if (applicationAvatar != null) {
            // replace swaps out every loader for the two avatar-bound model types; the FileInfo
            // loaders from onCreate do not depend on the avatar loader and stay.
            com.bumptech.glide.Glide.get(this).getRegistry().replace(Image2.class, Bitmap.class, BitmapModelLoader.Factory.of(applicationAvatar))
                    .replace(org.evroren.evroren.DescriptorService.FileDescriptor.class, InputStream.class, DescriptorFileLoader.Factory.of(applicationAvatar));
        }
    }

    /**
     * Joins the application to the app context: preferences, notification settings, attributes,
     * repository and connection listener. Null when there is no context.
     */
    @androidx.annotation.Nullable
    private AvatarLoader setupContext() {

        final AvatarLoader applicationAvatar = getAvatarLoader();
        if (applicationAvatar == null) {

            return null;
        }

        // AppPreferences is bound to the loader's configuration service first, so the reads that
        // follow take their values from this context.
        org.evroren.twinme.ui.AppPreferences.init(applicationAvatar.getConfigService());
        DesignConstants.setCustomColor(org.evroren.twinme.ui.AppPreferences.customColor.get());

        // The notification settings carry the stored sound and vibration choices and are named
        // from string resources.
        final NotificationSettings settings = new NotificationSettings(getResources().getString(ResourceIds2.notification_settings_name));
        settings.setSoundEnabled(org.evroren.twinme.ui.AppPreferences.soundEnabled.get());
        settings.setVibrationEnabled(org.evroren.twinme.ui.AppPreferences.vibrationEnabled.get());
        applicationAvatar.setNotificationSettings(settings, getResources().getString(ResourceIds2.notification_settings_title));
        // Each attribute is registered with the same string as key and value.
        applicationAvatar.addAttribute("description", "description");
        applicationAvatar.addAttribute("capabilities", "capabilities");

        repository = new Repository(applicationAvatar, this);

        evrorenImpl = applicationAvatar.getEvrorenImpl();
        // The listener added here is removed again at the start of restart.
        evrorenImpl.addListener(this);

        return applicationAvatar;
    }

    public void onStateChanged(int state) {

    }

    @Override
    public void resumeService() {

        // Records the resume time and marks the service active before deciding whether to start
        // the peer service.
        active = true;
        backgroundDate = new Date();

        // PeerService starts only when the engine is not connected and no call is running, the
        // same test used by startPeerServiceIfNeeded.
        if (!evrorenImpl.isConnected() && !CallService.isCallInProgress()) {

            PeerService.start(this, 0, System.currentTimeMillis());
        }
    }

    @Override
    public void pauseService() {

        active = false;

        // Stops the peer service whatever the connection state is.
        PeerService.stop(this);
    }

    /**
     * Runs one second after schedulePeerStart and tests the conditions again, because the
     * connection or a call may have started in between.
     */
    private void startPeerServiceIfNeeded() {

        if (!evrorenImpl.isConnected() && !CallService.isCallInProgress()) {

            PeerService.start(this, 0, System.currentTimeMillis());
        }
    }
    /**
     * Runs one second after schedulePeerService. It stops the service only if the connection is up
     * by then, so a connection still being set up is left alone.
     */
    private void stopPeerServiceIfConnected() {

        if (evrorenImpl.isConnected()) {

            PeerService.stop(this);
        }
    }

    @Override
    public void schedulePeerStart() {

        // The test is done now and again when the delayed task runs; if either check finds a
        // connection or a call, nothing starts.
        if (!evrorenImpl.isConnected() && !CallService.isCallInProgress()) {

            evrorenImpl.postDelayed(this::startPeerServiceIfNeeded, 1000L);
        }
    }

    @Override
    public void schedulePeerService() {

        // Always posts the task; the connection test happens only when it runs.
        evrorenImpl.postDelayed(this::stopPeerServiceIfConnected, 1000L);
    }

    @Override
    public boolean isNotificationEnabled() {

        return org.evroren.twinme.ui.AppPreferences.notificationEnabled.get();
    }

    @Override
    public boolean isNotificationPreviewEnabled() {

        return org.evroren.twinme.ui.AppPreferences.notificationPreviewEnabled.get();
    }

    @Override
    public boolean isDisclaimerAccepted() {
        return org.evroren.twinme.ui.AppPreferences.disclaimerAccepted.get();
    }

    @Override
    public boolean isOnboardingPending() {
        return org.evroren.twinme.ui.AppPreferences.onboardingPending.getValue();
    }

    @Override
    public void enableWindowFlag() {
        org.evroren.twinme.ui.AppPreferences.cameraEnabled.set(true).save();
    }

    @Override
    public void enableAudioNotification() {
        org.evroren.twinme.ui.AppPreferences.onboardingPending.setValue(true).apply();
    }

    @Override
    public void enableVideoNotification() {
        org.evroren.twinme.ui.AppPreferences.videoNotificationEnabled.setValue(true).apply();
    }

    @Override
    public boolean isCameraEnabled() {
        return org.evroren.twinme.ui.AppPreferences.cameraEnabled.get();
    }

    @Override
    public void disableCameraFeature() {
        org.evroren.twinme.ui.AppPreferences.cameraEnabled.set(false).save();
    }

    @Override
    public void disableLocation() {
        org.evroren.twinme.ui.AppPreferences.disclaimerAccepted.set(false).save();
    }

    @Override
    public void resetFeatures() {
        // Sets every section flag read by isSectionEnabled to true, eleven in all, each with its
        // own apply().
        org.evroren.twinme.ui.AppPreferences.certifiedRelationSection.setValue(true).apply();
        org.evroren.twinme.ui.AppPreferences.spaceSection.setValue(true).apply();
        org.evroren.twinme.ui.AppPreferences.profileSection.setValue(true).apply();
        org.evroren.twinme.ui.AppPreferences.externalCallSection.setValue(true).apply();
        org.evroren.twinme.ui.AppPreferences.transferSection.setValue(true).apply();
        org.evroren.twinme.ui.AppPreferences.enterMiniCodeSection.setValue(true).apply();
        org.evroren.twinme.ui.AppPreferences.miniCodeSection.setValue(true).apply();
        org.evroren.twinme.ui.AppPreferences.remoteCameraSection.setValue(true).apply();
        org.evroren.twinme.ui.AppPreferences.remoteCameraSettingSection.setValue(true).apply();
        org.evroren.twinme.ui.AppPreferences.transferCallSection.setValue(true).apply();
        org.evroren.twinme.ui.AppPreferences.proxySection.setValue(true).apply();
    }

    @Override
    public void resetPreferences() {
        // Returns the ten ringtone entries read by isRingtoneEnabled and getRingtone to their
        // defaults, then tells the notification center.
        org.evroren.twinme.ui.AppPreferences.ringtoneEnabled.reset();
        org.evroren.twinme.ui.AppPreferences.audioRingtoneEnabled.reset();
        org.evroren.twinme.ui.AppPreferences.videoRingtoneEnabled.reset();
        org.evroren.twinme.ui.AppPreferences.notificationRingtoneEnabled.reset();
        org.evroren.twinme.ui.AppPreferences.audioRingtoneCustom.reset();
        org.evroren.twinme.ui.AppPreferences.videoRingtoneCustom.reset();
        org.evroren.twinme.ui.AppPreferences.notificationRingtoneCustom.reset();
        org.evroren.twinme.ui.AppPreferences.notificationRingtoneUri.reset();
        org.evroren.twinme.ui.AppPreferences.audioRingtoneUri.reset();
        org.evroren.twinme.ui.AppPreferences.videoRingtoneUri.reset().save();
        notificationCenter.onPreferencesReset();
    }

    @Override
    public VersionStore getCurrentAccount() {

        // The lock makes the check-then-create a single step, so two threads cannot each load a
        // store and overwrite each other's. It is the same monitor that setActivity and
        // notifyConnectionChange use.
        synchronized (this) {
            VersionStore version = repository.getVersionStore();
            if (version == null) {
                // On the first call, and again after restart replaces the repository, the store is
                // loaded and cached in the repository.
                version = createAccount();
                repository.setVersionStore(version);
            }
            return version;
        }
    }

    @Override
    public boolean hasPendingTransfer(Transfer.Item uri) {

        // Both transfer methods delegate to the queue made in onCreate.
        return transferQueue.contains(uri);
    }

    @Override
    public void addTransfer(Transfer.Item uri) {

        transferQueue.add(uri);
    }

    public void onEvent(Profile profile) {

    }

    @Override
    public Bitmap getAnonymousAvatar() {

        // Decoded on the first call; later calls return the same Bitmap object.
        if (anonymousAvatar == null) {
            anonymousAvatar = ClipboardUtils.decodeBitmap(getResources(), DrawableIds.anonymous_avatar);
        }
        return anonymousAvatar;
    }

    @Override
    public Bitmap getDefaultAvatar() {

        if (defaultAvatar == null) {
            defaultAvatar = ClipboardUtils.decodeBitmap(getResources(), DrawableIds.default_avatar);
        }
        return defaultAvatar;
    }

    @Override
    public Bitmap getDefaultGroupAvatar() {

        if (groupAvatar == null) {
            groupAvatar = ClipboardUtils.decodeBitmap(getResources(), DrawableIds.group_avatar);
        }

        return groupAvatar;
    }

    @Override
    public boolean isInForeground() {

        return enabled;
    }

    @Override
    public void setInForeground(boolean isForeground) {

        enabled = isForeground;
    }

    @Override
    public void setLanguage(AppState.Language language) {

        // The enum is stored by ordinal and getLanguage returns the raw int, so reordering the
        // enum constants changes the meaning of values already stored. The same holds for every
        // setter here that saves an ordinal.
        org.evroren.twinme.ui.AppPreferences.language.set(language.ordinal()).save();
    }

    @Override
    public int getLanguage() {

        return org.evroren.twinme.ui.AppPreferences.language.get();
    }

    @Override
    public float getFontSizeScale() {

        return org.evroren.twinme.ui.AppPreferences.fontSizeScale.get();
    }

    @Override
    public void increaseFontSizeScale() {

        // Cycles 1.0, 1.5, 2.0, 0.5 and back to 1.0; any other stored value, for example 0.75,
        // restarts the cycle at 1.0. The exact float-to-double comparisons work because all four
        // values are exactly representable in binary.
        final AppPreferences.FloatConfig textScale = org.evroren.twinme.ui.AppPreferences.fontSizeScale;
        float scale = textScale.get();
        if (scale == 1.0) {
            scale = 1.5f;
        } else if (scale == 1.5) {
            scale = 2.0f;
        } else if (scale == 2.0) {
            scale = 0.5f;
        } else {
            scale = 1.0f;
        }
        textScale.set(scale).save();
    }

    @Override
    public void setThemeColor(AppState.ThemeColor color) {
        org.evroren.twinme.ui.AppPreferences.themeColor.set(color.ordinal()).save();
    }


    @Override
    public int getTextSize() {

        return org.evroren.twinme.ui.AppPreferences.themeColor.get();
    }

    @Override
    public void setDebugMode(boolean enable) {

        // Writes the same entry that isAnimationEnabled reads.
        org.evroren.twinme.ui.AppPreferences.animationEnabled.set(enable).save();
    }

    @Override
    public boolean isSoundEnabled() {

        return org.evroren.twinme.ui.AppPreferences.soundEnabled.get();
    }

    @Override
    public boolean isVibrationEnabled() {

        return org.evroren.twinme.ui.AppPreferences.vibrationEnabled.get();
    }

    @Override
    public boolean isRingtoneEnabled(AppState.RingtoneType ringtoneType) {

        // The master ringtone switch is checked first: when it is off, every type reports false.
        // When it is on, AUDIO_RINGTONE with audio off gives false, and a type not listed below
        // gives true.
        if (!org.evroren.twinme.ui.AppPreferences.ringtoneEnabled.get()) {
            return false;
        }

        switch (ringtoneType) {
            case AUDIO_RINGTONE:
                return org.evroren.twinme.ui.AppPreferences.audioRingtoneEnabled.get();

            case VIDEO_RINGTONE:
                return org.evroren.twinme.ui.AppPreferences.videoRingtoneEnabled.get();

            case NOTIFICATION_RINGTONE:
                return org.evroren.twinme.ui.AppPreferences.notificationRingtoneEnabled.get();

            default:
                break;
        }
        return true;
    }

    @Override
    public Uri getRingtone(AppState.RingtoneType ringtoneType) {

        // The result is null unless the master switch and the custom flag for this type are both
        // on. A type not handled below keeps enabled false and also returns null.
        if (!org.evroren.twinme.ui.AppPreferences.ringtoneEnabled.get()) {
            return null;
        }

        boolean enabled = false;
        switch (ringtoneType) {
            case AUDIO_RINGTONE:
                enabled = org.evroren.twinme.ui.AppPreferences.audioRingtoneCustom.get();
                break;

            case VIDEO_RINGTONE:
                enabled = org.evroren.twinme.ui.AppPreferences.videoRingtoneCustom.get();
                break;

            case NOTIFICATION_RINGTONE:
                enabled = org.evroren.twinme.ui.AppPreferences.notificationRingtoneCustom.get();
                break;

            default:
                break;
        }
        if (!enabled) {
            return null;
        }

        String tmpUri = null;
        switch (ringtoneType) {
            case AUDIO_RINGTONE:
                tmpUri = org.evroren.twinme.ui.AppPreferences.audioRingtoneUri.get();
                break;

            case VIDEO_RINGTONE:
                tmpUri = org.evroren.twinme.ui.AppPreferences.videoRingtoneUri.get();
                break;

            case NOTIFICATION_RINGTONE:
                tmpUri = org.evroren.twinme.ui.AppPreferences.notificationRingtoneUri.get();
                break;

            default:
                break;
        }

        // Worked case: the audio custom flag is on and the stored URI equals DEFAULT_RINGTONE_URI,
        // so the bundled audio_call_ringtone resource URI is returned. A missing stored URI, or a
        // file URI dropped on Android N and later, gives the same result.
        Uri resource = null;
        if (tmpUri != null) {
            resource = Uri.parse(tmpUri);

            // File URIs are not used from Android N on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (resource.toString().startsWith("file://")) {
                    resource = null;
                }
            }
        }

        switch (ringtoneType) {
            case AUDIO_RINGTONE:
                if (resource == null || resource.equals(Settings.System.DEFAULT_RINGTONE_URI)) {
                    // The fallback points at the raw resource through an android.resource URI
                    // built from the package name and the resource id.
                    resource = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.audio_call_ringtone);
                }
                break;

            case VIDEO_RINGTONE:
                if (resource == null || resource.equals(Settings.System.DEFAULT_RINGTONE_URI)) {
                    resource = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.video_call_ringtone);
                }
                break;

            case NOTIFICATION_RINGTONE:
                if (resource == null || resource.equals(Settings.System.DEFAULT_NOTIFICATION_URI)) {
                    resource = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification_ringtone);
                }
                break;

            default:
                break;
        }

        // Resolve a system settings URI to the URI it points to.
        if (resource != null && "settings".equals(resource.getAuthority())) {
            // Reads the value column of the first row and parses it as the new URI. No row, a null
            // cursor or any exception during the query or the parse leaves null.
            try (Cursor cursor = getContentResolver().query(resource, new String[]{"value"}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    resource = Uri.parse(cursor.getString(0));
                } else {
                    resource = null;
                }
            } catch (Exception exception) {
                resource = null;
            }
        }

        return resource;
    }

    @Override
    public Uri getInitialUri() {

        // An empty stored document id means no save location was chosen, and the external
        // MediaStore files URI is used instead.
        final String documentId = org.evroren.twinme.ui.AppPreferences.saveLocationDocumentId.get();
        if (documentId.isEmpty()) {
            return MediaStore.Files.getContentUri("external");
        }

        final String authority = org.evroren.twinme.ui.AppPreferences.saveLocationAuthority.get();
        // A null stored authority falls back to the external storage provider.
        return DocumentsContract.buildDocumentUri(authority == null
                ? DocumentsContract.EXTERNAL_STORAGE_PROVIDER_AUTHORITY : authority, documentId);
    }

    @Override
    public boolean isLocked() {

        return org.evroren.twinme.ui.AppPreferences.locked.get();
    }

    @Override
    public void setLocked(boolean locked) {

        org.evroren.twinme.ui.AppPreferences.locked.set(locked).save();
    }

    @Override
    public boolean isSpaceEnabled() {
        return org.evroren.twinme.ui.AppPreferences.spaceEnabled.get();
    }

    @Override
    public boolean isProfileEnabled() {
        return org.evroren.twinme.ui.AppPreferences.profileEnabled.get();
    }


    @Override
    public boolean isSectionEnabled(AppState.Section section) {

        // A section not listed returns false; resetFeatures sets exactly the listed eleven back to
        // true.
        switch (section) {
            case ENTER_MINI_CODE:
                return org.evroren.twinme.ui.AppPreferences.enterMiniCodeSection.getValue();

            case PROFILE:
                return org.evroren.twinme.ui.AppPreferences.profileSection.getValue();

            case SPACE:
                return org.evroren.twinme.ui.AppPreferences.spaceSection.getValue();

            case TRANSFER:
                return org.evroren.twinme.ui.AppPreferences.transferSection.getValue();

            case EXTERNAL_CALL:
                return org.evroren.twinme.ui.AppPreferences.externalCallSection.getValue();

            case CERTIFIED_RELATION:
                return org.evroren.twinme.ui.AppPreferences.certifiedRelationSection.getValue();

            case MINI_CODE:
                return org.evroren.twinme.ui.AppPreferences.miniCodeSection.getValue();

            case REMOTE_CAMERA:
                return org.evroren.twinme.ui.AppPreferences.remoteCameraSection.getValue();

            case REMOTE_CAMERA_SETTING:
                return org.evroren.twinme.ui.AppPreferences.remoteCameraSettingSection.getValue();

            case TRANSFER_CALL:
                return org.evroren.twinme.ui.AppPreferences.transferCallSection.getValue();

            case PROXY:
                return org.evroren.twinme.ui.AppPreferences.proxySection.getValue();

            default:
                return false;
        }
    }

    @Override
    public void setSectionEnabled(AppState.Section section, boolean enable) {

        // A section not listed is ignored and nothing is stored.
        switch (section) {
            case ENTER_MINI_CODE:
                org.evroren.twinme.ui.AppPreferences.enterMiniCodeSection.setValue(enable).apply();
                break;

            case PROFILE:
                org.evroren.twinme.ui.AppPreferences.profileSection.setValue(enable).apply();
                break;

            case SPACE:
                org.evroren.twinme.ui.AppPreferences.spaceSection.setValue(enable).apply();
                break;

            case TRANSFER:
                org.evroren.twinme.ui.AppPreferences.transferSection.setValue(enable).apply();
                break;

            case EXTERNAL_CALL:
                org.evroren.twinme.ui.AppPreferences.externalCallSection.setValue(enable).apply();
                break;

            case CERTIFIED_RELATION:
                org.evroren.twinme.ui.AppPreferences.certifiedRelationSection.setValue(enable).apply();
                break;

            case MINI_CODE:
                org.evroren.twinme.ui.AppPreferences.miniCodeSection.setValue(enable).apply();
                break;

            case REMOTE_CAMERA:
                org.evroren.twinme.ui.AppPreferences.remoteCameraSection.setValue(enable).apply();
                break;

            case REMOTE_CAMERA_SETTING:
                org.evroren.twinme.ui.AppPreferences.remoteCameraSettingSection.setValue(enable).apply();
                break;

            case TRANSFER_CALL:
                org.evroren.twinme.ui.AppPreferences.transferCallSection.setValue(enable).apply();
                break;

            case PROXY:
                org.evroren.twinme.ui.AppPreferences.proxySection.setValue(enable).apply();
                break;

            default:
                break;
        }
    }

    @Override
    public ViewState getConnectionState() {

        // Read without a lock; the volatile field gives the latest value set by
        // setConnectionState.
        return connectionState;
    }

    @Override
    public void setConnectionState(ViewState connectionState) {

        this.connectionState = connectionState;
    }

    @Override
    public void notifyConnectionChange(ConnectionStatus status) {

        final ActivityHost activity;
        // Only the weak reference is read under the lock. The callback is posted to the UI thread
        // afterwards, so the listener runs on the main thread without the lock held.
        synchronized (this) {
            if (activityRef == null) {
                activity = null;

            } else {
                activity = (ActivityHost) activityRef.get();
            }
        }
        // When no activity was set or it has been collected, the status change is dropped.
        if (activity != null) {
            activity.runOnUiThread(() -> activity.onConnectionStatusChanged(status));
        }
    }

    @Override
    public int getThemeMode() {

        return org.evroren.twinme.ui.AppPreferences.themeMode.get();
    }

    @Override
    public void setThemeMode(ThemeMode mode) {

        org.evroren.twinme.ui.AppPreferences.themeMode.set(mode.ordinal()).save();
    }

    @Override
    public int getSizeMode() {

        return org.evroren.twinme.ui.AppPreferences.fontScale.get();
    }

    @Override
    public int getTextScale() {

        return org.evroren.twinme.ui.AppPreferences.textScale.get();
    }

    @Override
    public void setTextScale(TextScale mode) {

        org.evroren.twinme.ui.AppPreferences.textScale.set(mode.ordinal()).save();
    }

    @Override
    public int getUpdateProfileMode() {

        return org.evroren.twinme.ui.AppPreferences.updateProfileMode.get();
    }

    @Override
    public void setProfileVisibility(Profile.UpdateMode mode) {

        org.evroren.twinme.ui.AppPreferences.updateProfileMode.set(mode.ordinal()).save();
    }

    @Override
    public int getMiniCodeMode() {

        return org.evroren.twinme.ui.AppPreferences.miniCodeMode.get();
    }

    @Override
    public void setMiniCodeMode(MiniCodeMode mode) {

        org.evroren.twinme.ui.AppPreferences.miniCodeMode.set(mode.ordinal()).save();
    }

    @Override
    public void setAutoLock(boolean autoLock) {

        // Writes the same entry that isKeepScreenOn reads.
        org.evroren.twinme.ui.AppPreferences.keepScreenOn.setValue(autoLock).apply();
    }

    @Override
    public boolean isKeepScreenOn() {

        return org.evroren.twinme.ui.AppPreferences.keepScreenOn.getValue();
    }

    public void setActivity(ActivityHost activity) {

        synchronized (this) {
            // Each call replaces the previous reference; the weak reference lets a finished
            // activity be collected.
            activityRef = new WeakReference<>(activity);
        }
    }

    @Override
    public void checkForUpdate(VersionStore version) {

        // Each call builds and starts a new check task for the given version store.
        final VersionCheckTask task = new VersionCheckTask(this, version, "https://updates.example/download/app.json");

        //noinspection deprecation
        task.execute();
    }

    /**
     * Loads the version information without caching it. getCurrentAccount calls this under its
     * lock and stores the result, while a direct call does neither.
     */
    public VersionStore createAccount() {

        return AppVersionInfo.load(this);
    }

    /**
     * Returns the message text itself, not a resource id. Compared with getErrorMessageId, it
     * groups more codes under unexpected_error_message, gives SERVICE_UNAVAILABLE its own message,
     * and sends ACCOUNT_DELETED to the default.
     */
    public String getErrorMessage(org.evroren.evroren.BaseService.CopyResult errorCode) {

        int messageId;

        switch (errorCode) {
            case FEATURE_NOT_IMPLEMENTED:
            case BAD_REQUEST:
            case SERVER_ERROR:
            case LIBRARY_ERROR:
            case FEATURE_NOT_SUPPORTED_BY_PEER:
            case LIBRARY_TOO_OLD:
                messageId = ResourceIds2.unexpected_error_message;
                break;

            case SERVICE_UNAVAILABLE:
                messageId = ResourceIds2.service_unavailable_message;
                break;

            case EVROREN_OFFLINE: {
                    // The offline message depends on the live status: NO_INTERNET gives
                    // no_internet_message, CONNECTING gives connecting_message, and any other
                    // status gives offline_message.
                    final ConnectionStatus status = getAvatarLoader().getConnectionStatus();
                    if (status == ConnectionStatus.NO_INTERNET) {
                        messageId = ResourceIds2.no_internet_message;
                    } else if (status == ConnectionStatus.CONNECTING) {
                        messageId = ResourceIds2.connecting_message;
                    } else {
                        messageId = ResourceIds2.offline_message;
                    }
                }
                break;

            case ITEM_NOT_FOUND:
                messageId = ResourceIds2.unexpected_error_message;
                break;

            case TIMEOUT_ERROR:
                messageId = ResourceIds2.timeout_error_message;
                break;

            case NOT_AUTHORIZED_OPERATION:
                messageId = ResourceIds2.not_authorized_message;
                break;

            case WEBRTC_ERROR:
                messageId = ResourceIds2.webrtc_error_message;
                break;

            case NO_STORAGE_SPACE:
                messageId = ResourceIds2.no_storage_space_message;
                break;

            case FILE_NOT_FOUND:
                messageId = ResourceIds2.file_not_found_message;
                break;

            case FILE_NOT_SUPPORTED:
                messageId = ResourceIds2.file_not_supported_message;
                break;

            case DATABASE_ERROR:
                messageId = ResourceIds2.database_error_message;
                break;

            default:
                messageId = ResourceIds2.unexpected_error_message;
                break;
        }

        return getString(messageId);
    }

    /**
     * A null message is derived from errorCode, and a null onClick finishes the activity. The
     * activity must be an ActivityHost or the cast throws ClassCastException.
     */
    public void showErrorDialog(Activity activity, org.evroren.evroren.BaseService.CopyResult errorCode, String message, Runnable onClick) {

        if (message == null) {
            message = getErrorMessage(errorCode);
        }
        if (onClick == null) {
            onClick = () -> activity.finish();
        }

        ((ActivityHost) activity).showError(message, onClick);
    }

    @Override
    public InCallInfo getInCallInfo() {

        // Volatile, so the value set by setInCallInfo on one thread is seen on others without a
        // lock.
        return inCallInfo;
    }

    @Override
    public void setInCallInfo(InCallInfo inCallInfo) {

        this.inCallInfo = inCallInfo;
    }

    @Override
    public CallStatus getActiveCall() {

        // Delegates to the call service's static current call and keeps no copy here.
        return CallService.getCurrentCall();
    }

    @Override
    public boolean shouldShowCoachMark(CoachMarkConfig.Kind kind) {

        // Each coach mark kind has its own boolean entry. Once hideCoachMark stores false, it
        // stays hidden until reset clears all preferences.
        return org.evroren.twinme.ui.AppPreferences.coachMark(kind).get();
    }

    @Override
    public void hideCoachMark(CoachMarkConfig.Kind kind) {

        org.evroren.twinme.ui.AppPreferences.coachMark(kind).set(false).save();
    }

    @Override
    public SoundSettings getSoundSettings() {

        // The stored int is turned into a SoundSettings value by fromValue.
        return SoundSettings.fromValue(org.evroren.twinme.ui.AppPreferences.soundSettings.get());
    }

    @Override
    public boolean isAnimationEnabled() {

        return org.evroren.twinme.ui.AppPreferences.animationEnabled.get();
    }

    public AppState.StartupState getState() {

        return state;
    }

    @Override
    public void markReady() {

        state = AppState.StartupState.READY;

    }

    @Override
    public String getAppLabel() {

        return getString(ResourceIds2.app_label);
    }

    @Override
    public String getAppDescription() {

        return getString(ResourceIds2.app_description);
    }

    @Override
    public NotificationCenter createNotificationCenter(AvatarLoader applicationAvatar) {

        // Each call builds a new adapter and replaces the one kept for resetPreferences.
        notificationCenter = new FullscreenMediaAdapter(this, this, applicationAvatar);
        return notificationCenter;
    }

    @Override
    public boolean shouldShowRating() {
        // Without the onboardingPending entry set, no rating prompt is shown and no dates are
        // written.
        if (!isOnboardingPending()) {
            return false;
        }

        // All times here are in seconds since the epoch.
        long now = new Date().getTime() / 1000L;
        long firstLaunch = org.evroren.twinme.ui.AppPreferences.firstLaunchDate.getValue();
        final AppPreferences.LongConfig daysSinceRating = org.evroren.twinme.ui.AppPreferences.firstRatingDate;
        long lastRating = daysSinceRating.getValue();

        // With a first launch recorded and no rating prompt yet, the first prompt waits 14 days: a
        // first launch 10 days ago gives false.
        if (firstLaunch > 0 && lastRating == 0) {
            long twoWeeks = 14 * 24 * 3600L;
            if (now - firstLaunch < twoWeeks) {
                return false;
            }
        }

        // The first prompt records now both as the first rating date and as the last time shown.
        if (lastRating == 0) {
            daysSinceRating.setValue(now);
            org.evroren.twinme.ui.AppPreferences.lastReviewDate.setValue(now).apply();
            return true;
        }

        final AppPreferences.LongConfig lastReview = org.evroren.twinme.ui.AppPreferences.lastReviewDate;
        long lastShown = lastReview.getValue();
        long afterRatingToReviewTime = now - lastRating;
        long afterShowingReviewTime = now - lastShown;
        long oneWeek = 7*24*3600;
        long fifteenDays = 15*24*3600;
        // True within 7 days of the first prompt if more than 3 days passed since the last
        // showing, or at any time once 15 days passed. Example: first prompt on day 20, shown
        // again on day 24 (4 days after, 4 > 3), refused on day 26 (2 days since shown), shown on
        // day 40 (16 > 15).
        boolean result = (afterRatingToReviewTime < oneWeek && afterShowingReviewTime > 3*24*3600) || (afterShowingReviewTime > fifteenDays);

        if (result) {
            lastReview.setValue(now).apply();
        }
        return result;
    }

    @Override
    public boolean shouldShowBanner() {
        long now = new Date().getTime() / 1000L;
        AppPreferences.LongConfig lastSeen = org.evroren.twinme.ui.AppPreferences.lastBannerDate;
        // True at most once per 24 hours. A never-set date of 0 makes the difference huge, so the
        // first call returns true. Each true result stores now.
        boolean result = (now - lastSeen.getValue() > 3600L * 24);
        if (result) {
            lastSeen.setValue(now).apply();
        }
        return result;
    }

    @Override
    public boolean shouldShowReview(long access) {
        // Values of 300 or less return false and leave the counter and the date untouched.
        if (access > 300) {
            AppPreferences.IntegerConfig reviewCount = org.evroren.twinme.ui.AppPreferences.reviewCount;
            int count = reviewCount.get() + 1;
            boolean result;

            long now = new Date().getTime() / 1000L;
            AppPreferences.LongConfig lastReview = org.evroren.twinme.ui.AppPreferences.lastReviewRequestDate;
            // True if no request was ever stored, more than 10 days passed since the last one, or
            // this is the tenth counted call. Example: last request 2 days ago and stored count 8
            // gives count 9 and false; the next call reaches 10 and gives true.
            result = lastReview.get() == 0 || now - lastReview.get() > 3600L * 24 * 10 || count >= 10;
            if (result) {
                lastReview.set(now).save();
                count = 0;
            }
            // The counter is saved on every counted call; a true result stores 0 and the request
            // time.
            reviewCount.set(count).save();

            return result;
        }
        return false;
    }

    @Override
    public void recordFirstLaunch() {

        final AppPreferences.LongConfig firstLaunch = org.evroren.twinme.ui.AppPreferences.firstLaunchDate;
        // Writes only when no date is stored, so the first launch time stays until reset clears
        // it.
        if (firstLaunch.getValue() == 0) {
            long now = new Date().getTime() / 1000L;
            firstLaunch.setValue(now).apply();
        }
    }

    @Override
    public boolean showUpgradeScreen() {
        long now = new Date().getTime() / 1000L;
        long firstLaunch = org.evroren.twinme.ui.AppPreferences.firstLaunchDate.getValue();

        // No upgrade screen during the first 20 days after the first launch. With no first launch
        // recorded, the wait is skipped.
        if (firstLaunch > 0) {
            long twentyDays = 20 * 24 * 3600L;
            if (now - firstLaunch < twentyDays) {
                return false;
            }
        }

        VersionStore current = getCurrentAccount();
        // getCurrentAccount creates and caches the store if needed, so this call may load version
        // information.
        return current != null && current.isOlderThanCurrent();
    }

    @Override
    public boolean hasNewVersion() {
        VersionStore current = getCurrentAccount();
        return current != null && current.needsUpdate();
    }

    @Override
    public boolean showWelcomeScreen() {

        // The welcome screen belongs to the first launch only. Recording that launch also starts
        // the rating and upgrade delays.
        final boolean firstLaunch = org.evroren.twinme.ui.AppPreferences.firstLaunchDate.getValue() == 0;
        // Reading before recording is what makes this true exactly once: the call itself sets the
        // date that turns later calls false.
        recordFirstLaunch();
        return firstLaunch;
    }

    @Override
    public void skipUpgrade() {

        // Both ways out of the upgrade screen end in markUpgradeSeen.
        markUpgradeSeen();
    }

    @Override
    public void onPremiumServicesDone() {

        markUpgradeSeen();
    }

    private void markUpgradeSeen() {

        // Stores the running version as the last one seen, so isOlderThanCurrent turns false and
        // the upgrade screen waits for the next version. Nothing is unlocked.
        VersionStore current = getCurrentAccount();
        if (current != null) {
            current.isUpgradeRequired(false);
        }
    }

    @Override
    public void reset() {

        // After the account is deleted every preference returns to its default, so the next start
        // goes through the first launch again.
        org.evroren.twinme.ui.AppPreferences.clear();
        // Back to STARTING, matching restart, so the start sequence runs again.
        state = AppState.StartupState.STARTING;
    }

    @Override
    public AppState getAppSettings() {

        // The application is its own AppState.
        return this;
    }

    @Override
    public String getDefaultName() {

        return getString(R.string.profile_activity_default_profile_name);
    }

    @Override
    public int getThemeChoice() {

        return org.evroren.twinme.ui.AppPreferences.themeChoice.get();
    }

    @Override
    public void setTheme(AppState.ThemeChoice choice) {

        org.evroren.twinme.ui.AppPreferences.themeChoice.set(choice.ordinal()).save();
    }

    @Override
    public int getHapticFeedbackMode() {

        // The theme choice of the personalization screen: system, on or off.
        return getThemeChoice();
    }

    @Override
    public int getSelectedTab() {

        return org.evroren.twinme.ui.AppPreferences.selectedTab.get();
    }

    @Override
    public void setSelectedTab(AppState.Tab tab) {

        org.evroren.twinme.ui.AppPreferences.selectedTab.set(tab.ordinal()).save();
    }

    @Override
    public int getMediaQuality() {

        return org.evroren.twinme.ui.AppPreferences.mediaQuality.get();
    }

    @Override
    public AppState.CallMode getCallDisplayMode() {

        // A stored value outside the enum reads as STANDARD.
        final int mode = org.evroren.twinme.ui.AppPreferences.displayCallsMode.get();
        final AppState.CallMode[] modes = AppState.CallMode.values();
        // Example: with three modes, a stored 2 gives the third mode and a stored 5 or -1 gives
        // STANDARD.
        return mode >= 0 && mode < modes.length ? modes[mode] : AppState.CallMode.STANDARD;
    }

    @Override
    public boolean isAllowCopyFile() {

        return org.evroren.twinme.ui.AppPreferences.allowCopyFile.get();
    }
}
