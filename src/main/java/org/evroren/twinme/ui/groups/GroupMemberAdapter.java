/*
 * Feeds a RecyclerView with the member screen's rows, built from two lists that it shares with the
 * activity and changes for it. Positions map onto the lists by arithmetic: position 0 is the
 * members header, then one row per member, then, only when invitations exist, the pending header
 * and one row per invitation. The add and remove methods edit the lists and call
 * notifyDataSetChanged. getItemViewType and onBindViewHolder then recompute which list and index
 * each position reads. adminTwincodeId, set by addAdmin, marks the owner's row when it is bound.
 */
package org.evroren.twinme.ui.groups;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.UUID;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.ConversationService;

import app.contacts.ImageLoader;
import app.model.PeerInfo;
import app.style.DesignConstants;
import items.DescriptorSource;
import items.MemberDescriptorSource;
import model.InvitedContact;

/**
 * The rows of the group member screen: a members header, the admin then the other members, and,
 * when there are some, a pending header with the invitations not answered yet.
 */
public class GroupMemberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Callbacks for row gestures: a tap on a member, a long press on a member, and a tap on an
     * invitation.
     */
    public interface Listener {

        void onMemberClick(@NonNull DescriptorSource descriptor);

        void onMemberActionClick(@NonNull DescriptorSource descriptor);

        void onInvitationClick(@NonNull MemberDescriptorSource member);
    }

    /**
     * View types; the two headers share one layout and the two row types share another.
     */
    private static final int MEMBER_HEADER = 0;
    private static final int MEMBER = 1;
    private static final int PENDING_HEADER = 2;
    private static final int INVITATION = 3;

    private static class RowViewHolder extends RecyclerView.ViewHolder {

        final TextView nameView;
        final ImageView avatarView;
        final View separatorView;

        RowViewHolder(@NonNull View view) {

            super(view);

            nameView = view.findViewById(R.id.add_group_member_item_name_view);
            avatarView = view.findViewById(R.id.add_group_member_item_avatar_view);
            separatorView = view.findViewById(R.id.add_group_member_item_separator_view);
            view.findViewById(R.id.add_group_member_item_check_view).setVisibility(View.GONE);
        }
    }

    @NonNull
    private final GroupMemberActivity activity;
    @NonNull
    private final ImageLoader service;
    /**
     * Fixed pixel height given to every member and invitation row when it is created.
     */
    private final int itemHeight;
    @Nullable
    private final Bitmap defaultAvatar;
    @NonNull
    private final List<DescriptorSource> memberItems;
    @NonNull
    private final List<MemberDescriptorSource> invitationItems;
    private final int headerLayoutId;
    private final int memberTitleId;
    private final int memberImageId;
    private final int pendingTitleId;
    @NonNull
    private final Listener listener;
    /**
     * Null until addAdmin runs; while null no row gets the admin suffix.
     */
    @Nullable
    private UUID adminTwincodeId;

    /**
     * The member and invitation lists are the screen's; a null default avatar takes the
     * application's.
     */
    @SuppressWarnings("unchecked")
    public GroupMemberAdapter(@NonNull GroupMemberActivity activity, @NonNull ImageLoader service, int itemHeight, @Nullable Bitmap defaultAvatar,
                              @NonNull List memberItems, @NonNull List invitationItems, int headerLayoutId, int memberTitleId,
                              int memberImageId, int pendingTitleId, @NonNull Listener listener) {

        this.activity = activity;
        this.service = service;
        this.itemHeight = itemHeight;
        this.defaultAvatar = defaultAvatar;
        // Unchecked casts: an element of another type is not caught here but fails with
        // ClassCastException when a row reads it.
        this.memberItems = (List<DescriptorSource>) memberItems;
        this.invitationItems = (List<MemberDescriptorSource>) invitationItems;
        this.headerLayoutId = headerLayoutId;
        this.memberTitleId = memberTitleId;
        this.memberImageId = memberImageId;
        this.pendingTitleId = pendingTitleId;
        this.listener = listener;
    }

    /**
     * Puts the group's owner first; a row it had before is dropped.
     */
    public void addAdmin(@Nullable PeerInfo member, @Nullable Bitmap avatar) {

        if (member == null) {
            return;
        }
        adminTwincodeId = member.getTwincodeId();
        // If the admin sits at index 3 of five members, it is removed there and reinserted at 0,
        // shifting the first three down by one; an earlier admin keeps its row but loses the
        // suffix.
        int index = indexOfMember(member.getTwincodeId());
        if (index >= 0) {
            memberItems.remove(index);
        }
        memberItems.add(0, new DescriptorSource(service, member, avatar));
        notifyDataSetChanged();
    }

    /**
     * Adds a member, or updates the row it already has.
     */
    public void addMember(@Nullable PeerInfo member, @Nullable Bitmap avatar) {

        if (member == null) {
            return;
        }
        int index = indexOfMember(member.getTwincodeId());
        if (index >= 0) {
            // Replacing in place keeps the row's position, so an admin re-added here stays first.
            memberItems.set(index, new DescriptorSource(service, member, avatar));
        } else {
            memberItems.add(new DescriptorSource(service, member, avatar));
        }
        notifyDataSetChanged();
    }

    public void removeMember(@NonNull UUID twincodeId) {

        int index = indexOfMember(twincodeId);
        if (index >= 0) {
            memberItems.remove(index);
            // An unknown id changes nothing and triggers no refresh.
            notifyDataSetChanged();
        }
    }

    /**
     * Adds a pending invitation, unless the contact has one shown already.
     */
    public void addInvitation(@NonNull InvitedContact invitedContact, @NonNull ConversationService.DescriptorInfo info, @Nullable Bitmap avatar) {

        for (MemberDescriptorSource item : invitationItems) {
            // Matching by contact id means the first invitation shown for a contact wins; a later
            // call with new info or avatar is ignored.
            if (item.getContact().getId().equals(invitedContact.getId())) {
                return;
            }
        }
        invitationItems.add(new MemberDescriptorSource(service, invitedContact, info, avatar));
        notifyDataSetChanged();
    }

    public void removeInvitation(long itemId) {

        for (MemberDescriptorSource item : invitationItems) {
            if (item.getItemId() == itemId) {
                // Returning right after remove ends the loop before the for-each iterator can see
                // the changed list; only the first match is removed.
                invitationItems.remove(item);
                notifyDataSetChanged();
                return;
            }
        }
    }

    private int indexOfMember(@NonNull UUID twincodeId) {

        for (int i = 0; i < memberItems.size(); i++) {
            PeerInfo member = memberItems.get(i).getMember();
            // Rows without a member are skipped; the index of the first row with that twincode id
            // is returned, or -1.
            if (member != null && twincodeId.equals(member.getTwincodeId())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemViewType(int position) {

        if (position == 0) {
            return MEMBER_HEADER;
        }
        // With 3 members and 2 invitations, positions 1 to 3 are members, 4 is the pending header,
        // and 5 and 6 are invitations. With no invitations, no position beyond the members is
        // asked for, because getItemCount stops there.
        if (position <= memberItems.size()) {
            return MEMBER;
        }
        return position == memberItems.size() + 1 ? PENDING_HEADER : INVITATION;
    }

    @Override
    public int getItemCount() {

        // With 3 members and 2 invitations this gives 1 + 3 + (1 + 2) = 7 rows; with none pending
        // it gives 1 + 3 = 4 and no pending header.
        return 1 + memberItems.size() + (invitationItems.isEmpty() ? 0 : 1 + invitationItems.size());
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == MEMBER_HEADER || viewType == PENDING_HEADER) {
            View view = inflater.inflate(headerLayoutId, parent, false);
            // Each header shows only its own title view and hides the other; only the members
            // header shows the image view.
            boolean members = viewType == MEMBER_HEADER;
            TextView titleView = view.findViewById(members ? memberTitleId : pendingTitleId);
            titleView.setText(members ? R.string.group_member_activity_title : R.string.group_member_activity_pending_title);
            titleView.setTextColor(DesignConstants.TEXT_COLOR);
            view.findViewById(members ? pendingTitleId : memberTitleId).setVisibility(View.GONE);
            view.findViewById(memberImageId).setVisibility(members ? View.VISIBLE : View.GONE);
            // Headers get a bare holder, since onBindViewHolder binds nothing to them.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        View view = inflater.inflate(R.layout.add_group_member_item, parent, false);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Every row gets the same height, overriding the height from the item layout.
        layoutParams.height = itemHeight;
        view.setLayoutParams(layoutParams);
        return new RowViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        int viewType = getItemViewType(position);
        if (viewType == MEMBER_HEADER || viewType == PENDING_HEADER) {
            return;
        }

        RowViewHolder rowHolder = (RowViewHolder) holder;
        final DescriptorSource item;
        String name;
        if (viewType == MEMBER) {
            // Members start at position 1, after the header, so position 1 reads index 0.
            item = memberItems.get(position - 1);
            name = item.getName();
            if (name == null) {
                name = activity.getTwinmeApplication().getDefaultName();
            }
            // The admin row is found by twincode id, not by its place in the list.
            if (item.getMember() != null && item.getMember().getTwincodeId().equals(adminTwincodeId)) {
                name = name + " (" + activity.getString(R.string.group_member_activity_admin) + ")";
            }
            holder.itemView.setOnClickListener(view -> listener.onMemberClick(item));
            holder.itemView.setOnLongClickListener(view -> {
                listener.onMemberActionClick(item);
                return true;
            });
        } else {
            // Invitations start after the two headers and the members: with 3 members, position 5
            // gives index 5 - 3 - 2 = 0.
            final MemberDescriptorSource invitation = invitationItems.get(position - memberItems.size() - 2);
            item = invitation;
            name = item.getName();
            holder.itemView.setOnClickListener(view -> listener.onInvitationClick(invitation));
            // Clearing the long press matters because holders are recycled: a holder last bound to
            // a member would otherwise still open its action menu.
            holder.itemView.setOnLongClickListener(null);
        }

        // Colours are set on every bind, so rows rebound after a theme change take the current
        // values.
        holder.itemView.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);
        rowHolder.nameView.setText(name);
        rowHolder.nameView.setTextColor(DesignConstants.TEXT_COLOR);
        Bitmap avatar = item.getAvatar();
        if (avatar == null) {
            // Avatar fallback order: the item's own, then the adapter's default, then the
            // application's.
            avatar = defaultAvatar != null ? defaultAvatar : activity.getTwinmeApplication().getDefaultAvatar();
        }
        rowHolder.avatarView.setImageBitmap(avatar);
        rowHolder.separatorView.setBackgroundColor(DesignConstants.SEPARATOR_COLOR);
    }
}
