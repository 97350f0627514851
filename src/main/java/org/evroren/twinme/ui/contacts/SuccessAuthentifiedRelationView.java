/*
 * Success panel for an authenticated relation: it inflates its layout into itself, wires the
 * inherited info, avatar, name, date and support views, sizes them from DesignConstants ratios and
 * sets up a Lottie animation. The animation stays invisible until showSuccess plays it. When it
 * finishes, it fades out over two seconds.
 */
package org.evroren.twinme.ui.contacts;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.airbnb.lottie.LottieAnimationView;

import java.util.ArrayList;
import java.util.List;

import org.evroren.device.android.twinme.R;
import app.style.DesignConstants;
import app.util2.BaseItemView;

public class SuccessAuthentifiedRelationView extends BaseItemView {

    /**
     * Hidden during setup, and faded to zero alpha at the end of each play.
     */
    private LottieAnimationView animationView;

    //
    // Override BaseItemView methods
    //

    public SuccessAuthentifiedRelationView(Context context, AttributeSet attributeSet) {

        super(context, attributeSet);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true the inflated views become children of this view, so findViewById
        // in initViews can find them.
        inflater.inflate(R.layout.success_authentified_relation_view, this, true);

        initViews();
    }

    private void playAnimation() {

        animationView.setVisibility(View.VISIBLE);
        // Avoids restarting an animation that is already running when showSuccess is called again.
        if (!animationView.isAnimating()) {
            animationView.playAnimation();
        }
    }

    @Override
    protected void showSuccess() {

        playAnimation();
    }

    @Override
    protected void initViews() {

        // The inherited fields are assigned before super.initViews() so they are already set when
        // it runs.
        infoView = findViewById(R.id.contacts_accept_invitation_activity_info_view);
        infoBottomView = findViewById(R.id.contacts_accept_invitation_activity_info_view_bottom);
        infoTopView = findViewById(R.id.contacts_accept_invitation_activity_info_view_top);
        avatarView = findViewById(R.id.contacts_accept_invitation_activity_avatar_view);
        nameView = findViewById(R.id.contacts_accept_invitation_activity_item_view_name_view);
        dateView = findViewById(R.id.contacts_accept_invitation_activity_item_view_date_view);
        supportView = findViewById(R.id.contacts_accept_invitation_activity_support_view);
        supportTitleView = findViewById(R.id.contacts_accept_invitation_activity_support_title_view);

        super.initViews();

        ImageView checkImageView = findViewById(R.id.contacts_accept_invitation_activity_check_image_view);
        ViewGroup.LayoutParams layoutParams = checkImageView.getLayoutParams();
        // Scales the 34-unit design size by the height ratio; a ratio of 1.5 gives 51 px for both
        // sides.
        layoutParams.width = (int) (34f * DesignConstants.DESIGN_HEIGHT_RATIO);
        layoutParams.height = (int) (34f * DesignConstants.DESIGN_HEIGHT_RATIO);

        ((MarginLayoutParams) checkImageView.getLayoutParams()).leftMargin = (int) (20f * DesignConstants.DESIGN_WIDTH_RATIO);

        // Converts 11 dp to pixels: a density of 3 gives 33.
        float size = 11.0f * Resources.getSystem().getDisplayMetrics().density;
        // RoundRectShape takes an x and a y radius for each of the four corners, so eight equal
        // values round every corner alike.
        float[] outerR = new float[]{size, size, size, size, size, size, size, size};

        // Null inset and inner radii give a filled rounded rectangle.
        ShapeDrawable supportDrawable = new ShapeDrawable(new RoundRectShape(outerR, null, null));
        supportDrawable.getPaint().setColor(DesignConstants.getMainColor());

        supportView.setBackground(supportDrawable);

        ((MarginLayoutParams) supportView.getLayoutParams()).bottomMargin = (int) (80f * DesignConstants.DESIGN_HEIGHT_RATIO);

        ((MarginLayoutParams) checkImageView.getLayoutParams()).leftMargin = (int) (20f * DesignConstants.DESIGN_WIDTH_RATIO);

        animationView = findViewById(R.id.contacts_accept_invitation_activity_success_animation_view);
        // Invisible rather than gone, so the view keeps its space in the layout before it plays.
        animationView.setVisibility(View.INVISIBLE);

        ViewGroup.LayoutParams animationViewLayoutParams = animationView.getLayoutParams();
        animationViewLayoutParams.width = DesignConstants.DISPLAY_WIDTH;
        // Half the display height, truncated to an int; a 2400 px display gives 1200.
        animationViewLayoutParams.height = (int) (DesignConstants.DISPLAY_HEIGHT * 0.5);
        ((MarginLayoutParams) animationView.getLayoutParams()).bottomMargin = (int)(40f * DesignConstants.DESIGN_HEIGHT_RATIO);

        animationView.addAnimatorListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

                animationView.setVisibility(VISIBLE);

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                @SuppressLint("ObjectAnimatorBinding")
                PropertyValuesHolder viewHolder = PropertyValuesHolder.ofFloat(View.ALPHA, 1.0f, 0.0f);

                ObjectAnimator opacityViewAnimator =
                        ObjectAnimator.ofPropertyValuesHolder(SuccessAuthentifiedRelationView.this.animationView, viewHolder);

                List<Animator> animators = new ArrayList<>();
                animators.add(opacityViewAnimator);

                AnimatorSet animatorSet = new AnimatorSet();
                // Two seconds with a decelerating curve, so the fade slows toward its end.
                animatorSet.setDuration(2000);
                animatorSet.setInterpolator(new DecelerateInterpolator());
                animatorSet.playTogether(animators);

                animatorSet.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }
}
