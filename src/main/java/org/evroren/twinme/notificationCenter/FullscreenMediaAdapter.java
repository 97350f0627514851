/*
 * Builds and posts notifications. Each call notification goes through showCall, which puts the
 * given service in the foreground under one fixed id, so every update replaces the same
 * notification. Missed calls and message notifications take fresh ids from a counter so that they
 * pile up instead. Call notifications use the call channel, created before each post, while
 * message notifications use the channel named by the notification settings string that
 * onPreferencesReset also uses. The vibration answers read app preferences.
 */
package org.evroren.twinme.notificationCenter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import core.AvatarLoader;
import core.NotificationCenter;

import account.NotificationSettings;

import app.model.Contact;
import app.resources.ResourceIds2;
import app.twinme.core.models.CallConnection;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.CallTerminateReason;
import org.evroren.evroren.DescriptorTypes;
import org.evroren.evroren.PeerConnectionService;
import org.evroren.evroren.ServiceContext;
import org.evroren.twinme.calls.CallStatus;
import org.evroren.twinme.services.CallService;
import org.evroren.twinme.ui.AppPreferences;
import org.evroren.twinme.ui.AppState;
import org.evroren.twinme.ui.callActivity.CallActivity;
import org.evroren.twinme.ui.mainActivity.MainActivity;

/**
 * The app's notification center: it keeps the notification channel in line with the sound and
 * vibration preferences.
 */
public class FullscreenMediaAdapter implements NotificationCenter {
    /**
     * One channel serves the foreground call notification and missed calls alike.
     */
    private static final String CALL_CHANNEL_ID = "calls";
    /**
     * The foreground call notification always uses this id, and the counter below starts from it.
     */
    private static final int CALL_NOTIFICATION_ID = 1;

    @NonNull
    private final Context context;
    @NonNull
    private final AppState appState;
    @NonNull
    private final AvatarLoader twinmeContext;
    /**
     * incrementAndGet first returns 2, so missed-call and message notifications never take the
     * call's id 1 and each gets a new one.
     */
    private final AtomicInteger notificationIds = new AtomicInteger(CALL_NOTIFICATION_ID);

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

        // The settings are named with the same resource string that show uses as its channel id,
        // and take the current sound and vibration flags from the app state.
        final NotificationSettings settings = new NotificationSettings(context.getString(ResourceIds2.notification_settings_name));
        settings.setSoundEnabled(appState.isSoundEnabled());
        settings.setVibrationEnabled(appState.isVibrationEnabled());
        twinmeContext.setNotificationSettings(settings, context.getString(ResourceIds2.notification_settings_title));
    }

    @Override
    public int createIncomingCallNotification(@NonNull Service service, @NonNull CallConnection callInfo, boolean video, boolean videoBell) {

        // Passing an incoming status gives the notification its full-screen intent and the accept
        // and decline actions.
        return showCall(service, callInfo.getId(), callInfo.getName(), context.getString(video ? R.string.application_incoming_video_call : R.string.application_incoming_call),
                video ? CallStatus.INCOMING_VIDEO_CALL : CallStatus.INCOMING_CALL);
    }

    @Override
    public int createIncomingCallNotification(@NonNull Service service, @NonNull Contact contact, boolean video, boolean videoBell) {

        // Same path as for a connection, keyed by the contact's id and name.
        return showCall(service, contact.getId(), contact.getName(), context.getString(video ? R.string.application_incoming_video_call : R.string.application_incoming_call),
                video ? CallStatus.INCOMING_VIDEO_CALL : CallStatus.INCOMING_CALL);
    }

    @Override
    public int createOutgoingCallNotification(@NonNull Service service, @NonNull CallConnection callInfo, boolean video, boolean videoBell) {

        // No call mode is passed, so an outgoing call gets a tap-to-open intent but no full-screen
        // intent or actions.
        return showCall(service, callInfo.getId(), callInfo.getName(), context.getString(R.string.application_outgoing_call), null);
    }

    /**
     * The text follows the state: ringing, in the call (audio or video) or ended.
     */
    @Override
    public int updateCallNotification(@NonNull Service service, @NonNull CallStatus callStatus, @NonNull CallConnection callInfo, boolean audio,
                                      boolean video, boolean videoBell) {

        final int text;
        // Terminated is tested first and incoming before connected; anything else, such as
        // outgoing, accepted outgoing or FALLBACK, falls to the outgoing text. For example,
        // PEER_ON_HOLD with video set shows the video text.
        if (CallStatus.isTerminated(callStatus)) {
            text = R.string.call_result_default;
        } else if (CallStatus.isIncoming(callStatus)) {
            text = video ? R.string.application_incoming_video_call : R.string.application_incoming_call;
        } else if (CallStatus.isConnected(callStatus)) {
            text = video ? R.string.application_video : R.string.application_audio;
        } else {
            text = R.string.application_outgoing_call;
        }
        // Only a still-ringing incoming status keeps the actions, and the video flag picks the
        // mode: INCOMING_CALL with video set gives INCOMING_VIDEO_CALL, while
        // ACCEPTED_INCOMING_CALL passes null and drops the actions.
        return showCall(service, callInfo.getId(), callInfo.getName(), context.getString(text),
                callStatus == CallStatus.INCOMING_CALL || callStatus == CallStatus.INCOMING_VIDEO_CALL ? (video ? CallStatus.INCOMING_VIDEO_CALL : CallStatus.INCOMING_CALL) : null);
    }

    @Override
    public int createStartNotification(@NonNull Service service, @Nullable PeerConnectionService.NotificationType type) {

        // A null type counts as audio.
        final boolean video = type == PeerConnectionService.NotificationType.VIDEO_CALL || type == PeerConnectionService.NotificationType.VIDEO_BELL;
        // No contact id, so the notification has no tap intent or actions.
        return showCall(service, null, null, context.getString(video ? R.string.application_incoming_video_call : R.string.application_incoming_call), null);
    }

    @Override
    public void missedCallNotification(@NonNull CallConnection callInfo, boolean video) {

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a notification manager nothing is posted.
        if (notificationManager == null) {
            return;
        }
        // The channel is created before every post; creating it again with the same id is allowed
        // by Android.
        createCallChannel(notificationManager);
        final Notification notification = new NotificationCompat.Builder(context, CALL_CHANNEL_ID)
                .setSmallIcon(video ? R.drawable.notification_missed_video_call_icon : R.drawable.notification_missed_audio_call_icon)
                .setContentTitle(callInfo.getName())
                .setContentText(context.getString(video ? R.string.notification_missed_video_call : R.string.notification_missed_audio_call))
                .setAutoCancel(true)
                .build();
        // A new id each time, so earlier missed calls stay visible.
        notificationManager.notify(notificationIds.incrementAndGet(), notification);
    }

    @Override
    public void cancelNotification(int notificationId) {

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
        }
    }

    /**
     * Shown under the name of the contact it is about, on the channel that the sound and vibration
     * preferences set; a tap opens the main screen, where the notifications list is.
     */
    @Override
    public void show(@NonNull ServiceContext notification) {

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // getText needs a type, so a notification without one is not shown.
        if (notificationManager == null || notification.getType() == null) {
            return;
        }
        final Notification shown = new NotificationCompat.Builder(context, context.getString(ResourceIds2.notification_settings_name))
                .setSmallIcon(R.drawable.notification_text_message_icon)
                .setContentTitle(notification.getSubject() == null ? null : notification.getSubject().getName())
                .setContentText(context.getString(getText(notification.getType())))
                .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .build();
        notificationManager.notify(notificationIds.incrementAndGet(), shown);
    }

    /**
     * The ringtone settings' vibration (audio calls).
     */
    @Override
    public boolean isAudioCallVibrate() {

        return AppPreferences.ringtoneVibrationEnabled.get();
    }

    /**
     * The call settings' vibration (video calls).
     */
    @Override
    public boolean isVideoCallVibrate() {

        return AppPreferences.callVibrationEnabled.get();
    }

    private void createCallChannel(@NonNull NotificationManager notificationManager) {

        // High importance is what lets the call notification pop up over other apps.
        notificationManager.createNotificationChannel(new NotificationChannel(CALL_CHANNEL_ID, context.getString(R.string.application_audio),
                NotificationManager.IMPORTANCE_HIGH));
    }

    /**
     * The call notification keeps the service in the foreground; one id serves the whole call. A
     * tap opens the call screen of the contact contactId; a ringing call (incoming, the screen's
     * call mode) shows that screen at once and can be answered or declined from the notification.
     */
    private int showCall(@NonNull Service service, @Nullable UUID contactId, @Nullable String name, @NonNull String text, @Nullable CallStatus incoming) {

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Without a manager the channel is not created, but startForeground below still runs.
            createCallChannel(notificationManager);
        }
        // Ongoing, so the user cannot swipe it away while the call lasts.
        final NotificationCompat.Builder notification = new NotificationCompat.Builder(context, CALL_CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_missed_audio_call_icon)
                .setContentTitle(name)
                .setContentText(text)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true);
        // Without a contact id there is no screen to open, so no intent or actions are attached.
        if (contactId != null) {
            final Intent screen = new Intent(context, CallActivity.class);
            screen.putExtra("org.evroren.device.android.twinme.ContactId", contactId.toString());
            // CallMode carries the incoming status, or null once the call is no longer ringing.
            screen.putExtra("org.evroren.device.android.twinme.CallMode", incoming);
            // With request code 0 the same PendingIntent is reused from call to call;
            // FLAG_UPDATE_CURRENT replaces its extras so that a tap opens the current contact and
            // mode.
            final PendingIntent screenIntent = PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            notification.setContentIntent(screenIntent);
            if (incoming != null) {
                // The decline intent carries the DECLINE reason; accept and decline use request
                // codes 1 and 2 so that the two service intents stay distinct.
                final Intent decline = new Intent(context, CallService.class).setAction("terminateCall")
                        .putExtra("terminateReason", CallTerminateReason.DECLINE);
                // A full-screen intent with high importance shows the call screen at once while
                // the call rings.
                notification.setFullScreenIntent(screenIntent, true)
                        .addAction(0, context.getString(R.string.call_notification_accept), PendingIntent.getService(context, 1,
                                new Intent(context, CallService.class).setAction("acceptCall"), PendingIntent.FLAG_IMMUTABLE))
                        .addAction(0, context.getString(R.string.call_notification_decline), PendingIntent.getService(context, 2,
                                decline, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }
        // The same id on every call keeps a single foreground notification and replaces its
        // content.
        service.startForeground(CALL_NOTIFICATION_ID, notification.build());
        return CALL_NOTIFICATION_ID;
    }

    /**
     * The kinds of notification that a peer's message makes.
     */
    private static int getText(@NonNull DescriptorTypes.DescriptorType type) {

        // Any type not listed, a text message included, falls to the text message wording.
        switch (type) {
            case NEW_IMAGE_MESSAGE:
                return R.string.notification_new_image_message;

            case NEW_AUDIO_MESSAGE:
                return R.string.notification_new_audio_message;

            case NEW_VIDEO_MESSAGE:
                return R.string.notification_new_video_message;

            case NEW_FILE_MESSAGE:
                return R.string.notification_new_file_message;

            case NEW_CONTACT_INVITATION:
                return R.string.notification_new_contact_invitation;

            case NEW_GROUP_INVITATION:
                return R.string.notification_new_group_invitation;

            default:
                return R.string.notification_new_text_message;
        }
    }
}
