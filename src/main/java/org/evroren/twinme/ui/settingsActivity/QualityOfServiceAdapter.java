/*
 * Binds a list of quality of service pages, each a SettingTitleLayout, into
 * QualityOfServiceViewHolder rows. On every bind it checks notification permission and network
 * state, then tells the holder to hide its button when the page has a subtitle or no warning
 * applies.
 */
package org.evroren.twinme.ui.settingsActivity;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import network.NetworkConnectivityService;

import app.util2.ActivityHost;

import app.resources.PrimaryResourceIds;

public class QualityOfServiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    @NonNull
    private final QualityOfServiceActivity activity;
    /**
     * Every element is cast to SettingTitleLayout when bound.
     */
    @NonNull
    private final List items;

    QualityOfServiceAdapter(@NonNull QualityOfServiceActivity activity, @NonNull List items) {

        this.activity = activity;
        this.items = items;

        setHasStableIds(false);
    }

    /**
     * The cast holds because onCreateViewHolder creates only QualityOfServiceViewHolder instances.
     */
    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {

        releaseItem((QualityOfServiceViewHolder) holder);
    }

    public void releaseItem(@NonNull QualityOfServiceViewHolder holder) {

    }

    public void bindItem(@NonNull QualityOfServiceViewHolder holder, int position) {

        // A new NetworkConnectivityService is built on every bind, so each row reads the network
        // state at that moment.
        NetworkConnectivityService networkConnectivityService = new NetworkConnectivityService(activity);

        boolean hasNotificationPermission = true;
        // Below API 33 there is no runtime notification permission, so only the app-wide
        // notification switch counts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            hasNotificationPermission = activity.hasPermissions(new ActivityHost.ActionItem[]{ActivityHost.ActionItem.POST_NOTIFICATIONS});
        }
        boolean hasPermissions = NotificationManagerCompat.from(activity).areNotificationsEnabled() && hasNotificationPermission;

        boolean isWarning = !hasPermissions;
        boolean isConnected = networkConnectivityService.isConnected();
        boolean isLowBandwidth = networkConnectivityService.isLowBandwidth();
        boolean isOnCellular = !isConnected && networkConnectivityService.isCellular() && networkConnectivityService.getLatency() > 30;
        // Being offline, on cellular with latency above 30, lacking notification permission, or on
        // low bandwidth each turns the warning on.
        if (!isConnected || isOnCellular || isWarning || isLowBandwidth) {
            isWarning = true;
        }

        SettingTitleLayout item = (SettingTitleLayout) items.get(position);
        // Example: offline on a page without a subtitle gives false, so the button shows; with a
        // subtitle the button is always hidden.
        holder.bind(item, item.hasSubtitle() || !isWarning);
    }

    @Override
    public int getItemCount() {

        return items.size();
    }

    @NonNull
    @Override
    public QualityOfServiceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = activity.getLayoutInflater().inflate(PrimaryResourceIds.quality_of_service_item, parent, false);

        return new QualityOfServiceViewHolder(activity, view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        QualityOfServiceViewHolder qualityOfServiceViewHolder = (QualityOfServiceViewHolder) holder;
        bindItem(qualityOfServiceViewHolder, position);
    }
}
