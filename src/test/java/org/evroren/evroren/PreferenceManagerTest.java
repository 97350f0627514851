/*
 * Checks that PreferenceManager keeps a long setting and a named blob across a new manager
 * instance on the same context. It also checks the reverse: writing a blob back with null data
 * removes it, and deletePreferences empties that key's preferences once a fresh manager reads
 * them.
 */
package org.evroren.evroren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import core.PreferenceKey;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PreferenceManagerTest {

    /**
     * Group "sync", name "lastSync", of type Long; the final check looks the value up by the bare
     * name "lastSync".
     */
    private static final PreferenceKey<Long> LAST_SYNC = new PreferenceKey<>("sync", "lastSync", Long.class);

    @Test
    public void settingsAndBlobsSurviveANewManager() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager manager = new PreferenceManager(context);
        PreferenceService.Preferences preferences = manager.getPreferencesForKey(LAST_SYNC);
        preferences.putLongForKey(LAST_SYNC, 42L);
        // Committed before the manager is replaced, so the reread can see the value.
        preferences.commit();

        PreferenceService.Blob blob = manager.readBlob("account/key");
        assertNull(blob.getData());
        blob.setData("secret".getBytes(StandardCharsets.UTF_8));
        manager.writeBlob(blob);
        manager.flush();

        manager = new PreferenceManager(context);
        preferences = manager.getPreferencesForKey(LAST_SYNC);
        // The stored long comes back as the string "42".
        assertEquals("42", preferences.getValueAsString(LAST_SYNC, null));
        blob = manager.readBlob("account/key");
        assertArrayEquals("secret".getBytes(StandardCharsets.UTF_8), blob.getData());

        // A blob written back with no data is deleted; deleted preferences are empty.
        blob.setData(null);
        manager.writeBlob(blob);
        manager.flush();
        manager.deletePreferences(preferences);
        manager = new PreferenceManager(context);
        assertNull(manager.readBlob("account/key").getData());
        assertFalse(manager.getPreferencesForKey(LAST_SYNC).contains("lastSync"));
    }
}
