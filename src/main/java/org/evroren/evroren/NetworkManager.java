package org.evroren.evroren;

import androidx.annotation.NonNull;

/**
 * Watches the network and tells its observers how the service state changes.
 */
public interface NetworkManager extends BaseService {

    /**
     * Observer of the network state: the status, the pause and the end of the initialization.
     */
    abstract class StateListener extends BaseService.BaseServiceImpl {

        public void onStatus(@NonNull CopyResult status) {
        }

        public void onPaused() {
        }

        public void onInitialized() {
        }
    }
}
