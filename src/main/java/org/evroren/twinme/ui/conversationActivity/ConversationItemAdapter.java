package org.evroren.twinme.ui.conversationActivity;

import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;

import org.evroren.device.android.twinme.R;

/**
 * A reaction put on a message: the icon and the colour that show it.
 */
public class ConversationItemAdapter {

    /**
     * One colour per reaction value, so that reactions are told apart.
     */
    private static final int[] ANNOTATION_COLORS = {
            Color.rgb(0, 174, 255),
            Color.rgb(253, 96, 93),
            Color.rgb(255, 186, 0),
            Color.rgb(76, 217, 100)
    };

    /**
     * Which of the annotations the reaction shows.
     */
    private final int value;

    public ConversationItemAdapter(int value) {

        this.value = value;
    }

    public int getValue() {

        return value;
    }

    @DrawableRes
    public static int getAnnotationImage(int value) {

        return R.drawable.annotation_icon;
    }

    @ColorInt
    public static int getAnnotationColor(int value) {

        return ANNOTATION_COLORS[Math.floorMod(value, ANNOTATION_COLORS.length)];
    }
}
