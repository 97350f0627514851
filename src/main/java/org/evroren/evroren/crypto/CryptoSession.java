/*
 * Encrypts and decrypts packet buffers with AES-GCM for one session, binding each message to the
 * session id and a per-message sequence number used as associated data. Encrypt draws a number
 * from nextSequence, which hands out at most 100 values until reset restores the budget, and binds
 * the cipher to the local seed. Decrypt reads the session id and message id from the start of the
 * buffer, rejects a foreign session, and binds the primary or secondary secret chosen by the
 * buffer's secret index. Both create a fresh cipher per call and dispose of it in finally.
 */
package org.evroren.evroren.crypto;

import android.util.Pair;

import androidx.annotation.NonNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UncheckedIOException;
import java.util.UUID;

import app.util.BinaryEncoder;
import org.evroren.evroren.BinaryWriter;
import org.evroren.evroren.StreamSource;
import packet.CompressedStreamSource;

import org.evroren.evroren.BaseService;
import org.evroren.evroren.EncryptionSession;

import common.PacketBuffer;

class CryptoSession implements EncryptionSession {
    private final UUID sessionId;
    @NonNull
    private final CryptoKey peerKey;
    @NonNull
    private final CryptoKey localKey;
    /**
     * Last message id handed out; nextSequence pre-increments it, so a session built with 5 first
     * sends 6.
     */
    private long sequence;
    private long remaining;
    private final int version;
    private final byte[] primarySecret;
    private final byte[] secondarySecret;
    private final byte[] keyBytes;
    /**
     * Set once at construction, so a session never turns expired while it lives.
     */
    private final boolean expired;

    CryptoSession(@NonNull UUID sessionId, @NonNull CryptoKey peerKey, @NonNull CryptoKey localKey, long timestamp,
                  long sequence, @NonNull byte[] localSeed, int version, @NonNull byte[] primarySecret,
                  @NonNull byte[] secondarySecret) {

        this.sessionId = sessionId;
        this.peerKey = peerKey;
        this.localKey = localKey;
        this.sequence = sequence;
        this.remaining = 100;
        this.primarySecret = primarySecret;
        this.secondarySecret = secondarySecret;
        this.keyBytes = localSeed;
        this.version = version;

        // Expired once older than 30 days.
        this.expired = timestamp + 2592000000L < System.currentTimeMillis();
    }

    @Override
    @NonNull
    public Pair<BaseService.CopyResult, PacketBuffer> encrypt(@NonNull PacketBuffer data) {

        final long messageId = nextSequence();
        // Zero is nextSequence's signal that the 100-message budget is spent, not a real id.
        if (messageId == 0) {
            return new Pair<>(BaseService.CopyResult.NO_PRIVATE_KEY, null);
        }

        CryptoBox cipher = null;
        try {
            CryptoBox.CipherType type = CryptoBox.CipherType.AES_GCM;

            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            BinaryWriter byteStreamWriter = new BinaryEncoder(byteStream);
            byteStreamWriter.writeUUID(getId());
            byteStreamWriter.writeLong(messageId);
            byte[] ad = byteStream.toByteArray();

            cipher = CryptoBox.create(type);
            if (cipher.bind(keyBytes) != 1) {
                return new Pair<>(BaseService.CopyResult.INVALID_PRIVATE_KEY, null);
            }
            // Sized to the header plus the plaintext plus 64 bytes of slack for cipher overhead;
            // the length actually used comes back from encryptAEAD.
            byte[] encrypted = new byte[ad.length + data.getLength() + 64];

            int encryptedLen = cipher.encryptAEAD(messageId, data.getBytes(), data.getLength(), ad, encrypted);
            if (encryptedLen <= 0) {
                return new Pair<>(BaseService.CopyResult.ENCRYPT_ERROR, null);
            }

            return new Pair<>(BaseService.CopyResult.SUCCESS,
                    new PacketBuffer(encrypted, encryptedLen, data.getMode(), getVersion()));

        } catch (Exception ignored) {
            return new Pair<>(BaseService.CopyResult.LIBRARY_ERROR, null);

        } finally {
            // Runs on every path, including the early returns, so each cipher created here is
            // released.
            if (cipher != null) {
                cipher.dispose();
            }
        }
    }

    @Override
    @NonNull
    public Pair<BaseService.CopyResult, PacketBuffer> decrypt(@NonNull PacketBuffer data) {
        // This is the only failure here that returns the original buffer instead of null.
        if (!data.hasKey()) {
            return new Pair<>(BaseService.CopyResult.NO_PUBLIC_KEY, data);
        }

        CryptoBox cipher = null;
        try {
            final byte[] encrypted = data.getBytes();
            final ByteArrayInputStream simpleStream = new ByteArrayInputStream(encrypted);
            final StreamSource ad = new CompressedStreamSource(simpleStream);

            // A buffer from another session is refused before any cipher is created.
            if (!ad.readUUID().equals(getId())) {
                return new Pair<>(BaseService.CopyResult.BAD_SIGNATURE, null);
            }

            final long messageId = ad.readLong();
            // The header length is what the reader consumed: total bytes minus those still unread
            // in the underlying stream.
            final int encryptedOffset = encrypted.length - simpleStream.available();

            CryptoBox.CipherType type = CryptoBox.CipherType.AES_GCM;
            cipher = CryptoBox.create(type);

            byte[] decrypted;
            int decryptedLen;
            // Index 1 picks the primary secret; every other index picks the secondary one.
            byte[] secret = getSecret(data.getSecretIndex());
            if (secret == null) {
                return new Pair<>(BaseService.CopyResult.NO_SECRET_KEY, null);
            }

            if (cipher.bind(secret) != 1) {
                return new Pair<>(BaseService.CopyResult.DECRYPT_ERROR, null);
            }

            // Plaintext is no longer than the input, so the input length bounds it; the next check
            // still rejects a reported length beyond the buffer.
            decrypted = new byte[encrypted.length];
            decryptedLen = cipher.decryptAEAD(messageId, encrypted, encryptedOffset, decrypted);
            if (decryptedLen <= 0 || decryptedLen > decrypted.length) {
                return new Pair<>(BaseService.CopyResult.DECRYPT_ERROR, null);
            }

            return new Pair<>(BaseService.CopyResult.SUCCESS,
                    new PacketBuffer(decrypted, decryptedLen, data.getMode(), 0));

        } catch (UncheckedIOException ignored) {
            // Mapped to a format error rather than a library error; this catch has to precede the
            // general one, since Java rejects a subclass catch placed after its superclass.
            return new Pair<>(BaseService.CopyResult.BAD_ENCRYPTION_FORMAT, null);

        } catch (Exception ignored) {
            return new Pair<>(BaseService.CopyResult.LIBRARY_ERROR, null);

        } finally {
            if (cipher != null) {
                cipher.dispose();
            }
        }
    }

    //
    // Interface EncryptionSession
    //

    @Override
    public boolean isExpired() {

        return expired;
    }

    @Override
    public long getRemaining() {

        return remaining;
    }

    @Override
    public void dispose() {
    }

    //
    // Package Specific Methods
    //

    public synchronized long nextSequence() {

        // Example: with remaining at 1, a call returns sequence plus one and leaves remaining at
        // 0; the next call returns 0 without advancing sequence.
        if (remaining <= 0) {
            return 0;
        }
        remaining--;
        return ++sequence;
    }

    int getVersion() {

        return version;
    }

    @NonNull
    CryptoKey getLocalKey() {

        return localKey;
    }

    byte[] getSecret(int secretKeyIndex) {

        return secretKeyIndex == 1 ? primarySecret : secondarySecret;
    }

    public UUID getId() {

        return sessionId;
    }

    @NonNull
    CryptoKey getPeerKey() {

        return peerKey;
    }

    synchronized void reset(long sequence) {

        this.sequence = sequence;
        this.remaining = 100;
    }
}
