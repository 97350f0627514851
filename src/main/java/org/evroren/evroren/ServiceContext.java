package org.evroren.evroren;

import androidx.annotation.Nullable;

import java.util.UUID;

import app.model.Contact;
import twincode.TwincodeOutbound;

/**
 * A notification of the app: its subject (identifier and state), its type (callback), the
 * descriptor it tells of (listener), the peer who annotated it (settings) and whether it was read
 * (enabled).
 * Identifier, listener, callback, state and settings may be null; callers must check them before
 * use.
 */
public interface ServiceContext extends RepositoryService.RepositoryObject {

    @Nullable
    UUID getIdentifier();

    int getVersion();

    long getTimestamp();

    @Nullable
    DescriptorService.DescriptorRef getListener();

    @Nullable
    DescriptorTypes.DescriptorType getCallback();

    int getPriority();

    @Nullable
    Contact getState();

    @Nullable
    TwincodeOutbound getSettings();

    boolean isEnabled();
}
