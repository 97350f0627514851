/*
 * Taps the first row of the messages settings, takes the sheet it opened, picks option 1 and reads
 * the saved preference.
 */
package org.evroren.twinme.ui.settingsActivity;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import org.evroren.twinme.ui.AppPreferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The media quality row opens the value sheet and the value picked there is saved.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesSettingsActivityTest {

    @Test
    public void pickedMediaQualityIsSaved() {

        MessagesSettingsActivity activity = Robolectric.buildActivity(MessagesSettingsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.messages_list);
        SoundsSettingsActivityTest.row(list, 0).performClick();

        ViewGroup container = activity.findViewById(R.id.messages_container);
        // The sheet is taken as the last child of the container, where the opened sheet sits on
        // top.
        ProfileUpdateDialog sheet = (ProfileUpdateDialog) container.getChildAt(container.getChildCount() - 1);
        sheet.onOptionSelected(1);
        // Option index 1 is saved as the stored value 1.
        assertEquals(1, (int) AppPreferences.mediaQuality.get());
    }
}
