/*
 * Checks AppPreferences against a Robolectric SharedPreferences store.
 */
package org.evroren.twinme.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.evroren.twinme.ui.settingsActivity.UISetting;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Preferences as the settings rows and the application use them: a switch row saves at once,
 * set alone only stages, and the next save writes every staged change.
 */
@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {

    private SharedPreferences store;

    @Before
    public void setUp() {
        // init runs before each test because the preferences are static. A second init also drops
        // values that were staged but not saved, as the last test shows.
        store = RuntimeEnvironment.getApplication().getSharedPreferences("test", Context.MODE_PRIVATE);
        AppPreferences.init(store);
    }

    @Test
    public void switchRowSavesAndResetRestoresDefault() {
        // The row is bound to callVibrationEnabled, whose default is true.
        UISetting row = new UISetting(UISetting.UISettingType.CHECKBOX, "Vibration", AppPreferences.callVibrationEnabled);
        assertTrue(row.isChecked());

        row.setChecked(false);
        assertFalse(row.isChecked());
        // The read falls back to true, so false can only come from the row's save.
        assertFalse(store.getBoolean("callVibrationEnabled", true));

        // Reset then save removes the key from the store, and the row reads the default true
        // again.
        AppPreferences.callVibrationEnabled.reset().save();
        assertTrue(row.isChecked());
        assertFalse(store.contains("callVibrationEnabled"));
    }

    @Test
    public void stagedValuesGoOutWithTheNextSave() {
        AppPreferences.saveLocationDocumentId.setValue("primary:Download");
        assertEquals("primary:Download", AppPreferences.saveLocationDocumentId.get());
        assertFalse(store.contains("saveLocationDocumentId"));

        // Saving directoryPath also writes the saveLocationDocumentId value staged above.
        AppPreferences.directoryPath.setValue("/Download").save();
        assertEquals("primary:Download", store.getString("saveLocationDocumentId", null));
        assertEquals("/Download", store.getString("directoryPath", null));

        AppPreferences.firstRatingDate.setValue(7L);
        AppPreferences.init(store);
        assertEquals(0L, (long) AppPreferences.firstRatingDate.get());
    }
}
