package org.evroren.evroren;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps blobs as files in a directory of the application's files directory, named after the
 * service that uses them. Writes are held in memory until flush().
 */
public class ObjectStore {

    @NonNull
    private final File directory;
    /**
     * Blobs written since the last flush; a null value is a deletion.
     */
    private final Map<String, byte[]> pending = new HashMap<>();

    public ObjectStore(@NonNull Context context, @Nullable BaseService.BaseServiceConfiguration config) {

        this.directory = new File(context.getFilesDir(), config == null ? "blobs" : "blobs-" + config.id.name().toLowerCase());
    }

    @Nullable
    public synchronized byte[] read(@NonNull String name) {

        if (pending.containsKey(name)) {
            return pending.get(name);
        }
        try {
            File file = getFile(name);
            return file.exists() ? Files.readAllBytes(file.toPath()) : null;
        } catch (IOException exception) {
            return null;
        }
    }

    public synchronized void insert(@NonNull String name, @NonNull byte[] data) {

        pending.put(name, data.clone());
    }

    public synchronized void update(@NonNull String name, @NonNull byte[] data) {

        pending.put(name, data.clone());
    }

    public synchronized void delete(@NonNull String name) {

        pending.put(name, null);
    }

    /**
     * Writes the pending blobs; each goes to a temporary file first, so a blob is never half
     * written.
     */
    public synchronized void flush() {

        if (!directory.exists() && !directory.mkdirs()) {
            return;
        }
        Map<String, byte[]> failed = new HashMap<>();
        for (Map.Entry<String, byte[]> entry : pending.entrySet()) {
            File file = getFile(entry.getKey());
            if (entry.getValue() == null) {
                file.delete();
                continue;
            }
            File temporary = new File(directory, file.getName() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(temporary)) {
                out.write(entry.getValue());
                out.getFD().sync();
            } catch (IOException exception) {
                temporary.delete();
                failed.put(entry.getKey(), entry.getValue());
                continue;
            }
            temporary.renameTo(file);
        }
        pending.clear();
        pending.putAll(failed);
    }

    /**
     * File names are the hex of the blob name, so any name is a valid file name.
     */
    @NonNull
    private File getFile(@NonNull String name) {

        StringBuilder fileName = new StringBuilder();
        for (byte b : name.getBytes(StandardCharsets.UTF_8)) {
            fileName.append(String.format("%02x", b));
        }
        return new File(directory, fileName.toString());
    }
}
