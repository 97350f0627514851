/*
 * Feeds the premium service cards and a trailing footer to the RecyclerView. Positions below
 * items.size() are cards of view type 0 and the next position is the footer of type 1, except that
 * a list of exactly one item gets no footer and a flat card. Cards are filled both in
 * onBindViewHolder and again each time a row is attached to the window.
 */
package org.evroren.twinme.ui.premiumServicesActivity;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.util2.ActivityHost;

import app.resources.PrimaryResourceIds;

public class PremiumServicesAdapter extends RecyclerView.Adapter {

    private final ActivityHost activity;
    /**
     * Raw list of PremiumServiceItem, held by reference from the activity rather than copied.
     */
    private final List items;

    PremiumServicesAdapter(@NonNull ActivityHost activity, List items) {

        this.activity = activity;
        this.items = items;
        setHasStableIds(false);
    }

    @Override
    public int getItemViewType(int position) {
        // With eight items, positions 0 to 7 are cards and position 8 is the footer.
        if (position < items.size()) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder viewHolder) {

        // getBindingAdapterPosition can be NO_POSITION (-1); since -1 is below items.size() it
        // passes the type check, so the second test is what skips it.
        int position = viewHolder.getBindingAdapterPosition();
        if (getItemViewType(position) == 0 && position != RecyclerView.NO_POSITION) {
            PremiumServiceViewHolder premiumServiceViewHolder = (PremiumServiceViewHolder) viewHolder;
            PremiumServiceItem item = (PremiumServiceItem) items.get(position);
            premiumServiceViewHolder.bind(activity, item);
        }
    }

    @Override
    public int getItemCount() {

        // A single item is shown without the footer.
        if (items.size() == 1) {

            return 1;
        } else {

            // Otherwise one extra row for the footer; an empty list gives a count of 1, and
            // position 0 then has type 1, a lone footer.
            return 1 + items.size();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {

        if (getItemViewType(position) == 0) {
            PremiumServiceViewHolder premiumServiceViewHolder = (PremiumServiceViewHolder) viewHolder;
            PremiumServiceItem item = (PremiumServiceItem) items.get(position);
            premiumServiceViewHolder.bind(activity, item);
        }
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        if (viewType == 0) {
            View view = activity.getLayoutInflater().inflate(PrimaryResourceIds.premium_services_item, parent, false);

            // A single item is drawn as a flat full-row card, several as rounded cards.
            boolean roundedCard = items.size() != 1;

            return new PremiumServiceViewHolder(view, roundedCard);
        } else {

            View view = activity.getLayoutInflater().inflate(PrimaryResourceIds.premium_services_footer, parent, false);
            return new FooterViewHolder(view);
        }
    }
}
