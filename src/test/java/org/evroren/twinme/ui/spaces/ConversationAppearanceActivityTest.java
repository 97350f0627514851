/*
 * Two tests build the conversation appearance screen, give its list a real size and read rows by
 * adapter position. The first expects 13 rows with row 4 titled Blue, and expects a click on that
 * row to add a PremiumServiceView as the last child of the content view. The second reads the
 * swatch colours of rows 9 and 10.
 */
package org.evroren.twinme.ui.spaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.premium.PremiumServiceView;

/**
 * The appearance choices of a space: a colour row opens the premium upsell over the list.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationAppearanceActivityTest {

    @Test
    public void colourRowOpensThePremiumUpsell() {

        ConversationAppearanceActivity activity = Robolectric.buildActivity(ConversationAppearanceActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.conversation_appearance_activity_recycler_view);
        // measure(0, 0) passes UNSPECIFIED specs, and layout then gives a 1000 by 5000 box. Rows
        // inside 5000 px get holders, so findViewHolderForAdapterPosition does not return null for
        // them.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        assertEquals(13, list.getAdapter().getItemCount());

        RecyclerView.ViewHolder blue = list.findViewHolderForAdapterPosition(4);
        assertEquals("Blue", ((TextView) blue.itemView.findViewById(R.id.item_conversation_appearance_title_view)).getText().toString());
        blue.itemView.performClick();

        ViewGroup content = activity.findViewById(R.id.conversation_appearance_activity_content_view);
        // The upsell is expected as the last child, which is drawn above the list.
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof PremiumServiceView);
    }

    @Test
    public void greenAndPurpleRowsShowTheirSwatch() {

        ConversationAppearanceActivity activity = Robolectric.buildActivity(ConversationAppearanceActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.conversation_appearance_activity_recycler_view);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);

        for (int position = 9; position <= 10; position++) {
            // The background is cast to GradientDrawable, so a swatch with another drawable type
            // fails here with a ClassCastException.
            GradientDrawable swatch = (GradientDrawable) list.findViewHolderForAdapterPosition(position).itemView
                    .findViewById(R.id.item_conversation_appearance_color_view).getBackground();
            // Position 9 must give 0xFF4CD964 and position 10 must give 0xFFAF52DE, compared with
            // the default colour of the drawable's ColorStateList.
            assertEquals(position == 9 ? 0xFF4CD964 : 0xFFAF52DE, swatch.getColor().getDefaultColor());
        }
    }
}
