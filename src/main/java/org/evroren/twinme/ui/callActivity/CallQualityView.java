/*
 * A rating dialog for call quality, built on BaseItemView, with four star images and a confirm
 * button. quality starts at 4. Tapping star N sets quality to N, and updateStars then shows stars
 * 1 to N as selected and the rest as unselected. Confirming passes the current quality to the
 * registered CallQualityObserver, if there is one. initViews first fills the inherited dialog view
 * fields and runs the base setup. It then sizes the rating row and the stars and gives the confirm
 * button a rounded background in the main colour.
 */
package org.evroren.twinme.ui.callActivity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.resources.DrawableIds;
import app.resources.PrimaryResourceIds;
import app.resources.ResourceIds;
import app.style.DesignConstants;
import app.util2.BaseItemView;

public class CallQualityView extends BaseItemView {

    //
    // Interface: CallQualityObserver
    //

    public interface CallQualityObserver {

        /**
         * Receives the chosen rating, from 1 to 4, when the user confirms.
         */
        void onQualityChanged(int quality);
    }

    private ImageView star1;
    private ImageView star2;
    private ImageView star3;
    private ImageView star4;

    /**
     * The default of 4 means all four stars show as selected until the user taps one.
     */
    private int quality = 4;

    private CallQualityView.CallQualityObserver qualityObserver;

    public CallQualityView(Context context, AttributeSet attrs) {

        super(context, attrs);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(PrimaryResourceIds.call_quality_view, this, true);

        initViews();

    }

    /**
     * Star k is selected when quality is greater than k - 1. For example, quality 2 selects stars
     * 1 and 2 and clears stars 3 and 4.
     */
    private void updateStars() {

        if (quality > 0) {
            star1.setImageResource(DrawableIds.star_selected);
        } else {
            star1.setImageResource(DrawableIds.star_unselected);
        }

        if (quality > 1) {
            star2.setImageResource(DrawableIds.star_selected);
        } else {
            star2.setImageResource(DrawableIds.star_unselected);
        }

        if (quality > 2) {
            star3.setImageResource(DrawableIds.star_selected);
        } else {
            star3.setImageResource(DrawableIds.star_unselected);
        }

        if (quality > 3) {
            star4.setImageResource(DrawableIds.star_selected);
        } else {
            star4.setImageResource(DrawableIds.star_unselected);
        }
    }

    public void setCallQualityObserver(CallQualityObserver qualityObserver) {

        this.qualityObserver = qualityObserver;
    }

    @Override
    protected void initViews() {

        // The inherited view fields are set from this layout before super.initViews() runs its own
        // setup.
        backgroundView = findViewById(ResourceIds.call_quality_background_view);
        containerView = findViewById(ResourceIds.call_quality_container_view);
        contentView = findViewById(ResourceIds.call_quality_content_view);
        titleView = findViewById(ResourceIds.call_quality_title_view);
        messageView = findViewById(ResourceIds.call_quality_message_view);
        confirmView = findViewById(ResourceIds.call_quality_confirm_view);
        confirmTextView = findViewById(ResourceIds.call_quality_confirm_text_view);
        cancelView = findViewById(ResourceIds.call_quality_cancel_view);
        cancelTextView = findViewById(ResourceIds.call_quality_cancel_text_view);

        super.initViews();

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) findViewById(ResourceIds.call_quality_rating_view).getLayoutParams();
        // The rating row's top margin scales with the screen height ratio. For example, a ratio of
        // 1.5 gives 120 px.
        layoutParams.topMargin = (int) (80 * DesignConstants.HEIGHT_RATIO);

        // Each star is a square of this many pixels. For example, a ratio of 1.5 gives 150 px for
        // both width and height.
        int width = (int) (100 * DesignConstants.HEIGHT_RATIO);

        star1 = findViewById(ResourceIds.call_quality_star1_view);
        ViewGroup.LayoutParams starLayoutParams = star1.getLayoutParams();
        starLayoutParams.width = width;
        starLayoutParams.height = width;
        star1.setOnClickListener(view -> {
            quality = 1;
            updateStars();
        });

        star2 = findViewById(ResourceIds.call_quality_star2_view);
        starLayoutParams = star2.getLayoutParams();
        starLayoutParams.width = width;
        starLayoutParams.height = width;
        star2.setOnClickListener(view -> {
            quality = 2;
            updateStars();
        });

        star3 = findViewById(ResourceIds.call_quality_star3_view);
        starLayoutParams = star3.getLayoutParams();
        starLayoutParams.width = width;
        starLayoutParams.height = width;
        star3.setOnClickListener(view -> {
            quality = 3;
            updateStars();
        });

        star4 = findViewById(ResourceIds.call_quality_star4_view);
        starLayoutParams = star4.getLayoutParams();
        starLayoutParams.width = width;
        starLayoutParams.height = width;
        star4.setOnClickListener(view -> {
            quality = 4;
            updateStars();
        });

        updateStars();

        // This converts 11 dp to pixels using the system display density. For example, a density
        // of 3 gives 33 px.
        float rad = 11f * Resources.getSystem().getDisplayMetrics().density;

        // RoundRectShape takes eight values, an x and y radius for each of the four corners, so
        // every corner gets the same rounding.
        float[] outerRadii = new float[] { rad, rad, rad, rad, rad, rad, rad, rad };

        ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(outerRadii, null, null));
        shapeDrawable.getPaint().setColor(DesignConstants.getMainColor());

        confirmView.setBackground(shapeDrawable);
    }

    @Override
    protected void onConfirmClick() {

        // If no observer is registered, confirming does not report the rating anywhere.
        if (qualityObserver != null) {
            qualityObserver.onQualityChanged(quality);
        }
    }
}
