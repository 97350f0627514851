/*
 * Builds a small dialog in code: a vertical column holding an optional image, a message and a
 * single text button. setup fills all three and attaches the button's action, and can be called
 * again to replace them.
 */
package utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.style.DesignConstants;

/**
 * A dialog that informs: an image, a message and one button that runs its action.
 */
public class InfoDialog extends Dialog {

    private final ImageView imageView;
    private final TextView messageView;
    private final TextView buttonView;

    public InfoDialog(@NonNull Context context) {

        super(context);

        final LinearLayout contentView = new LinearLayout(context);
        contentView.setOrientation(LinearLayout.VERTICAL);
        contentView.setGravity(Gravity.CENTER_HORIZONTAL);
        contentView.setBackgroundColor(DesignConstants.POPUP_BACKGROUND_COLOR);
        // 16dp converted with the context's own density, so it follows the dialog's configuration.
        final int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        contentView.setPadding(padding, padding, padding, padding);

        imageView = new ImageView(context);
        // Lets the image view resize to keep the bitmap's proportions.
        imageView.setAdjustViewBounds(true);
        contentView.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        messageView = new TextView(context);
        messageView.setTextColor(DesignConstants.POPUP_TEXT_COLOR);
        messageView.setPadding(0, padding, 0, padding);
        contentView.addView(messageView);

        buttonView = new TextView(context);
        buttonView.setTextColor(DesignConstants.getMainColor());
        buttonView.setPadding(padding, padding / 2, padding, padding / 2);
        contentView.addView(buttonView);

        setContentView(contentView);
    }

    public void setup(@NonNull CharSequence message, @Nullable Bitmap image, @NonNull String buttonTitle, @NonNull Runnable action) {

        // A null bitmap leaves the image view empty.
        imageView.setImageBitmap(image);
        messageView.setText(message);
        buttonView.setText(buttonTitle);
        // The click only runs the action; nothing here dismisses the dialog, so the action must do
        // it if needed.
        buttonView.setOnClickListener(view -> action.run());
    }
}
