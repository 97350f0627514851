/*
 * Drives the clean-up screen under Robolectric. start builds a fully set-up screen, list forces a
 * layout so a view holder exists for each row, and tapSwitch clicks the switch in the row at
 * adapter position 13. The first test records the adapter's remove and insert events across two
 * taps. The second checks that starting another screen leaves the first one's rows as they were.
 */
package org.evroren.twinme.ui.cleanupActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.evroren.device.android.twinme.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cells.ActionViewHolder;
import cells.ButtonViewHolder;

/**
 * The clean-up screen: the "all" switch removes the expiration row and inserts it back, and each
 * screen keeps its own rows.
 */
@RunWith(RobolectricTestRunner.class)
public class CleanUpActivityTest {

    private static CleanUpActivity start() {

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CleanUpActivity.class);
        // Passes false under the local clean-up key; the row positions the tests assert are those
        // of the screen in this mode.
        intent.putExtra("org.evroren.device.android.twinme.LocalCleanUp", false);
        return Robolectric.buildActivity(CleanUpActivity.class, intent).setup().get();
    }

    /**
     * The list laid out tall enough to hold every row.
     */
    private static RecyclerView list(CleanUpActivity activity) {

        RecyclerView list = activity.findViewById(R.id.clean_up_activity_list_view);
        // An exact 1000 by 20000 layout makes the list bind every row, so
        // findViewHolderForAdapterPosition returns a holder for any position rather than null for
        // rows off screen; it is redone on each call so rows changed by a tap are bound again.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 20000);
        return list;
    }

    private static void tapSwitch(CleanUpActivity activity) {

        // Position 13 must hold the switch row; if no holder is bound there, itemView throws
        // NullPointerException.
        list(activity).findViewHolderForAdapterPosition(13).itemView.findViewById(R.id.clean_up_switch_cell_switch_view).performClick();
    }

    @Test
    public void theAllSwitchRemovesAndInsertsTheExpirationRow() {

        CleanUpActivity activity = start();
        List<String> changes = new ArrayList<>();
        // The observer is registered before the first tap so both events are recorded in order;
        // only each event's start position is kept.
        list(activity).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {

                changes.add("removed " + positionStart);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {

                changes.add("inserted " + positionStart);
            }
        });

        tapSwitch(activity);
        // The first tap removes the row at 14, so the action row after it moves up to 14 and 15
        // children are laid out; the second tap inserts a button row back at 14.
        assertEquals(15, list(activity).getChildCount());
        assertTrue(list(activity).findViewHolderForAdapterPosition(14) instanceof ActionViewHolder);
        tapSwitch(activity);
        assertTrue(list(activity).findViewHolderForAdapterPosition(14) instanceof ButtonViewHolder);
        assertEquals(Arrays.asList("removed 14", "inserted 14"), changes);
    }

    @Test
    public void aSecondScreenLeavesTheRowsOfTheFirst() {

        CleanUpActivity first = start();
        tapSwitch(first);
        // The second screen is started only after the first screen's tap; the first must still
        // have 15 items with its action row at 14.
        start();

        assertEquals(15, list(first).getAdapter().getItemCount());
        assertTrue(list(first).findViewHolderForAdapterPosition(14) instanceof ActionViewHolder);
    }
}
