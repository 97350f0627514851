package org.evroren.evroren;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Common part of the library's services: the result codes, the service configuration and the
 * observers that a service notifies.
 */
public interface BaseService {

    /**
     * Result of a service operation. FatalErrorActivity shows the ordinal and calls valueOf, so the
     * order is fixed: SUCCESS comes first and new constants go at the end.
     */
    enum CopyResult {
        SUCCESS,
        QUEUED,
        BAD_REQUEST,
        ITEM_NOT_FOUND,
        NO_PERMISSION,
        EXPIRED,
        TIMEOUT_ERROR,
        EVROREN_OFFLINE,
        SERVICE_UNAVAILABLE,
        SERVER_ERROR,
        LIBRARY_ERROR,
        LIBRARY_TOO_OLD,
        WRONG_LIBRARY_CONFIGURATION,
        FEATURE_NOT_IMPLEMENTED,
        FEATURE_NOT_SUPPORTED_BY_PEER,
        NOT_AUTHORIZED_OPERATION,
        WEBRTC_ERROR,
        NO_STORAGE_SPACE,
        FILE_NOT_FOUND,
        FILE_NOT_SUPPORTED,
        DATABASE_ERROR,
        DATABASE_CORRUPTION,
        ACCOUNT_DELETED,
        NO_PRIVATE_KEY,
        INVALID_PRIVATE_KEY,
        NO_PUBLIC_KEY,
        INVALID_PUBLIC_KEY,
        NO_SECRET_KEY,
        ENCRYPT_ERROR,
        DECRYPT_ERROR,
        BAD_SIGNATURE,
        BAD_ENCRYPTION_FORMAT
    }

    /**
     * Identifies a service with its version; serviceOn tells whether the service runs.
     */
    class BaseServiceConfiguration {

        @NonNull
        public final ServiceId id;
        @NonNull
        public final String version;
        public final boolean serviceOn;

        public BaseServiceConfiguration(@NonNull ServiceId id, @NonNull String version, boolean serviceOn) {

            this.id = id;
            this.version = version;
            this.serviceOn = serviceOn;
        }
    }

    /**
     * Observer of a service. An operation that fails reports its request id and result here.
     */
    interface BaseServiceListener {

        void onError(long requestId, @NonNull CopyResult errorCode, @Nullable String errorParameter);
    }

    /**
     * Observer that ignores every notification: observers extend it and override what they need.
     */
    abstract class BaseServiceImpl implements BaseServiceListener {

        @Override
        public void onError(long requestId, @NonNull CopyResult errorCode, @Nullable String errorParameter) {
        }
    }

    /**
     * One named attribute of a twincode or an object.
     */
    class AttributeNameValue {

        @NonNull
        public final String name;
        @NonNull
        public final Object value;

        public AttributeNameValue(@NonNull String name, @NonNull Object value) {

            this.name = name;
            this.value = value;
        }
    }

    void addServiceObserver(@NonNull BaseServiceListener serviceObserver);

    void removeServiceObserver(@NonNull BaseServiceListener serviceObserver);
}
