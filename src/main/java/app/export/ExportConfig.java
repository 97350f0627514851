package app.export;

import androidx.annotation.NonNull;

import java.io.File;

/**
 * What the configured export pass makes: the text file it writes.
 */
public class ExportConfig {

    @NonNull
    private final File file;

    public ExportConfig(@NonNull File file) {

        this.file = file;
    }

    @NonNull
    public File getFile() {

        return file;
    }
}
