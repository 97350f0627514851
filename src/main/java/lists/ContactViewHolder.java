/*
 * Binds a DescriptorSource into a contact row whose views are found by ids given to the
 * constructor. bind fills the name, a group's description, the check mark and the separator. It
 * then shows the entry's avatar or, when there is none, the default avatar while imageLoader
 * fetches one. The item field records which entry the holder currently shows, so a late avatar
 * reply for an earlier entry is dropped.
 */
package lists;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.contacts.ImageLoader;
import app.model.Group;
import app.style.DesignConstants;
import app.style.FontSpec;
import app.util2.ActivityHost;
import items.DescriptorSource;
import members.ShareContactItemImpl;

/**
 * A row of a contact list: avatar, name, description, a check mark on a selected entry and a
 * separator under the row. A view id of 0 is a view the row has not; the fourth and fifth ids are
 * views this row does not fill.
 */
public class ContactViewHolder extends RecyclerView.ViewHolder {

    @NonNull
    private final ImageLoader imageLoader;
    @Nullable
    private final ImageView avatarView;
    @Nullable
    private final TextView nameView;
    @Nullable
    private final TextView descriptionView;
    @Nullable
    private final View checkView;
    @Nullable
    private final View separatorView;
    /**
     * The entry last bound, compared in the avatar callback to tell whether the holder has since
     * been rebound to another entry.
     */
    @Nullable
    private DescriptorSource item;

    public ContactViewHolder(@NonNull ImageLoader imageLoader, @NonNull View view, int avatarViewId, int nameViewId, int descriptionViewId,
                             int fourthViewId, int fifthViewId, int checkViewId, int separatorViewId, @NonNull FontSpec font) {

        super(view);

        this.imageLoader = imageLoader;
        // An id of 0 leaves the view null, and every later use of these views checks for null
        // first.
        this.avatarView = avatarViewId == 0 ? null : view.findViewById(avatarViewId);
        this.nameView = nameViewId == 0 ? null : view.findViewById(nameViewId);
        this.descriptionView = descriptionViewId == 0 ? null : view.findViewById(descriptionViewId);
        this.checkView = checkViewId == 0 ? null : view.findViewById(checkViewId);
        this.separatorView = separatorViewId == 0 ? null : view.findViewById(separatorViewId);
        if (this.nameView != null) {
            // The font is set once here; bind changes only the text and its colour.
            DesignConstants.updateTextFont(this.nameView, font);
        }
    }

    public void bind(@NonNull ActivityHost activity, @NonNull DescriptorSource item, boolean isLast) {

        this.item = item;
        itemView.setBackgroundColor(DesignConstants.ITEM_BACKGROUND_COLOR);
        if (nameView != null) {
            nameView.setText(item.getName());
            nameView.setTextColor(DesignConstants.ITEM_TEXT_COLOR);
        }

        // Only a Group entry supplies a description; for any other contact the text is cleared
        // with null.
        Group contact = item.getContact() instanceof Group ? (Group) item.getContact() : null;
        if (descriptionView != null) {
            descriptionView.setText(contact != null ? contact.getPeerDescription() : null);
        }
        if (checkView != null) {
            // Only a ShareContactItemImpl can show the mark, and only when it is selected; the
            // mark is GONE in every other case.
            checkView.setVisibility(item instanceof ShareContactItemImpl && ((ShareContactItemImpl) item).isSelected() ? View.VISIBLE : View.GONE);
        }
        if (separatorView != null) {
            separatorView.setBackgroundColor(DesignConstants.SEPARATOR_COLOR);
            // INVISIBLE on the last row hides the line but keeps its height, so the last row is as
            // tall as the others.
            separatorView.setVisibility(isLast ? View.INVISIBLE : View.VISIBLE);
        }

        if (avatarView != null) {
            if (item.getAvatar() != null) {
                avatarView.setImageBitmap(item.getAvatar());
            } else {
                // The default avatar fills the view at once, replacing any bitmap left from the
                // holder's previous entry.
                avatarView.setImageBitmap(activity.getTwinmeApplication().getDefaultAvatar());
                imageLoader.loadContactImage(item.getContact(), avatar -> {
                    // A null reply keeps the default, and a reply arriving after the holder was
                    // rebound is ignored. A fetched avatar is stored on the entry, so the next
                    // bind shows it without loading again.
                    if (avatar != null && this.item == item) {
                        item.setAvatar(avatar);
                        avatarView.setImageBitmap(avatar);
                    }
                });
            }
        }
    }
}
