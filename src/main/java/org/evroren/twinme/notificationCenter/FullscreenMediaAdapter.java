package org.evroren.twinme.notificationCenter;

import android.content.Context;

import androidx.annotation.NonNull;

import core.AvatarLoader;
import core.NotificationCenter;

import account.NotificationSettings;

import app.resources.ResourceIds2;

import org.evroren.twinme.ui.AppState;

/**
 * The app's notification center: it keeps the notification channel in line with the sound and
 * vibration preferences.
 */
public class FullscreenMediaAdapter implements NotificationCenter {

    @NonNull
    private final Context context;
    @NonNull
    private final AppState appState;
    @NonNull
    private final AvatarLoader twinmeContext;

    public FullscreenMediaAdapter(@NonNull Context context, @NonNull AppState appState, @NonNull AvatarLoader twinmeContext) {

        this.context = context;
        this.appState = appState;
        this.twinmeContext = twinmeContext;
    }

    /**
     * The preferences went back to their defaults: the channel takes their sound and vibration.
     */
    @Override
    public void onPreferencesReset() {

        final NotificationSettings settings = new NotificationSettings(context.getString(ResourceIds2.notification_settings_name));
        settings.setSoundEnabled(appState.isSoundEnabled());
        settings.setVibrationEnabled(appState.isVibrationEnabled());
        twinmeContext.setNotificationSettings(settings, context.getString(ResourceIds2.notification_settings_title));
    }
}
