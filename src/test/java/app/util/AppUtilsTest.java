/*
 * Checks that encodeUuidBase64 turns the UUID's 128 bits into 22 characters (128 / 6 rounded up)
 * that parseUuid reads back exactly. decodeBase64 must return null rather than throw on text that
 * is not base64.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.UUID;

import org.junit.Test;

public class AppUtilsTest {

    @Test
    public void shortUuidsAndHexReadBack() {

        UUID id = UUID.fromString("fb3f7a10-0c2e-4d6a-bf81-9e77a2c4d5e6");
        String encoded = AppUtils.encodeUuidBase64(id);
        assertEquals(22, encoded.length());
        assertEquals(id, AppUtils.parseUuid(encoded));
        assertNull(AppUtils.decodeBase64("not base64!"));
    }
}
