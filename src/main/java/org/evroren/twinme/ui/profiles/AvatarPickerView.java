/*
 * Shows a two-row options overlay, built on OptionsView, for choosing how to get an avatar, and
 * turns the selected row into a camera or gallery callback. setObserver supplies the observer that
 * both getObserver and onOptionSelected use.
 */
package org.evroren.twinme.ui.profiles;

import android.content.Context;
import android.util.AttributeSet;

import org.evroren.device.android.twinme.R;

import common.OptionsView;

public class AvatarPickerView extends OptionsView {

    private AvatarPickerObserver observer;

    public AvatarPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public OptionsObserver getObserver() {
        return observer;
    }

    @Override
    protected void initContent() {
        super.initContent();

        titleView.setText(getResources().getString(R.string.main_activity_share_your_manual_title));
    }

    @Override
    public void onOptionSelected(int position) {

        // Position 1 maps to the gallery and every other position maps to the camera, the order
        // in which the callers list the rows.
        if (position == 1) {
            observer.onGalleryOptionClicked();

        } else {
            observer.onPhotoOptionClicked();
        }
    }

    public void setObserver(AvatarPickerObserver observer) {

        this.observer = observer;
    }

    /**
     * Adds the two choices to the base OptionsObserver, whose onDismissed AddProfileActivity
     * implements to remove this view.
     */
    public interface AvatarPickerObserver extends OptionsObserver {

        void onPhotoOptionClicked();

        void onGalleryOptionClicked();
    }
}
