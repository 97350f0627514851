package org.evroren.evroren;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Receives the outcome of an asynchronous service operation; value is null unless the result is
 * SUCCESS.
 */
public interface ResultCallback<T> {

    void onResult(@NonNull BaseService.CopyResult result, @Nullable T value);
}
