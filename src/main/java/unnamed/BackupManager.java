package unnamed;

import androidx.annotation.NonNull;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Backup files: a header (MAGIC, the format's version), then the account's data sealed with
 * AES-GCM under a key made from the backup's words, which a wrong word cannot open. One backup is
 * made at a time, from its start until the success screen marks it done.
 */
public final class BackupManager {

    public static final int VERSION = 1;
    public static final int WORD_COUNT = 12;

    private static final byte[] MAGIC = { 'E', 'V', 'B', 'K' };
    private static final int HEADER_SIZE = MAGIC.length + 4;
    private static final int IV_SIZE = 12;
    private static final AtomicBoolean backupRunning = new AtomicBoolean(false);

    private BackupManager() {
    }

    /**
     * False while another backup runs: it is not made twice.
     */
    public static boolean startBackup() {

        return backupRunning.compareAndSet(false, true);
    }

    /**
     * The backup is made and shown: the next one may start.
     */
    public static void markBackupDone() {

        backupRunning.set(false);
    }

    /**
     * WORD_COUNT words of the dictionary drawn at random, separated by a space.
     */
    @NonNull
    public static String newWords(@NonNull WordDictionary dictionary) {

        final SecureRandom random = new SecureRandom();
        final StringBuilder words = new StringBuilder();
        for (int i = 0; i < WORD_COUNT; i++) {
            words.append(i == 0 ? "" : " ").append(dictionary.get(random.nextInt(dictionary.size())));
        }
        return words.toString();
    }

    /**
     * Writes data to file, sealed with the key of words.
     */
    public static void seal(@NonNull File file, @NonNull String words, @NonNull byte[] data) throws IOException, GeneralSecurityException {

        final byte[] iv = new byte[IV_SIZE];
        new SecureRandom().nextBytes(iv);
        final byte[] header = header(VERSION);
        final Cipher cipher = cipher(Cipher.ENCRYPT_MODE, words, iv, header);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(header);
            out.write(iv);
            out.write(cipher.doFinal(data));
        }
    }

    /**
     * The format's version of the backup in file, or -1 when file is no backup.
     */
    public static int getVersion(@NonNull File file) {

        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            final byte[] magic = new byte[MAGIC.length];
            in.readFully(magic);
            return Arrays.equals(magic, MAGIC) ? in.readInt() : -1;
        } catch (IOException exception) {
            return -1;
        }
    }

    /**
     * The data sealed in file; an AEADBadTagException when words are not the backup's.
     */
    @NonNull
    public static byte[] open(@NonNull File file, @NonNull String words) throws IOException, GeneralSecurityException {

        final byte[] content = Files.readAllBytes(file.toPath());
        if (content.length < HEADER_SIZE + IV_SIZE) {
            throw new IOException("not a backup");
        }
        final Cipher cipher = cipher(Cipher.DECRYPT_MODE, words, Arrays.copyOfRange(content, HEADER_SIZE, HEADER_SIZE + IV_SIZE),
                Arrays.copyOf(content, HEADER_SIZE));
        return cipher.doFinal(content, HEADER_SIZE + IV_SIZE, content.length - HEADER_SIZE - IV_SIZE);
    }

    @NonNull
    private static byte[] header(int version) {

        return ByteBuffer.allocate(HEADER_SIZE).put(MAGIC).putInt(version).array();
    }

    /**
     * AES-GCM with the SHA-256 of the words as key; the header is authenticated with the data.
     */
    @NonNull
    private static Cipher cipher(int mode, @NonNull String words, @NonNull byte[] iv, @NonNull byte[] header) throws GeneralSecurityException {

        final byte[] key = MessageDigest.getInstance("SHA-256").digest(words.getBytes(StandardCharsets.UTF_8));
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        cipher.updateAAD(header);
        return cipher;
    }
}
