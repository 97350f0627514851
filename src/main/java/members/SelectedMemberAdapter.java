/*
 * Lists three blocks in row order: an optional profile cell at position 0, then fixedItems filled
 * by addContact and addMember, then the caller's selectedItems. onBindViewHolder maps a position
 * to its block by taking off the profile cell and then the size of fixedItems, and getItemCount
 * adds the three sizes, so the two must change together. Cells are sized from itemSize, with
 * defaults derived from it, and avatars come through MemberListAdapter.getAvatar. setProfileAvatar
 * notifies the view, while addContact and addMember change fixedItems without notifying it.
 */
package members;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.contacts.ImageLoader;
import app.model.Contact;
import app.model.PeerInfo;
import app.style.DesignConstants;
import app.util2.ActivityHost;
import items.DescriptorSource;

/**
 * The strip of avatars above a contact picker: my profile (when the picker builds a new group),
 * the group's members and the contacts already invited, then the contacts selected.
 */
public class SelectedMemberAdapter extends RecyclerView.Adapter<SelectedMemberAdapter.ViewHolder> {

    /**
     * An id of 0 leaves that view null, and binding skips it.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        final TextView nameView;
        final ImageView avatarView;

        ViewHolder(@NonNull View view, int nameViewId, int avatarViewId) {

            super(view);

            nameView = nameViewId == 0 ? null : view.findViewById(nameViewId);
            avatarView = avatarViewId == 0 ? null : view.findViewById(avatarViewId);
        }
    }

    @NonNull
    private final ActivityHost activity;
    @NonNull
    private final ImageLoader service;
    /**
     * Width and height in pixels of each cell, and the base of every default size.
     */
    private final int itemSize;
    /**
     * The caller's list, read as it stands at each bind and in getSelectedContacts, so changes the
     * caller makes show up after a notify.
     */
    @NonNull
    private final List<DescriptorSource> selectedItems;
    /**
     * The members and invited contacts, shown before the selection and never returned with it.
     */
    @NonNull
    private final List<DescriptorSource> fixedItems = new ArrayList<>();
    private final int itemLayoutId;
    private final int nameViewId;
    private final int avatarViewId;
    /**
     * A value of 0 or less picks the default computed in onCreateViewHolder.
     */
    private final int avatarWidth;
    private final int avatarHeight;
    private final int marginWidth;
    private final int marginHeight;
    /**
     * When true, position 0 is the profile cell and every other position shifts by one.
     */
    private final boolean showProfile;
    /**
     * When null, the profile cell shows the application's default avatar.
     */
    @Nullable
    private Bitmap profileAvatar;

    /**
     * A size or margin of 0 takes the default: the avatar fills the item less a tenth of it on each
     * side. The theme mode is the one the screen was built with.
     */
    public SelectedMemberAdapter(@NonNull ActivityHost activity, @NonNull ImageLoader service, int itemSize, @NonNull List<DescriptorSource> selectedItems,
                                 int itemLayoutId, int nameViewId, int avatarViewId, int avatarWidth, int avatarHeight, int marginWidth,
                                 int marginHeight, boolean showProfile, int themeMode) {

        this.activity = activity;
        this.service = service;
        this.itemSize = itemSize;
        this.selectedItems = selectedItems;
        this.itemLayoutId = itemLayoutId;
        this.nameViewId = nameViewId;
        this.avatarViewId = avatarViewId;
        this.avatarWidth = avatarWidth;
        this.avatarHeight = avatarHeight;
        this.marginWidth = marginWidth;
        this.marginHeight = marginHeight;
        this.showProfile = showProfile;
    }

    /**
     * The contacts the user selected, in the order of selection.
     */
    @NonNull
    public List<Contact> getSelectedContacts() {

        // Fixed entries and the profile are left out.
        List<Contact> contacts = new ArrayList<>();
        for (DescriptorSource item : selectedItems) {
            contacts.add(item.getContact());
        }
        return contacts;
    }

    /**
     * Shows a contact already invited; a contact shown before is updated.
     */
    public void addContact(@NonNull Contact contact, @Nullable Bitmap avatar) {

        // Contacts are matched by id among entries without a member, so a contact never replaces a
        // member's entry.
        for (DescriptorSource item : fixedItems) {
            if (item.getMember() == null && item.getContact().getId().equals(contact.getId())) {
                item.update(service, contact, avatar);
                return;
            }
        }
        // Appended after the fixed entries already present; the view is not notified.
        fixedItems.add(new DescriptorSource(service, contact, avatar));
    }

    /**
     * Shows a member of the group; a member shown before is updated.
     */
    public void addMember(@NonNull PeerInfo member, @Nullable Bitmap avatar) {

        for (DescriptorSource item : fixedItems) {
            // Members are matched by twincode id, and a match gets only its avatar replaced.
            if (item.getMember() != null && item.getMember().getTwincodeId().equals(member.getTwincodeId())) {
                item.setAvatar(avatar);
                return;
            }
        }
        fixedItems.add(new DescriptorSource(service, member, avatar));
    }

    public void setProfileAvatar(@Nullable Bitmap avatar) {

        this.profileAvatar = avatar;
        // Refreshes the whole strip, although only position 0 shows this avatar, and only when
        // showProfile is set.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = itemSize;
        layoutParams.height = itemSize;
        view.setLayoutParams(layoutParams);

        ViewHolder holder = new ViewHolder(view, nameViewId, avatarViewId);
        if (holder.avatarView != null) {
            ViewGroup.LayoutParams avatarParams = holder.avatarView.getLayoutParams();
            // Defaults to 8/10 of the cell, multiplied before dividing: itemSize 105 gives 84.
            // With itemSize 100, the default avatar of 80 and the default padding of 10 on each
            // side add up to exactly 100.
            avatarParams.width = avatarWidth > 0 ? avatarWidth : itemSize * 8 / 10;
            avatarParams.height = avatarHeight > 0 ? avatarHeight : itemSize * 8 / 10;
            holder.avatarView.setLayoutParams(avatarParams);
        }
        // The padding goes on the cell view itself.
        int paddingWidth = marginWidth > 0 ? marginWidth : itemSize / 10;
        int paddingHeight = marginHeight > 0 ? marginHeight : itemSize / 10;
        view.setPadding(paddingWidth, paddingHeight, paddingWidth, paddingHeight);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        Bitmap avatar;
        String name;
        if (showProfile && position == 0) {
            avatar = profileAvatar != null ? profileAvatar : activity.getTwinmeApplication().getDefaultAvatar();
            // The profile cell has no name; binding null clears text left by a recycled holder.
            name = null;
        } else {
            int index = showProfile ? position - 1 : position;
            // Example with showProfile and 2 fixed entries: position 1 maps to fixed 0, position 2
            // to fixed 1, and position 3 gives index 2, which is selected 0.
            DescriptorSource item = index < fixedItems.size() ? fixedItems.get(index) : selectedItems.get(index - fixedItems.size());
            avatar = MemberListAdapter.getAvatar(activity, item);
            name = item.getName();
        }
        if (holder.avatarView != null) {
            holder.avatarView.setImageBitmap(avatar);
        }
        if (holder.nameView != null) {
            holder.nameView.setText(name);
            holder.nameView.setTextColor(DesignConstants.TEXT_COLOR);
        }
    }

    @Override
    public int getItemCount() {

        // Must agree with the index mapping in onBindViewHolder.
        return (showProfile ? 1 : 0) + fixedItems.size() + selectedItems.size();
    }
}
