/*
 * Adapts a caller-supplied list of ShareContactItemImpl to rows built from a layout id and view
 * ids given at construction, so one class can serve several row layouts. A view id of 0 leaves
 * that view out, and binding skips it. addItem appends to the same list the adapter reads but does
 * not notify the adapter, so new rows show only after the caller notifies. getAvatar is shared
 * with SelectedMemberAdapter: it fills a missing avatar from a group's thumbnail and falls back to
 * the application's default avatar.
 */
package members;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.evroren.evroren.ImageService;

import app.contacts.ImageLoader;
import app.model.Contact;
import app.model.Group;
import app.style.DesignConstants;
import app.util2.ActivityHost;
import items.DescriptorSource;

/**
 * The contacts of a contact picker: name, avatar, a check mark on the selected ones; pending
 * contacts are dimmed.
 */
public class MemberListAdapter extends RecyclerView.Adapter<MemberListAdapter.ViewHolder> {

    /**
     * Looks each view up once. An id of 0 gives a null field, which onBindViewHolder checks before
     * use.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        final TextView nameView;
        final ImageView avatarView;
        final View checkView;
        final View separatorView;

        ViewHolder(@NonNull View view, int nameViewId, int avatarViewId, int checkViewId, int separatorViewId) {

            super(view);

            nameView = nameViewId == 0 ? null : view.findViewById(nameViewId);
            avatarView = avatarViewId == 0 ? null : view.findViewById(avatarViewId);
            checkView = checkViewId == 0 ? null : view.findViewById(checkViewId);
            separatorView = separatorViewId == 0 ? null : view.findViewById(separatorViewId);
        }
    }

    @NonNull
    private final ActivityHost activity;
    @NonNull
    private final ImageLoader service;
    /**
     * Height in pixels forced on every row at creation, replacing the height from the layout.
     */
    private final int itemHeight;
    @NonNull
    private final List<ShareContactItemImpl> items;
    private final int itemLayoutId;
    private final int nameViewId;
    private final int avatarViewId;
    private final int checkViewId;
    private final int separatorViewId;

    public MemberListAdapter(@NonNull ActivityHost activity, @NonNull ImageLoader service, int itemHeight, @NonNull List<ShareContactItemImpl> items,
                             int itemLayoutId, int nameViewId, int avatarViewId, int checkViewId, int separatorViewId) {

        this.activity = activity;
        this.service = service;
        this.itemHeight = itemHeight;
        this.items = items;
        this.itemLayoutId = itemLayoutId;
        this.nameViewId = nameViewId;
        this.avatarViewId = avatarViewId;
        this.checkViewId = checkViewId;
        this.separatorViewId = separatorViewId;
    }

    /**
     * Appends the contact and returns its entry.
     */
    @NonNull
    public ShareContactItemImpl addItem(@NonNull Contact contact, Bitmap avatar) {

        // The new entry starts neither selected nor pending.
        ShareContactItemImpl item = new ShareContactItemImpl(service, contact, avatar);
        items.add(item);
        return item;
    }

    @NonNull
    public List<Contact> getContacts() {

        // Every entry in list order, selected or not.
        List<Contact> contacts = new ArrayList<>();
        for (ShareContactItemImpl item : items) {
            contacts.add(item.getContact());
        }
        return contacts;
    }

    /**
     * The entry's avatar; a missing one is read from the contact's thumbnail, else the default.
     */
    static Bitmap getAvatar(@NonNull ActivityHost activity, @NonNull DescriptorSource item) {

        // Only a Group with an avatar id is looked up. The thumbnail is stored on the entry, so
        // once one is found, later binds reuse it without another image service call.
        if (item.getAvatar() == null && item.getContact() instanceof Group && ((Group) item.getContact()).getAvatarId() != null) {
            item.setAvatar(activity.getTwinmeContext().getImageService().getImage(((Group) item.getContact()).getAvatarId(), ImageService.Kind.THUMBNAIL));
        }
        // Example: a plain contact without an avatar gets the default directly, with no lookup.
        return item.getAvatar() != null ? item.getAvatar() : activity.getTwinmeApplication().getDefaultAvatar();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Set before the holder exists, so recycled rows keep this height too.
        layoutParams.height = itemHeight;
        view.setLayoutParams(layoutParams);
        return new ViewHolder(view, nameViewId, avatarViewId, checkViewId, separatorViewId);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        ShareContactItemImpl item = items.get(position);
        // Background, alpha, texts and visibilities are set on every bind because holders are
        // recycled and would otherwise keep the previous row's state.
        holder.itemView.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);
        // Pending rows are drawn at half opacity.
        holder.itemView.setAlpha(item.isPending() ? 0.5f : 1f);
        if (holder.nameView != null) {
            holder.nameView.setText(item.getName());
            holder.nameView.setTextColor(DesignConstants.TEXT_COLOR);
        }
        if (holder.avatarView != null) {
            holder.avatarView.setImageBitmap(getAvatar(activity, item));
        }
        if (holder.checkView != null) {
            // Pending contacts show the check mark even when unselected; other contacts show it
            // only when selected. INVISIBLE rather than GONE keeps the row's layout unchanged.
            holder.checkView.setVisibility(item.isSelected() || item.isPending() ? View.VISIBLE : View.INVISIBLE);
        }
        if (holder.separatorView != null) {
            holder.separatorView.setBackgroundColor(DesignConstants.SEPARATOR_COLOR);
            // Hidden on the last row only. With 3 items, positions 0 and 1 show the separator and
            // position 2 does not.
            holder.separatorView.setVisibility(position + 1 < items.size() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {

        return items.size();
    }
}
