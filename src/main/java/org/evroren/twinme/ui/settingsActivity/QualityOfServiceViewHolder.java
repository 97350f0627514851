/*
 * Holds one quality of service row: an image, a scrollable text and a rounded button that calls
 * the activity's onButtonClick. The constructor sizes and styles the views once from
 * DesignConstants ratios, and bind only swaps the text and image and shows or removes the button.
 */
package org.evroren.twinme.ui.settingsActivity;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ResourceIds;
import app.style.DesignConstants;

public class QualityOfServiceViewHolder extends RecyclerView.ViewHolder {

    /**
     * Margins are scaled once in the static block when the class loads, using the DesignConstants
     * ratios current at that time. Example: heightRatio 1.5 gives imageMargin 45 px.
     */
    private static final int imageMargin;
    private static final int buttonMarginVertical;
    private static final int buttonMarginHorizontal;
    private static final int labelMarginVertical;
    private static final int labelMarginHorizontal;

    @NonNull
    private final ImageView imageView;
    @NonNull
    private final TextView titleView;
    @NonNull
    private final View button;

    static {
        imageMargin = (int) (30f * DesignConstants.heightRatio);
        buttonMarginVertical = (int) (20f * DesignConstants.heightRatio);
        buttonMarginHorizontal = (int) (40f * DesignConstants.widthRatio);
        labelMarginVertical = (int) (16f * DesignConstants.heightRatio);
        labelMarginHorizontal = (int) (30f * DesignConstants.widthRatio);
    }

    QualityOfServiceViewHolder(@NonNull QualityOfServiceActivity activity, @NonNull View view) {

        super(view);

        // Quality image
        imageView = view.findViewById(ResourceIds.quality_of_service_image);
        // Image height is 560 scaled units; heightRatio 0.5 gives 280 px.
        imageView.getLayoutParams().height = (int) (DesignConstants.heightRatio * 560);
        // The same params object is cast to set margins; the cast needs the parent layout to
        // supply MarginLayoutParams.
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
        marginLayoutParams.bottomMargin = marginLayoutParams.topMargin = imageMargin;

        // Quality subtitle
        titleView = view.findViewById(ResourceIds.quality_of_service_text);
        DesignConstants.applyFont(titleView, DesignConstants.bodyFont);
        titleView.setTextColor(DesignConstants.textColor);
        // The movement method lets the text scroll inside the view once it reaches the max height
        // set next.
        titleView.setMovementMethod(new ScrollingMovementMethod());
        // Max height is the display height less 798 scaled units; displayHeight 2000 and
        // heightRatio 1 give 1202 px.
        titleView.setMaxHeight((int) (DesignConstants.displayHeight - DesignConstants.heightRatio * 798f));

        // Quality button
        button = view.findViewById(ResourceIds.quality_of_service_button);
        button.setOnClickListener(view1 -> activity.onButtonClick());
        // Corner radius is 11 dp turned into pixels with the system density; density 3 gives 33
        // px.
        float scale = Resources.getSystem().getDisplayMetrics().density;
        float radius = 11 * scale;
        // RoundRectShape takes eight values, an x and y radius for each of the four corners, all
        // equal here.
        float[] radii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
        // With no inset and no inner radii the shape is a filled rounded rectangle in the main
        // color.
        ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(radii, null, null));
        shapeDrawable.getPaint().setColor(DesignConstants.getMainColor());
        button.setBackground(shapeDrawable);

        marginLayoutParams = (ViewGroup.MarginLayoutParams) button.getLayoutParams();
        marginLayoutParams.bottomMargin = marginLayoutParams.topMargin = buttonMarginVertical;
        marginLayoutParams.leftMargin = marginLayoutParams.rightMargin = buttonMarginHorizontal;

        // Quality button title
        TextView buttonTitleView = view.findViewById(ResourceIds.quality_of_service_button_title);
        DesignConstants.applyFont(buttonTitleView, DesignConstants.buttonFont);
        buttonTitleView.setTextColor(Color.WHITE);

        marginLayoutParams = (ViewGroup.MarginLayoutParams) buttonTitleView.getLayoutParams();
        marginLayoutParams.rightMargin = marginLayoutParams.leftMargin = labelMarginHorizontal;
        marginLayoutParams.bottomMargin = marginLayoutParams.topMargin = labelMarginVertical;
    }

    public void bind(@NonNull SettingTitleLayout settingTitleLayout, boolean isAllSettingsChecked) {

        titleView.setText(settingTitleLayout.getTitle());

        // The bitmap is decoded from the resource on every bind; decodeResource returns null when
        // it cannot decode, which leaves the image empty.
        Bitmap bitmap = BitmapFactory.decodeResource(itemView.getResources(), settingTitleLayout.getStyleResId());
        imageView.setImageBitmap(bitmap);

        if (isAllSettingsChecked) {
            // GONE removes the button from layout so it takes no space, unlike INVISIBLE.
            button.setVisibility(View.GONE);

        } else {
            button.setVisibility(View.VISIBLE);
        }
    }
}
