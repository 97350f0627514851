package app.export;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface ExportObserver {

    /**
     * Receives each export state change; exportStatus may be null.
     */
    void onExportStateChanged(@NonNull ExportState exportState, @Nullable ExportStatus exportStatus);
}
