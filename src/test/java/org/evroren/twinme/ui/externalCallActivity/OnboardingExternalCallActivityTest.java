/*
 * Drives the call receiver onboarding under Robolectric twice. The first launch is plain, so the
 * fourth page shows its option row, and a click on its action button finishes the activity with
 * RESULT_OK. The second launch sets the side-menu extra, so that page hides the option and labels
 * its button "Close"; a click on the frame layout then finishes the activity once layoutCompleted
 * is set. The page helper scrolls the pager and runs the main looper so that a view holder exists
 * for the requested position before the test reads it.
 */
package org.evroren.twinme.ui.externalCallActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The call receiver onboarding: four pages; the last one's action ends it with a result (the
 * receiver is then made); opened from the side menu, the last page only closes it, as the overlay
 * does.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingExternalCallActivityTest {

    @Test
    public void pagesOpenAndTheLastOneEndsIt() {

        // setup() takes the activity through create, start and resume and makes it visible, so the
        // recycler view exists and has an adapter to count.
        OnboardingExternalCallActivity activity = Robolectric.buildActivity(OnboardingExternalCallActivity.class).setup().get();
        RecyclerView pages = activity.findViewById(R.id.external_call_onboarding_2_recycler_view);
        assertEquals(4, pages.getAdapter().getItemCount());
        // Position 3 is the last of the four pages counted just above.
        View last = page(pages, 3);
        assertEquals(View.VISIBLE, last.findViewById(R.id.onboarding_external_call_part_option).getVisibility());
        TextView action = last.findViewById(R.id.onboarding_external_call_part_action);
        assertEquals("Create a call link", action.getText().toString());
        action.performClick();
        // The action is checked both to finish the activity and to set RESULT_OK, which is what
        // the caller reads to go on and make the receiver.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnboardingExternalCallActivity.class);
        // This boolean extra is what switches the screen to its side-menu variant, with the option
        // hidden and a close button instead.
        intent.putExtra("org.evroren.device.android.twinme.FromSideMenu", true);
        OnboardingExternalCallActivity fromMenu = Robolectric.buildActivity(OnboardingExternalCallActivity.class, intent).setup().get();
        View menuLast = page(fromMenu.findViewById(R.id.external_call_onboarding_2_recycler_view), 3);
        assertEquals(View.GONE, menuLast.findViewById(R.id.onboarding_external_call_part_option).getVisibility());
        assertEquals("Close", ((TextView) menuLast.findViewById(R.id.onboarding_external_call_part_action)).getText().toString());
        // Runs one second of queued main-looper work so that the layout pass completes and
        // layoutCompleted is true before the frame is clicked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(fromMenu.layoutCompleted);
        fromMenu.findViewById(R.id.external_call_onboarding_2_frame_layout).performClick();
        // The frame click's effect goes through the main looper, so it is idled again before
        // checking that the activity is finishing.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(fromMenu.isFinishing());
    }

    private static View page(RecyclerView pages, int position) {

        // scrollToPosition only requests a layout; idling the main looper runs it, so
        // findViewHolderForAdapterPosition returns a bound holder rather than null.
        pages.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        return pages.findViewHolderForAdapterPosition(position).itemView;
    }
}
