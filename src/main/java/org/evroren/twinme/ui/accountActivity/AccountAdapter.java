/*
 * Drives a fixed eight-row list for the account screen. getItemViewType maps positions 0, 3 and 6
 * to header type 0 and all other positions to action type 1. onCreateViewHolder inflates a header
 * or action layout by that type. onBindViewHolder fills headers from getSectionTitle and fills
 * actions with a title, icon, colours and a click listener that calls back into the owning
 * AccountActivity. onViewRecycled runs the same binding again on holders that are being recycled.
 */
package org.evroren.twinme.ui.accountActivity;

import items.ActionViewHolder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.DrawableIds;
import app.resources.PrimaryResourceIds;
import app.resources.ResourceIds2;

import app.style.DesignConstants;

import app.util2.HeaderViewHolder;

/**
 * Extends the raw Adapter type, so each bind method casts the holder according to getItemViewType
 * before using it.
 */
public class AccountAdapter extends RecyclerView.Adapter {

    //
    // Private Fields
    //

    private final AccountActivity accountActivity;

    //
    // Constructors
    //

    AccountAdapter(AccountActivity accountActivity) {

        this.accountActivity = accountActivity;
        // Ids are not stable, so RecyclerView cannot match rows across data changes by their ids.
        setHasStableIds(false);
    }

    //
    // Private Methods
    //

    private String getSectionTitle(int position) {

        if (position == 0) {
            return accountActivity.getString(ResourceIds2.account_activity_migration_title);
        }

        if (position == 3) {
            return accountActivity.getString(ResourceIds2.account_activity_data_title);
        }

        return "";
    }

    //
    // Override RecyclerView.Adapter methods
    //

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {

        // If the holder is no longer bound, the position is NO_POSITION (-1). getItemViewType(-1)
        // just returns 1, and the check right after exits before that type is used.
        int position = holder.getBindingAdapterPosition();
        int viewType = getItemViewType(position);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }

        if (viewType == 0) {

            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;

            String sectionTitle = getSectionTitle(position);

            headerViewHolder.bind(sectionTitle, false);

        }

        if (viewType == 1) {

            ActionViewHolder actionViewHolder = (ActionViewHolder) holder;

            String title = "";
            int titleColor = DesignConstants.FONT_COLOR_DEFAULT;
            int drawable = 0;
            int color = DesignConstants.ACTION_ICON_COLOR;

            // Action rows sit at positions 1, 2, 4, 5 and 7. Binding therefore goes by exact
            // position, and the final else branch is reached only for position 7.
            if (position == 1) {
                title = accountActivity.getString(ResourceIds2.account_activity_migration_from_current_device);
                drawable = DrawableIds.migration_from_current_device_icon;

                actionViewHolder.itemView.setOnClickListener(view -> accountActivity.openMigrationScanner(true));

            } else if (position == 2) {
                title = accountActivity.getString(ResourceIds2.account_activity_migration_to_current_device);
                drawable = DrawableIds.migration_to_current_device_icon;

                actionViewHolder.itemView.setOnClickListener(view -> accountActivity.openMigrationScanner(false));

            } else if (position == 4) {
                title = accountActivity.getString(ResourceIds2.account_activity_export);
                drawable = DrawableIds.export_icon;

                actionViewHolder.itemView.setOnClickListener(view -> accountActivity.openExport());

            } else if (position == 5) {
                title = accountActivity.getString(ResourceIds2.account_activity_cleanup);
                drawable = DrawableIds.cleanup_icon;

                actionViewHolder.itemView.setOnClickListener(view -> accountActivity.openCleanUp());

            } else {
                title = accountActivity.getString(ResourceIds2.delete_account_activity_title);
                titleColor = DesignConstants.DELETE_COLOR;
                drawable = DrawableIds.delete_icon;
                color = DesignConstants.DELETE_COLOR;

                actionViewHolder.itemView.setOnClickListener(view -> accountActivity.openDeleteAccount());
            }

            actionViewHolder.onBind(title, titleColor, drawable, color, false);
        }
    }

    @Override
    public int getItemCount() {

        // There are three headers (0, 3, 6) and five actions (1, 2, 4, 5, 7). Changing this count
        // means updating getItemViewType, getSectionTitle and both binding chains together.
        return 8;
    }

    @Override
    public int getItemViewType(int position) {

        if (position == 0 || position == 3 || position == 6) {
            return 0;
        }

        return 1;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        int viewType = getItemViewType(position);
        if (viewType == 0) {

            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;

            String sectionTitle = getSectionTitle(position);
            headerViewHolder.bind(sectionTitle, false);

        } else if (viewType == 1) {
            ActionViewHolder actionViewHolder = (ActionViewHolder) holder;

            String title = "";
            int titleColor = DesignConstants.FONT_COLOR_DEFAULT;
            int drawable = 0;
            int color = DesignConstants.ACTION_ICON_COLOR;

            if (position == 1) {
                title = accountActivity.getString(ResourceIds2.account_activity_migration_from_current_device);
                drawable = DrawableIds.migration_from_current_device_icon;

                actionViewHolder.itemView.setOnClickListener(view -> accountActivity.openMigrationScanner(true));

            } else if (position == 2) {
                title = accountActivity.getString(ResourceIds2.account_activity_migration_to_current_device);
                drawable = DrawableIds.migration_to_current_device_icon;

                actionViewHolder.itemView.setOnClickListener(view -> accountActivity.openMigrationScanner(false));

            } else if (position == 4) {
                title = accountActivity.getString(ResourceIds2.account_activity_export);
                drawable = DrawableIds.export_icon;

                actionViewHolder.itemView.setOnClickListener(view -> accountActivity.openExport());

            } else if (position == 5) {
                title = accountActivity.getString(ResourceIds2.account_activity_cleanup);
                drawable = DrawableIds.cleanup_icon;

                actionViewHolder.itemView.setOnClickListener(view -> accountActivity.openCleanUp());

            } else {
                title = accountActivity.getString(ResourceIds2.delete_account_activity_title);
                titleColor = DesignConstants.DELETE_COLOR;
                drawable = DrawableIds.delete_icon;
                color = DesignConstants.DELETE_COLOR;

                actionViewHolder.itemView.setOnClickListener(view -> accountActivity.openDeleteAccount());
            }

            actionViewHolder.onBind(title, titleColor, drawable, color, false);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Inflating with attachToRoot false leaves RecyclerView to attach the view itself, while
        // the parent still supplies the layout params.
        LayoutInflater layoutInflater = accountActivity.getLayoutInflater();

        if (viewType == 0) {
            final View view = layoutInflater.inflate(PrimaryResourceIds.header_item, parent, false);

            return new HeaderViewHolder(view);

        } else {
            final View view = layoutInflater.inflate(PrimaryResourceIds.action_item, parent, false);

            return new ActionViewHolder(view);
        }
    }
}
