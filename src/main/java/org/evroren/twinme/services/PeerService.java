package org.evroren.twinme.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import core.AvatarLoader;
import core.BaseApplication;

/**
 * Keeps the link to the server while no screen is shown: started when the app is not connected,
 * it connects the app context; stopped once the link is back or the app leaves.
 */
public class PeerService extends Service {

    private static final String EXTRA_PRIORITY = "org.evroren.device.android.twinme.PeerPriority";
    private static final String EXTRA_START_TIME = "org.evroren.device.android.twinme.PeerStartTime";

    public static void start(@NonNull Context context, int priority, long startTime) {

        final Intent intent = new Intent(context, PeerService.class);
        intent.putExtra(EXTRA_PRIORITY, priority);
        intent.putExtra(EXTRA_START_TIME, startTime);
        context.startService(intent);
    }

    public static void stop(@NonNull Context context) {

        context.stopService(new Intent(context, PeerService.class));
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {

        final AvatarLoader twinmeContext = BaseApplication.getTwinmeContext(this);
        if (twinmeContext == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!twinmeContext.isConnected()) {
            twinmeContext.connect();
        }
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }
}
