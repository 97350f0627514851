/*
 * Lays out a fixed settings list of eighteen rows: section headers, explanatory texts, a tabs row,
 * a theme mode row, a color preview, an action row, four font size choices and three theme
 * choices. Each row's meaning comes only from its position. getItemViewType maps a position to a
 * view type, onCreateViewHolder inflates the matching layout, and onBindViewHolder casts the
 * holder back and fills it from the activity's settings. Taps go out through a
 * PersonalizationListener, and the adapter keeps no selection state of its own, so selection marks
 * change only when rows are rebound, for example through refreshHeaders. Header rows are also
 * rebound when attached to the window and when recycled.
 */
package org.evroren.twinme.ui.settingsActivity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.PrimaryResourceIds;
import app.resources.ResourceIds2;

import app.style.DesignConstants;
import app.style.TextScale;
import app.style.ThemeMode;

import app.ui.holders.LabelViewHolder;
import app.ui.holders.MainTabsViewHolder;
import app.ui.holders.TextValueViewHolder;

import app.util2.HeaderViewHolder;

import text.TextViewHolder;

import org.evroren.twinme.ui.AppState;

public class PersonalizationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives every user action from the list; the adapter only forwards taps and never writes a
     * setting itself.
     */
    public interface PersonalizationListener {

        /**
         * Fired by a tap on the row at position 7, the one held in ringtoneHeaderIndex.
         */
        void onPrimaryAction();

        /**
         * Fired by a tap on the color preview row at position 6.
         */
        void onSecondaryAction();

        /**
         * Fired by the three theme choice rows at positions 15 to 17, with SYSTEM, ON or OFF.
         */
        void onThemeSelected(@NonNull AppState.ThemeChoice choice);

        /**
         * Fired by the four font size rows at positions 9 to 12.
         */
        void onSizeSelected(@NonNull TextScale scale);

        /**
         * Fired through the callback that onCreateViewHolder hands to the theme mode row at
         * position 4.
         */
        void onValueChanged(@NonNull ThemeMode mode);
    }

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder; TYPE_VALUE is the fallback for any position not matched earlier.
     */
    private static final int TYPE_SECTION = 0;
    private static final int TYPE_ICON = 1;
    private static final int TYPE_VALUE = 2;
    private static final int TYPE_SWITCH = 3;
    private static final int TYPE_TEXT = 4;
    private static final int TYPE_THEME_MODE = 5;
    private static final int TYPE_ACTION = 6;

    @NonNull
    private final PersonalizationActivity activity;
    @NonNull
    private final PersonalizationListener personalizationListener;
    /**
     * Fixed row positions, set once because rows are never added or removed. By the code,
     * headerIndex holds the theme choice header, themeHeaderIndex the font size header,
     * ringtoneHeaderIndex the action row and lightThemeIndex the theme choice message.
     */
    private final int headerIndex;
    private final int ringtoneHeaderIndex;
    private final int themeHeaderIndex;
    private final int systemFontIndex;
    private final int smallFontIndex;
    private final int largeFontIndex;
    private final int extraLargeFontIndex;
    private final int lightThemeIndex;
    private final int systemThemeIndex;
    private final int onThemeIndex;
    private final int offThemeIndex;
    /**
     * Total row count, one past the last position 17.
     */
    private final int itemCount;

    PersonalizationAdapter(@NonNull PersonalizationActivity activity, @NonNull PersonalizationListener personalizationListener) {

        this.activity = activity;
        this.personalizationListener = personalizationListener;

        // Stable ids hold because getItemId returns the position and no row is ever inserted,
        // removed or moved.
        setHasStableIds(true);

        themeHeaderIndex = 8;

        headerIndex = 13;
        ringtoneHeaderIndex = 7;
        systemFontIndex = 9;
        smallFontIndex = 10;
        largeFontIndex = 11;
        extraLargeFontIndex = 12;
        lightThemeIndex = 14;
        systemThemeIndex = 15;
        onThemeIndex = 16;
        offThemeIndex = 17;
        itemCount = 18;
    }

    /**
     * Header titles by position: 0 tabs, 3 theme mode, 5 color, 8 font size, 13 theme choice. Any
     * other position gives an empty string.
     */
    @NonNull
    private String getHeaderTitle(int position) {

        if (position == 5) {
            return activity.getString(ResourceIds2.personalization_color_title);
        } else if (position == 0) {
            return activity.getString(ResourceIds2.personalization_tabs_title);
        } else if (position == 3) {
            return activity.getString(ResourceIds2.personalization_theme_mode_title);
        } else if (position == headerIndex) {
            return activity.getString(ResourceIds2.personalization_theme_choice_title);
        } else if (position == themeHeaderIndex) {
            return activity.getString(ResourceIds2.personalization_font_size_title);
        } else {
            return "";
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {

        super.onViewDetachedFromWindow(holder);
    }

    /**
     * Rebinds a recycled header with false as the second argument, while onBindViewHolder and
     * onViewAttachedToWindow pass true for positions 0 and 13.
     */
    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {

        int position = holder.getBindingAdapterPosition();
        // A holder without a position reports NO_POSITION (-1), which matches no header index, so
        // the cast and bind are skipped for it.
        if (getItemViewType(position) == TYPE_SECTION && position != RecyclerView.NO_POSITION) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.bind(getHeaderTitle(position), false);
        }
    }

    /**
     * Notifies all 18 rows, not just headers, so titles, selection marks, the theme mode, the
     * color preview and the tabs row are all rebound.
     */
    public void refreshHeaders() {

        notifyItemRangeChanged(0, itemCount);
    }

    @Override
    public int getItemCount() {

        return itemCount;
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public int getItemViewType(int position) {

        // Headers are checked first; positions named by no branch (9 to 12 and 15 to 17) fall to
        // TYPE_VALUE. Example: position 11 matches nothing above, so it becomes a font size row.
        if (position == 5 || position == 0 || position == 3 || position == headerIndex || position == themeHeaderIndex) {

            return TYPE_SECTION;

        } else if (position == 6) {

            return TYPE_ICON;

        } else if (position == 2) {

            return TYPE_SWITCH;

        } else if (position == 1 || position == lightThemeIndex) {

            return TYPE_TEXT;

        } else if (position == 4) {

            return TYPE_THEME_MODE;

        } else if (position == ringtoneHeaderIndex) {

            return TYPE_ACTION;

        } else {

            return TYPE_VALUE;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {

        // Each branch casts to the holder class that onCreateViewHolder made for this view type,
        // so the two methods must stay in step.
        int viewType = getItemViewType(position);
        if (viewType == TYPE_SECTION) {

            HeaderViewHolder holder = (HeaderViewHolder) viewHolder;
            // Only positions 0 and 13 pass true as the second argument.
            holder.bind(getHeaderTitle(position), position == 0 || position == headerIndex);

        } else if (viewType == TYPE_ACTION) {

            TextValueViewHolder holder = (TextValueViewHolder) viewHolder;
            // Listeners are set on every bind and replace the previous one, so a reused view never
            // keeps a callback from another row.
            holder.itemView.setOnClickListener(view -> personalizationListener.onPrimaryAction());
            holder.bindDimmed(activity.getString(ResourceIds2.personalization_primary_action_title), false);

        } else if (viewType == TYPE_ICON) {

            ImagePreviewViewHolder holder = (ImagePreviewViewHolder) viewHolder;
            holder.itemView.setOnClickListener(view -> personalizationListener.onSecondaryAction());
            // The preview takes the main color at bind time, so a new color shows only after this
            // row is rebound.
            holder.bind(DesignConstants.getMainColor(), activity.getString(ResourceIds2.personalization_color_label), null, false);

        } else if (viewType == TYPE_THEME_MODE) {

            ThemeModeViewHolder holder = (ThemeModeViewHolder) viewHolder;
            // The current theme mode is read from settings on each bind.
            holder.setMode(activity.getSettings().getThemeMode());

        } else if (viewType == TYPE_VALUE) {
            LabelViewHolder holder = (LabelViewHolder) viewHolder;
            String title = "";
            boolean isSelected = false;
            // Both settings are stored as enum ordinals, so each row compares its enum's ordinal()
            // with the stored int. Example: if getTextScale returns TextScale.LARGE.ordinal(),
            // only the row at largeFontIndex (11) is marked.
            int sizeScale = activity.getSettings().getTextScale();
            int selectedTheme = activity.getSettings().getThemeChoice();

            if (position == systemThemeIndex) {
                title = activity.getString(ResourceIds2.personalization_system_title);
                // The click only reports the choice; isSelected is recomputed from settings on the
                // next bind, so the mark moves only when the row is rebound.
                holder.itemView.setOnClickListener(view -> personalizationListener.onThemeSelected(AppState.ThemeChoice.SYSTEM));
                if (selectedTheme == AppState.ThemeChoice.SYSTEM.ordinal()) {
                    isSelected = true;
                }

            } else if (position == onThemeIndex) {
                title = activity.getString(ResourceIds2.on_title);
                holder.itemView.setOnClickListener(view -> personalizationListener.onThemeSelected(AppState.ThemeChoice.ON));
                if (selectedTheme == AppState.ThemeChoice.ON.ordinal()) {
                    isSelected = true;
                }

            } else if (position == offThemeIndex) {
                title = activity.getString(ResourceIds2.off_title);
                holder.itemView.setOnClickListener(view -> personalizationListener.onThemeSelected(AppState.ThemeChoice.OFF));
                if (selectedTheme == AppState.ThemeChoice.OFF.ordinal()) {
                    isSelected = true;
                }

            } else if (position == systemFontIndex) {
                title = activity.getString(ResourceIds2.personalization_system_title);
                holder.itemView.setOnClickListener(view -> personalizationListener.onSizeSelected(TextScale.SYSTEM));
                if (sizeScale == TextScale.SYSTEM.ordinal()) {
                    isSelected = true;
                }

            } else if (position == smallFontIndex) {
                title = activity.getString(ResourceIds2.personalization_font_small_title);
                holder.itemView.setOnClickListener(view -> personalizationListener.onSizeSelected(TextScale.SMALL));
                if (sizeScale == TextScale.SMALL.ordinal()) {
                    isSelected = true;
                }

            } else if (position == largeFontIndex) {
                title = activity.getString(ResourceIds2.personalization_font_large_title);
                holder.itemView.setOnClickListener(view -> personalizationListener.onSizeSelected(TextScale.LARGE));
                if (sizeScale == TextScale.LARGE.ordinal()) {
                    isSelected = true;
                }

            } else if (position == extraLargeFontIndex) {
                title = activity.getString(ResourceIds2.personalization_font_extra_large_title);
                holder.itemView.setOnClickListener(view -> personalizationListener.onSizeSelected(TextScale.EXTRA_LARGE));
                if (sizeScale == TextScale.EXTRA_LARGE.ordinal()) {
                    isSelected = true;
                }
            }

            holder.bind(title, isSelected);

        } else if (viewType == TYPE_SWITCH) {

            MainTabsViewHolder holder = (MainTabsViewHolder) viewHolder;
            // The tabs row is refreshed rather than handed data, since its holder received the
            // activity when it was created.
            holder.refresh();

        } else if (viewType == TYPE_TEXT) {

            TextViewHolder holder = (TextViewHolder) viewHolder;
            // Position 1 is the tabs message; the only other TYPE_TEXT row is lightThemeIndex
            // (14), the theme choice message.
            if (position == 1) {
                holder.onBind(activity.getString(ResourceIds2.personalization_tabs_message), true);
            } else {
                holder.onBind(activity.getString(ResourceIds2.personalization_theme_choice_message), true);
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;

        // Views are inflated with attachToRoot false because RecyclerView adds them to the parent
        // itself.
        LayoutInflater layoutInflater = activity.getLayoutInflater();

        if (viewType == TYPE_SECTION) {

            View view = layoutInflater.inflate(PrimaryResourceIds.section_title_item, parent, false);
            holder = new HeaderViewHolder(view);

        } else if (viewType == TYPE_ICON) {

            View view = layoutInflater.inflate(PrimaryResourceIds.image_preview_item, parent, false);
            holder = new ImagePreviewViewHolder(view);

        } else if (viewType == TYPE_ACTION) {

            View view = layoutInflater.inflate(PrimaryResourceIds.text_value_item, parent, false);
            holder = new TextValueViewHolder(view);

        } else if (viewType == TYPE_SWITCH) {

            View view = layoutInflater.inflate(PrimaryResourceIds.main_tabs_item, parent, false);
            holder = new MainTabsViewHolder(view, activity);

        } else if (viewType == TYPE_TEXT) {

            View view = layoutInflater.inflate(PrimaryResourceIds.text_item, parent, false);
            holder = new TextViewHolder(view);

        } else if (viewType == TYPE_THEME_MODE) {

            View view = layoutInflater.inflate(PrimaryResourceIds.theme_mode_item, parent, false);
            // The theme mode holder reports changes through this callback, which passes them on to
            // onValueChanged.
            holder = new ThemeModeViewHolder(view, mode -> personalizationListener.onValueChanged(mode));

        } else {

            View view = layoutInflater.inflate(PrimaryResourceIds.label_item, parent, false);
            holder = new LabelViewHolder(view);
        }

        return holder;
    }

    /**
     * Rebinds a header each time it is attached, with the same arguments as onBindViewHolder, so
     * an attached header does not keep the false set in onViewRecycled.
     */
    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {

        super.onViewAttachedToWindow(holder);

        int position = holder.getBindingAdapterPosition();
        if (getItemViewType(position) == TYPE_SECTION && position != RecyclerView.NO_POSITION) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.bind(getHeaderTitle(position), position == 0 || position == headerIndex);
        }
    }
}
