/*
 * Shows the middle onboarding page, which has a scaled image and a scrolling message of three
 * paragraphs. The constructor sizes and styles the views once, and setMessage fills in the text at
 * each bind.
 */
package org.evroren.twinme.ui.spaces;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import app.style.DesignConstants;

public class OnboardingTextViewHolder extends RecyclerView.ViewHolder {

    private static final int imageMargin = (int) (30 * DesignConstants.HEIGHT_RATIO);

    private final TextView messageView;

    OnboardingTextViewHolder(View itemView) {

        super(itemView);

        ImageView imageView = itemView.findViewById(R.id.onboarding_space_view_text_image);
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        // The image is 320 design units tall, scaled by HEIGHT_RATIO. The holder keeps no field
        // for it because it is only styled here.
        layoutParams.height = (int) (320 * DesignConstants.HEIGHT_RATIO);
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
        marginLayoutParams.topMargin = imageMargin;
        marginLayoutParams.bottomMargin = imageMargin;

        messageView = itemView.findViewById(R.id.onboarding_space_view_text_message);
        DesignConstants.updateTextFont(messageView, DesignConstants.MESSAGE_FONT);
        messageView.setTextColor(DesignConstants.TEXT_COLOR);
        // Lets the message scroll inside its own bounds when the joined paragraphs are taller than
        // the view.
        messageView.setMovementMethod(new ScrollingMovementMethod());
        marginLayoutParams = (ViewGroup.MarginLayoutParams) messageView.getLayoutParams();
        marginLayoutParams.leftMargin = DesignConstants.TEXT_SIDE_MARGIN;
        marginLayoutParams.rightMargin = DesignConstants.TEXT_SIDE_MARGIN;
    }

    public void setMessage(Context context) {

        // Three string resources joined with a blank line between each pair.
        String messageContent = context.getString(R.string.onboarding_space_view_text_message1) + "\n\n" + context.getString(R.string.onboarding_space_view_text_message2) + "\n\n" + context.getString(R.string.onboarding_space_view_text_message3);
        messageView.setText(messageContent);
    }
}
