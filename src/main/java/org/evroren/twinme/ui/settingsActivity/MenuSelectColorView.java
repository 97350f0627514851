/*
 * Fills in a color-selection menu built on MenuSelectBaseView. The constructor inflates the
 * layout, styles the header and the default and custom rows, and marks the first entry of
 * DesignConstants.getColors() as selected. A horizontal list of colors is wired up once an
 * activity is known, either during initViews or in setAppearanceActivity. Tapping a color passes
 * its color value to the observer's onSelectColor. The default and custom rows call
 * selectDefaultColor and selectCustomColor.
 */
package org.evroren.twinme.ui.settingsActivity;

import models.ColorItem;
import resources.LayoutIds;
import resources.ViewIds;
import app.style.DesignConstants;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.percentlayout.widget.PercentRelativeLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util2.ActivityHost;

public class MenuSelectColorView extends MenuSelectBaseView {

    //
    // Constructor
    //

    public MenuSelectColorView(Context context, AttributeSet attrs) {

        super(context, attrs);

        // If inflation or setup throws, including when colors.get(0) fails on an empty list, the
        // stack trace is printed and the view is left partly built.
        try {

            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the layout params are set explicitly before the view
            // is added.
            View view = layoutInflater.inflate(LayoutIds.menu_select_color_view, null);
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

    private void initViews() {

        actionView = findViewById(ViewIds.menu_select_color_actions_view);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) actionView.getLayoutParams();
        layoutParams.bottomMargin = DesignConstants.MENU_BOTTOM_MARGIN;

        titleView = (TextView) findViewById(ViewIds.menu_select_color_title_view);
        titleView.setTypeface(DesignConstants.HEADER_FONT.typeface);
        // Unit 0 means the font size is in pixels.
        titleView.setTextSize(0, DesignConstants.HEADER_FONT.size);
        titleView.setTextColor(DesignConstants.TEXT_COLOR);

        TextView colorDefaultTextView = (TextView) findViewById(ViewIds.menu_select_color_default_title_view);
        colorDefaultTextView.setTypeface(DesignConstants.TEXT_FONT.typeface);
        colorDefaultTextView.setTextSize(0, DesignConstants.TEXT_FONT.size);
        colorDefaultTextView.setTextColor(DesignConstants.TEXT_COLOR);

        View defaultView = findViewById(ViewIds.menu_select_color_default_view);
        defaultView.setOnClickListener(this::onDefaultClick);
        // The default row starts at half opacity.
        defaultView.setAlpha(0.5f);

        TextView colorCustomTextView = (TextView) findViewById(ViewIds.menu_select_color_custom_title_view);
        colorCustomTextView.setTypeface(DesignConstants.TEXT_FONT.typeface);
        colorCustomTextView.setTextSize(0, DesignConstants.TEXT_FONT.size);
        colorCustomTextView.setTextColor(DesignConstants.TEXT_COLOR);

        customView = findViewById(ViewIds.menu_select_color_custom_view);
        customView.setOnClickListener(this::onCustomClick);
        customView.getLayoutParams().height = DesignConstants.BUTTON_HEIGHT;

        ViewGroup.MarginLayoutParams customLayoutParams = (ViewGroup.MarginLayoutParams) customView.getLayoutParams();
        customLayoutParams.bottomMargin = DesignConstants.BUTTON_BOTTOM_MARGIN;

        TextView colorSelectionTextView = (TextView) findViewById(ViewIds.menu_select_color_selection_view);
        colorSelectionTextView.setTypeface(DesignConstants.TITLE_FONT.typeface);
        colorSelectionTextView.setTextSize(0, DesignConstants.TITLE_FONT.size);
        colorSelectionTextView.setTextColor(ACTION_TEXT_COLOR);

        colors = DesignConstants.getColors();
        // The first color is flagged selected and kept as selectedItem, so the list must hold at
        // least one entry.
        ColorItem selectedColor = (ColorItem) colors.get(0);
        selectedColor.setSelected(true);
        selectedItem = selectedColor;

        // The list is built here only if activity is already set; otherwise setAppearanceActivity
        // builds it.
        if (activity != null) {

            //
            // Listen for color selections
            //
            //noinspection Convert2Lambda
            ColorAdapter.ColorSelectListener colorSelectListener = new ColorAdapter.ColorSelectListener() {

                @Override
                public void onColorSelect(ColorItem colorItem) {

                    // Only the color value is forwarded; selectedItem is not changed here, and the
                    // observer must already be set.
                    onColorPicked(colorItem);
                }
            };

            colorAdapter = new ColorAdapter(activity, colors, colorSelectListener);

            LinearLayoutManager layoutManager = new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false);
            colorListView = findViewById(ViewIds.menu_select_color_list_view);
            colorListView.setLayoutManager(layoutManager);
            colorListView.setAdapter(colorAdapter);
            // Keeps up to 32 off-screen color cells before they go to the recycled pool, so
            // scrolling back rebinds fewer of them.
            colorListView.setItemViewCacheSize(32);
            // With no item animator, cell updates redraw without animation.
            colorListView.setItemAnimator(null);

            // The touch listener receives the activity, the list and this view.
            ColorScrollListener scrollListener = new ColorScrollListener(activity, colorListView, this);
            colorListView.addOnItemTouchListener(scrollListener);
        }
    }

    private void onDefaultClick(View view) {

        selectDefaultColor();
    }

    private void onCustomClick(View view) {

        selectCustomColor();
    }

    private void onColorPicked(ColorItem colorItem) {

        observer.onSelectColor(colorItem.getColor());
    }

    /**
     * Target of the listener created in setAppearanceActivity; same effect as onColorPicked.
     */
    private void onAppearanceColorPicked(ColorItem colorItem) {

        observer.onSelectColor(colorItem.getColor());
    }

    //
    // Public Methods
    //

    public void setAppearanceActivity(ActivityHost twinmeActivity) {

        // The activity is always replaced, but the list is built only when no adapter exists yet.
        // Later calls keep the first listener and layout manager.
        activity = twinmeActivity;

        if (colorAdapter == null) {

            //
            // Listen for color selections
            //
            //noinspection Convert2Lambda
            ColorAdapter.ColorSelectListener colorSelectListener = new ColorAdapter.ColorSelectListener() {

                @Override
                public void onColorSelect(ColorItem colorItem) {

                    onAppearanceColorPicked(colorItem);
                }
            };

            // This is the same setup as in initViews; only the listener target differs.
            colorAdapter = new ColorAdapter(activity, colors, colorSelectListener);

            LinearLayoutManager layoutManager = new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false);
            colorListView = findViewById(ViewIds.menu_select_color_list_view);
            colorListView.setLayoutManager(layoutManager);
            colorListView.setAdapter(colorAdapter);
            colorListView.setItemViewCacheSize(32);
            colorListView.setItemAnimator(null);

            ColorScrollListener scrollListener = new ColorScrollListener(activity, colorListView, this);
            colorListView.addOnItemTouchListener(scrollListener);
        }
    }
}
