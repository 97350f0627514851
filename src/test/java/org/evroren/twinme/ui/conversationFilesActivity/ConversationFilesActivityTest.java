package org.evroren.twinme.ui.conversationFilesActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

/**
 * The filter chips above a conversation's files, opened the way the contact card opens the screen:
 * photos first, a tap on another chip selects its kind.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationFilesActivityTest {

    @Test
    public void chipSelectsTheKindOfFiles() {

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationFilesActivity.class);
        intent.putExtra("org.evroren.device.android.twinme.ContactId", UUID.randomUUID().toString());
        ConversationFilesActivity activity = Robolectric.buildActivity(ConversationFilesActivity.class, intent).setup().get();
        RecyclerView chips = activity.findViewById(R.id.conversation_files_activity_filter_list_view);
        chips.measure(0, 0);
        chips.layout(0, 0, 1000, 200);

        assertEquals(3, chips.getChildCount());
        assertEquals(FilterItem.FilterKind.IMAGE, activity.getFilterKind());
        TextView files = chips.getChildAt(2).findViewById(R.id.conversation_files_filter_text_view);
        assertEquals("Files", files.getText().toString());

        chips.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FilterItem.FilterKind.DOCUMENT, activity.getFilterKind());
    }
}
