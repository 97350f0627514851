package views;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import org.evroren.twinme.utils.CircularImageView;

import app.resources.ResourceIds;
import app.style.BitmapConfig;
import app.style.DesignConstants;

/**
 * One cell of a group's avatar strip: a member's round avatar, or the "+N" cell counting the
 * members the strip has no room for.
 */
public class GroupAvatarViewHolder extends RecyclerView.ViewHolder {

    private final CircularImageView avatarView;
    private final TextView counterView;

    public GroupAvatarViewHolder(@NonNull View view, int width, int height) {
        super(view);

        avatarView = view.findViewById(ResourceIds.group_avatar_item_avatar_view);
        counterView = view.findViewById(ResourceIds.group_avatar_item_counter_view);
        int size = Math.min(width, height);
        avatarView.getLayoutParams().width = size;
        avatarView.getLayoutParams().height = size;
        counterView.getLayoutParams().width = size;
        counterView.getLayoutParams().height = size;
        counterView.setTextColor(DesignConstants.TEXT_COLOR);
    }

    /**
     * A member's avatar, or with no avatar the count of the members left out.
     */
    public void bind(@Nullable String name, @Nullable Bitmap avatar, int count) {

        if (avatar != null) {
            avatarView.setVisibility(View.VISIBLE);
            counterView.setVisibility(View.GONE);
            avatarView.setContentDescription(name);
            avatarView.setImages(itemView.getContext(), null, new BitmapConfig(avatar, 0.5f, 0.5f, 0.5f));
        } else {
            avatarView.setVisibility(View.GONE);
            counterView.setVisibility(View.VISIBLE);
            counterView.setText(name != null ? name : "+" + count);
        }
    }
}
