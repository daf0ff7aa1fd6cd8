/*
 * Checks that CryptoUtil gives text back after encrypting it under a product id, and fails under a
 * different id.
 */
package net.zennedor.app.scarlettmusician;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.GeneralSecurityException;

@RunWith(RobolectricTestRunner.class)
public class CryptoUtilTest {
    private static final String FLUTE = "net.zennedor.app.scarlettmusician.product.flute_fingering";

    @Test
    public void roundTripGivesTheTextBackAsPlainText() throws Exception {
        String sql = "INSERT INTO fingering VALUES (1, 73, 60, 'x');\nDELETE FROM fingering;";
        String stored = CryptoUtil.encrypt(FLUTE, sql);
        // The stored form uses only Base64 characters.
        assertTrue(stored.matches("[A-Za-z0-9+/=]+"));
        // Encrypting the same text again gives a different string.
        assertNotEquals(stored, CryptoUtil.encrypt(FLUTE, sql));
        // Quotes, semicolons and the newline come back exactly.
        assertEquals(sql, CryptoUtil.decrypt(FLUTE, stored));
    }

    @Test
    public void wrongKeyFails() throws Exception {
        String stored = CryptoUtil.encrypt(FLUTE, "true");
        // Only GeneralSecurityException is caught, so the AssertionError from fail passes through.
        try {
            CryptoUtil.decrypt("net.zennedor.app.scarlettmusician.product.oboe_fingering", stored);
            fail("decrypted with another product's key");
        } catch (GeneralSecurityException expected) {
        }
    }
}
