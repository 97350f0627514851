package core;

/**
 * Shows the app's notifications; the application creates it for the context.
 */
public interface NotificationCenter {

    void onPreferencesReset();
}
