/*
 * Sends invocations on twincodes through the link and hands the invocations the server relays here
 * to the observers. Each outgoing call ends in send(), whose reply reaches the callback on the
 * executor. Incoming INVOCATION messages run on the executor. They are skipped when their twincode
 * is in the releasedTwincode table, and passed on unchanged when they carry no data or no sender.
 * Otherwise they are decrypted and their signature is checked first. A secure call needs a private
 * key for the cipher twincode; when there is none, createPrivateKey publishes a key pair and the
 * call is retried.
 */
package org.evroren.evroren;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.util.BinaryEncoder;
import packet.CompressedStreamSource;
import serialization.SerializationException;
import twincode.TwincodeOutbound;

/**
 * Invokes an action on a twincode: the server relays the invocation to the device that owns the
 * twincode, and the invocations relayed to this device reach the observers. A secure invocation
 * is signed with the sender twincode's private key and encrypted for the receiver twincode's
 * published public key; the receiver decrypts it and checks the signature.
 */
public class InvocationService implements BaseService {

    /**
     * An invocation received for one of this device's twincodes. sender is null for a plain
     * invocation; a secure one is delivered only when its signature holds.
     */
    public static final class TwincodeInvocation {

        @NonNull
        public final UUID twincodeId;
        /**
         * Taken from the message's peer twincode id. On the secure path it is the twincode whose
         * published key decrypted and verified the invocation.
         */
        @Nullable
        public final UUID senderId;
        @NonNull
        public final String action;
        /**
         * The message's value narrowed by an int cast, as the sender passed it in options.
         */
        public final int options;
        @NonNull
        public final List<AttributeNameValue> attributes;

        /**
         * Keeps the given references; the attributes list is stored as passed, not copied.
         */
        TwincodeInvocation(@NonNull UUID twincodeId, @Nullable UUID senderId, @NonNull String action, int options,
                           @NonNull List<AttributeNameValue> attributes) {

            this.twincodeId = twincodeId;
            this.senderId = senderId;
            this.action = action;
            this.options = options;
            this.attributes = attributes;
        }
    }

    /**
     * Observer of the invocations that reach this device.
     */
    public abstract static class ServiceObserver extends BaseServiceImpl {

        /**
         * Empty by default, so a subclass overrides only what it needs; it is called on the
         * executor.
         */
        public void onInvokeTwincode(@NonNull TwincodeInvocation invocation) {
        }
    }

    @NonNull
    private final ProxyOwner link;
    @NonNull
    private final TwincodeOutboundService twincodeService;
    @NonNull
    private final SQLiteDatabase database;
    @NonNull
    private final Executor executor;
    /**
     * Copy-on-write, so notifyInvocation can iterate on the executor while observers are added or
     * removed from other threads.
     */
    private final CopyOnWriteArrayList<BaseServiceListener> observers = new CopyOnWriteArrayList<>();
    /**
     * Source of the 12-byte GCM nonces, one fresh nonce per secure invocation.
     */
    private final SecureRandom random = new SecureRandom();

    public InvocationService(@NonNull ProxyOwner link, @NonNull TwincodeOutboundService twincodeService, @NonNull SQLiteDatabase database,
                             @NonNull Executor executor) {

        this.link = link;
        this.twincodeService = twincodeService;
        this.database = database;
        this.executor = executor;
        // Created before the link observer is registered, so onInvocation's query and
        // releaseTwincode's insert always find the table; IF NOT EXISTS keeps released ids across
        // restarts.
        database.execSQL("CREATE TABLE IF NOT EXISTS releasedTwincode (id TEXT PRIMARY KEY)");
        link.addServiceObserver(new ProxyOwner.ServiceObserver() {

            @Override
            public void onServerMessage(@NonNull ServerMessage message) {

                // onInvocation uses both twincodeId and name without checking them, so messages
                // lacking either are ignored here.
                if (message.type == ServerMessage.Type.INVOCATION && message.twincodeId != null && message.name != null) {
                    executor.execute(() -> onInvocation(message));
                }
            }
        });
    }

    @Override
    public void addServiceObserver(@NonNull BaseServiceListener serviceObserver) {

        // addIfAbsent means registering the same observer twice still gives one notification per
        // invocation.
        observers.addIfAbsent(serviceObserver);
    }

    @Override
    public void removeServiceObserver(@NonNull BaseServiceListener serviceObserver) {

        observers.remove(serviceObserver);
    }

    /**
     * The value is the id the server gave the invocation.
     */
    public void invokeTwincode(@NonNull TwincodeOutbound twincode, int options, @NonNull String action,
                               @Nullable List<AttributeNameValue> attributes, @NonNull ResultCallback<UUID> callback) {

        // Plain invocation: no sender id, the attributes travel as given, and there is no
        // encrypted data.
        send(twincode, null, options, action, attributes, null, callback);
    }

    /**
     * Signed with the private key of cipherTwincode (a twincode of this device, given its key pair
     * the first time) and encrypted for the receiver, which must have published a public key; sent
     * as coming from senderTwincode.
     */
    public void secureInvokeTwincode(@NonNull TwincodeOutbound cipherTwincode, @NonNull TwincodeOutbound senderTwincode,
                                     @NonNull TwincodeOutbound receiverTwincode, int options, @NonNull String action,
                                     @Nullable List<AttributeNameValue> attributes, @NonNull ResultCallback<UUID> callback) {

        // Everything, including the early-failure callbacks, runs on the executor.
        executor.execute(() -> {
            if (!receiverTwincode.hasPublicKey()) {
                callback.onResult(CopyResult.NO_PUBLIC_KEY, null);
                return;
            }
            byte[] privateKey = twincodeService.getPrivateKey(cipherTwincode.getId());
            if (privateKey == null) {
                // The server lets only the owner publish the twincode's public key.
                createPrivateKey(cipherTwincode, (result, keyed) -> {
                    if (keyed == null) {
                        callback.onResult(CopyResult.NO_PRIVATE_KEY, null);
                    } else {
                        // Retries with the twincode that createPrivateKey returned; on success the
                        // private key was stored before that callback, so the second pass goes on
                        // to signing.
                        secureInvokeTwincode(keyed, senderTwincode, receiverTwincode, options, action, attributes, callback);
                    }
                });
                return;
            }
            // Null attributes become an empty encoded list, so the signature and the ciphertext
            // always cover one encoded block.
            byte[] content = ServerMessage.encodeAttributes(attributes == null ? new ArrayList<>() : attributes);
            try {
                // The stored key is the PKCS#8 encoding that createPrivateKey saved from
                // getEncoded().
                PrivateKey key = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(privateKey));
                Signature signature = Signature.getInstance("SHA256withECDSA");
                signature.initSign(key);
                // The signature covers receiver id and action, then the content, in the same order
                // that onInvocation verifies; changing either side's order breaks verification.
                signature.update(associatedData(receiverTwincode.getId(), action));
                signature.update(content);
                // A 12-byte nonce is GCM's usual IV size; it must not repeat for the same pair of
                // keys, hence a fresh random one per call.
                byte[] nonce = new byte[12];
                random.nextBytes(nonce);
                // The same EC key both signs and takes part in ECDH with the receiver's published
                // key.
                Cipher cipher = cipher(Cipher.ENCRYPT_MODE, key, publicKey(receiverTwincode), nonce, receiverTwincode.getId(), action);
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                BinaryEncoder encoder = new BinaryEncoder(outputStream);
                byte[] signed = signature.sign();
                byte[] encrypted = cipher.doFinal(content);
                // Written as signature, nonce, ciphertext; onInvocation reads them back with three
                // readData calls in that order.
                encoder.writeData(signed, 0, signed.length);
                encoder.writeData(nonce, 0, nonce.length);
                encoder.writeData(encrypted, 0, encrypted.length);
                // The encrypted block goes in send's last argument and the attributes are null, so
                // the attributes never leave in plain form; the sender id lets the receiver fetch
                // the key to check.
                send(receiverTwincode, senderTwincode.getId(), options, action, null, outputStream.toByteArray(), callback);

            } catch (GeneralSecurityException | IllegalArgumentException exception) {
                // IllegalArgumentException also covers a malformed Base64 public key from
                // Base64.decode.
                callback.onResult(CopyResult.ENCRYPT_ERROR, null);
            }
        });
    }

    /**
     * Makes a key pair for a twincode of this device: the private key stays in the database, the
     * public key is published as the twincode's publicKey attribute.
     */
    public void createPrivateKey(@NonNull TwincodeOutbound twincode, @NonNull ResultCallback<TwincodeOutbound> callback) {

        executor.execute(() -> {
            KeyPair keyPair;
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                // P-256; getEncoded() on its public key gives the X.509 form that publicKey()
                // reads back.
                generator.initialize(new ECGenParameterSpec("secp256r1"));
                keyPair = generator.generateKeyPair();

            } catch (GeneralSecurityException exception) {
                callback.onResult(CopyResult.LIBRARY_ERROR, null);
                return;
            }
            // NO_WRAP keeps the key on one line; publicKey() decodes it with the same flag.
            String publicKey = Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP);
            List<AttributeNameValue> attributes = Collections.singletonList(new AttributeNameValue(TwincodeOutbound.PUBLIC_KEY, publicKey));
            // The private key is stored only after the server accepted the public key, so a failed
            // update never leaves a stored private key without a published public key.
            twincodeService.updateTwincode(twincode, attributes, null, (result, updated) -> {
                if (result == CopyResult.SUCCESS && updated != null) {
                    twincodeService.setPrivateKey(updated.getId(), keyPair.getPrivate().getEncoded());
                    updated = new TwincodeOutbound(updated.getId(), updated.getAttributes(), true);
                }
                // The result is passed through unchanged, so the caller sees the update's own
                // error code.
                callback.onResult(result, updated);
            });
        });
    }

    /**
     * Invocations for the twincode are no longer delivered.
     */
    public void releaseTwincode(@NonNull TwincodeOutbound twincode) {

        executor.execute(() -> {
            ContentValues values = new ContentValues();
            values.put("id", twincode.getId().toString());
            // CONFLICT_IGNORE makes a repeated release a no-op instead of an error; nothing here
            // removes a row again.
            database.insertWithOnConflict("releasedTwincode", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        });
    }

    private void send(@NonNull TwincodeOutbound twincode, @Nullable UUID senderId, int options, @NonNull String action,
                      @Nullable List<AttributeNameValue> attributes, @Nullable byte[] signature, @NonNull ResultCallback<UUID> callback) {

        // The action travels as the message name and options as its value; onInvocation reads both
        // back under those names.
        ServerMessage request = new ServerMessage(ServerMessage.Type.INVOKE, 0, CopyResult.SUCCESS, twincode.getId(), senderId, action,
                options, attributes, signature);
        link.send(request, (result, message) -> {
            // The callback runs on the executor and gets the reply's twincodeId only on SUCCESS,
            // otherwise null.
            executor.execute(() -> callback.onResult(result, result == CopyResult.SUCCESS ? message.twincodeId : null));
        });
    }

    @NonNull
    private static byte[] associatedData(@NonNull UUID twincodeId, @NonNull String action) {

        // The UUID's string form followed directly by the action, with no separator, as UTF-8
        // bytes.
        return (twincodeId + action).getBytes(StandardCharsets.UTF_8);
    }

    @NonNull
    private static PublicKey publicKey(@NonNull TwincodeOutbound twincode) throws GeneralSecurityException {

        // createPrivateKey stores this attribute as Base64 text, and toString() reads it back
        // whatever its stored type.
        Object publicKey = twincode.getAttribute(TwincodeOutbound.PUBLIC_KEY);
        if (publicKey == null) {
            throw new GeneralSecurityException("no public key");
        }
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey.toString(), Base64.NO_WRAP)));
    }

    /**
     * AES-GCM with the key both sides derive (ECDH, then SHA-256) from one's private key and the
     * other's public key; the target twincode and the action are authenticated with the content.
     */
    @NonNull
    private static Cipher cipher(int mode, @NonNull PrivateKey privateKey, @NonNull PublicKey publicKey, @NonNull byte[] nonce,
                                 @NonNull UUID twincodeId, @NonNull String action) throws GeneralSecurityException {

        // ECDH gives the same secret in both directions: the sender's private key with the
        // receiver's public key equals the receiver's private key with the sender's public key.
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(privateKey);
        agreement.doPhase(publicKey, true);
        // SHA-256 turns the shared secret into 32 bytes, which makes an AES-256 key.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret());
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag: decryption throws a GeneralSecurityException if the ciphertext, nonce or
        // associated data differ from encryption.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        // The associated data must be set before doFinal; it binds the ciphertext to the target
        // twincode and the action.
        cipher.updateAAD(associatedData(twincodeId, action));
        return cipher;
    }

    private void onInvocation(@NonNull ServerMessage message) {

        // Checked before any decryption work; try-with-resources closes the cursor on the early
        // return too.
        try (Cursor cursor = database.rawQuery("SELECT id FROM releasedTwincode WHERE id = ?", new String[] { message.twincodeId.toString() })) {
            if (cursor.moveToFirst()) {
                return;
            }
        }
        // Without data or a sender, the invocation is delivered with the attributes the message
        // carries.
        if (message.data == null || message.peerTwincodeId == null) {
            notifyInvocation(new TwincodeInvocation(message.twincodeId, message.peerTwincodeId, message.name, (int) message.value,
                    message.attributes));
            return;
        }

        // A secure invocation: decrypt it with this twincode's private key and the sender's
        // published key (fetched afresh), and check the sender's signature.
        byte[] privateKey = twincodeService.getPrivateKey(message.twincodeId);
        // Without this twincode's private key the invocation cannot be decrypted, so it is dropped
        // without notice.
        if (privateKey == null) {
            return;
        }
        twincodeService.getTwincode(message.peerTwincodeId, 0, (result, sender) -> {
            if (sender == null) {
                return;
            }
            try {
                StreamSource decoder = new CompressedStreamSource(new ByteArrayInputStream(message.data));
                // Read in the order secureInvokeTwincode wrote them: signature, nonce, ciphertext.
                byte[] signed = decoder.readData(null).array();
                byte[] nonce = decoder.readData(null).array();
                byte[] encrypted = decoder.readData(null).array();
                PublicKey publicKey = publicKey(sender);
                // The content is decrypted first because the signature covers the plaintext, not
                // the ciphertext.
                byte[] content = cipher(Cipher.DECRYPT_MODE, KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(privateKey)),
                        publicKey, nonce, message.twincodeId, message.name).doFinal(encrypted);
                Signature signature = Signature.getInstance("SHA256withECDSA");
                signature.initVerify(publicKey);
                signature.update(associatedData(message.twincodeId, message.name));
                signature.update(content);
                // A failed verification drops the invocation silently; the sender gets no reply
                // from here.
                if (signature.verify(signed)) {
                    notifyInvocation(new TwincodeInvocation(message.twincodeId, message.peerTwincodeId, message.name, (int) message.value,
                            ServerMessage.decodeAttributes(content)));
                }
            } catch (GeneralSecurityException | SerializationException | RuntimeException exception) {
                // Not for this key, altered or badly signed: the invocation is dropped.
            }
        });
    }

    private void notifyInvocation(@NonNull TwincodeInvocation invocation) {

        // Only observers that extend ServiceObserver are told; other listeners in the list are
        // skipped.
        for (BaseServiceListener observer : observers) {
            if (observer instanceof ServiceObserver) {
                ((ServiceObserver) observer).onInvokeTwincode(invocation);
            }
        }
    }
}
