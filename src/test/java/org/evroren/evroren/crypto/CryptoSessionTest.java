/*
 * Checks CryptoSession encryption and decryption, the errors for tampered, foreign, short and
 * clear packets, the encryption budget with reset, and expiry by creation time. Each session gets
 * a fresh EC key pair together with the same secret and extra bytes.
 */
package org.evroren.evroren.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Pair;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.UUID;

import org.evroren.evroren.BaseService.CopyResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import common.PacketBuffer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CryptoSessionTest {

    private static final byte[] SECRET = "primary secret".getBytes(StandardCharsets.UTF_8);
    private static final byte[] MESSAGE = "hello from the other device".getBytes(StandardCharsets.UTF_8);

    /**
     * The EC generator is not initialized, so it uses its provider's default parameters. A session
     * built with another id fails with BAD_SIGNATURE.
     */
    private static CryptoSession session(UUID id, long timestamp) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        KeyPair pair = generator.generateKeyPair();
        CryptoKey peer = CryptoKey.importPublicKey(CryptoKey.KeyType.ECDSA, pair.getPublic().getEncoded(), false);
        CryptoKey local = CryptoKey.importPrivateKey(CryptoKey.KeyType.ECDSA, pair.getPrivate().getEncoded(), false);
        // Version 1 seals with the index of the primary secret, which is the local seed here.
        return new CryptoSession(id, peer, local, timestamp, 0, SECRET, 1, SECRET, new byte[] { 1, 2 });
    }

    private static PacketBuffer plain() {
        // Built in clear with mode 3. The assertions show that the mode survives a round trip,
        // while decrypting this clear buffer gives NO_PUBLIC_KEY.
        return new PacketBuffer(MESSAGE, MESSAGE.length, 3, 0);
    }

    @Test
    public void sealedPacketOpensAndAChangedOneDoesNot() throws Exception {
        UUID id = UUID.randomUUID();
        CryptoSession sender = session(id, System.currentTimeMillis());
        CryptoSession receiver = session(id, System.currentTimeMillis());

        Pair<CopyResult, PacketBuffer> sealed = sender.encrypt(plain());
        assertEquals(CopyResult.SUCCESS, sealed.first);
        assertTrue(sealed.second.hasKey());
        Pair<CopyResult, PacketBuffer> opened = receiver.decrypt(sealed.second);
        assertEquals(CopyResult.SUCCESS, opened.first);
        assertArrayEquals(MESSAGE, opened.second.getBytes());
        assertEquals(3, opened.second.getMode());

        // Works on a clone so that sealed.second stays intact for the checks that follow. One
        // flipped bit gives DECRYPT_ERROR.
        byte[] bytes = sealed.second.getBytes().clone();
        bytes[bytes.length - 5] ^= 1;
        assertEquals(CopyResult.DECRYPT_ERROR, receiver.decrypt(new PacketBuffer(bytes, bytes.length, 3, 1)).first);

        // Another session, a packet too short for its header, and a packet in clear.
        assertEquals(CopyResult.BAD_SIGNATURE, session(UUID.randomUUID(), 0).decrypt(sealed.second).first);
        // Ten bytes are too short for the header, so the result is BAD_ENCRYPTION_FORMAT.
        byte[] cut = Arrays.copyOf(sealed.second.getBytes(), 10);
        assertEquals(CopyResult.BAD_ENCRYPTION_FORMAT, receiver.decrypt(new PacketBuffer(cut, 10, 3, 1)).first);
        assertEquals(CopyResult.NO_PUBLIC_KEY, receiver.decrypt(plain()).first);
    }

    @Test
    public void budgetAndExpiry() throws Exception {
        CryptoSession session = session(UUID.randomUUID(), System.currentTimeMillis());
        // The budget is 100 encryptions: remaining is 0 afterwards and the 101st returns
        // NO_PRIVATE_KEY.
        for (int i = 0; i < 100; i++) {
            assertEquals(CopyResult.SUCCESS, session.encrypt(plain()).first);
        }
        assertEquals(0, session.getRemaining());
        assertEquals(CopyResult.NO_PRIVATE_KEY, session.encrypt(plain()).first);
        // After reset(500), the assertions expect nextSequence to return 501 and 99 encryptions to
        // remain.
        session.reset(500);
        assertEquals(501, session.nextSequence());
        assertEquals(99, session.getRemaining());

        assertFalse(session.isExpired());
        // 31L keeps the product in long. 31 × 24 × 3600 × 1000 = 2,678,400,000 ms, which would
        // overflow an int (maximum 2,147,483,647).
        assertTrue(session(UUID.randomUUID(), System.currentTimeMillis() - 31L * 24 * 3600 * 1000).isExpired());
    }
}
