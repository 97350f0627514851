/*
 * Seals a fixed message behind a fixed header with CryptoBox and opens it again, for every cipher
 * type with a shared secret and for AES_GCM with two EC key pairs. It also checks that tampered
 * bytes, a different sequence number, a different secret and a foreign signature all fail.
 */
package org.evroren.evroren.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The AEAD box as CryptoSession drives it: header then sealed text, opened from the header offset.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CryptoBoxTest {

    /**
     * Passed as the header that encryptAEAD writes in front of the sealed text. The receiver skips
     * exactly this many bytes.
     */
    private static final byte[] HEADER = "session-and-id".getBytes(StandardCharsets.UTF_8);
    private static final byte[] MESSAGE = "hello from the other device".getBytes(StandardCharsets.UTF_8);

    private static byte[] seal(CryptoBox box, long sequence) {
        // 64 spare bytes leave room for what the box adds. The assertion then checks that the
        // output is longer than header plus message.
        byte[] out = new byte[HEADER.length + MESSAGE.length + 64];
        int length = box.encryptAEAD(sequence, MESSAGE, MESSAGE.length, HEADER, out);
        assertTrue(length > HEADER.length + MESSAGE.length);
        return Arrays.copyOf(out, length);
    }

    private static int open(CryptoBox box, long sequence, byte[] sealed, byte[] clear) {
        // Opening starts at HEADER.length in sealed, so the bytes before that offset are the
        // header the box checks.
        return box.decryptAEAD(sequence, sealed, HEADER.length, clear);
    }

    @Test
    public void sharedSecretRoundTripAndTamperedByteFails() {
        byte[] secret = "primary secret".getBytes(StandardCharsets.UTF_8);
        // Every cipher type goes through the same checks, each with a fresh pair of boxes bound to
        // the same secret.
        for (CryptoBox.CipherType type : CryptoBox.CipherType.values()) {
            CryptoBox sender = CryptoBox.create(type);
            CryptoBox receiver = CryptoBox.create(type);
            assertEquals(1, sender.bind(secret));
            assertEquals(1, receiver.bind(secret));

            byte[] sealed = seal(sender, 7);
            byte[] clear = new byte[sealed.length];
            int length = open(receiver, 7, sealed, clear);
            assertArrayEquals(MESSAGE, Arrays.copyOf(clear, length));

            // A changed byte in the text, in the header or another sequence number fails.
            sealed[HEADER.length + 3] ^= 1;
            assertEquals(CryptoBox.AEAD_FAIL, open(receiver, 7, sealed, clear));
            sealed[HEADER.length + 3] ^= 1;
            sealed[0] ^= 1;
            assertEquals(CryptoBox.AEAD_FAIL, open(receiver, 7, sealed, clear));
            sealed[0] ^= 1;
            assertEquals(CryptoBox.AEAD_FAIL, open(receiver, 8, sealed, clear));

            // Another secret cannot open it.
            assertEquals(1, receiver.bind("other secret".getBytes(StandardCharsets.UTF_8)));
            assertEquals(CryptoBox.AEAD_FAIL, open(receiver, 7, sealed, clear));
            sender.dispose();
            receiver.dispose();
        }
    }

    @Test
    public void keyPairsAgreeOnTheKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair alice = generator.generateKeyPair();
        KeyPair bob = generator.generateKeyPair();
        // Each side gets its own private key with the other side's public key, so both boxes
        // derive the same key from opposite halves.
        CryptoKeyPair aliceKeys = new CryptoKeyPair(1, alice.getPrivate().getEncoded(), 1, bob.getPublic().getEncoded(),
                UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID());
        CryptoKeyPair bobKeys = new CryptoKeyPair(1, bob.getPrivate().getEncoded(), 1, alice.getPublic().getEncoded(),
                UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID());

        CryptoBox sender = CryptoBox.create(CryptoBox.CipherType.AES_GCM);
        CryptoBox receiver = CryptoBox.create(CryptoBox.CipherType.AES_GCM);
        assertEquals(1, sender.bind(false, aliceKeys.getPrivateKey(), aliceKeys.getPublicKey(), null));
        assertEquals(1, receiver.bind(false, bobKeys.getPrivateKey(), bobKeys.getPublicKey(), null));
        byte[] sealed = seal(sender, 1);
        byte[] clear = new byte[sealed.length];
        assertArrayEquals(MESSAGE, Arrays.copyOf(clear, open(receiver, 1, sealed, clear)));

        // A signature that is not the peer's fails the binding.
        assertEquals(CryptoBox.BAD_SIGNATURE, receiver.bind(false, bobKeys.getPrivateKey(), bobKeys.getPublicKey(), new byte[8]));
        aliceKeys.dispose();
        bobKeys.dispose();
    }
}
