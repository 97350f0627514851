/*
 * Shows one scrolling list made of two optional sections: a header followed by the contacts, then
 * a header followed by the groups. A section appears only when its list is non-empty. getItemId,
 * getItemViewType and onBindViewHolder each work out which section a position belongs to from the
 * two list sizes, so the three must stay in agreement. getItemViewType also records where each
 * section's first item sits, and onBindViewHolder uses the recorded contact start.
 * addOrUpdateContact and addOrUpdateGroup keep each list ordered by name, ignoring case. None of
 * the methods that change the lists notifies the adapter.
 */
package org.evroren.twinme.ui.shareActivity;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.UUID;

import app.contacts.ImageLoader;
import app.model.Contact;
import org.evroren.device.android.twinme.R;
import share.ContactViewHolder;
import members.ShareContactItemImpl;
import app.util2.HeaderViewHolder;

/**
 * Adapter used to show the contact in ShareActivity.
 */
public class ShareContactAdapter extends RecyclerView.Adapter {

    private final ShareActivity activity;
    private final ImageLoader imageService;
    private final int itemHeight;
    /**
     * Both lists are held as passed in and edited in place. Every element is cast to
     * ShareContactItemImpl wherever it is read.
     */
    private final List contacts;
    private final List groups;
    private final int itemLayoutId;
    private final int avatarWidth;
    private final int avatarHeight;
    private final int marginWidth;
    private final int marginHeight;
    /**
     * Position of the first contact row. It is set only when getItemViewType reports the contacts
     * header at position 0, and stays -1 until then.
     */
    private int firstListPosition = -1;
    /**
     * Position of the first group row. It is set when getItemViewType reports the groups header,
     * and is read only through getSecondListPosition.
     */
    private int secondListPosition = -1;

    ShareContactAdapter(ShareActivity shareActivity, ImageLoader imageService, int itemHeight, List contacts, List groups, int itemLayoutId, int avatarWidth, int avatarHeight, int marginWidth, int marginHeight) {

        this.activity = shareActivity;
        this.imageService = imageService;
        this.itemHeight = itemHeight;
        this.contacts = contacts;
        this.groups = groups;
        this.itemLayoutId = itemLayoutId;

        // Stable ids let RecyclerView match rows across data changes by the value getItemId
        // returns.
        setHasStableIds(true);

        this.avatarWidth = avatarWidth;
        this.avatarHeight = avatarHeight;
        this.marginWidth = marginWidth;
        this.marginHeight = marginHeight;
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {

    }

    int getFirstListPosition() {

        return this.firstListPosition;
    }

    int getSecondListPosition() {

        return this.secondListPosition;
    }

    /**
     * Finds the first item whose contact id equals contactId and removes it after the loop, so the
     * list is not changed while it is being iterated. An unknown id leaves the list unchanged.
     */
    void removeContact(UUID contactId) {
        ShareContactItemImpl changedShareContact = null;

        for (Object object : this.contacts) {
            ShareContactItemImpl shareContact = (ShareContactItemImpl) object;
            if (shareContact.getContact().getId().equals(contactId)) {
                changedShareContact = shareContact;
                break;
            }
        }

        if (changedShareContact != null) {
            this.contacts.remove(changedShareContact);
        }
    }

    /**
     * Reuses the item with the same contact id if there is one, updating it in place; otherwise
     * builds a new item. The item is then inserted before the first entry whose name compares
     * greater, ignoring case. For example, "bob" goes into [Alice, Carol] at index 1. If either
     * name is null that comparison is skipped, and if no name is greater the item is appended.
     */
    void addOrUpdateContact(Contact contact, Bitmap avatar) {

        ShareContactItemImpl shareContactItem = null;

        for (Object object : contacts) {
            ShareContactItemImpl shareContact = (ShareContactItemImpl) object;
            if (shareContact.getContact().getId().equals(contact.getId())) {
                shareContactItem = shareContact;
                break;
            }
        }
        // Taking the existing item out before the ordering loop means it is never compared with
        // itself, never appears twice, and moves to its new sorted place if it was renamed.
        if (shareContactItem != null) {
            contacts.remove(shareContactItem);
            shareContactItem.update(activity.getImageService(), contact, avatar);
        } else {
            shareContactItem = new ShareContactItemImpl(activity.getImageService(), contact, avatar);
        }

        int count = contacts.size();
        for (int i = 0; i < count; i++) {

            String contactName = ((ShareContactItemImpl)contacts.get(i)).getName();

            String newContactName = shareContactItem.getName();

            if (contactName != null && newContactName != null && contactName.compareToIgnoreCase(newContactName) > 0) {
                contacts.add(i, shareContactItem);
                return;
            }
        }

        contacts.add(shareContactItem);
    }

    /**
     * Same reuse-or-create and name-ordered insertion as addOrUpdateContact, applied to the groups
     * list.
     */
    void addOrUpdateGroup(Contact contact, Bitmap avatar) {

        ShareContactItemImpl shareContactItem = null;

        for (Object object : this.groups) {
            ShareContactItemImpl shareContact = (ShareContactItemImpl) object;
            if (shareContact.getContact().getId().equals(contact.getId())) {
                shareContactItem = shareContact;
                break;
            }
        }
        if (shareContactItem != null) {
            this.groups.remove(shareContactItem);
            shareContactItem.update(activity.getImageService(), contact, avatar);
        } else {
            shareContactItem = new ShareContactItemImpl(activity.getImageService(), contact, avatar);
        }

        int count = this.groups.size();
        for (int i = 0; i < count; i++) {

            String contactName = ((ShareContactItemImpl)this.groups.get(i)).getName();

            String newContactName = shareContactItem.getName();

            if (contactName != null && newContactName != null && contactName.compareToIgnoreCase(newContactName) > 0) {
                this.groups.add(i, shareContactItem);
                return;
            }
        }

        this.groups.add(shareContactItem);
    }

    /**
     * Each non-empty list contributes its items plus one header row. For example, 3 contacts and 2
     * groups give 4 + 3 = 7 rows, and two empty lists give 0.
     */
    @Override
    public int getItemCount() {

        int itemCount = 0;

        if (this.contacts.size() > 0) {
            itemCount += this.contacts.size() + 1;
        }

        if (this.groups.size() > 0) {
            itemCount += this.groups.size() + 1;
        }

        return itemCount;
    }

    /**
     * Layout used here: contacts header at 0, contacts at 1..size, groups header right after, then
     * groups up to the last row. With 3 contacts and 2 groups: contacts 1–3, groups header 4,
     * groups 5–6. Headers yield -1L; item rows yield their item's id.
     */
    @Override
    public long getItemId(int position) {
        int groupStart = -1;
        int contactStart = -1;
        int contactEnd = -1;
        int lastItemPosition = (getItemCount() - 1);
        int groupEnd = lastItemPosition;

        if (this.contacts.size() > 0) {
            contactStart = 1;
            contactEnd = contactStart + (this.contacts.size() - 1);
        }

        if (this.groups.size() > 0) {
            // With no contacts, contactEnd stays -1, so groupStart is 1 and the groups header
            // takes position 0.
            groupStart = contactEnd + 2;
        }

        if (position == 0 && this.contacts.size() > 0) return -1L;
        if (position == groupStart - 1 && this.groups.size() > 0) return -1L;
        if (position >= contactStart && position <= contactEnd) {
            return (long) ((ShareContactItemImpl) this.contacts.get(position - contactStart)).getId();
        }
        if (position >= groupStart && position <= groupEnd) {
            return (long) ((ShareContactItemImpl) this.groups.get(position - groupStart)).getId();
        }

        return -1;
    }

    // View types: 0 contacts header, 1 contact, 2 groups header, 3 group
    @Override
    public int getItemViewType(int position) {

        // Uses the same position layout as getItemId. For example, with 3 contacts and 2 groups,
        // position 4 is type 2 and position 6 is type 3.
        int groupStart = -1;
        int contactStart = -1;
        int contactEnd = -1;
        int lastItemPosition = (getItemCount() - 1);
        int groupEnd = lastItemPosition;

        if (this.contacts.size() > 0) {
            contactStart = 1;
            contactEnd = contactStart + (this.contacts.size() - 1);
        }

        if (this.groups.size() > 0) {
            groupStart = contactEnd + 2;
        }

        // Reporting a header is where the section start fields are recorded, so they are valid
        // only once RecyclerView has asked for the type at that header's position.
        if (position == 0 && this.contacts.size() > 0) {
            this.firstListPosition = position + 1;
            return 0;
        }
        if (position == groupStart - 1 && this.groups.size() > 0) {
            this.secondListPosition = position + 1;
            return 2;
        }
        if (position >= contactStart && position <= contactEnd) return 1;
        if (position >= groupStart && position <= groupEnd) return 3;
        // Positions outside every section fall through to -1.
        return -1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // Asking for the view type here also refreshes firstListPosition or secondListPosition
        // when this position is a header.
        int viewType = getItemViewType(position);
        // Start of the groups section worked out from the contact count: 3 contacts give 3 + 2 =
        // 5, and no contacts give 1. This matches groupStart in getItemViewType.
        int groupStart = this.contacts.size() > 0 ? this.contacts.size() + 2 : 1;

        // Headers bind fixed strings. An item row is bound only when its position, less its
        // section's start, indexes inside that list; otherwise the holder is left unchanged.
        if (viewType == 0) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.bind(activity.getString(R.string.conversation_activity_search_recents_conversations), false);

        } else if (viewType == 2) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.bind(activity.getString(R.string.conversation_activity_search_rooms), false);

        } else if (viewType == 1 && position >= this.firstListPosition && (position - this.firstListPosition) < this.contacts.size()) {

            // The last row of a section gets a separator. For example, with 3 contacts and
            // firstListPosition 1, position 3 is flagged.
            boolean hasSeparator = position - this.firstListPosition == this.contacts.size() - 1;
            ContactViewHolder contactViewHolder = (ContactViewHolder) holder;
            contactViewHolder.bind(activity, (ShareContactItemImpl) this.contacts.get(position - this.firstListPosition), hasSeparator, true, false);

        } else if (viewType == 3 && position >= groupStart && (position - groupStart) < this.groups.size()) {

            // With groupStart 5 and 2 groups, position 6 is the last group and is flagged.
            boolean hasSeparator = position - groupStart == this.groups.size() - 1;
            ContactViewHolder contactViewHolder = (ContactViewHolder) holder;
            contactViewHolder.bind(activity, (ShareContactItemImpl) this.groups.get(position - groupStart), hasSeparator, true, false);
        }
    }

    /**
     * Called when RecyclerView needs a RecyclerView.ViewHolder to represent a data item
     * at a given position. This new ViewHolder should be constructed with a new View that can represent the items of the given type.
     *
     * @return the RecyclerView.ViewHolder that holds the View for each list item.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Both header types share one header layout; every other type uses the layout id given to
        // the constructor.
        LayoutInflater inflater = activity.getLayoutInflater();
        if (viewType == 0 || viewType == 2) {
            View view = inflater.inflate(R.layout.item_header, parent, false);
            return new HeaderViewHolder(view);

        } else {
            View view = inflater.inflate(this.itemLayoutId, parent, false);

            //
            // Apply the item height which may depend on the avatar or text sizes
            //
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = this.itemHeight;
            view.setLayoutParams(layoutParams);

            // Row holders receive the image loader and the avatar and margin sizes given to the
            // constructor.
            return new ContactViewHolder(this.imageService, view, this.avatarWidth, this.avatarHeight, this.marginWidth, this.marginHeight, true);
        }
    }
}
