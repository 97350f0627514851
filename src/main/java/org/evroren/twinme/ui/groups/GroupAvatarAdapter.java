/*
 * Displays a row of group member avatars from a list of DescriptorSource items. Callers add or
 * replace entries with addSortedItem, which keeps the list in name order, then call refresh so
 * RecyclerView rebinds the cells. The list given to the constructor is held by reference: getItems
 * returns that same list and clearItems empties it. Binding loads each of the first five avatars
 * through GroupService with a callback, and a sixth cell shows how many members remain.
 */
package org.evroren.twinme.ui.groups;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import views.GroupAvatarViewHolder;

import app.model.Contact;

import app.style.DesignConstants;

import items.DescriptorSource;

import app.contacts.GroupService;

import app.resources.PrimaryResourceIds;

import core.AvatarLoader;

import org.evroren.twinme.ui.TwinmeBaseActivity;

public class GroupAvatarAdapter extends RecyclerView.Adapter<GroupAvatarViewHolder> {

    /**
     * Cell height in pixels, and also the upper bound on cell width in onCreateViewHolder.
     */
    protected static final int avatarSize = (int) (DesignConstants.scale * 120f);

    private final TwinmeBaseActivity activity;
    private final GroupService imageLoader;
    private final List<DescriptorSource> items;
    private final int containerWidth;

    public GroupAvatarAdapter(@NonNull TwinmeBaseActivity activity, @NonNull GroupService imageLoader, @NonNull List<DescriptorSource> items, int containerWidth) {

        this.activity = activity;
        this.imageLoader = imageLoader;
        this.items = items;
        this.containerWidth = containerWidth;

        setHasStableIds(false);
    }

    @Override
    public void onViewRecycled(@NonNull GroupAvatarViewHolder groupAvatarViewHolder) {

    }

    /**
     * Like addSortedItem, this changes the list without notifying RecyclerView, so the change only
     * shows after refresh.
     */
    void clearItems() {

        items.clear();
    }

    public DescriptorSource createItem(AvatarLoader avatarLoader, Contact contact, Bitmap icon) {

        return new DescriptorSource(avatarLoader, contact, icon);
    }

    /**
     * Shows the items as they are now.
     */
    void refresh() {

        notifyDataSetChanged();
    }

    public List<DescriptorSource> getItems() {

        return items;
    }

    // Replaces any item of the same contact and keeps the list sorted by name.
    void addSortedItem(Contact contact, Bitmap avatar) {

        // The same contact is matched by id, not by name, so a renamed contact replaces its old
        // entry instead of adding a second one.
        DescriptorSource item = null;
        for (DescriptorSource descriptor : items) {
            if (descriptor.getContact().getId().equals(contact.getId())) {
                item = descriptor;
                break;
            }
        }
        if (item != null) {
            // The entry is removed before the insertion loop, so it is placed again by its
            // possibly new name.
            items.remove(item);
            item.update(activity.getServiceContext(), contact, avatar);

        } else {
            item = createItem(activity.getServiceContext(), contact, avatar);
        }

        // Inserts before the first entry whose name sorts after the new one, ignoring case. For
        // example, adding "bob" to ["Ann", "Carl"] compares "Ann" (smaller), then "Carl" (larger),
        // and inserts at index 1. If either name is null, that entry is skipped, and if no entry
        // is larger the item goes at the end.
        int start = 0;
        int end = items.size();
        for (int i = start; i < end; i++) {
            String firstItemName = items.get(i).getName();
            String itemName = item.getName();
            if (firstItemName != null && itemName != null) {
                if (firstItemName.compareToIgnoreCase(itemName) > 0) {
                    items.add(i, item);
                    return;
                }
            }
        }
        items.add(item);
    }

    // At most five avatars, plus one cell counting the remaining members.
    @Override
    public int getItemCount() {

        if (items.size() <= 5) {

            return items.size();
        }

        return 6;
    }

    @Override
    public void onBindViewHolder(@NonNull GroupAvatarViewHolder holder, final int position) {

        // Cells 0 to 4 show real members. The sixth cell gets no name or bitmap, only the count
        // left over: for 8 items it is 8 - 5 = 3.
        if (position < 5) {
            final DescriptorSource item = items.get(position);
            this.imageLoader.getContactImage(item.getContact(), bitmap -> holder.bind(item.getName(), bitmap, items.size()));
        } else {
            holder.bind(null, null, items.size() - 5);
        }
    }

    @Override
    @NonNull
    public GroupAvatarViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {

        View view = this.activity.getLayoutInflater().inflate(PrimaryResourceIds.group_avatar_item, viewGroup, false);

        int height = avatarSize;
        // Caps the width at one sixth of the container so all six cells fit. A 600-pixel
        // container, for example, limits each cell to 100 pixels.
        int width = Math.min(avatarSize, Math.round(this.containerWidth / 6f));
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = height;
        layoutParams.width = width;
        view.setLayoutParams(layoutParams);

        return new GroupAvatarViewHolder(view, width, height);
    }
}
