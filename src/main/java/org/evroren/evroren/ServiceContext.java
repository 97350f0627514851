package org.evroren.evroren;

import androidx.annotation.Nullable;

import java.util.UUID;

import core.Contact;
import core.CoreService;

/**
 * Identifier, listener, callback, state and settings may be null; callers must check them before
 * use.
 */
public interface ServiceContext extends CoreService {

    @Nullable
    UUID getIdentifier();

    int getVersion();

    long getTimestamp();

    @Nullable
    Listeners.ServiceListener getListener();

    @Nullable
    Callbacks.ServiceCallback getCallback();

    int getPriority();

    @Nullable
    ServiceState getState();

    @Nullable
    Contact getSettings();

    boolean isEnabled();
}
