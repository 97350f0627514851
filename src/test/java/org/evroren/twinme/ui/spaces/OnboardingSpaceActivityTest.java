/*
 * A single test opens the onboarding sheet with the side-menu extra and advances the main looper
 * clock so the sheet's animations run. It then scrolls to the last of the three pages and clicks
 * that page's action button. The activity must not be finishing right after the click, and must be
 * finishing once another second of looper time has passed.
 */
package org.evroren.twinme.ui.spaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The spaces onboarding sheet from the side menu: three pages, the sheet slides in, and the close
 * button of the last page slides it out and closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingSpaceActivityTest {

    @Test
    public void lastPageClosesTheSheet() {

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnboardingSpaceActivity.class);
        intent.putExtra("org.evroren.device.android.twinme.FromSideMenu", true);
        OnboardingSpaceActivity activity = Robolectric.buildActivity(OnboardingSpaceActivity.class, intent).setup().get();
        // idleFor moves the main looper clock on by one second and runs posted and delayed work,
        // after which layoutCompleted must be true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.layoutCompleted);

        RecyclerView pages = activity.findViewById(R.id.onboarding_space_activity_recycler_view);
        assertEquals(3, pages.getAdapter().getItemCount());
        ((LinearLayoutManager) pages.getLayoutManager()).scrollToPosition(2);
        pages.measure(0, 0);
        pages.layout(0, 0, 1000, 2000);
        TextView label = pages.getChildAt(0).findViewById(R.id.onboarding_space_view_action_button_label);
        assertEquals("Close", label.getText().toString());

        pages.getChildAt(0).findViewById(R.id.onboarding_space_view_action_button).performClick();
        // The screen is still open right after the click, and only the next second of looper time
        // lets the slide-out end and finish it.
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
    }
}
