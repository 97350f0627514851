/*
 * Full-screen menu overlay for the conversation. setup paints a left-to-right gradient background
 * and fills a vertical list with seven fixed actions. Taps on list rows travel through
 * MenuItemAdapter to the listener's onMenuItemClick, and taps elsewhere on the view go to
 * onBackgroundClick. The constructor only inflates the layout, so setup has to run before the menu
 * can show items or report clicks.
 */
package org.evroren.twinme.ui.conversationActivity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.percentlayout.widget.PercentRelativeLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.resources.PrimaryResourceIds;
import app.resources.ResourceIds;
import app.style.DesignConstants;

public class ConversationMenuView extends PercentRelativeLayout {

    /**
     * Set in setup and read at click time by both click handlers.
     */
    private MenuListener listener;

    public interface MenuListener {

        void onBackgroundClick();

        void onMenuItemClick(MenuItem item);
    }

    public ConversationMenuView(Context context, AttributeSet attrs) {

        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(PrimaryResourceIds.conversation_menu_view, this, true);
    }

    public void setup(ConversationActivity activity, MenuListener listener, boolean hasManager) {

        setBackgroundColor(Color.TRANSPARENT);

        View backgroundView = findViewById(ResourceIds.conversation_menu_background_view);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.mutate();
        gradientDrawable.setColors(new int[]{DesignConstants.GRADIENT_START_COLOR, DesignConstants.GRADIENT_END_COLOR});
        gradientDrawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        backgroundView.setBackground(gradientDrawable);

        this.listener = listener;

        setOnClickListener(view -> this.listener.onBackgroundClick());

        // Rows keep this order: reset, manage, media and files, then file, gallery, video and
        // photo. The third argument is true for the first three and hasManager for the last four.
        List<MenuItem> items = new ArrayList<>();
        items.add(new MenuItem(getContext(), MenuItem.Action.RESET, true));
        items.add(new MenuItem(getContext(), MenuItem.Action.MANAGE_CONVERSATION, true));

        items.add(new MenuItem(getContext(), MenuItem.Action.MEDIAS_AND_FILES, true));
        items.add(new MenuItem(getContext(), MenuItem.Action.FILE, hasManager));
        items.add(new MenuItem(getContext(), MenuItem.Action.GALLERY, hasManager));
        items.add(new MenuItem(getContext(), MenuItem.Action.VIDEO, hasManager));
        items.add(new MenuItem(getContext(), MenuItem.Action.PHOTO, hasManager));

        MenuItemAdapter.MenuItemListener adapterListener = item -> {
            this.listener.onMenuItemClick(item);
        };
        MenuItemAdapter adapter = new MenuItemAdapter(activity, adapterListener, items);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);

        RecyclerView recyclerView = (RecyclerView) findViewById(ResourceIds.conversation_menu_list_view);
        recyclerView.setBackgroundColor(Color.TRANSPARENT);
        recyclerView.setLayoutManager(layoutManager);
        // With no item animator, the list does not animate row changes itself; rows fade in
        // through the delayed alpha animation in MenuItemViewHolder instead.
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter);

        ViewGroup.MarginLayoutParams layoutParams2 = (ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams();
        // Keeps the list 100 design units above the bottom.
        layoutParams2.bottomMargin = (int) (100 * DesignConstants.DESIGN_HEIGHT_RATIO);
    }
}
