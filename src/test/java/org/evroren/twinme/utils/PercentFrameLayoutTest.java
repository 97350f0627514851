/*
 * The test reads R.string.app_name and expects "twinme". It then lays a PercentFrameLayout out at
 * 200 by 100 after setPosition(50, 0, 50, 100) and checks the box of its MATCH_PARENT child.
 */
package org.evroren.twinme.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.evroren.device.android.twinme.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The build's resource pipeline end to end: R made by aapt, the resource apk read by Robolectric,
 * and a first-commit view laid out in that context.
 */
@RunWith(RobolectricTestRunner.class)
public class PercentFrameLayoutTest {

    @Test
    public void centersChildInItsPercentBox() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("twinme", context.getString(R.string.app_name));

        PercentFrameLayout layout = new PercentFrameLayout(context, null);
        View child = new View(context);
        child.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.addView(child);
        // With the 200 by 100 layout below, these arguments must give the child left 100, width
        // 100 and height 100, a 100 px square starting at half the width.
        layout.setPosition(50, 0, 50, 100);
        // EXACTLY specs fix the layout at 200 by 100 whatever its own layout params are.
        layout.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 200, 100);

        assertEquals(100, child.getLeft());
        assertEquals(100, child.getWidth());
        assertEquals(100, child.getHeight());
    }
}
