/*
 * Shows a bottom panel that lists three call capabilities and slides it up and down with 300 ms
 * animations. The constructor inflates the layout and parks the panel below the screen.
 * setActivity creates the adapter, so it has to be called before setCapabilities,
 * setCapabilityEnabled or any height calculation. setCapabilities loads the three flags, resizes
 * the panel, resets it below the screen and calls show. hide slides the panel back down and then
 * notifies the HideListener. expandedY holds the display height until the first layout replaces it
 * with this view's own height.
 */
package org.evroren.twinme.ui.externalCallActivity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Insets;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import adapters.CapabilitiesAdapter;

import app.model.CallCapabilities;
import app.resources.PrimaryResourceIds;
import app.resources.ResourceIds;
import app.style.DesignConstants;

import org.evroren.twinme.ui.TwinmeBaseActivity;

/**
 * The view passes itself to CapabilitiesAdapter as its CapabilityMenu.
 */
public class MenuCallCapabilitiesView extends RelativeLayout implements CapabilitiesAdapter.CapabilityMenu {

    /**
     * Once an animation has ended, later show or hide calls do nothing until setCapabilities
     * clears both flags.
     */
    private boolean showAnimationDone = false;
    private boolean hideAnimationDone = false;

    private View panelView;
    private TextView titleView;

    private CapabilitiesAdapter adapter;
    /**
     * Notified when the hide animation ends; set through setObserver.
     */
    private HideListener observer;

    /**
     * The resting Y of the hidden panel; show and hide slide between this value and this value
     * minus the panel height.
     */
    private int expandedY = DesignConstants.DISPLAY_HEIGHT;

    /**
     * The flags for capability ids 1, 2 and 3, filled from audio, video and message in
     * setCapabilities.
     */
    private boolean capabilityOne;
    private boolean capabilityTwo;
    private boolean capabilityThree;

    //
    // Public Interfaces
    //

    public interface HideListener {

        void onHideComplete();
    }

    public MenuCallCapabilitiesView(Context context, AttributeSet attrs) {

        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(PrimaryResourceIds.menu_call_capabilities_view, this, true);
        initLayout();
    }

    //
    // Private methods
    //

    private void initLayout() {

        // A one-shot listener: it removes itself on the first layout pass, so expandedY is read
        // once, after getHeight stops returning 0.
        ViewTreeObserver viewTreeObserver = getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                expandedY = getHeight();
            }
        });

        panelView = findViewById(ResourceIds.menu_call_capabilities_view_actions_view);
        // Starts the panel below the screen so it stays hidden until show slides it up.
        panelView.setY(DesignConstants.DISPLAY_HEIGHT);

        final float density = Resources.getSystem().getDisplayMetrics().density;
        final float radius = 40f * density;
        // Only the top two corners are rounded (40 dp), so the panel meets the bottom edge of the
        // screen with square corners.
        final float[] radii = {radius, radius, radius, radius, 0f, 0f, 0f, 0f};
        final ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(radii, null, null));
        shapeDrawable.getPaint().setColor(DesignConstants.MENU_BACKGROUND_COLOR);

        panelView.setBackground(shapeDrawable);

        titleView = findViewById(ResourceIds.menu_call_capabilities_view_title_view);
        DesignConstants.updateTextFont(titleView, DesignConstants.FONT_MENU_TITLE);
        titleView.setTextColor(DesignConstants.MENU_TITLE_COLOR);
        MarginLayoutParams titleViewLayoutParams = (MarginLayoutParams) titleView.getLayoutParams();
        titleViewLayoutParams.topMargin = (int) (40f * DesignConstants.HEIGHT_RATIO);
        titleViewLayoutParams.bottomMargin = (int) (40f * DesignConstants.HEIGHT_RATIO);
        titleViewLayoutParams.leftMargin = (int) (40f * DesignConstants.WIDTH_RATIO);
        titleViewLayoutParams.rightMargin = (int) (40f * DesignConstants.WIDTH_RATIO);
    }

    /**
     * Height is rows × MENU_ROW_HEIGHT, plus the title's 40 + 40 units of vertical margin, plus
     * the title height and the bottom inset. For example, 3 rows of 60, a ratio of 1.0, a 50 px
     * title and a 48 px inset give 180 + 80 + 50 + 48 = 358 px. It reads the adapter and casts the
     * context to Activity.
     */
    private int getActionViewHeight() {

        int actionViewContentHeight = adapter.getRowCount() * DesignConstants.MENU_ROW_HEIGHT;
        Activity activity =  (Activity) getContext();
        View decorView = activity.getWindow().getDecorView();
        // From Android 11 on, leave room for the bottom system bar.
        int bottomInset = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsets windowInsets = decorView.getRootWindowInsets();
            // Root insets are null while the view is not attached, and the inset then stays 0.
            if (windowInsets != null) {
                Insets insets = windowInsets.getInsets(WindowInsets.Type.systemBars());
                bottomInset = insets.bottom;
            }
        }
        return (int) (actionViewContentHeight + 80f * DesignConstants.HEIGHT_RATIO + titleView.getHeight()) + bottomInset;
    }

    //
    // Public methods
    //

    public void hide() {

        if (hideAnimationDone) {
            return;
        }

        // The panel slides from its open position, expandedY minus the panel height, down to
        // expandedY; the height is recomputed on every call.
        float[] startY = {expandedY - getActionViewHeight(), expandedY};

        PropertyValuesHolder tr = PropertyValuesHolder.ofFloat(View.Y, startY);
        List<Animator> animators = new ArrayList<>();
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(panelView, tr);
        objectAnimator.setDuration(300);
        animators.add(objectAnimator);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(animators);
        animatorSet.start();

        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                // The flag is set before the listener runs, and the observer must already be set
                // because it is called directly.
                hideAnimationDone = true;
                observer.onHideComplete();

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    public void show() {

        if (showAnimationDone) {
            return;
        }

        // The reverse of hide: the panel slides from expandedY up by the panel height.
        float[] startY = {expandedY, expandedY - getActionViewHeight()};

        PropertyValuesHolder tr = PropertyValuesHolder.ofFloat(View.Y, startY);
        List<Animator> animators = new ArrayList<>();
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(panelView, tr);
        objectAnimator.setDuration(300);
        animators.add(objectAnimator);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(animators);
        animatorSet.start();

        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                // Unlike hide, no listener is told when the panel is fully shown.
                showAnimationDone = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Ids are 1-based; any id other than 1, 2 or 3 reports false.
     */
    public boolean isCapabilityEnabled(int capabilityId) {

        switch (capabilityId) {

            case 1:
                return capabilityOne;

            case 2:
                return capabilityTwo;

            case 3:
                return capabilityThree;
        }

        return false;
    }

    public void setCapabilityEnabled(int capabilityId, boolean value) {

        switch (capabilityId) {

            case 1:
                capabilityOne = value;
                break;

            case 2:
                capabilityTwo = value;
                break;

            case 3:
                capabilityThree = value;
                break;
        }

        // Adapter rows are 0-based, so capability id n refreshes row n - 1, e.g. id 2 refreshes
        // row 1.
        adapter.refreshRow(capabilityId - 1);
    }

    public void setCapabilities(CallCapabilities capabilities) {

        // Clearing both flags lets show and hide run again for the new capabilities.
        showAnimationDone = false;
        hideAnimationDone = false;

        capabilityOne = capabilities.hasAudio();
        capabilityTwo = capabilities.hasVideo();
        capabilityThree = capabilities.hasMessage();

        // The rows are refreshed before the panel is measured and shown.
        adapter.refreshRows(0, 3);

        ViewGroup.LayoutParams layoutParams = panelView.getLayoutParams();
        // The panel is resized, moved back below the screen and then slid up by show, so every new
        // set of capabilities starts from hidden.
        layoutParams.height = getActionViewHeight();
        panelView.setLayoutParams(layoutParams);

        panelView.setY(DesignConstants.DISPLAY_HEIGHT);
        panelView.invalidate();

        show();
    }

    public void setActivity(TwinmeBaseActivity activity) {

        // Creates the adapter that the height calculation, setCapabilityEnabled and
        // setCapabilities all use, so this call has to come first.
        adapter = new CapabilitiesAdapter(this);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);

        RecyclerView mRecyclerView = findViewById(ResourceIds.menu_call_capabilities_view_list_view);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(adapter);
        // With no item animator, RecyclerView applies row changes without animating them.
        mRecyclerView.setItemAnimator(null);
    }

    //
    // Setters
    //

    public void setObserver(HideListener observer) {

        this.observer = observer;
    }
}
