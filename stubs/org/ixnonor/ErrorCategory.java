// Stand-in for the native network layer org.ixnonor (not served): the error categories that a
// failed connection reports, and their codes.
package org.ixnonor;

import androidx.annotation.NonNull;

/**
 * Why a connection failed or closed; the code is the ordinal.
 */
public enum ErrorCategory {
    ERR_NONE,
    ERR_CONNECT_REFUSED,
    ERR_HOST_UNREACHABLE,
    ERR_TIMEOUT,
    ERR_IO;

    @NonNull
    public static ErrorCategory toErrorCategory(int code) {

        ErrorCategory[] values = values();
        return code >= 0 && code < values.length ? values[code] : ERR_IO;
    }
}
