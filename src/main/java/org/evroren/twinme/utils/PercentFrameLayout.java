/*
 * Lays children out inside a sub-rectangle of its own area given in percentages: the offsets place
 * the rectangle and the width and height percents size it. onMeasure caps each child at the
 * rectangle's size, and onLayout centers each child within it. GONE children are skipped in both
 * passes.
 */
package org.evroren.twinme.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class PercentFrameLayout extends ViewGroup {

    private int heightPercent = 100;
    private int offsetXPercent = 0;
    private int offsetYPercent = 0;
    private int widthPercent = 100;

    public PercentFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only stores the values; they take effect at the next measure and layout pass, which this
     * method does not request.
     */
    public void setPosition(int offsetXPercent, int offsetYPercent, int widthPercent, int heightPercent) {
        this.offsetXPercent = offsetXPercent;
        this.offsetYPercent = offsetYPercent;
        this.widthPercent = widthPercent;
        this.heightPercent = heightPercent;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = r - l;
        final int height = b - t;
        final int childWidth = (width * widthPercent) / 100;
        final int childHeight = (height * heightPercent) / 100;
        // Integer division truncates. With a 1000 by 500 layout and setPosition(50, 0, 50, 50),
        // the rectangle starts at (500, 0) and is 500 by 250.
        final int baseX = (width * offsetXPercent) / 100;
        final int baseY = (height * offsetYPercent) / 100;

        for (int iChild = 0; iChild < getChildCount(); iChild++) {
            final View child = getChildAt(iChild);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            int measuredWidth = child.getMeasuredWidth();
            int measuredHeight = child.getMeasuredHeight();
            // For a 200 by 100 child in that rectangle, left is 500 + (500 - 200) / 2 = 650 and
            // top is (250 - 100) / 2 = 75; a child larger than the rectangle overhangs it.
            int childLeft = baseX + (childWidth - measuredWidth) / 2;
            int childTop = baseY + (childHeight - measuredHeight) / 2;

            child.layout(childLeft, childTop, childLeft + measuredWidth, childTop + measuredHeight);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidthSize = getDefaultSize(Integer.MAX_VALUE, widthMeasureSpec);
        int parentHeightSize = getDefaultSize(Integer.MAX_VALUE, heightMeasureSpec);
        setMeasuredDimension(View.MeasureSpec.makeMeasureSpec(parentWidthSize, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(parentHeightSize, View.MeasureSpec.EXACTLY));

        // AT_MOST lets each child pick any size up to its share of the rectangle.
        final int parentWidth = MeasureSpec.makeMeasureSpec((parentWidthSize * widthPercent) / 100, MeasureSpec.AT_MOST);
        final int parentHeight = MeasureSpec.makeMeasureSpec((parentHeightSize * heightPercent) / 100, MeasureSpec.AT_MOST);

        for (int iChild = 0; iChild < getChildCount(); iChild++) {
            final View child = getChildAt(iChild);
            if (child.getVisibility() == View.GONE) {
                continue;
            }

            child.measure(parentWidth, parentHeight);
        }
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        // Returning false lets children show their pressed state at once.
        return false;
    }
}
