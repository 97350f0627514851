/*
 * A single test opens a CoachMarkView, feeds it two ACTION_UP events and records each listener
 * callback in a string. The config places the highlighted area from Point(0, 100). The tap at
 * (100, 120) is expected inside that area and the tap at (100, 300) outside it. The recorded
 * string must therefore read shown, action, close, in that order.
 */
package org.evroren.twinme.utils.coachmark;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Point;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import coachmarks.CoachMarkConfig;

/**
 * A tap on the highlighted area runs the coach mark's action; a tap elsewhere closes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CoachMarkViewTest {

    @Test
    public void tapInsideRunsActionAndTapOutsideCloses() {
        // A single builder records the callbacks in call order, and the final assertion compares
        // the whole sequence.
        final StringBuilder events = new StringBuilder();
        CoachMarkView view = new CoachMarkView(RuntimeEnvironment.getApplication(), null);
        view.setOnCoachMarkViewListener(new CoachMarkView.Listener() {
            @Override
            public void onCoachMarkShown() {
                events.append("shown ");
            }

            @Override
            public void onCoachMarkAction() {
                events.append("action ");
            }

            @Override
            public void onCoachMarkClose() {
                events.append("close ");
            }
        });
        // openCoachMark is expected to report onCoachMarkShown before either touch is handled.
        view.openCoachMark(new CoachMarkConfig("Capabilities", CoachMarkConfig.Kind.CONTACT_CAPABILITIES, true, true, new Point(0, 100), 200, 50, 0f));

        // The obtain arguments are down time, event time, action, x, y and meta state, so only the
        // coordinates differ between the two taps.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 120, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 300, 0));

        assertEquals("shown action close ", events.toString());
    }
}
