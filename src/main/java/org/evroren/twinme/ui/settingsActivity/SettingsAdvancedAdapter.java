/*
 * Builds the advanced settings list: a status section, a proxy section with one row per proxy,
 * and, when developer settings are enabled, a log section. Rows are identified by position. Fixed
 * rows sit at 0 to 5, proxy rows start at 6, and the positions after them shift with the proxy
 * count, so getItemCount recomputes those position fields each time it runs and the other methods
 * read them. getItemViewType maps a position to a view type, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder fills each row and routes taps and switch changes to the
 * activity.
 */
package org.evroren.twinme.ui.settingsActivity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.ixnonor.ErrorCategory;

import developer.DeveloperSettings;

import connection.Proxy;

import app.resources.PrimaryResourceIds;
import app.resources.ResourceIds2;

import app.ui.holders.RichTextViewHolder;
import app.ui.holders.SwitchViewHolder;
import app.ui.holders.TextValueViewHolder;
import app.ui.holders.ToggleRowViewHolder;

import app.util2.HeaderViewHolder;

import text.TextViewHolder;

public class SettingsAdvancedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_SECTION = 0;
    private static final int TYPE_TEXT = 1;
    private static final int TYPE_RICH_TEXT = 2;
    private static final int TYPE_SWITCH = 3;
    private static final int TYPE_TEXT_VALUE = 4;
    private static final int TYPE_TOGGLE_ROW = 5;

    @NonNull
    private final SettingsAdvancedActivity activity;
    /**
     * Position of the proxy action row, right after the last proxy. It is static, so all instances
     * share it, and getItemCount sets it.
     */
    private static int advancedBaseIndex = 6;

    @NonNull
    private List items;
    /**
     * Rows besides the proxies: 7, plus 3 for the log section when developer settings are on.
     */
    private int baseItemCount = 7;
    /**
     * -1 marks an absent row; it never equals a valid position, so checks against it never match.
     */
    private int logHeaderIndex = -1;
    private int debugHeaderIndex = -1;
    private int sectionIndex = -1;
    private int toggleIndex = -1;
    private int footerIndex = -1;

    SettingsAdvancedAdapter(@NonNull SettingsAdvancedActivity activity, @NonNull List items) {

        this.activity = activity;
        this.items = items;

        setHasStableIds(false);

        // These log positions assume an empty list; getItemCount moves them past the proxies.
        if (DeveloperSettings.isEnabled(activity)) {
            baseItemCount += 3;
            logHeaderIndex = 7;
            sectionIndex = 8;
            toggleIndex = 9;
        }
    }

    /**
     * Returns an empty string for any position that is not a header.
     */
    @NonNull
    private String getHeaderTitle(int position) {

        if (position == 0) {
            return activity.getString(ResourceIds2.settings_advanced_status_title);
        } else if (position == 3) {
            return activity.getString(ResourceIds2.settings_advanced_proxies_title);
        } else if (position == logHeaderIndex) {
                return activity.getString(ResourceIds2.settings_advanced_log_title);
        } else if (position == debugHeaderIndex) {
            return activity.getString(ResourceIds2.settings_advanced_debug_title);
        } else {
            return "";
        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {

    }

    /**
     * Rebinds only position 2, the status row, which reads activity.getStatus() again.
     */
    public void refreshStatus() {

        notifyItemChanged(2);
    }

    public void setItems(@NonNull List items) {

        this.items = items;

        // A new list can change size, so every row is rebound; the position fields are
        // recomputed in getItemCount.
        notifyDataSetChanged();
    }

    /**
     * Besides counting, this recomputes every moving position from the current list size, so
     * getItemViewType and onBindViewHolder rely on it having run after the last items change.
     * Example: with 2 proxies and developer settings on it returns 12, puts the proxy action at 8
     * and the log header, message and switch at 9, 10 and 11.
     */
    @Override
    public int getItemCount() {

        int itemCount = baseItemCount;
        itemCount += items.size();
        
        debugHeaderIndex = -1;
        footerIndex = -1;
                
        advancedBaseIndex = items.size() + 6;
        // logHeaderIndex is -1 only when developer settings were off at construction, so it
        // doubles as the flag for the log rows.
        if (logHeaderIndex != -1) {
            logHeaderIndex = items.size() + 7;
            sectionIndex = items.size() + 8;
            toggleIndex = items.size() + 9;
        }

        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {

        // Absent rows hold -1 and match nothing; any position named by no branch falls to
        // TYPE_TOGGLE_ROW, which covers the proxy rows from 6 to 5 plus the list size.
        if (position == 1 || position == 4 || position == sectionIndex) {

            return TYPE_TEXT;

        } else if (position == 0 || position == 3 || position == logHeaderIndex || position == debugHeaderIndex) {

            return TYPE_SECTION;

        } else if (position == 2) {

            return TYPE_RICH_TEXT;

        } else if (position == 5 || position == toggleIndex) {

            return TYPE_SWITCH;

        } else if (position == advancedBaseIndex || position == footerIndex) {

            return TYPE_TEXT_VALUE;

        } else {

            return TYPE_TOGGLE_ROW;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {

        int viewType = getItemViewType(position);
        if (viewType == TYPE_TEXT) {

            TextViewHolder holder = (TextViewHolder) viewHolder;
            if (position == 1) {
                holder.onBind(activity.getString(ResourceIds2.settings_advanced_status_message), true);

            } else if (position == 4) {
                // With no proxies the row explains that none exist instead of describing them.
                if (items.isEmpty()) {
                    holder.onBind(activity.getString(ResourceIds2.settings_advanced_no_proxy_message), true);
                } else {
                    holder.onBind(activity.getString(ResourceIds2.settings_advanced_proxies_message), true);
                }

            } else if (position == sectionIndex) {
                // The log message row also opens the logs when tapped.
                holder.itemView.setOnClickListener(view -> activity.onLogsClick());
                holder.onBind(activity.getString(ResourceIds2.settings_advanced_log_message), true);
            }

        } else if (viewType == TYPE_SECTION) {

            HeaderViewHolder holder = (HeaderViewHolder) viewHolder;
            holder.bind(getHeaderTitle(position), true);

        } else if (viewType == TYPE_RICH_TEXT) {

            RichTextViewHolder holder = (RichTextViewHolder) viewHolder;
            holder.bind(activity.getStatus());

        } else if (viewType == TYPE_SWITCH) {

            SwitchViewHolder holder = (SwitchViewHolder) viewHolder;
            if (position == toggleIndex) {
                CompoundButton.OnCheckedChangeListener listener = (buttonView, isChecked) -> activity.onLogSwitchChanged(isChecked);
                holder.bind(activity.getString(ResourceIds2.settings_advanced_log_switch_title), activity.isLogEnabled(), true, listener);
            } else {
                CompoundButton.OnCheckedChangeListener listener = (buttonView, isChecked) -> activity.onProxySwitchChanged(isChecked);
                // The third argument is false when the list holds no proxies.
                holder.bind(activity.getString(ResourceIds2.settings_advanced_proxies_switch_title), activity.isProxyEnabled(), !items.isEmpty(), listener);
            }

        } else if (viewType == TYPE_TEXT_VALUE) {

            TextValueViewHolder holder = (TextValueViewHolder) viewHolder;
            if (position == advancedBaseIndex) {
                // Listeners are set on each bind, replacing any left from the view's previous
                // position.
                holder.itemView.setOnClickListener(view -> activity.onProxyActionClick());
                holder.bindDimmed(activity.getString(ResourceIds2.settings_advanced_proxy_action_title), false);

            } else {
                holder.itemView.setOnClickListener(view -> activity.onDebugActionClick());
                holder.bindDimmed(activity.getString(ResourceIds2.settings_advanced_debug_action_title), false);
            }

        } else if (viewType == TYPE_TOGGLE_ROW) {

            ToggleRowViewHolder holder = (ToggleRowViewHolder) viewHolder;
            // Proxy rows start right after the fixed rows at position 6.
            int index = position - 6;
            holder.itemView.setOnClickListener(view -> activity.onProxyClick(index));

            Proxy proxy = (Proxy) items.get(index);
            // Only ERR_NONE counts as no failure; a proxy whose last error is null is flagged as
            // well.
            boolean hasProxyFailure = proxy.getLastError() == null || proxy.getLastError() != ErrorCategory.ERR_NONE;
            holder.bind(proxy.getLabel(), hasProxyFailure, false);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;

        LayoutInflater layoutInflater = activity.getLayoutInflater();

        if (viewType == TYPE_TEXT) {

            View view = layoutInflater.inflate(PrimaryResourceIds.text_item, parent, false);
            holder = new TextViewHolder(view);

        } else if (viewType == TYPE_SECTION) {

            View view = layoutInflater.inflate(PrimaryResourceIds.section_title_item, parent, false);
            holder = new HeaderViewHolder(view);

        } else if (viewType == TYPE_TEXT_VALUE) {

            View view = layoutInflater.inflate(PrimaryResourceIds.text_value_item, parent, false);
            holder = new TextValueViewHolder(view);

        } else if (viewType == TYPE_RICH_TEXT) {

            View view = layoutInflater.inflate(PrimaryResourceIds.rich_text_item, parent, false);
            holder = new RichTextViewHolder(view);

        } else if (viewType == TYPE_SWITCH) {

            View view = layoutInflater.inflate(PrimaryResourceIds.switch_item, parent, false);
            holder = new SwitchViewHolder(view);

        } else {

            View view = layoutInflater.inflate(PrimaryResourceIds.toggle_row_item, parent, false);
            holder = new ToggleRowViewHolder(view);
        }

        return holder;
    }
}
