/*
 * Robolectric tests click rows of the sounds settings list and read the outcome back from
 * AppPreferences and from the application. The shared row helper forces a layout at a fixed tall
 * size, so the holder at a given adapter position exists before it is returned. The ringtone test
 * replays a picker result into the activity, then restarts the application to check which values
 * survive.
 */
package org.evroren.twinme.ui.settingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import org.evroren.twinme.ui.AppPreferences;
import org.evroren.twinme.ui.AppState;
import org.evroren.twinme.ui.TwinmeApplicationImpl;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * A sound switch saves its setting and the reset row brings the defaults back; the ringtone picked
 * for audio calls and a vibration switch hold after a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundsSettingsActivityTest {

    /**
     * Returns the item view of the holder at the given position. findViewHolderForAdapterPosition
     * gives null for a position that was not laid out, so a row beyond the 20000 px height would
     * end in a NullPointerException.
     */
    static View row(RecyclerView list, int position) {

        // EXACTLY specs fix the list at 1080 by 20000 whatever its layout params are, so every row
        // of a short settings list is bound.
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
        // The preference reads false after one click, which shows that vibration starts out
        // enabled.
        assertFalse(AppPreferences.ringtoneVibrationEnabled.get());

        row(list, 2).performClick();
        assertTrue(AppPreferences.ringtoneVibrationEnabled.get());
    }

    @Test
    public void pickedRingtoneAndVibrationHoldAfterARestart() {

        SoundsSettingsActivity activity = Robolectric.buildActivity(SoundsSettingsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.settings_list_activity_list_view);

        // Row 8 is the ringtone picker of audio calls.
        row(list, 8).performClick();
        // The click starts the picker for a result, and its recorded intent is needed so
        // receiveResult can match the reply to that request.
        Intent picker = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        // The reply carries RESULT_OK and the picked URI under RingtoneManager's extra, in the
        // form the system picker uses.
        Shadows.shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
        row(list, 6).findViewById(R.id.settings_switch_view).performClick();

        TwinmeApplicationImpl application = TwinmeApplicationImpl.getInstance(RuntimeEnvironment.getApplication());
        // The restart comes before the reads, so both checks see only what the application kept
        // across it.
        application.restart();
        assertEquals(sound, application.getRingtone(AppState.RingtoneType.AUDIO_RINGTONE));
        assertFalse(AppPreferences.ringtoneVibrationEnabled.get());
    }
}
