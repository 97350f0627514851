package database;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.zip.ZipOutputStream;

/**
 * Where the library keeps the account: its database file and the files beside it. An account
 * migration reads it on the device the account leaves and stages it on the device it goes to.
 */
public interface Environment {

    /**
     * The path of the database file.
     */
    @NonNull
    String getDatabaseDir();

    /**
     * Makes the place where a migration stages an account ready.
     */
    void prepare();

    /**
     * Writes the account's stored data (see EvrorenImpl.writeData).
     */
    void writeData(@NonNull ZipOutputStream out) throws IOException;

    /**
     * Replaces the account's stored data with the entries (see EvrorenImpl.replaceData).
     */
    void replaceData(@NonNull Map<String, byte[]> entries) throws IOException;

    /**
     * Stages the entries of an account's data read by EvrorenImpl.readData: its tables in the
     * database file databaseFile, its files under directory; the live account is not touched.
     */
    void stageData(@NonNull Map<String, byte[]> entries, @NonNull File databaseFile, @NonNull File directory) throws IOException;
}
