/*
 * Provides a bottom panel of photo actions that slides up from below the screen and back down. The
 * constructor inflates the layout, parks the panel off-screen and records this view's real height
 * after its first layout. setActivity creates the adapter: row 0 means add a photo and any other
 * row means remove one. resetMenu sizes the panel from the row count and the title, then slides it
 * in through showMenu. hideMenu slides it out and tells the observer when the motion ends.
 * setActivity and setObserver must run before resetMenu, hideMenu or any row tap, because those
 * use the adapter and observer without checks.
 */
package org.evroren.twinme.ui.profiles;

import resources.LayoutIds;
import resources.ViewIds;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.percentlayout.widget.PercentRelativeLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.util2.ActivityHost;

import app.style.DesignConstants;

public class MenuPhotoView extends PercentRelativeLayout {

    private ActivityHost activity;
    private View menuView;
    private TextView titleView;
    private MenuPhotoAdapter adapter;

    /**
     * Starts at the display height so a slide works before layout has run. After the first global
     * layout it holds this view's measured height.
     */
    private int menuHeight = DesignConstants.DISPLAY_HEIGHT;

    private final List<View> menuViews = new ArrayList<>();

    /**
     * Each flag is set only when its slide finishes, and only resetMenu clears them. After one
     * show and one hide, neither method animates again until the next reset.
     */
    private boolean menuShown = false;
    private boolean menuHidden = false;

    public interface MenuPhotoObserver {

        void onAddPhoto();

        void onRemovePhoto();

        void onMenuHidden();
    }

    /**
     * Receives row taps and the end of the hide slide; every call to it is made without a null
     * check.
     */
    private MenuPhotoObserver observer;

    //
    // Constructor
    //

    public MenuPhotoView(Context context, AttributeSet attrs) {

        super(context, attrs);

        // If inflation or setup throws, the stack trace is printed and the view stays without its
        // inflated content.
        try {

            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the layout params are set explicitly before the view
            // is added as a child.
            View view = layoutInflater.inflate(LayoutIds.menu_photo_view, null);
            view.setLayoutParams(new PercentRelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            addView(view);

            initViews();

        } catch (Exception exception) {

            exception.printStackTrace();
        }
    }

    //
    // Private Methods
    //

    private int getActionViewHeight() {

        // Panel height is one MENU_ITEM_HEIGHT per adapter row, plus 80 design units scaled by
        // HEIGHT_RATIO, plus the title's last measured height unless the title is GONE. With
        // MENU_ITEM_HEIGHT 100, two rows, HEIGHT_RATIO 1 and a visible 60 px title, this gives 200
        // + 80 + 60 = 340.
        int photoMenuViewHeight = DesignConstants.MENU_ITEM_HEIGHT * adapter.getItemCount();
        int height = titleView.getHeight();

        return photoMenuViewHeight +
                (int) (80f * DesignConstants.HEIGHT_RATIO) +
                (titleView.getVisibility() == GONE ? 0 : height);
    }

    private void initViews() {

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                // Removing the listener inside its own callback makes the height capture run once,
                // on the first layout pass.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                menuHeight = getHeight();
            }

        });

        menuView = findViewById(ViewIds.menu_photo_view_actions_view);
        // Starts below the display, so the panel stays out of sight until showMenu slides it up.
        menuView.setY(DesignConstants.DISPLAY_HEIGHT);

        float addButtonBorderRadius = 40 * Resources.getSystem().getDisplayMetrics().density;
        // RoundRectShape reads the eight values as x/y radius pairs for top-left, top-right,
        // bottom-right and bottom-left. Only the two top corners are rounded, by 40 dp.
        float[] radii = new float[]{addButtonBorderRadius, addButtonBorderRadius, addButtonBorderRadius, addButtonBorderRadius, 0, 0, 0, 0};

        ShapeDrawable photoMenuBackgroundDrawable = new ShapeDrawable(new RoundRectShape(radii, null, null));
        photoMenuBackgroundDrawable.getPaint().setColor(DesignConstants.POPUP_BACKGROUND_COLOR);

        ViewCompat.setBackground(menuView, photoMenuBackgroundDrawable);

        titleView = (TextView) findViewById(ViewIds.menu_photo_view_title_view);
        titleView.setTypeface(DesignConstants.TITLE_FONT.typeface);
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the font size is taken as raw pixels.
        titleView.setTextSize(0, DesignConstants.TITLE_FONT.size);
        titleView.setTextColor(DesignConstants.TEXT_COLOR);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) titleView.getLayoutParams();
        layoutParams.topMargin = (int) (40f * DesignConstants.HEIGHT_RATIO);
        layoutParams.bottomMargin = (int) (40f * DesignConstants.HEIGHT_RATIO);
    }

    //
    // Public Methods
    //

    public void hideMenu() {

        if (menuHidden) {

            return;
        }

        // Slides from the resting position, where the panel's bottom meets this view's bottom
        // edge, down to menuHeight, where its top sits at that edge.
        int valueFrom = menuHeight - getActionViewHeight();
        int valueTo = menuHeight;

        PropertyValuesHolder y = PropertyValuesHolder.ofFloat(View.Y, valueFrom, valueTo);
        List<Animator> animators = new ArrayList<>();
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(menuView, y);
        animator.setDuration(300);
        animators.add(animator);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(animators);
        animatorSet.start();
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                // The hide counts as done only at the end of the 300 ms slide, and only then is
                // the observer told.
                menuHidden = true;

                observer.onMenuHidden();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    public void showMenu() {

        if (menuShown) {

            return;
        }

        int valueFrom = menuHeight;
        // Ends with the panel's top at menuHeight minus its height, so its bottom lines up with
        // this view's bottom. For example, menuHeight 1920 and a 340 px panel give Y 1580.
        int valueTo = menuHeight - getActionViewHeight();

        PropertyValuesHolder y = PropertyValuesHolder.ofFloat(View.Y, valueFrom, valueTo);
        List<Animator> animators = new ArrayList<>();
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(menuView, y);
        animator.setDuration(300);
        animators.add(animator);

        AnimatorSet animatorSet = new AnimatorSet();

        animatorSet.playSequentially(animators);
        animatorSet.start();
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                menuShown = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    public void resetMenu(boolean hideTitle) {

        // Clearing both flags allows one more show and one more hide.
        menuShown = false;
        menuHidden = false;

        if (hideTitle) {

            titleView.setVisibility(GONE);

        } else {

            titleView.setVisibility(VISIBLE);
        }

        // Title visibility is set first so that getActionViewHeight counts the title or leaves it
        // out. The title height it reads comes from the title's most recent layout.
        ViewGroup.LayoutParams menuLayoutParams = menuView.getLayoutParams();
        menuLayoutParams.height = getActionViewHeight();

        menuView.setLayoutParams(menuLayoutParams);
        // Parks the panel off-screen again. The slide itself starts from menuHeight, which equals
        // the display height until the first layout.
        menuView.setY(DesignConstants.DISPLAY_HEIGHT);
        menuView.invalidate();

        menuViews.clear();
        menuViews.add(menuView);

        showMenu();
    }

    public void setActivity(ActivityHost activity) {

        this.activity = activity;

        // Listen for menu item selections
        MenuPhotoAdapter.PhotoMenuListener photoMenuListener = new MenuPhotoAdapter.PhotoMenuListener() {

            @Override
            public void onItemClick(int position) {

                if (position == 0) {

                    observer.onAddPhoto();

                } else {

                    observer.onRemovePhoto();
                }
            }
        };

        // Created here, not in the constructor, because it needs the activity. Until this runs,
        // the adapter is null.
        adapter = new MenuPhotoAdapter(this.activity, photoMenuListener);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, RecyclerView.VERTICAL, false);

        RecyclerView optionRecyclerView = findViewById(ViewIds.menu_photo_view_list_view);
        optionRecyclerView.setLayoutManager(layoutManager);
        optionRecyclerView.setAdapter(adapter);
        // With no item animator, rows change without animation.
        optionRecyclerView.setItemAnimator(null);
    }

    public void setObserver(MenuPhotoObserver observer) {

        this.observer = observer;
    }
}
