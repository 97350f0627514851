package org.evroren.twinme.ui.settingsActivity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import org.evroren.twinme.ui.AppPreferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A sound switch saves its setting and the reset row brings the defaults back.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundsSettingsActivityTest {

    static View row(RecyclerView list, int position) {

        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void switchSavesAndResetRestores() {

        SoundsSettingsActivity activity = Robolectric.buildActivity(SoundsSettingsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.settings_list_activity_list_view);

        // Row 6 is the ringtone vibration switch, row 2 the reset action.
        row(list, 6).findViewById(R.id.settings_switch_view).performClick();
        assertFalse(AppPreferences.ringtoneVibrationEnabled.get());

        row(list, 2).performClick();
        assertTrue(AppPreferences.ringtoneVibrationEnabled.get());
    }
}
