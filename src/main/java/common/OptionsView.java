package common;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.ColorUtils;

import java.util.List;

import app.style.DesignConstants;
import utils.MenuItem2;

/**
 * Bottom sheet of options over a dimmed background, built in code. It slides up once it is added
 * to a window, and closeMenu slides it down and then tells the observer, which removes the view.
 * A tap on an option calls onOptionSelected with its position; a tap on the background closes
 * the sheet unless it was made not cancelable.
 */
public class OptionsView extends FrameLayout {

    public interface OptionsObserver {

        /**
         * The sheet has slid out of view.
         */
        void onDismissed();
    }

    private static final long ANIMATION_DURATION = 300;

    protected TextView titleView;
    private View backgroundView;
    private LinearLayout menuView;
    private LinearLayout itemsView;

    private boolean cancelable = true;
    private boolean forceDarkMode = false;
    private boolean opened = false;
    private boolean closing = false;

    public OptionsView(Context context, AttributeSet attrs) {

        super(context, attrs);

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        initContent();
    }

    /**
     * @return the observer told when the sheet is closed; subclasses return theirs.
     */
    @Nullable
    public OptionsObserver getObserver() {

        return null;
    }

    /**
     * Builds the background, the sheet and its title; subclasses set the title text after this.
     */
    protected void initContent() {

        Context context = getContext();

        backgroundView = new View(context);
        backgroundView.setBackgroundColor(ColorUtils.setAlphaComponent(DesignConstants.OVERLAY_COLOR, (int) (255 * DesignConstants.OVERLAY_OPACITY)));
        backgroundView.setOnClickListener(view -> {
            if (cancelable) {
                closeMenu();
            }
        });
        addView(backgroundView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        menuView = new LinearLayout(context);
        menuView.setOrientation(LinearLayout.VERTICAL);
        // Taps on the sheet outside the options must not reach the background.
        menuView.setClickable(true);

        // Only the two top corners are rounded, by 40dp.
        float radius = 40 * Resources.getSystem().getDisplayMetrics().density;
        float[] radii = new float[]{radius, radius, radius, radius, 0, 0, 0, 0};
        ShapeDrawable background = new ShapeDrawable(new RoundRectShape(radii, null, null));
        background.getPaint().setColor(DesignConstants.POPUP_BACKGROUND_COLOR);
        menuView.setBackground(background);

        titleView = new TextView(context);
        DesignConstants.updateTextFont(titleView, DesignConstants.TITLE_FONT);
        titleView.setTextColor(DesignConstants.TEXT_COLOR);
        titleView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleLayoutParams.topMargin = (int) (40f * DesignConstants.HEIGHT_RATIO);
        titleLayoutParams.bottomMargin = (int) (40f * DesignConstants.HEIGHT_RATIO);
        menuView.addView(titleView, titleLayoutParams);

        itemsView = new LinearLayout(context);
        itemsView.setOrientation(LinearLayout.VERTICAL);
        itemsView.setPadding(0, 0, 0, (int) (40f * DesignConstants.HEIGHT_RATIO));
        menuView.addView(itemsView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        addView(menuView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Hidden until it slides in.
        menuView.setVisibility(INVISIBLE);
    }

    /**
     * Shows one row per item, in the list's order; a tap on a row calls onOptionSelected with its
     * position.
     */
    public void setItems(@NonNull List<MenuItem2> items, @NonNull Activity activity) {

        itemsView.removeAllViews();

        int size = (int) (40 * DesignConstants.HEIGHT_RATIO);
        int margin = (int) (40 * DesignConstants.WIDTH_RATIO);
        for (int i = 0; i < items.size(); i++) {
            MenuItem2 item = items.get(i);
            final int position = i;

            LinearLayout rowView = new LinearLayout(activity);
            rowView.setOrientation(LinearLayout.HORIZONTAL);
            rowView.setGravity(Gravity.CENTER_VERTICAL);
            rowView.setBackgroundColor(Color.TRANSPARENT);
            rowView.setOnClickListener(view -> onOptionSelected(position));

            ImageView iconView = new ImageView(activity);
            Drawable drawable = ResourcesCompat.getDrawable(activity.getResources(), item.icon, activity.getTheme());
            iconView.setImageDrawable(drawable);
            iconView.setColorFilter(DesignConstants.ICON_COLOR);
            LinearLayout.LayoutParams iconLayoutParams = new LinearLayout.LayoutParams(size, size);
            iconLayoutParams.leftMargin = margin;
            iconLayoutParams.rightMargin = margin;
            rowView.addView(iconView, iconLayoutParams);

            TextView textView = new TextView(activity);
            DesignConstants.updateTextFont(textView, DesignConstants.MENU_ITEM_FONT);
            textView.setTextColor(forceDarkMode ? Color.WHITE : DesignConstants.TEXT_COLOR);
            textView.setText(item.title);
            rowView.addView(textView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            itemsView.addView(rowView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DesignConstants.MENU_ITEM_HEIGHT));
        }
    }

    /**
     * Dark colours whatever the theme, for screens that are always dark; set before the items.
     */
    public void setForceDarkMode(boolean forceDarkMode) {

        this.forceDarkMode = forceDarkMode;
        ((ShapeDrawable) menuView.getBackground()).getPaint().setColor(forceDarkMode ? Color.DKGRAY : DesignConstants.POPUP_BACKGROUND_COLOR);
        titleView.setTextColor(forceDarkMode ? Color.WHITE : DesignConstants.TEXT_COLOR);
    }

    /**
     * @param cancelable false keeps the sheet open when the background is tapped.
     */
    public void setCancelable(boolean cancelable) {

        this.cancelable = cancelable;
    }

    /**
     * Shows or hides the title, and slides the sheet in unless it is already open.
     */
    public void openMenu(boolean hideTitle) {

        titleView.setVisibility(hideTitle ? GONE : VISIBLE);

        if (opened) {
            return;
        }
        opened = true;

        // Runs after the pending layout, when the sheet's height is known.
        menuView.post(() -> {
            menuView.setTranslationY(menuView.getHeight());
            menuView.setVisibility(VISIBLE);
            menuView.animate().translationY(0).setDuration(ANIMATION_DURATION);
        });
    }

    /**
     * Slides the sheet out once; the observer is told when it is out of view.
     */
    public void closeMenu() {

        if (closing) {
            return;
        }
        closing = true;

        backgroundView.animate().alpha(0f).setDuration(ANIMATION_DURATION);
        menuView.animate().translationY(menuView.getHeight()).setDuration(ANIMATION_DURATION).withEndAction(() -> {
            OptionsObserver observer = getObserver();
            if (observer != null) {
                observer.onDismissed();
            }
        });
    }

    /**
     * Called when the option at the position is tapped; subclasses act on it.
     */
    public void onOptionSelected(int position) {
    }

    //
    // Override View methods
    //

    @Override
    protected void onAttachedToWindow() {

        super.onAttachedToWindow();

        openMenu(titleView.getVisibility() == GONE);
    }
}
