package core;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;

import org.evroren.evroren.ProxyConfig;

import tools.ToolConfig;

/**
 * The application base: it loads the tool configuration, creates the app context (core.ServiceImpl
 * and with it the library's EvrorenImpl) and hands it the notification center of the subclass.
 */
public abstract class BaseApplication extends Application {

    private static final String LOG_TAG = "BaseApplication";
    private static final String LIBRARY_NAME = "evroren";

    @Nullable
    private ToolConfig toolConfig;
    @Nullable
    private ServiceImpl serviceImpl;

    /**
     * Returns the app context of the application that context belongs to, or null when it is not
     * this application or it has not started.
     */
    @Nullable
    public static AvatarLoader getTwinmeContext(@Nullable Context context) {

        if (context == null) {
            return null;
        }
        final Context applicationContext = context.getApplicationContext();
        if (applicationContext instanceof BaseApplication) {
            return ((BaseApplication) applicationContext).getTwinmeContext();
        }
        return null;
    }

    /**
     * Loads the tool configuration before super.onCreate; a null or unreadable stream keeps the
     * defaults.
     */
    public void loadConfiguration(@NonNull ToolConfig toolConfig, @Nullable InputStream inputStream) {

        try {
            toolConfig.load(inputStream);
        } catch (IOException exception) {
            // The defaults stay.
        }
        this.toolConfig = toolConfig;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        createContext();
    }

    /**
     * Creates the notification center that the app context shows notifications through.
     */
    public abstract NotificationCenter createNotificationCenter(AvatarLoader applicationAvatar);

    /**
     * The app context, or null when it could not be created.
     */
    @Nullable
    public AvatarLoader getAvatarLoader() {

        return serviceImpl;
    }

    @Nullable
    public AvatarLoader getTwinmeContext() {

        return serviceImpl;
    }

    /**
     * Stops the app context and creates it again, as after a restore.
     */
    public void restart() {

        if (serviceImpl != null) {
            serviceImpl.stop();
            serviceImpl = null;
        }
        createContext();
    }

    //
    // Private Methods
    //

    private void createContext() {

        if (toolConfig == null) {
            loadConfiguration(new ToolConfig(), null);
        }
        // A context that cannot be created (bad configuration, unreadable database) stays null:
        // the start-up then reports a fatal error.
        try {
            final ProxyConfig config = toolConfig.getProxyConfig();
            serviceImpl = new ServiceImpl(this, config, LIBRARY_NAME);
        } catch (RuntimeException exception) {
            Log.e(LOG_TAG, "cannot create the app context", exception);
            serviceImpl = null;
            return;
        }
        serviceImpl.setNotificationCenter(createNotificationCenter(serviceImpl));
    }
}
