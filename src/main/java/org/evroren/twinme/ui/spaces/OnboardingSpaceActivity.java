/*
 * Shows space onboarding as a bottom sheet over a tinted overlay, holding a horizontal pager with
 * a page indicator. Intent extras choose whether the first part is shown (three pages instead of
 * two) and what closing does. setupViews builds the views and sizes the pager to the tallest page,
 * measured from its text. It then registers OnboardingLayoutListener, which passes the measured
 * heights to animateLayout. Tapping the overlay calls openNextScreen. Closing calls openNextScreen
 * when the screen was opened from the side menu and finishes the activity otherwise.
 */
package org.evroren.twinme.ui.spaces;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import org.evroren.device.android.twinme.R;
import app.ui.AbstractSpaceActivity;
import app.style.DesignConstants;
import app.util2.PageIndicatorAdapter;

public class OnboardingSpaceActivity extends AbstractSpaceActivity {

    private OnboardingSpaceAdapter spaceAdapter;
    /**
     * Defaults to true, and onCreate also uses true when the extra is absent.
     */
    private boolean showFirstPartOnboarding = true;
    /**
     * onCreate overwrites this initial true with the extra, defaulting to false when the extra is
     * absent.
     */
    private boolean fromSideMenu = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Both extras are read before super.onCreate, so the flags are already set for anything
        // the base class triggers.
        this.fromSideMenu = getIntent().getBooleanExtra("org.evroren.device.android.twinme.FromSideMenu", false);

        this.showFirstPartOnboarding = getIntent().getBooleanExtra("org.evroren.device.android.twinme.ShowFirstPartOnboarding", true);

        super.onCreate(savedInstanceState);
    }

    //
    // Override AbstractSpaceActivity methods
    //

    @Override
    protected void setupViews() {

        // Bar colours are the primary colour composited over the surface colour and over the
        // overlay colour.
        int backgroundColor = ColorUtils.compositeColors(DesignConstants.primaryColor, DesignConstants.surfaceColor);
        int statusBarColor = ColorUtils.compositeColors(DesignConstants.primaryColor, DesignConstants.overlayColor);
        setBarColors(backgroundColor, statusBarColor);

        setContentView(R.layout.onboarding_space_activity);
        setStatusBarColor(Color.TRANSPARENT);
        applyWindowInsets(R.id.onboarding_space_activity_container_view, -1, R.id.onboarding_space_activity_sheet_view, Color.TRANSPARENT, true);
        this.backgroundView = findViewById(R.id.onboarding_space_activity_overlay_view);
        this.sheetView = findViewById(R.id.onboarding_space_activity_sheet_view);
        View headerView = findViewById(R.id.onboarding_space_activity_header_view);
        this.backgroundView.setBackgroundColor(DesignConstants.primaryColor);
        // The overlay starts fully transparent and the sheet starts one display height down, off
        // screen, ready for animateLayout to bring them in.
        this.backgroundView.setAlpha(0f);
        this.backgroundView.setOnClickListener(v -> continueOnboarding());
        this.sheetView.setY(DesignConstants.DISPLAY_HEIGHT);

        // Radii come as x,y pairs for the top-left, top-right, bottom-right and bottom-left
        // corners, so only the top two corners are rounded, by 40 dp. For example, at density 2
        // that is 80 px.
        float density = Resources.getSystem().getDisplayMetrics().density;
        float corner = 40.f * density;
        float[] radii = new float[]{
                corner,
                corner,
                corner,
                corner,
                0, 0, 0, 0
        };

        ShapeDrawable surfaceDrawable = new ShapeDrawable(new RoundRectShape(radii, null, null));
        surfaceDrawable.getPaint().setColor(DesignConstants.MAIN_COLOR);
        this.sheetView.setBackground(surfaceDrawable);

        ViewGroup.LayoutParams layoutParams = headerView.getLayoutParams();
        // The height is written into the existing params object without calling setLayoutParams,
        // so it takes effect on the next layout.
        layoutParams.height = DesignConstants.HEADER_HEIGHT;

        GradientDrawable shape = new GradientDrawable();
        shape.mutate();
        shape.setColor(Color.rgb(0xf4, 0xf4, 0xf4));
        shape.setShape(GradientDrawable.RECTANGLE);
        headerView.setBackground(shape);

        // Corner radius is half the header height scaled by the display density.
        shape.setCornerRadius(DesignConstants.HEADER_HEIGHT / 2f * (Resources.getSystem().getDisplayMetrics().density));
        ((ViewGroup.MarginLayoutParams) headerView.getLayoutParams()).topMargin = DesignConstants.HEADER_TOP_MARGIN;

        TextView toolbarLabelView = findViewById(R.id.onboarding_space_activity_toolbar_label_view);
        DesignConstants.applyFont(toolbarLabelView, DesignConstants.titleFont);
        toolbarLabelView.setTextColor(DesignConstants.textColor);
        ((ViewGroup.MarginLayoutParams) toolbarLabelView.getLayoutParams()).topMargin = (int) (40.f * DesignConstants.scale);

        this.spaceAdapter = new OnboardingSpaceAdapter(this, this.showFirstPartOnboarding);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

        this.recyclerView = findViewById(R.id.onboarding_space_activity_recycler_view);
        this.recyclerView.setLayoutManager(linearLayoutManager);
        this.recyclerView.setAdapter(this.spaceAdapter);
        this.recyclerView.setItemAnimator(null);

        final SnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(this.recyclerView);
        // Once a scroll settles, the snapped page becomes currentPage, the indicator follows, and
        // the whole pager adapter is rebound.
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {

                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    View view = snapHelper.findSnapView(linearLayoutManager);
                    if (view != null) {
                        int position = linearLayoutManager.getPosition(view);

                        currentPage = position;
                        pageIndicatorAdapter.setCurrentPage(position);
                        linearLayoutManager.requestLayout();
                        OnboardingSpaceActivity.this.recyclerView.requestLayout();
                        spaceAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

        // Three pages when the first part is shown, two otherwise. The indicator is made exactly
        // pageCount item widths wide.
        int pageCount = this.showFirstPartOnboarding ? 3 : 2;

        RecyclerView pageIndicatorView = findViewById(R.id.onboarding_space_activity_page_indicator);
        this.pageIndicatorAdapter = new PageIndicatorAdapter(pageCount, getLayoutInflater());
        pageIndicatorView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        pageIndicatorView.setAdapter(this.pageIndicatorAdapter);
        pageIndicatorView.setItemAnimator(null);
        ViewGroup.LayoutParams itemPageIndicatorLayoutParams = pageIndicatorView.getLayoutParams();
        itemPageIndicatorLayoutParams.width = (pageCount * DesignConstants.itemWidth);
        pageIndicatorView.setLayoutParams(itemPageIndicatorLayoutParams);
        ViewGroup.MarginLayoutParams pageIndicatorLayoutParams = (ViewGroup.MarginLayoutParams) pageIndicatorView.getLayoutParams();
        pageIndicatorLayoutParams.topMargin = pageIndicatorLayoutParams.bottomMargin = DesignConstants.verticalMargin;

        // The pager height is fixed here, before the first layout pass.
        updateLayoutHeight(toolbarLabelView.getLineHeight());

        // Registered last so all views are configured before the listener measures them after
        // layout.
        this.sheetView.getViewTreeObserver().addOnGlobalLayoutListener(new OnboardingLayoutListener(this));
    }

    /**
     * Each page height is a scaled base plus the measured height of that page's longest text. The
     * largest of the three is used, capped at the display height minus 148 scaled units, the
     * toolbar label height and one item width. For example, totals of 600, 700 and 650 with a cap
     * of 680 give the pager 680.
     */
    private void updateLayoutHeight(int toolbarLabelHeight) {

        float maxContentHeight = DesignConstants.DISPLAY_HEIGHT - (DesignConstants.scale * 148.f) - toolbarLabelHeight - DesignConstants.itemWidth;

        float h1 = DesignConstants.scale * 524.f;
        float h2 = DesignConstants.scale * 380.f;
        // The third page's base height depends on whether the screen came from the side menu.
        float h3 = DesignConstants.scale * (this.fromSideMenu ? 442.f : 562.f);

        String title3 = getString(R.string.onboarding_space_activity_page_3_title);
        // Paragraphs are joined with blank lines so the measured height includes the gaps between
        // them.
        String description2 = getString(R.string.onboarding_space_activity_page_2_description_1) + "\n\n" +
                getString(R.string.onboarding_space_activity_page_2_description_2) + "\n\n" +
                getString(R.string.onboarding_space_activity_page_2_description_3);
        String description3 = getString(R.string.onboarding_space_activity_page_3_description_1) + "\n\n" +
                getString(R.string.onboarding_space_activity_page_3_description_2) + "\n\n" +
                getString(R.string.onboarding_space_activity_page_3_description_3) + "\n\n" +
                getString(R.string.onboarding_space_activity_page_3_description_4) + "\n\n" +
                getString(R.string.onboarding_space_activity_page_3_description_5);

        h1 += measureTextHeight(title3);
        h2 += measureTextHeight(description2);
        h3 += measureTextHeight(description3);

        float maxH = Math.max(Math.max(h1, h2), h3);
        if (maxH > maxContentHeight) {
            maxH = maxContentHeight;
        }

        this.recyclerView.getLayoutParams().height = (int) maxH;
    }

    private void continueOnboarding() {

        openNextScreen();
    }

    //
    // Public Methods
    //

    public float measureTextHeight(String text) {
        // Lays the text out with StaticLayout at the content width, in the body text style, with
        // no extra line spacing or padding, and returns its total height. Null text measures as 0.
        if (text == null) {
            return 0;
        }

        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(DesignConstants.textStyle.size);
        textPaint.setTypeface(DesignConstants.textStyle.typeface);

        // Content width is the display width less the horizontal padding on both sides.
        int contentWidth = DesignConstants.DISPLAY_WIDTH - 2 * DesignConstants.horizontalPadding;

        float spacingMultiplier = 1.0f;
        float spacingAddition = 0.0f;
        boolean includePadding = false;

        Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;

        StaticLayout staticLayout = new StaticLayout(text, textPaint, contentWidth, alignment,
                spacingMultiplier, spacingAddition, includePadding);

        return staticLayout.getHeight();
    }

    public void onSkip() {

    }

    public boolean isFromSideMenu() {
        return this.fromSideMenu;
    }

    /**
     * From the side menu, closing continues to the next screen; otherwise the activity just
     * finishes.
     */
    public void onCloseClicked() {

        if (this.fromSideMenu) {
            openNextScreen();

        } else {

            finish();
        }
    }
}
