/*
 * Presents the external-call onboarding as a bottom sheet: a backdrop in the overlay color that
 * starts fully transparent, and a sheet with a handle, a title, a horizontally snapping list of
 * four pages and a row of page dots. onCreate reads the side-menu flag and fills the parts before
 * the base onCreate runs. setupViews builds the views, sizes the page list to the tallest part,
 * and registers a GlobalLayoutListener that measures the laid-out sheet and starts its animation.
 * finishOnboarding returns RESULT_OK when the screen was not opened from the side menu, and
 * otherwise opens the next screen, as a backdrop tap does.
 */
package org.evroren.twinme.ui.externalCallActivity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.SnapHelper;
import org.evroren.device.android.twinme.R;
import app.style.DesignConstants;
import app.ui.AbstractSpaceActivity;
import app.util2.PageIndicatorAdapter;
import org.evroren.twinme.ui.AppState;

public class OnboardingExternalCallActivity extends AbstractSpaceActivity {

    /**
     * Pages in display order; the adapter and the page indicator both read this list, and
     * updateHeight measures every entry.
     */
    private final List<OnboardingPart> parts = new ArrayList<>();

    /**
     * Set from the intent's FromSideMenu extra in onCreate; it picks the height allowance in
     * updateHeight and the exit path in finishOnboarding.
     */
    private boolean fromSideMenu = false;

    /**
     * Builds four pages, the first three with true as their last argument and the fourth with
     * false; calling it twice would duplicate pages and indicator dots.
     */
    private void addParts() {
        parts.add(new OnboardingPart(this, OnboardingPart.PartType.PART_ONE, true));
        parts.add(new OnboardingPart(this, OnboardingPart.PartType.PART_TWO, true));
        parts.add(new OnboardingPart(this, OnboardingPart.PartType.PART_THREE, true));

        parts.add(new OnboardingPart(this, OnboardingPart.PartType.PART_FOUR, false));
    }

    //
    // Event Actions
    //

    private void onCloseClicked() {
        // A backdrop tap goes to the next screen whatever fromSideMenu is, unlike
        // finishOnboarding.
        openNextScreen();
    }

    /**
     * Must run after recyclerView is assigned, because it writes that view's layout
     * params. The float result is truncated to int pixels.
     */
    private void updateHeight(int titleViewHeight) {
        // Room left on screen after a 148-unit top allowance, the title line and one indicator
        // dot; e.g. displayHeight 1000, heightRatio 1, title 50 and dot 20 give 1000 - 148 - 50 -
        // 20 = 782.
        float yGradient = DesignConstants.displayHeight - (DesignConstants.heightRatio * 148) - titleViewHeight - DesignConstants.pageIndicatorSize;

        // Each part is measured at the sheet width between the two side margins.
        int width = DesignConstants.DISPLAY_WIDTH - DesignConstants.sideMargin * 2;
        float maxHeight = 0;
        float finalHeight;
        // Fixed space added to each part's own height, smaller when opened from the side menu: 542
        // instead of 662 units, scaled by heightRatio.
        float deltaHeight = fromSideMenu ? DesignConstants.heightRatio * 542 : DesignConstants.heightRatio * 662;
        // Keeps the tallest part plus allowance; parts of 100 and 150 with heightRatio 1, not from
        // the side menu, give 762 and 812, so 812. With an empty list maxHeight stays 0.
        for (OnboardingPart part : parts) {
            float part_height = part.computeHeight(width) + deltaHeight;
            if (part_height > maxHeight) {
                maxHeight = part_height;
            }
        }

        // Clamps to the available room; in the example 812 > 782, so the list gets 782.
        if (maxHeight > yGradient) {
            finalHeight = yGradient;
        } else {
            finalHeight = maxHeight;
        }

        /* UPDATE HEIGHT */
        recyclerView.getLayoutParams().height = (int) finalHeight;
    }

    public boolean isFromSideMenu() {

        return this.fromSideMenu;
    }

    /**
     * Outside the side menu the caller gets RESULT_OK with an empty intent and this screen closes;
     * from the side menu it moves on through openNextScreen instead.
     */
    public void finishOnboarding() {

        if (!this.fromSideMenu) {
            setResult(Activity.RESULT_OK, new Intent());
            finish();
        } else {
            openNextScreen();
        }
    }

    /**
     * Turns the EXTERNAL_CALL section off in the app state, then closes this screen without
     * calling setResult.
     */
    public void markOnboardingDone() {

        getAppState().setSectionEnabled(AppState.Section.EXTERNAL_CALL, false);
        finish();
    }

    //
    // Override AbstractSpaceActivity methods
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Read first so the flag is in place for the view setup and the height calculation.
        this.fromSideMenu = getIntent().getBooleanExtra("org.evroren.device.android.twinme.FromSideMenu", false);

        // Parts must exist before the views are set up, since the adapter takes this list and the
        // indicator is sized from parts.size().
        addParts();

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void setupViews() {

        // Both bar colors are the overlay color composited over the normal status and navigation
        // bar colors.
        setBarColors(ColorUtils.compositeColors(DesignConstants.overlayColor, DesignConstants.statusBarColor), ColorUtils.compositeColors(DesignConstants.overlayColor, DesignConstants.NAVIGATION_BAR_COLOR));

        setContentView(R.layout.external_call_onboarding_2);

        setNavigationBarColor(0);

        applyWindowInsets(R.id.external_call_onboarding_2_toolbar, -1, R.id.external_call_onboarding_2_scene, 0, true);

        // backgroundView and sheetView are the fields that GlobalLayoutListener later measures.
        backgroundView = findViewById(R.id.external_call_onboarding_2_frame_layout);
        sheetView = findViewById(R.id.external_call_onboarding_2_scene);
        View tooltipToolbar = findViewById(R.id.external_call_onboarding_2_tooltip_toolbar);

        backgroundView.setBackgroundColor(DesignConstants.overlayColor);
        // The backdrop starts fully transparent; a tap on it closes the onboarding.
        backgroundView.setAlpha(0.f);
        backgroundView.setOnClickListener(view -> onCloseClicked());

        // Putting the sheet's top at the display height places it below the visible area until it
        // is moved.
        sheetView.setY((float) DesignConstants.displayHeight);

        // The top corners get a 40 dp radius, converted with the system density; the bottom
        // corners stay square.
        float density = Resources.getSystem().getDisplayMetrics().density;
        float r = 40.f * density;
        float[] outerRadii = new float[8];
        outerRadii[0] = r; // top-left-x
        outerRadii[1] = r; // top-left-y
        outerRadii[2] = r; // top-right-x
        outerRadii[3] = r; // top-right-y
        outerRadii[4] = 0; // bottom-right-x
        outerRadii[5] = 0; // bottom-right-y
        outerRadii[6] = 0; // bottom-left-x
        outerRadii[7] = 0; // bottom-left-y

        ShapeDrawable background = new ShapeDrawable(new RoundRectShape(outerRadii, null, null));
        background.getPaint().setColor(DesignConstants.sheetBackgroundColor);
        sheetView.setBackground(background);

        // The handle is a light grey bar handleHeight tall, with a corner radius of half that
        // height scaled by density, placed handleTopMargin below the sheet top.
        tooltipToolbar.getLayoutParams().height = DesignConstants.handleHeight;

        GradientDrawable frameDrawable = new GradientDrawable();
        frameDrawable.mutate();
        frameDrawable.setColor(Color.rgb(244, 244, 244));
        frameDrawable.setShape(GradientDrawable.RECTANGLE);
        tooltipToolbar.setBackground(frameDrawable);

        frameDrawable.setCornerRadius((((float) DesignConstants.handleHeight) / 2.f) * density);

        ViewGroup.MarginLayoutParams trailingToolbarViewLayoutParams = (ViewGroup.MarginLayoutParams) tooltipToolbar.getLayoutParams();
        trailingToolbarViewLayoutParams.topMargin = DesignConstants.handleTopMargin;

        TextView title = findViewById(R.id.external_call_onboarding_2_tool_bar_title);
        DesignConstants.setFont(title, DesignConstants.titleFont);
        title.setTextColor(DesignConstants.titleColor);
        ((ViewGroup.MarginLayoutParams) title.getLayoutParams()).topMargin = (int) (40 * DesignConstants.heightRatio);

        /* RECYCLER VIEW */
        OnboardingAdapter adapter = new OnboardingAdapter(this, parts);
        // Horizontal pager: PagerSnapHelper settles on one page per swipe, and the item animator
        // is removed.
        LinearLayoutManager layoutManager = new LinearLayoutManager(OnboardingExternalCallActivity.this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView = findViewById(R.id.external_call_onboarding_2_recycler_view);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(null);
        ((ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams()).topMargin = (int) (40.f * DesignConstants.heightRatio);

        SnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);

        RecyclerView indicatorRecyclerView = findViewById(R.id.external_call_onboarding_2_page_indicator_recycler_view);
        // One indicator dot per part.
        pageIndicatorAdapter = new PageIndicatorAdapter(parts.size(), getLayoutInflater());
        indicatorRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        indicatorRecyclerView.setAdapter(pageIndicatorAdapter);
        indicatorRecyclerView.setItemAnimator(null);

        // Called only here, after recyclerView has been assigned above.
        updateHeight(title.getLineHeight());

        ViewGroup.LayoutParams layoutParams = indicatorRecyclerView.getLayoutParams();
        // Indicator width is one dot size per part, e.g. 4 parts × 24 = 96 px, with
        // pageIndicatorMargin above and below.
        layoutParams.width = parts.size() * DesignConstants.pageIndicatorSize;
        indicatorRecyclerView.setLayoutParams(layoutParams);

        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) indicatorRecyclerView.getLayoutParams();
        marginLayoutParams.bottomMargin = marginLayoutParams.topMargin = DesignConstants.pageIndicatorMargin;

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                super.onScrollStateChanged(recyclerView, newState);

                // Scroll has stopped: update the page indicator with the snapped page.
                if (newState == 0) {
                    // The snap view is the page that PagerSnapHelper settled on; its adapter
                    // position becomes currentPage.
                    View centerView = snapHelper.findSnapView(layoutManager);
                    // When no view is found, currentPage and the indicator keep their previous
                    // page.
                    if (centerView == null) {

                        return;
                    }
                    currentPage = layoutManager.getPosition(centerView);

                    pageIndicatorAdapter.setCurrentPage(currentPage);
                }
            }
        });

        // Registered last, after every size above is set, so the listener measures the finished
        // layout of the sheet and the backdrop.
        sheetView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(this));
    }
}
