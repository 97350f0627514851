package org.evroren.twinme.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

/**
 * Labelled on/off switch of the settings rows. The label is the switch's own text, styled by the
 * rows, and toggles are reported through CompoundButton.OnCheckedChangeListener.
 */
public class SwitchView extends SwitchCompat {

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
