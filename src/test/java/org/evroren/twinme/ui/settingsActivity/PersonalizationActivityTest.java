package org.evroren.twinme.ui.settingsActivity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import org.evroren.twinme.ui.AppPreferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import app.style.DesignConstants;
import app.style.SizeMode;
import app.style.TextScale;

/**
 * A font size row saves the text scale, a colour picked in the colour sheet becomes the main
 * colour, and the action row opens the conversation settings.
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
    }

    @Test
    public void emojiSizeIsSaved() {

        ConversationSettingsActivity activity = Robolectric.buildActivity(ConversationSettingsActivity.class).setup().get();
        SoundsSettingsActivityTest.row(activity.findViewById(R.id.settings_list_activity_list_view), 4).performClick();
        assertEquals(SizeMode.LARGE.ordinal(), (int) AppPreferences.fontScale.get());
    }
}
