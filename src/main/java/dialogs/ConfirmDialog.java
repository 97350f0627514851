package dialogs;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.style.DesignConstants;
import app.util2.ConfirmDialogView;

/**
 * The confirmation overlay of the screens: ConfirmDialogView's title, message, confirm and cancel
 * buttons, with the avatar, icon or image of what is confirmed above them. The caller adds it to a
 * container, shows it and removes it when the observer hears onCloseViewAnimationEnd.
 */
public class ConfirmDialog extends ConfirmDialogView {

    private final ImageView imageView;
    private final ImageView iconView;

    public ConfirmDialog(@NonNull Context context, @Nullable AttributeSet attrs) {

        super(context, attrs);

        final int size = (int) (80 * Resources.getSystem().getDisplayMetrics().density);
        final ViewGroup panelView = (ViewGroup) titleView.getParent();

        avatarView = new ImageView(context);
        avatarView.setVisibility(View.GONE);
        final LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(size, size);
        avatarParams.gravity = Gravity.CENTER_HORIZONTAL;
        panelView.addView(avatarView, 0, avatarParams);

        iconView = new ImageView(context);
        iconView.setVisibility(View.GONE);
        final LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(size / 2, size / 2);
        iconParams.gravity = Gravity.CENTER_HORIZONTAL;
        panelView.addView(iconView, 1, iconParams);

        imageView = new ImageView(context);
        imageView.setAdjustViewBounds(true);
        imageView.setVisibility(View.GONE);
        panelView.addView(imageView, 2, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * isDefault is true when the avatar is missing or is the application's default one: it is then
     * drawn on the placeholder colour.
     */
    public void setAvatar(@Nullable Bitmap avatar, boolean isDefault) {

        avatarView.setImageBitmap(avatar);
        avatarView.setBackgroundColor(isDefault ? DesignConstants.AVATAR_PLACEHOLDER_COLOR : Color.TRANSPARENT);
        avatarView.setVisibility(avatar != null || isDefault ? View.VISIBLE : View.GONE);
    }

    public void setIcon(@DrawableRes int icon) {

        iconView.setImageResource(icon);
        iconView.setVisibility(View.VISIBLE);
    }

    public void setImage(@Nullable Drawable image) {

        imageView.setImageDrawable(image);
        imageView.setVisibility(image != null ? View.VISIBLE : View.GONE);
    }

    public void hideTitleView() {

        titleView.setVisibility(View.GONE);
    }

    public void setSpannableTitle(@NonNull Spannable title) {

        titleView.setText(title);
    }

    public void setConfirmTitle(@NonNull String title) {

        confirmTextView.setText(title);
    }

    public void setCancelTitle(@NonNull String title) {

        cancelTextView.setText(title);
    }

    public void hideCancelAction() {

        cancelView.setVisibility(View.GONE);
    }
}
