package org.evroren.twinme.ui.externalCallActivity;

import android.app.Activity;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import androidx.annotation.NonNull;

import org.evroren.device.android.twinme.R;

import app.style.DesignConstants;

/**
 * A page of the call receiver onboarding: its title and message; the last page (which has no
 * next one) holds the actions that end the onboarding.
 */
public class OnboardingPart {

    public enum PartType {
        PART_ONE,
        PART_TWO,
        PART_THREE,
        PART_FOUR
    }

    private static final int[] TITLES = {
            R.string.onboarding_external_call_part_one_title,
            R.string.onboarding_external_call_part_two_title,
            R.string.onboarding_external_call_part_three_title,
            R.string.onboarding_external_call_part_four_title
    };

    private static final int[] MESSAGES = {
            R.string.onboarding_external_call_part_one_message,
            R.string.onboarding_external_call_part_two_message,
            R.string.onboarding_external_call_part_three_message,
            R.string.onboarding_external_call_part_four_message
    };

    @NonNull
    private final Activity activity;
    @NonNull
    private final PartType partType;
    private final boolean hasNext;

    public OnboardingPart(@NonNull Activity activity, @NonNull PartType partType, boolean hasNext) {

        this.activity = activity;
        this.partType = partType;
        this.hasNext = hasNext;
    }

    @NonNull
    public String getTitle() {

        return activity.getString(TITLES[partType.ordinal()]);
    }

    @NonNull
    public String getMessage() {

        return activity.getString(MESSAGES[partType.ordinal()]);
    }

    /**
     * False on the last page, which shows the actions.
     */
    public boolean hasNext() {

        return hasNext;
    }

    /**
     * The height of the page's message laid out at the width, in pixels.
     */
    public float computeHeight(int width) {

        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(DesignConstants.textStyle.size);
        textPaint.setTypeface(DesignConstants.textStyle.typeface);
        return new StaticLayout(getMessage(), textPaint, Math.max(width, 1), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false).getHeight();
    }
}
