/*
 * Shows a delivery status for an outgoing conversation row: depending on the item's read state it
 * shows a status icon, the contact avatar, or neither. It also sets the row's margins and sizes
 * the background view behind the row. Both constructors look up the status icon and avatar views;
 * only the second also builds a horizontal list for reply and edit markers. bindDescriptor calls
 * the base binding first, then clears bit 4 of the held state flags for each listed state except
 * DEFAULT, which changes the corners that getCornerRadii rounds. For ephemeral read items a
 * one-shot timer asks the activity to refresh the item when its lifetime ends, and onRecycled
 * cancels that timer.
 */
package org.evroren.twinme.ui.baseItemActivity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import app.style.DesignConstants;
import app.resources.DrawableIds;

import org.evroren.twinme.utils.AvatarView;

abstract class AvatarItemViewHolder extends ItemViewHolder {

    /**
     * Non-null once an expiry refresh has been scheduled for this holder, which stops a rebind
     * from scheduling a second one; onRecycled cancels it and sets it back to null.
     */
    @Nullable
    private Timer refreshTimer;
    private final ImageView statusIcon;
    private final AvatarView avatarView;
    /**
     * recyclerView and adapter are both null when the holder comes from the first constructor, so
     * bindDescriptor and getReplyHeight test recyclerView for null before touching either.
     */
    private final RecyclerView recyclerView;
    private final ReplyAdapter adapter;
    /**
     * Only read and written through isHighlighted and setHighlighted; no binding logic in this
     * class depends on it.
     */
    private boolean highlighted;

    AvatarItemViewHolder(BaseItemActivity activity, View itemView, int mainViewId, int statusIconId, int avatarViewId, int backgroundViewId, int menuViewId, int colorIconId) {
        super(activity, itemView, mainViewId, backgroundViewId, menuViewId, colorIconId);

        this.statusIcon = itemView.findViewById(statusIconId);
        this.avatarView = itemView.findViewById(avatarViewId);
        this.recyclerView = null;
        this.adapter = null;
        this.highlighted = false;
    }

    /**
     * The extra recyclerViewId selects a horizontal reply list with a transparent background and
     * item animations turned off; its adapter starts with an empty list that bindDescriptor fills.
     */
    AvatarItemViewHolder(BaseItemActivity activity, View itemView, int mainViewId, int statusIconId, int avatarViewId, int backgroundViewId, int recyclerViewId, int menuViewId, int colorIconId) {
        super(activity, itemView, mainViewId, backgroundViewId, menuViewId, colorIconId);

        this.statusIcon = itemView.findViewById(statusIconId);
        this.avatarView = itemView.findViewById(avatarViewId);
        this.adapter = new ReplyAdapter(activity, new ArrayList<>(), false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        this.recyclerView = itemView.findViewById(recyclerViewId);
        this.recyclerView.setBackgroundColor(Color.TRANSPARENT);
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setItemAnimator(null);
        this.recyclerView.setAdapter(adapter);
        this.highlighted = false;
    }

    /**
     * Cancelling here keeps a pending expiry timer from firing after the holder has been reused
     * for another row.
     */
    @Override
    void onRecycled() {

        super.onRecycled();

        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
            this.refreshTimer = null;
        }
    }

    /**
     * Subclass hook, called here only for BOTH_DELETED items, after the deleted icon has been
     * shown.
     */
    abstract void updateStatus();

    @Override
    void bindDescriptor(BaseItem baseItem) {

        super.bindDescriptor(baseItem);

        switch (baseItem.getReadState()) {
            case DEFAULT:
                this.statusIcon.clearAnimation();
                this.statusIcon.setVisibility(View.GONE);
                this.avatarView.setVisibility(View.GONE);
                break;

            case SENDING:
                // The mask ~4 clears only bit 4 of the held copy of the flags, and leaves the
                // item's own flags untouched. For example, flags 6 become 2, so getCornerRadii no
                // longer enlarges the corner tied to bit 4.
                applyStateMask(~4);
                this.statusIcon.clearAnimation();
                this.statusIcon.setBackgroundResource(DrawableIds.sending_circle_icon);
                this.statusIcon.setVisibility(View.VISIBLE);
                this.avatarView.setVisibility(View.GONE);
                break;

            case NOT_SENT:
                applyStateMask(~4);
                this.statusIcon.setBackgroundResource(DrawableIds.timeout_circle_icon);
                this.statusIcon.setVisibility(View.VISIBLE);
                this.avatarView.setVisibility(View.GONE);
                break;

            case DELETED:
                applyStateMask(~4);
                this.statusIcon.setBackgroundResource(DrawableIds.deleted_icon);
                this.statusIcon.setVisibility(View.VISIBLE);
                this.avatarView.setVisibility(View.GONE);
                break;

            case RECEIVED:
                applyStateMask(~4);
                this.statusIcon.setBackgroundResource(DrawableIds.received_icon);
                this.statusIcon.setVisibility(View.VISIBLE);
                this.avatarView.setVisibility(View.GONE);
                break;

            case PEER_DELETED:
            case READ:
                applyStateMask(~4);
                this.statusIcon.setVisibility(View.GONE);

                // The avatar becomes visible only when the callback delivers a non-null bitmap. A
                // bitmap equal to the default avatar is drawn with a border through setAvatar; any
                // other bitmap is set as a plain image.
                getActivity().loadContactAvatar(null, (Bitmap bitmap) -> {

                    if (bitmap != null) {

                        if (bitmap.equals(getActivity().getDefaultAvatar().getBitmap())) {
                            this.avatarView.setAvatar(bitmap, DesignConstants.AVATAR_BORDER_COLOR, 0f, DesignConstants.AVATAR_BORDER_COLOR);

                        } else {
                            this.avatarView.setImageBitmap(bitmap);
                        }

                        this.avatarView.setVisibility(View.VISIBLE);
                    }
                });
                break;

            case BOTH_DELETED:
                applyStateMask(~4);
                this.statusIcon.setBackgroundResource(DrawableIds.deleted_icon);
                this.statusIcon.setVisibility(View.VISIBLE);
                this.avatarView.setVisibility(View.GONE);
                if (getDescriptor().getOpacity() == 0) {
                    getDescriptor().fadeOut();
                }
                updateStatus();
                break;

            default:
                break;
        }

        // Call items never show a status icon or avatar, whatever the switch above set.
        if (baseItem.getFileType() == BaseItem.ConversationFileType.CALL) {
            this.statusIcon.clearAnimation();
            this.statusIcon.setVisibility(View.GONE);
            this.avatarView.setVisibility(View.GONE);
        }

        // Remaining lifetime = read time + expiry timeout − now. For example, an item read at
        // 10000 ms with a 5000 ms timeout and checked at 12000 ms schedules a refresh in 3000 ms.
        // Nothing is scheduled once the lifetime is 0 or less.
        if (baseItem.getReadState() == BaseItem.ReadState.READ && baseItem.isEphemeral()) {
            Date date = new Date();

            long ephemeralTime = baseItem.getReadTimestamp() + baseItem.getExpireTimeout() - date.getTime();
            if (ephemeralTime > 0) {
                if (this.refreshTimer == null) {
                    // The task runs on the timer's own thread. It cancels the timer after this
                    // single run, which ends that thread, and then asks the activity to refresh
                    // the item.
                    final Timer timer = new Timer();
                    this.refreshTimer = timer;
                    this.refreshTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {

                            timer.cancel();
                            refreshAvatar();
                        }
                    }, ephemeralTime);
                }
            }
        }

        // The list is shown when the item was edited, was replied to, or has a non-empty reply
        // list. The adapter receives the replies and both flags together so that it can display
        // them.
        if (recyclerView != null) {
            if (baseItem.isEdited() || baseItem.isReplied() || (baseItem.getReplies() != null && !baseItem.getReplies().isEmpty())) {
                adapter.setReplies(baseItem.getReplies(), baseItem.getDescriptorId());
                adapter.setEdited(baseItem.isEdited());
                adapter.setReplied(baseItem.isReplied());
                recyclerView.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.GONE);
            }
        }

        View mainView = getMainView();

        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mainView.getLayoutParams();

        // These margins use the item's own flags, not the masked copy. Bit 2 selects the large top
        // margin. Bit 4 selects the large bottom margin only when the item is neither edited nor
        // replied and its reply list is null. Layout params are reassigned only on a change,
        // because setLayoutParams requests a new layout.
        int topMargin = (baseItem.getStateFlags() & 2) == 0 ? MARGIN_TOP_SMALL : MARGIN_TOP_LARGE;
        int bottomMargin = (baseItem.getStateFlags() & 4) != 0 && !baseItem.isEdited() && !baseItem.isReplied() && baseItem.getReplies() == null ? MARGIN_BOTTOM_LARGE : MARGIN_BOTTOM_SMALL;

        if (params.topMargin != topMargin || params.bottomMargin != bottomMargin) {
            params.topMargin = topMargin;
            params.bottomMargin = bottomMargin;
            mainView.setLayoutParams(params);
        }

        View backgroundView = getBackgroundView();
        ViewGroup.LayoutParams backgroundLayoutParams = backgroundView.getLayoutParams();

        int h = 0;
        if (isActionEnabled()) {
            // The background spans the main view, the reply row and both margins. For example, a
            // 100 px view, a 50 px reply row at scale 1 and margins of 4 and 18 give 172 px.
            // getHeight is 0 before the first layout pass.
            h = mainView.getHeight() + getReplyHeight() + params.topMargin + params.bottomMargin;
            backgroundView.setVisibility(View.VISIBLE);

            if (isMenuVisible(baseItem.getDescriptorId())) {
                backgroundView.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);
                backgroundView.setVisibility(View.INVISIBLE);
            }

        } else {
            // Without actions, the background shrinks to an invisible, transparent spacer of
            // SPACING_SMALL height.
            h = SPACING_SMALL;
            backgroundView.setVisibility(View.INVISIBLE);
            backgroundView.setBackgroundColor(Color.TRANSPARENT);
        }

        if (mainView.getWidth() != backgroundLayoutParams.width || h != backgroundLayoutParams.height) {
            backgroundLayoutParams.width = mainView.getWidth();
            backgroundLayoutParams.height = h;
            backgroundView.setLayoutParams(backgroundLayoutParams);
        }
    }

    /**
     * Called from the timer thread; it asks the activity to refresh whichever item this holder
     * currently has bound, by its descriptor id.
     */
    void refreshAvatar() {

        BaseItem descriptor = getDescriptor();

        getActivity().refreshDescriptor(descriptor.getDescriptorId());
    }

    /**
     * Counts a fixed row of 50 × scale pixels only while the reply list is visible; for example,
     * it returns 100 at scale 2 and 0 for holders without a list.
     */
    public int getReplyHeight() {

        if (recyclerView != null && recyclerView.getVisibility() == View.VISIBLE) {
            return (int) (50f * DesignConstants.scale);
        }

        return 0;
    }

    boolean isHighlighted() {
        return highlighted;
    }

    void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }
}
