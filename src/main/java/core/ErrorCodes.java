package core;

import androidx.annotation.NonNull;

import org.evroren.evroren.BaseService.CopyResult;

import audio.VoiceRecorder;

/**
 * The library's error codes as numbers: a code is the ordinal of its result, as the server sends it.
 */
public final class ErrorCodes {

    private ErrorCodes() {
    }

    /**
     * The result of code; a code the library does not know is a LIBRARY_ERROR.
     */
    @NonNull
    public static CopyResult fromCode(int code) {

        CopyResult[] results = CopyResult.values();
        return code >= 0 && code < results.length ? results[code] : CopyResult.LIBRARY_ERROR;
    }

    /**
     * The library's result for what failed with a voice message: recording fails mostly for the
     * want of the microphone's permission, playing for the want of the file.
     */
    @NonNull
    public static CopyResult toErrorCode(@NonNull VoiceRecorder.ErrorCode code) {

        return code == VoiceRecorder.ErrorCode.RECORD_FAILED ? CopyResult.NO_PERMISSION : CopyResult.FILE_NOT_FOUND;
    }
}
