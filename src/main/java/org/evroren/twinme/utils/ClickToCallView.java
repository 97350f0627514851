/*
 * Builds a fixed-look call card from an inflated layout: a black background with a rounded
 * charcoal panel, a grey header rounded at the top, three coloured dots, a rounded separator bar,
 * a circular avatar, a name, a badge and two lines of text. The constructor inflates the layout,
 * adds it at full size and calls setupViews. setupViews finds each child, gives it its drawable or
 * colour, and scales its margins by the design width and height ratios. setContent then fills in
 * the avatar, name, badge and text; it depends on setupViews having run, which happens only when
 * the inflater service is available.
 */
package org.evroren.twinme.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.percentlayout.widget.PercentRelativeLayout;

import app.resources.PrimaryResourceIds;
import app.resources.ResourceIds;
import app.style.BitmapConfig;
import app.style.DesignConstants;

public class ClickToCallView extends PercentRelativeLayout {

    /**
     * A fixed palette: Color.rgb makes opaque colours, and the translucent grey used for borders
     * has alpha 120 of 255.
     */
    private static final int COLOR_CHARCOAL = Color.rgb(69, 69, 69);
    private static final int COLOR_GRAY = Color.rgb(102, 102, 102);
    private static final int COLOR_DARK_GRAY = Color.rgb(81, 79, 79);
    private static final int COLOR_RED = Color.rgb(191, 60, 52);
    private static final int COLOR_YELLOW = Color.rgb(255, 207, 8);
    private static final int COLOR_TEAL = Color.rgb(23, 196, 164);
    private static final int COLOR_TRANSLUCENT_GRAY = Color.argb(120,151, 151, 151);

    private CircularImageView avatarView;
    private TextView nameView;
    private ImageView badgeView;
    private TextView firstLineView;
    private TextView secondLineView;

    public ClickToCallView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            // The view has no parent yet while it is being constructed, so the layout is inflated
            // without attaching and is then added as a child that fills this layout.
            final View view = inflater.inflate(PrimaryResourceIds.click_to_call_view, (ViewGroup) getParent());
            view.setLayoutParams(new PercentRelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            addView(view);

            setupViews();
        }
    }

    private void setupViews() {
        setBackgroundColor(Color.BLACK);

        final View buttonsContainerView = findViewById(ResourceIds.click_to_call_view_container);

        // The radius uses the system display density rather than the resources of this view's
        // context.
        float cornerRadius = 6 * Resources.getSystem().getDisplayMetrics().density;
        // RoundRectShape takes eight values, an x and a y radius for each corner, in the order
        // top-left, top-right, bottom-right, bottom-left; here every corner gets 6 dp.
        float[] outerR = new float[] {cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius};

        ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(outerR, null, null));
        shapeDrawable.getPaint().setColor(COLOR_CHARCOAL);

        ShapeDrawable borderDrawable = new ShapeDrawable(new RoundRectShape(outerR, null, null));
        borderDrawable.getPaint().setColor(COLOR_TRANSLUCENT_GRAY);
        borderDrawable.getPaint().setStyle(Paint.Style.STROKE);
        borderDrawable.getPaint().setStrokeWidth(3);

        // Layers draw in array order, so the 3 px translucent stroke is painted over the edge of
        // the filled shape.
        Drawable drawable = new LayerDrawable(new Drawable[]{shapeDrawable, borderDrawable});
        buttonsContainerView.setBackground(drawable);

        View acceptButtonView = findViewById(ResourceIds.click_to_call_view_header);

        // Only the top corners are rounded.
        float[] buttonR = new float[] {cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0};
        ShapeDrawable buttonDrawable = new ShapeDrawable(new RoundRectShape(buttonR, null, null));
        buttonDrawable.getPaint().setColor(COLOR_GRAY);

        ShapeDrawable buttonBorderDrawable = new ShapeDrawable(new RoundRectShape(buttonR, null, null));
        buttonBorderDrawable.getPaint().setColor(COLOR_TRANSLUCENT_GRAY);
        buttonBorderDrawable.getPaint().setStyle(Paint.Style.STROKE);
        buttonBorderDrawable.getPaint().setStrokeWidth(3);

        Drawable buttonBackground = new LayerDrawable(new Drawable[]{buttonDrawable, buttonBorderDrawable});
        acceptButtonView.setBackground(buttonBackground);

        // The header height is 90 design units times heightRatio; a ratio of 1.5 gives 135 px.
        acceptButtonView.getLayoutParams().height = (int) (90 * DesignConstants.heightRatio);

        final RoundedView redDotView = findViewById(ResourceIds.click_to_call_view_red_dot);
        redDotView.setColor(COLOR_RED);

        MarginLayoutParams redDotMargin = (MarginLayoutParams) redDotView.getLayoutParams();
        // Both the left margin and the start margin are set, so the 20-unit gap holds whether the
        // layout resolves margins by left or by start.
        redDotMargin.leftMargin = (int)(20 * DesignConstants.widthRatio);
        redDotMargin.setMarginStart((int)(20 * DesignConstants.widthRatio));

        final RoundedView yellowDotView = findViewById(ResourceIds.click_to_call_view_yellow_dot);
        yellowDotView.setColor(COLOR_YELLOW);

        MarginLayoutParams yellowDotMargin = (MarginLayoutParams) yellowDotView.getLayoutParams();
        yellowDotMargin.leftMargin = (int)(20 * DesignConstants.widthRatio);
        yellowDotMargin.setMarginStart((int)(20 * DesignConstants.widthRatio));

        final RoundedView tealDotView = findViewById(ResourceIds.click_to_call_view_teal_dot);
        tealDotView.setColor(COLOR_TEAL);

        MarginLayoutParams tealDotMargin = (MarginLayoutParams) tealDotView.getLayoutParams();
        tealDotMargin.leftMargin = (int)(20 * DesignConstants.widthRatio);
        tealDotMargin.setMarginStart((int)(20 * DesignConstants.widthRatio));

        View separatorView = findViewById(ResourceIds.click_to_call_view_bar);

        float corners = 26 * Resources.getSystem().getDisplayMetrics().density;
        float[] radii = new float[] {corners, corners, corners, corners, corners, corners, corners, corners};

        ShapeDrawable separatorDrawable = new ShapeDrawable(new RoundRectShape(radii, null, null));
        separatorDrawable.getPaint().setColor(COLOR_DARK_GRAY);
        separatorView.setBackground(separatorDrawable);

        // The separator stops short of the right side by 44 width units plus 52 height units;
        // ratios of 1 and 1.5 give 44 + 78 = 122 px.
        int endMargin = (int)(44 * DesignConstants.widthRatio + 52 * DesignConstants.heightRatio);
        MarginLayoutParams separatorMargin = (MarginLayoutParams) separatorView.getLayoutParams();
        separatorMargin.leftMargin = (int)(20 * DesignConstants.widthRatio);
        separatorMargin.rightMargin = endMargin;
        separatorMargin.setMarginStart((int)(20 * DesignConstants.widthRatio));
        separatorMargin.setMarginEnd(endMargin);

        nameView = findViewById(ResourceIds.click_to_call_view_name);
        DesignConstants.setFont(nameView, DesignConstants.titleFont);
        nameView.setTextColor(Color.WHITE);

        avatarView = findViewById(ResourceIds.click_to_call_view_avatar);

        MarginLayoutParams avatarMargin = (MarginLayoutParams) avatarView.getLayoutParams();
        // The avatar's 24-unit end gap is set as both the right margin and the end margin, in the
        // same way as the dots.
        avatarMargin.rightMargin = (int)(24 * DesignConstants.widthRatio);
        avatarMargin.setMarginEnd((int)(24 * DesignConstants.widthRatio));

        View badgeBackgroundView = findViewById(ResourceIds.click_to_call_view_badge_background);

        // A white background with 11 dp corners sits behind the badge image.
        float radius = 11 * Resources.getSystem().getDisplayMetrics().density;
        float[] cornersRadii = new float[] {radius, radius, radius, radius, radius, radius, radius, radius};

        ShapeDrawable badgeBackgroundDrawable = new ShapeDrawable(new RoundRectShape(cornersRadii, null, null));
        badgeBackgroundDrawable.getPaint().setColor(Color.WHITE);
        badgeBackgroundView.setBackground(badgeBackgroundDrawable);

        badgeView = findViewById(ResourceIds.click_to_call_view_badge);

        firstLineView = findViewById(ResourceIds.click_to_call_view_first_line);
        DesignConstants.setFont(firstLineView, DesignConstants.TEXT_FONT);
        firstLineView.setTextColor(Color.WHITE);

        secondLineView = findViewById(ResourceIds.click_to_call_view_second_line);
        DesignConstants.setFont(secondLineView, DesignConstants.TEXT_FONT);
        secondLineView.setTextColor(Color.WHITE);
    }

    /**
     * Must be called only after the constructor has run setupViews, since every child field is
     * assigned there. A null line clears its text, and a null badge shows no image.
     */
    public void setContent(@NonNull Context context, @NonNull String name, @Nullable Bitmap avatar, @Nullable Bitmap badge, @Nullable String firstLine, @Nullable String secondLine) {
        avatarView.setImages(context, null, new BitmapConfig(avatar, 0.5f, 0.5f, 0.5f));
        // Without an avatar the view is hidden, so an earlier contact's image is not shown.
        avatarView.setVisibility(avatar != null ? View.VISIBLE : View.INVISIBLE);
        nameView.setText(name);
        badgeView.setImageBitmap(badge);
        firstLineView.setText(firstLine);
        secondLineView.setText(secondLine);
    }
}
