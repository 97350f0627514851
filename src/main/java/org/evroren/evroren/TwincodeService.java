package org.evroren.evroren;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.UUID;

import twincode.TwincodeOutbound;

/**
 * Twincodes published on the server: look-up, update, invitation codes and deletion. Each
 * operation answers through its callback; without a connection the result is EVROREN_OFFLINE.
 */
public interface TwincodeService extends BaseService {

    /**
     * An invitation code issued by the server for a twincode: the code, its validity in hours and
     * the date (ms) at which it expires.
     */
    class InvitationCode {

        @NonNull
        private final String code;
        private final int validity;
        private final long expirationDate;

        public InvitationCode(@NonNull String code, int validity, long expirationDate) {

            this.code = code;
            this.validity = validity;
            this.expirationDate = expirationDate;
        }

        @NonNull
        public String getCode() {

            return code;
        }

        public int getValidity() {

            return validity;
        }

        public long getExpirationDate() {

            return expirationDate;
        }
    }

    /**
     * The twincode, from the local copy when it is not older than maxAge ms.
     */
    void getTwincode(@NonNull UUID twincodeId, long maxAge, @NonNull ResultCallback<TwincodeOutbound> callback);

    /**
     * Sets the attributes and removes the attributes named in deleteAttributeNames.
     */
    void updateTwincode(@NonNull TwincodeOutbound twincode, @NonNull List<AttributeNameValue> attributes,
                        @Nullable List<String> deleteAttributeNames, @NonNull ResultCallback<TwincodeOutbound> callback);

    /**
     * Asks the server for a code, valid for validity hours, that resolves to the twincode.
     */
    void createInvitationCode(@NonNull TwincodeOutbound twincode, int validity, @NonNull ResultCallback<InvitationCode> callback);

    /**
     * Resolves a code to its twincode; the value holds the twincode and the code.
     */
    void getInvitationCode(@NonNull String code, @NonNull ResultCallback<Pair<TwincodeOutbound, String>> callback);

    void deleteTwincode(@NonNull TwincodeOutbound twincode);
}
