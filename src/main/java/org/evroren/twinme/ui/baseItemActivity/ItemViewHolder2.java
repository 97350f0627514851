package org.evroren.twinme.ui.baseItemActivity;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.glide.GlideOptions;
import app.style.DesignConstants;
import app.style.FontSpec;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.DescriptorService.DescriptorRef;
import org.evroren.evroren.DescriptorService.FileDescriptor;
import org.evroren.twinme.utils.RoundedImageView;

/**
 * Base holder of the message rows that are bound and unbound as they scroll (the other version of
 * ItemViewHolder). The row has a content view, a background that closes the item menu when tapped,
 * an overlay that dims the row while the menu of another item is open, a selector shown while
 * items are selected, the delivery state of the items I sent and a reply mark.
 */
abstract class ItemViewHolder2 extends RecyclerView.ViewHolder {

    private static final float CORNER_RADIUS = 16f * DesignConstants.scale;

    @NonNull
    private final BaseItemActivity activity;
    private final View mainView;
    private final View overlayView;
    private final View selectorView;
    private final ImageView stateView;
    private final View replyView;
    private BaseItem descriptor;

    /**
     * A row without a reply mark.
     */
    ItemViewHolder2(@NonNull BaseItemActivity activity, @NonNull View itemView, int mainViewId, int containerViewId, int overlayViewId,
                    int selectorViewId, int stateViewId) {

        this(activity, itemView, mainViewId, containerViewId, overlayViewId, selectorViewId, stateViewId, View.NO_ID);
    }

    ItemViewHolder2(@NonNull BaseItemActivity activity, @NonNull View itemView, int mainViewId, int containerViewId, int overlayViewId,
                    int selectorViewId, int stateViewId, int replyViewId) {
        super(itemView);

        this.activity = activity;
        mainView = itemView.findViewById(mainViewId);
        mainView.setOnClickListener(view -> onContentClick());
        itemView.findViewById(containerViewId).setOnClickListener(view -> activity.onItemClick());
        overlayView = itemView.findViewById(overlayViewId);
        selectorView = itemView.findViewById(selectorViewId);
        stateView = itemView.findViewById(stateViewId);
        replyView = itemView.findViewById(replyViewId);
    }

    /**
     * The views of the row that take taps and long presses.
     */
    List getViewList() {

        return new ArrayList<View>();
    }

    void bind(@NonNull BaseItem descriptor) {

        this.descriptor = descriptor;
        boolean otherMenuOpen = activity.isMenuOpen() && !activity.isDescriptorMenuVisible(descriptor.getDescriptorId());
        overlayView.setVisibility(otherMenuOpen ? View.VISIBLE : View.GONE);
        selectorView.setVisibility(activity.isSelectItemMode() ? View.VISIBLE : View.GONE);
        stateView.setVisibility(descriptor.isPeer() ? View.GONE : View.VISIBLE);
        // Once read, the state shows the reader's avatar, which may come after the row is bound again.
        if (descriptor.getReadState() == BaseItem.ReadState.READ) {
            activity.loadContactAvatar(null, avatar -> {
                if (this.descriptor == descriptor) {
                    stateView.setImageBitmap(avatar);
                }
            });
        } else {
            stateView.setImageResource(descriptor.getReadState() == BaseItem.ReadState.RECEIVED ? R.drawable.received_icon : R.drawable.text_item_state_icon);
        }
        if (replyView != null) {
            replyView.setVisibility(View.GONE);
        }
    }

    void unbind() {

        descriptor = null;
    }

    @NonNull
    BaseItemActivity getActivity() {

        return activity;
    }

    View getMainView() {

        return mainView;
    }

    protected final String getString(int id) {

        return activity.getString(id);
    }

    public BaseItem getDescriptor() {

        return descriptor;
    }

    @NonNull
    FontSpec getMessageFont() {

        return DesignConstants.MESSAGE_FONT;
    }

    float[] getCornerRadii() {

        float[] radii = new float[8];
        Arrays.fill(radii, CORNER_RADIUS);
        return radii;
    }

    protected void onContentClick() {

        if (activity.isMenuOpen()) {
            activity.openDescriptorMenu(descriptor);
        } else {
            activity.onItemClick();
        }
    }

    protected void onDetailClick() {

        DescriptorRef descriptorRef = descriptor == null ? null : descriptor.getDescriptorId();
        if (descriptorRef != null) {
            getActivity().openDetails(descriptorRef);
        }
    }

    /**
     * A small picture of the image or video file, cut to fill the view.
     */
    protected void bindSmallImage(@NonNull RoundedImageView imageView, @NonNull FileDescriptor fileDescriptor) {

        imageView.setCornerRadii(getCornerRadii());
        Glide.with(imageView)
                .load(fileDescriptor)
                .apply(GlideOptions.thumbnailOption)
                .centerCrop()
                .into(imageView);
    }
}
