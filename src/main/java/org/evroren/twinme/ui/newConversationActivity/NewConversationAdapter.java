/*
 * Feeds the new-conversation list: a create-group row at position 0, a section header at 1, then
 * one row per contact item from the list shared with the activity. setContacts rebuilds that list
 * from active groups and sorts it; updateContact and removeContact edit it in place, and the
 * activity calls notifyDataSetChanged after each. The view type picks which holder
 * onCreateViewHolder builds, and only contact rows are bound.
 */
package org.evroren.twinme.ui.newConversationActivity;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.evroren.twinme.ui.AppState;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import app.model.Contact;
import app.model.Group;

import app.contacts.ImageLoader;

import app.util2.HeaderViewHolder;

import app.resources.PrimaryResourceIds;

import app.style.DesignConstants;

import core.AvatarLoader;

import lists.ContactViewHolder;
import items.DescriptorSource;

public class NewConversationAdapter extends RecyclerView.Adapter {

    private final NewConversationActivity activity;
    private final ImageLoader imageLoader;
    private final List items;
    private final int layoutId;
    private final int itemHeight;
    private final int firstViewId;
    private final int secondViewId;
    private final int thirdViewId;
    private final int fourthViewId;
    private final int fifthViewId;
    private final int sixthViewId;

    NewConversationAdapter(NewConversationActivity activity, ImageLoader imageLoader,
                           int height, List items, int resourceId, int firstViewId,
                           int secondViewId, int thirdViewId, int fourthViewId, int fifthViewId, int sixthViewId) {

        this.activity = activity;
        this.imageLoader = imageLoader;
        this.itemHeight = height;
        this.items = items;
        this.layoutId = resourceId;

        // Stable ids come from getItemId, where contact rows use their sort key.
        setHasStableIds(true);
        this.firstViewId = firstViewId;
        this.thirdViewId = thirdViewId;
        this.fourthViewId = fourthViewId;
        this.fifthViewId = fifthViewId;
        this.secondViewId = secondViewId;
        this.sixthViewId = sixthViewId;
    }

    public DescriptorSource createItem(AppState twinmeContext, Contact contact, Bitmap avatar) {

        DescriptorSource item = new DescriptorSource(twinmeContext, contact, avatar);

        return item;
    }

    void removeContact(UUID contactId) {

        // The loop breaks right after removing, since continuing to iterate a list changed inside
        // a for-each could throw ConcurrentModificationException.
        for (Object object : this.items) {
            DescriptorSource conversation = (DescriptorSource) object;
            if (conversation.getContact().getId().equals(contactId)) {
                this.items.remove(conversation);
                break;
            }
        }
    }

    void setContacts(List contacts) {

        AppState appState = this.activity.getAppState();
        // Clearing here also empties the activity's contacts list, which is this same object.
        this.items.clear();
        for (Object p : contacts) {
            Group group = (Group) p;
            // Inactive groups are left out; every new item starts without an avatar and the result
            // is sorted by the items' natural order.
            if (group.isActive()) {
                this.items.add(createItem(appState, group, null));
            }
        }

        Collections.sort(this.items);
    }

    void updateContact(Contact contact, Bitmap avatar) {

        DescriptorSource item = null;
        for (Object object : this.items) {
            DescriptorSource i = (DescriptorSource) object;
            if (i.getContact().getId().equals(contact.getId())) {
                item = i;
                break;
            }
        }
        // A matched item is taken out and updated so the insertion below can place it again by its
        // possibly changed name.
        if (item != null) {
            this.items.remove(item);
            item.update(this.activity.getAppState(), contact, avatar);
        } else {
            item = createItem(this.activity.getAppState(), contact, avatar);
        }

        // Continue with the logic out of the for loop as we just need to add the updated DescriptorsSources
        // to the proper position in the list (the list must be sorted alphabetically in order)
        int len = this.items.size();
        for (int i = 0; i < len; i++) {
            DescriptorSource c = (DescriptorSource) this.items.get(i);
            String s1 = c.getName();
            String s2 = item.getName();
            // Inserts before the first item whose name is greater ignoring case, e.g. Bob goes
            // between Alice and Carol; items with a null name never stop the scan.
            if (s1 != null && s2 != null && s1.compareToIgnoreCase(s2) > 0) {
                this.items.add(i, item);

                return;
            }
        }

        // Reached when no comparison found a greater name, including when the item's own name is
        // null.
        this.items.add(item);
    }

    //
    // Override Adapter methods
    //

    @Override
    public int getItemCount() {

        int size;
        if (this.items == null || this.items.isEmpty()) {
            // 1 because only the "create group" view is shown for an empty list
            size = 1;
        } else {
            // 2 for the "create group" view and the header view
            size = 2 + this.items.size();
        }

        return size;
    }

    @Override
    public long getItemId(int position) {

        if (position == 0) {
            return -1L;
        } else if (position == 1) {
            return -1L;
        }

        // Contact rows sit two positions after their index in items.
        return ((DescriptorSource) this.items.get(position - 2)).getSortKey();
    }

    @Override
    public int getItemViewType(int position) {

        if (position == 0) {
            return 0;
        } else if (position == 1) {
            return 1;
        }

        return 2;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        // Positions 0 and 1 carry no item data, so nothing is bound for them.
        if (position < 2) {
            return;
        }

        ContactViewHolder target = (ContactViewHolder) holder;
        // For example, with 3 items the last row is at position 4, and 4 - 1 equals 3.
        boolean shadow = (position - 1) == this.items.size(); // true for the last contact row
        target.bind(this.activity, (DescriptorSource) this.items.get(position - 2), shadow);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewTypeData) {

        final LayoutInflater layoutInflater = this.activity.getLayoutInflater();
        View view;

        // "create group" view
        if (viewTypeData == 0) {
            view = layoutInflater.inflate(PrimaryResourceIds.createGroupItem, parent, false);

            // CreateGroupHolder styles itself and wires its click in its constructor.
            return new CreateGroupHolder(this.activity, view);
        } else if (viewTypeData == 1) {
            view = layoutInflater.inflate(PrimaryResourceIds.sectionHeaderItem, parent, false);

            return new HeaderViewHolder(view);
        }

        // Any other view type is a contact row, inflated from the given layout and forced to the
        // configured row height.
        view = layoutInflater.inflate(this.layoutId, parent, false);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = this.itemHeight;
        view.setLayoutParams(layoutParams);

        return new ContactViewHolder(this.imageLoader, view, this.firstViewId, this.secondViewId,
                this.thirdViewId, this.fourthViewId, 0, this.fifthViewId, this.sixthViewId, DesignConstants.TEXT_FONT);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
    }
}
