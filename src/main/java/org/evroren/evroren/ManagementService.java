/*
 * Declares the management service contract. A configuration registers it under the management
 * service id with a fixed version and the serializable flag. A listener receives tick timestamps,
 * and an abstract base joins the service implementation with that listener. The service itself
 * covers device identity, registration, profile updates, connection state and sending attributes.
 */
package org.evroren.evroren;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

public interface ManagementService extends BaseService {

    class ManagementServiceConfiguration extends BaseServiceConfiguration {

        @NonNull
        public static final String VERSION = "2.2.1";
        public static final boolean SERIALIZABLE = true;

        public ManagementServiceConfiguration() {

            super(ServiceId.MANAGEMENT_SERVICE_ID, VERSION, SERIALIZABLE);
        }
    }

    interface ManagementServiceListener extends BaseServiceListener {

        void onTick(long timestamp);
    }

    abstract class ManagementServiceBase extends BaseService.BaseServiceImpl implements ManagementServiceListener {
    }

    @NonNull
    String getDeviceId();

    /**
     * The outcome comes back as a Boolean through the callback, not as a return value; os is
     * required, while name, description and version may be null.
     */
    void registerDevice(@Nullable String name, @Nullable String description, @NonNull String os, @Nullable String version, @NonNull ResultCallback<Boolean> iq);

    void updateProfile(@Nullable String name, @Nullable String description);

    boolean isConnected();

    void sendAttributes(@NonNull String documentType, @NonNull Map attributes, boolean high);
}
