package app.export;

/**
 * ExportExecutor moves through SCANNING, WAIT, EXPORTING and DONE, and sets ERROR on finish.
 */
public enum ExportState {

    EXPORT_READY,

    /**
     * The exporter scans the content to export.
     */
    EXPORT_SCANNING,

    /**
     * Scanning is finished, the exporter waits for the export configuration.
     */
    EXPORT_WAIT,

    /**
     * The exporter exports the data as configured.
     */
    EXPORT_EXPORTING,

    /**
     * The export is finished.
     */
    EXPORT_DONE,

    /**
     * The export failed or was cancelled.
     */
    EXPORT_ERROR,
}
