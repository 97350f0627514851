package org.evroren.twinme.ui.settingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.HapticFeedbackConstants;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import org.evroren.twinme.ui.AppPreferences;
import org.evroren.twinme.ui.TwinmeApplicationImpl;
import org.evroren.twinme.ui.mainActivity.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import app.style.DesignConstants;
import app.style.SizeMode;
import app.style.TextScale;

/**
 * A font size row saves the text scale, a colour picked in the colour sheet becomes the main
 * colour, the action row opens the conversation settings; the colour and the haptic feedback
 * choice hold after a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonalizationActivityTest {

    @Test
    public void fontSizeColorAndConversationSettings() {

        PersonalizationActivity activity = Robolectric.buildActivity(PersonalizationActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.personalization_list);

        SoundsSettingsActivityTest.row(list, 11).performClick();
        assertEquals(TextScale.LARGE.ordinal(), (int) AppPreferences.textScale.get());

        SoundsSettingsActivityTest.row(list, 6).performClick();
        ViewGroup container = activity.findViewById(R.id.personalization_container);
        ((ColorMenuDialog) container.getChildAt(container.getChildCount() - 1)).onOptionSelected(1);
        assertEquals("#007AFF", DesignConstants.getThemeColor());

        SoundsSettingsActivityTest.row(list, 7).performClick();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(ConversationSettingsActivity.class.getName(), next.getComponent().getClassName());

        // The third choice of the last section (off) stops the haptic feedback.
        SoundsSettingsActivityTest.row(list, 17).performClick();

        // After a restart the main screen takes the colour, and a tap plays no feedback.
        DesignConstants.setCustomColor(null);
        TwinmeApplicationImpl.getInstance(RuntimeEnvironment.getApplication()).restart();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Color.parseColor("#007AFF"), ((ColorDrawable) main.findViewById(R.id.main_activity_toolbar).getBackground()).getColor());
        main.playHapticFeedback();
        assertNotEquals(HapticFeedbackConstants.VIRTUAL_KEY, Shadows.shadowOf(main.getWindow().getDecorView()).lastHapticFeedbackPerformed());
    }

    @Test
    public void emojiSizeIsSaved() {

        ConversationSettingsActivity activity = Robolectric.buildActivity(ConversationSettingsActivity.class).setup().get();
        SoundsSettingsActivityTest.row(activity.findViewById(R.id.settings_list_activity_list_view), 4).performClick();
        assertEquals(SizeMode.LARGE.ordinal(), (int) AppPreferences.fontScale.get());
    }
}
