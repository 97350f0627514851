/*
 * Error kinds whose numeric code is 300 plus their position and whose isError answer comes from
 * CallState.
 */
package rtc.media;

import org.evroren.evroren.ErrorCode;

import call.CallState;

public enum PeerConnectionError implements ErrorCode {
    CREATE_DATA_CHANNEL,
    CREATE_AUDIO_SOURCE,
    CREATE_AUDIO_TRACK,
    OFFER_FAILURE,
    SET_LOCAL_FAILURE,
    SET_REMOTE_FAILURE,
    ENCRYPT_ERROR,
    DECRYPT_ERROR_1,
    DECRYPT_ERROR_2,
    NOT_TERMINATED;

    @Override
    public boolean isError() {
        return CallState.isError(this);
    }

    @Override
    public int getCode() {
        // Codes run from 300 to 309 in declaration order, so inserting or reordering constants
        // changes them.
        return 300 + ordinal();
    }
}
