package core;

import androidx.annotation.NonNull;

import org.evroren.evroren.BaseService.CopyResult;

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
}
