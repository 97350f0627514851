/*
 * Backs the appearance screen with a fixed list of 13 rows that has no data of its own. Each row's
 * position alone decides its view type, colour and label. Rows 0, 2 and 6 are section headers, row
 * 1 is a sample message, row 3 a tip, and the remaining rows are colour rows. Colour rows report
 * taps through AppearanceListener.onItemClicked with their position and label. They are rebound
 * when attached to the window and when recycled, as well as in onBindViewHolder.
 */
package org.evroren.twinme.ui.spaces;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import items.ButtonViewHolder;
import items.ItemViewHolder;
import org.evroren.device.android.twinme.R;
import app.style.DesignConstants;
import text.TextViewHolder;

public class SpaceAppearanceAdapter extends RecyclerView.Adapter {

    /**
     * Callbacks to the host. onItemClicked receives the tapped row's position and its label.
     */
    public interface AppearanceListener {

        void onPremiumClicked();

        void onItemClicked(int position, String title);
    }

    /**
     * Pixel heights are scaled once when the class is initialised, so later changes to
     * DesignConstants.scale do not affect them.
     */
    protected static final int firstItemHeight = (int) (80 * DesignConstants.scale);
    protected static final int smallItemHeight = (int) (80 * DesignConstants.scale);
    protected static final int largeItemHeight = (int) (140 * DesignConstants.scale);
    protected static final int itemHeight = (int) (120 * DesignConstants.scale);

    protected final ConversationAppearanceActivity activity;
    private final AppearanceListener listener;

    public SpaceAppearanceAdapter(ConversationAppearanceActivity activity, AppearanceListener listener) {
        this.activity = activity;
        this.listener = listener;

        setHasStableIds(false);
    }

    @Override
    public int getItemCount() {
        // The row count is fixed, so positions 0 to 12 are the only ones bound.
        return 13;
    }

    // View types: 0 first section, 1 section, 2 message, 3 color, 4 premium, 5 text
    @Override
    public int getItemViewType(int position) {
        // Position 1 gives the message type, positions 0, 2 and 6 give the section type, position
        // 3 gives the text type, and every other position in 0–12 gives the colour type. For
        // example, position 7 is a colour row.
        int type;
        if (position == 1) {
            type = 2;
        } else if (position == 0 || position == 2 || position == 6) {
            type = 1;
        } else if (position == 13) {
            type = 4;
        } else if (position == 3) {
            type = 5;
        } else {
            type = 3;
        }

        return type;
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {

        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {

        super.onViewAttachedToWindow(holder);

        // The binding position can be NO_POSITION, which would also map to the colour type, so the
        // explicit NO_POSITION check is what prevents binding.
        int position = holder.getBindingAdapterPosition();
        int viewType = getItemViewType(position);
        if (viewType == 3 && position != RecyclerView.NO_POSITION) {
            final int color = colorForType(position);
            final String label = labelForType(position);
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

            // The click listener is recreated with this row's position and label each time the row
            // is attached.
            itemViewHolder.rootView.setOnClickListener((v) -> this.listener.onItemClicked(position, label));
            itemViewHolder.bind(color, label, null, false);
        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {

        // Applies the same colour-row rebinding as onViewAttachedToWindow when a holder is
        // recycled.
        int position = holder.getBindingAdapterPosition();
        int viewType = getItemViewType(position);
        if (viewType == 3 && position != RecyclerView.NO_POSITION) {

            final int color = colorForType(position);
            final String label = labelForType(position);
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

            itemViewHolder.rootView.setOnClickListener((v) -> this.listener.onItemClicked(position, label));
            itemViewHolder.bind(color, label, null, false);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater inflater = activity.getLayoutInflater();
        RecyclerView.ViewHolder holder;
        // Section rows get smallItemHeight. The first-section type also passes firstItemHeight to
        // its holder.
        if (viewType == 1) {
            View view = inflater.inflate(R.layout.onboarding_section_item, parent, false);
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = smallItemHeight;
            view.setLayoutParams(layoutParams);

            holder = new OnboardingSectionViewHolder(view);

        } else if (viewType == 2) {

            View view = inflater.inflate(R.layout.onboarding_message_item, parent, false);
            holder = new OnboardingMessageViewHolder(view);

        } else if (viewType == 0) {

            View view = inflater.inflate(R.layout.onboarding_section_item, parent, false);
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = firstItemHeight;
            view.setLayoutParams(layoutParams);

            holder = new OnboardingSectionViewHolder(view, firstItemHeight);

        } else if (viewType == 5) {

            View view = inflater.inflate(R.layout.text_view_item, parent, false);
            holder = new TextViewHolder(view);

        } else if (viewType == 4) {

            View view = inflater.inflate(R.layout.item_selectable_button, parent, false);
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = itemHeight;
            view.setLayoutParams(layoutParams);

            holder = new ButtonViewHolder(view);

        } else {
            // Colour rows, and any type not matched above, use the appearance item layout at
            // itemHeight.
            View view = inflater.inflate(R.layout.item_conversation_appearance, parent, false);
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = itemHeight;
            view.setLayoutParams(layoutParams);

            holder = new ItemViewHolder(view);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {

        int viewType = getItemViewType(position);

        if (viewType == 0 || viewType == 1) {
            OnboardingSectionViewHolder itemViewHolder = (OnboardingSectionViewHolder) holder;
            // The second argument is true only for the row at position 2.
            itemViewHolder.bindHeader(labelForType(position), position == 2);

        } else if (viewType == 2) {

            OnboardingMessageViewHolder itemViewHolder = (OnboardingMessageViewHolder) holder;
            itemViewHolder.applyTheme();

        } else if (viewType == 5) {

            TextViewHolder textViewHolder = (TextViewHolder) holder;
            // The tip row always shows the same customise-colours text.
            textViewHolder.onBind(this.activity.getString(R.string.space_appearance_activity_tip_customize_colors), true);
        } else if (viewType == 3) {

            final int color = colorForType(position);
            final String label = labelForType(position);
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

            // Tapping a colour row reports its captured position and label to the listener.
            itemViewHolder.rootView.setOnClickListener((v) -> this.listener.onItemClicked(position, label));
            itemViewHolder.bind(color, label, null, false);
        } else if (viewType == 4) {

            ButtonViewHolder itemViewHolder = (ButtonViewHolder) holder;
            itemViewHolder.rootView.setOnClickListener((v) -> this.listener.onPremiumClicked());
        }
    }

    //
    // Private methods
    //

    private int colorForType(int position) {

        // Colour rows map to theme colours, except two that use literal ARGB values. Positions
        // with no case, such as the header rows, give 0.
        switch (position) {

            case 4:
                return DesignConstants.blueColor;
            case 5:
                return DesignConstants.redColor;
            case 7:
                return DesignConstants.defaultColor();
            case 8:
                return DesignConstants.orangeColor;
            case 9:
                return 0xFF4CD964;
            case 10:
                return 0xFFAF52DE;
            case 11:
                return Color.WHITE;
            case 12:
                return DesignConstants.textColor;

        }

        return 0;
    }

    /**
     * Sections and colour rows take their labels from string resources. Positions 1 and 3 have no
     * case and give an empty string.
     */
    private String labelForType(int position) {

        switch (position) {

            case 0:
                return this.activity.getResources().getString(R.string.space_settings_appearance_activity_section_pattern);
            case 2:
                return this.activity.getResources().getString(R.string.space_settings_appearance_activity_section_text);
            case 4:
                return this.activity.getResources().getString(R.string.space_appearance_activity_color_blue_title);
            case 5:
                return this.activity.getResources().getString(R.string.space_appearance_activity_color_red_title);
            case 6:
                return this.activity.getResources().getString(R.string.space_settings_appearance_activity_section_accent_colors);
            case 7:
                return this.activity.getResources().getString(R.string.space_appearance_activity_color_title);
            case 8:
                return this.activity.getResources().getString(R.string.space_appearance_activity_color_orange_title);
            case 9:
                return this.activity.getResources().getString(R.string.space_appearance_activity_color_green_title);
            case 10:
                return this.activity.getResources().getString(R.string.space_appearance_activity_color_purple_title);
            case 11:
                return this.activity.getResources().getString(R.string.space_appearance_activity_color_white_title);
            case 12:
                return this.activity.getResources().getString(R.string.space_appearance_activity_color_black_title);
            default:
                return "";
        }
    }
}
