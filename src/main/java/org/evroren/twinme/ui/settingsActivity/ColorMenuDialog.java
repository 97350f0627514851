/*
 * Bottom sheet that lists the selectable colours and passes the user's choice to a Listener. show
 * fills both the menu rows and the parallel colors list, and onOptionSelected uses that list to
 * map a tapped position back to a colour name. Positions past the colours stand for the default
 * row and then the custom row. The observer given to OptionsView calls the listener's onCloseMenu.
 * Set the listener and the activity before calling show.
 */
package org.evroren.twinme.ui.settingsActivity;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.evroren.device.android.twinme.R;
import app.style.DesignConstants;
import app.ui.holders.SelectableItem;

import common.OptionsView;
import utils.MenuItem2;

/**
 * Sheet that picks the main colour: the colours of DesignConstants.getColors(), the current one
 * marked, then the default colour and a custom colour, which is a premium feature (SPACES).
 */
public class ColorMenuDialog extends OptionsView {

    public interface Listener {

        void onResetColor();

        void onCloseMenu();

        void onPremiumUpgrade();

        void onSelectedColor(String colorValue);
    }

    private Listener listener;
    private Activity activity;
    /**
     * Colour names in row order, rebuilt by each show; its size marks where the colour rows end
     * and the two trailing rows begin.
     */
    private final List<String> colors = new ArrayList<>();

    private final OptionsObserver observer = () -> {
        if (listener != null) {
            listener.onCloseMenu();
        }
    };

    public ColorMenuDialog(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    public void setOnMenuColorListener(Listener listener) {

        this.listener = listener;
    }

    public void setAppearanceActivity(@NonNull Activity activity) {

        this.activity = activity;
    }

    @Override
    public OptionsObserver getObserver() {

        return observer;
    }

    /**
     * Shows the colours, the current colour marked, and slides the sheet in.
     */
    public void show(String title, String color, String defaultColor) {

        titleView.setText(title);
        colors.clear();
        List<MenuItem2> items = new ArrayList<>();
        for (SelectableItem item : DesignConstants.getColors()) {
            colors.add(item.getName());
            // The current colour is matched ignoring case and gets a check mark on its label only;
            // the name kept in colors stays unmarked, so the listener gets the plain name.
            items.add(new MenuItem2(item.getName().equalsIgnoreCase(color) ? item.getName() + " \u2713" : item.getName(), R.drawable.rich_text_empty_icon));
        }
        items.add(new MenuItem2(getResources().getString(R.string.color_menu_default) + " " + defaultColor, R.drawable.rich_text_empty_icon));
        items.add(new MenuItem2(getResources().getString(R.string.color_menu_custom), R.drawable.rich_text_empty_icon));
        // Without setAppearanceActivity, the sheet's own context is cast to an Activity, which
        // holds only when the sheet was inflated in one.
        setItems(items, activity != null ? activity : (Activity) getContext());
        openMenu(false);
    }

    public void dismissPicker() {

        closeMenu();
    }

    @Override
    public void onOptionSelected(int position) {

        if (listener == null) {
            return;
        }
        // Example with 5 colours: positions 0 to 4 pick a colour, 5 is the default row and resets,
        // 6 is the custom row and asks for the premium upgrade.
        if (position < colors.size()) {
            listener.onSelectedColor(colors.get(position));
        } else if (position == colors.size()) {
            listener.onResetColor();
        } else {
            listener.onPremiumUpgrade();
        }
    }
}
