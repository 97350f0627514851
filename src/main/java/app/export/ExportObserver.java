/*
 * Callback that receives each export state change, with statistics when they are available.
 */
package app.export;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import export.ExportStatistics;

public interface ExportObserver {

    void onExportStateChanged(@NonNull ExportState exportState, @Nullable ExportStatistics exportStatus);
}
