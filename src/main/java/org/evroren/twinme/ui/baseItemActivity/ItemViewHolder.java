/*
 * Base view holder for conversation rows: it owns the row's main content view, a background view,
 * an optional menu bar and a color icon, and it routes clicks to the owning activity. A touch
 * listener on the main view takes over click handling. It turns a press shorter than 500 ms into a
 * click and a 500 ms hold into a long click, each sent to the view from getTouchableViews under
 * the finger. bindDescriptor stores the item and a copy of its state flags; subclasses may clear
 * bits of that copy with applyStateMask before getCornerRadii turns the bits into per-corner
 * radii. bindImage and bindSmallImage size an image view from the media dimensions and load it
 * with Glide.
 */
package org.evroren.twinme.ui.baseItemActivity;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.percentlayout.widget.PercentRelativeLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.call.CallEvent;

import app.glide.GlideOptions;
import app.resources.DrawableIds;
import resources.StringIds;
import app.style.DesignConstants;
import app.style.FontSpec;
import app.util2.ClipboardUtils;

import org.evroren.evroren.ConversationService;
import org.evroren.twinme.utils.RoundedImageView;

abstract class ItemViewHolder extends RecyclerView.ViewHolder {
    /**
     * Pixel sizes computed once, when the class is first loaded, from the DesignConstants scale
     * factors; they do not follow scale changes made after that.
     */
    static final float CORNER_RADIUS_MEDIUM = 6f * DesignConstants.scale;
    static final int MARGIN_TOP_SMALL = (int) (4 * DesignConstants.scale);
    static final int MARGIN_TOP_LARGE = (int) (18 * DesignConstants.scale);
    static final int MARGIN_BOTTOM_SMALL = (int) (4 * DesignConstants.scale);
    static final int MARGIN_BOTTOM_LARGE = (int) (18 * DesignConstants.scale);
    static final int AVATAR_SIZE_LARGE = (int) (56 * DesignConstants.scale);
    static final int AVATAR_SIZE_SMALL = (int) (36 * DesignConstants.scale);
    static final int IMAGE_MAX_SIZE = (int) (100 * DesignConstants.scale);
    static final int IMAGE_MIN_SIZE = (int) (34 * DesignConstants.scale);
    static final int PADDING_SMALL = (int) (10 * DesignConstants.scale);
    static final int SCREEN_MARGIN_SMALL = (int) (32 * DesignConstants.largeScale);
    static final int IMAGE_MAX_HEIGHT = (int) (889 * DesignConstants.largeScale);
    static final int IMAGE_MAX_WIDTH = (int) (500 * DesignConstants.largeScale);
    static final int PREVIEW_WIDTH = (int) (240 * DesignConstants.scale);
    static final int SMALL_PREVIEW_HEIGHT = (int) (120 * DesignConstants.scale);
    static final int IMAGE_DEFAULT_HEIGHT = (int) (290 * DesignConstants.scale);
    static final int IMAGE_DEFAULT_WIDTH = (int) (290 * DesignConstants.largeScale);
    static final int ICON_SIZE_LARGE = (int) (28 * DesignConstants.scale);
    static final int ICON_SIZE_SMALL = (int) (28 * DesignConstants.largeScale);
    static final int ICON_PADDING_LARGE = (int) (20 * DesignConstants.scale);
    static final int ICON_PADDING_SMALL = (int) (20 * DesignConstants.largeScale);
    static final int SPACING_SMALL = (int) (10 * DesignConstants.scale);
    static final int IMAGE_WIDTH_LARGE = (int) (600 * DesignConstants.scale);
    static final int IMAGE_WIDTH_SCALED = (int) (400 * DesignConstants.largeScale);
    static final int SPACING_MEDIUM = (int) (20 * DesignConstants.scale);
    protected static final int MARGIN_START = (int) (26 * DesignConstants.largeScale);
    protected static final int MENU_HEIGHT = (int) (44 * DesignConstants.scale);
    private static final float CORNER_RADIUS_SMALL = 8f * DesignConstants.scale;
    private static final float CORNER_RADIUS_LARGE = 38f * DesignConstants.scale;

    private final BaseItemActivity activity;
    /**
     * The item is null and stateFlags is 0 until the first bindDescriptor. stateFlags is a copy
     * that applyStateMask can narrow without changing the item.
     */
    private BaseItem descriptor;
    private int stateFlags;
    /**
     * mainView, menuView and colorIcon are null unless the full constructor was used;
     * bindDescriptor and onContentClick test menuView, and the listener tests mainView.
     */
    private final View mainView;
    private final View backgroundView;
    private final View menuView;
    private final ImageView colorIcon;

    /**
     * onTouch returns true for every event, so the main view's own click handling never runs. Taps
     * and long presses are dispatched by hand to the view under the finger, found by comparing raw
     * screen coordinates.
     */
    private class LongPressTouchListener implements View.OnTouchListener {
        private final Handler handler = new Handler();
        private Runnable longPressRunnable;
        private long pressStartTime = 0;
        private boolean longPressPending = false;

        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event) {
            if (mainView == null) {
                return true;
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Removing the previous runnable lets only the latest press trigger a long
                    // click. Raw coordinates are captured because isPointInView compares them with
                    // getLocationOnScreen.
                    pressStartTime = System.currentTimeMillis();
                    longPressPending = true;
                    if (longPressRunnable != null) {
                        handler.removeCallbacks(longPressRunnable);
                    }
                    final int downX = (int) event.getRawX();
                    final int downY = (int) event.getRawY();
                    longPressRunnable = () -> {
                        // Acts only if no up or cancel arrived within 500 ms. The long click goes
                        // to the view under the original down point, even if the finger has moved
                        // since.
                        if (longPressPending) {
                            longPressPending = false;

                            int x = downX;
                            int y = downY;

                            View v2 = findViewAtPoint(x, y);
                            if (v2 != null) {
                                v2.performLongClick();
                            }
                        }
                    };
                    handler.postDelayed(longPressRunnable, 500);
                    break;

                case MotionEvent.ACTION_UP:
                    // Clearing longPressPending makes the still-posted runnable do nothing. A
                    // release within 500 ms counts as a tap, hit-tested at the release point.
                    // Views with alpha 0 are skipped for taps but not for long presses.
                    // pressStartTime 0 means no press is being tracked.
                    handleTouchEnd(event);
                    longPressPending = false;

                    if (pressStartTime > 0) {
                        if (System.currentTimeMillis() - pressStartTime < 500) {
                            int x = (int) event.getRawX();
                            int y = (int) event.getRawY();

                            View v2 = findViewAtPoint(x, y);
                            if (v2 != null) {
                                if (v2.getAlpha() > 0) {
                                    v2.performClick();
                                }
                            }
                        }
                        pressStartTime = 0;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // Cancel clears the pending long press but leaves pressStartTime set; the next
                    // down overwrites it.
                    handleTouchEnd(event);
                    longPressPending = false;
                    break;
            }

            return true;
        }

        private void handleTouchEnd(MotionEvent event) {

        }
    }

    @Nullable
    private View findViewAtPoint(int x, int y) {
        for (View view : (List<View>) getTouchableViews()) {
            if (isPointInView(x, y, view)) {
                return view;
            }
        }
        return null;
    }

    /**
     * The strict comparisons exclude the edges: a view at left 100 with width 50 accepts x from
     * 101 to 149 only.
     */
    private boolean isPointInView(float x, float y, View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];
        return x > left && x < left + view.getWidth()
                && y > top && y < top + view.getHeight();
    }

    /**
     * Subclass hook; a fresh empty list here means the touch listener acts on nothing.
     */
    List getTouchableViews() {
        return new ArrayList();
    }

    /**
     * Without a main, background, menu or icon view, bindDescriptor returns just after storing the
     * item, and getMainView and getBackgroundView return null.
     */
    ItemViewHolder(BaseItemActivity activity, View itemView) {
        super(itemView);

        this.activity = activity;
        this.mainView = null;
        this.backgroundView = null;
        this.menuView = null;
        this.colorIcon = null;
    }

    /**
     * The main view gets both the touch listener and a click listener. setOnClickListener makes a
     * view clickable, so setClickable(false) has to come after it. performClick from the touch
     * listener still reaches onContentClick. The menu bar gets a fixed height and start margin,
     * and the color icon is tinted with the accent color.
     */
    ItemViewHolder(BaseItemActivity activity, View itemView, int mainViewId, int backgroundViewId, int menuViewId, int colorIconId) {
        super(itemView);

        this.activity = activity;

        this.mainView = itemView.findViewById(mainViewId);
        this.mainView.setOnTouchListener(new LongPressTouchListener());
        this.mainView.setOnClickListener(view -> onContentClick());
        this.mainView.setClickable(false);

        this.backgroundView = itemView.findViewById(backgroundViewId);
        this.backgroundView.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);
        this.backgroundView.setOnClickListener(view -> this.activity.onItemClick());

        this.menuView = itemView.findViewById(menuViewId);
        this.menuView.getLayoutParams().height = MENU_HEIGHT;
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) this.menuView.getLayoutParams();
        layoutParams.leftMargin = MARGIN_START;
        // The start margin is set as well as the left margin so that the offset also applies in
        // right-to-left layouts.
        layoutParams.setMarginStart(layoutParams.leftMargin);
        this.colorIcon = itemView.findViewById(colorIconId);
        this.colorIcon.setColorFilter(DesignConstants.accentColor());
    }

    /**
     * Background-only variant: clicks on the background reach the activity, while every other view
     * reference stays null.
     */
    ItemViewHolder(BaseItemActivity activity, View itemView, int backgroundViewId) {
        super(itemView);

        this.activity = activity;
        this.mainView = null;
        this.backgroundView = itemView.findViewById(backgroundViewId);
        this.backgroundView.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);
        this.backgroundView.setOnClickListener(view -> this.activity.onItemClick());
        this.menuView = null;
        this.colorIcon = null;
    }

    void onAttach() {

    }

    void onRecycled() {

    }

    /**
     * Subclasses call this first. It resets stateFlags from the new item, which discards any mask
     * applied during the previous bind. The menu bar follows the activity's menu-open state, and
     * the color icon follows the item's isIconVisible.
     */
    void bindDescriptor(BaseItem descriptor) {
        this.descriptor = descriptor;
        this.stateFlags = descriptor.getStateFlags();

        if (menuView == null) {
            return;
        }

        if (activity.isMenuOpen()) {
            menuView.setVisibility(View.VISIBLE);
        } else {
            menuView.setVisibility(View.GONE);
        }

        if (this.descriptor.isIconVisible()) {
            colorIcon.setVisibility(View.VISIBLE);
        } else {
            colorIcon.setVisibility(View.GONE);
        }
    }

    /**
     * In menu mode a tap opens this item's menu, but only when the holder has a menu bar;
     * otherwise the tap is ignored. Outside menu mode the tap becomes a general item click.
     */
    protected void onContentClick() {
        if (activity.isMenuOpen()) {
            if (menuView != null) {
                activity.openDescriptorMenu(descriptor);
            }
        } else {
            this.activity.onItemClick();
        }
    }

    /**
     * Does nothing when the bound item has no descriptor reference.
     */
    protected void onDetailClick() {
        ConversationService.DescriptorRef descriptorRef = this.getDescriptor().getDescriptorId();
        if (descriptorRef != null) {
            this.activity.openDetails(descriptorRef);
        }
    }

    View getMainView() {
        return mainView;
    }

    /**
     * Returns eight values, two per corner in the order top-left, top-right, bottom-right,
     * bottom-left. All start small, and each set flag bit enlarges one corner. Left to right, bits
     * 1, 2, 4 and 8 map to top-left, top-right, bottom-right and bottom-left. Right to left, bits
     * 2, 1, 8 and 4 map to those corners. For example, flags 5 in left to right give large
     * top-left and bottom-right corners.
     */
    float[] getCornerRadii() {
        float[] radii = new float[8];
        Arrays.fill(radii, CORNER_RADIUS_SMALL);

        if (ClipboardUtils.isLayoutRtl()) {
            // Left and right corners are swapped in right-to-left layouts.
            if ((stateFlags & 2) != 0) {
                radii[1] = radii[0] = CORNER_RADIUS_LARGE;
            }

            if ((stateFlags & 1) != 0) {
                radii[3] = radii[2] = CORNER_RADIUS_LARGE;
            }

            if ((stateFlags & 8) != 0) {
                radii[5] = radii[4] = CORNER_RADIUS_LARGE;
            }

            if ((stateFlags & 4) != 0) {
                radii[7] = radii[6] = CORNER_RADIUS_LARGE;
            }
        } else {
            if ((stateFlags & 1) != 0) {
                radii[1] = radii[0] = CORNER_RADIUS_LARGE;
            }

            if ((stateFlags & 2) != 0) {
                radii[3] = radii[2] = CORNER_RADIUS_LARGE;
            }

            if ((stateFlags & 4) != 0) {
                radii[5] = radii[4] = CORNER_RADIUS_LARGE;
            }

            if ((stateFlags & 8) != 0) {
                radii[7] = radii[6] = CORNER_RADIUS_LARGE;
            }
        }

        return radii;
    }

    protected final String getString(int id) {
        return this.activity.getString(id);
    }

    BaseItemActivity getActivity() {
        return activity;
    }

    public BaseItem getDescriptor() {
        return descriptor;
    }

    protected FontSpec getAvatarOptions() {
        return this.activity.getFontSpec();
    }

    View getBackgroundView() {
        return backgroundView;
    }

    protected boolean isMenuVisible(ConversationService.DescriptorRef descriptorRef) {
        return this.activity.isDescriptorMenuVisible(descriptorRef);
    }

    protected boolean isActionEnabled() {
        return this.activity.isActionAllowed();
    }

    /**
     * Get the path of the media file within the application files directory.
     *
     * @param mediaItem the media item in the database.
     * @return the file path.
     */
    protected String getFilePath(ConversationService.FileDescriptor mediaItem) {

        // The descriptor's path is resolved against the app's private files directory, so a path
        // a/b.jpg becomes a/b.jpg under getFilesDir().
        String fileName = mediaItem.getPath();

        return new File(this.activity.getContext().getFilesDir(), fileName).getPath();
    }

    protected void handleCallEvent(CallEvent callEvent) {
        this.activity.handleCallEvent(callEvent);
    }

    /**
     * Sets the activity title to the lowercase call label without looking at the item, then asks
     * the activity to refresh the item by its id.
     */
    protected void bindTitle(BaseItem descriptor) {
        this.activity.setTitleText(getString(StringIds.base_item_activity_call_lowercase));
        this.activity.refreshDescriptor(descriptor.getDescriptorId());
    }

    /**
     * Handles only image and video descriptors; any other media returns without changing the view.
     * The aspect ratio comes from the media size and falls back to 1 when either dimension is 0 or
     * less.
     */
    protected void bindImage(RoundedImageView imageView, ConversationService.FileDescriptor mediaItem) {

        PercentRelativeLayout.LayoutParams markFrameLayoutParams = (PercentRelativeLayout.LayoutParams) imageView.getLayoutParams();
        int imageWidth;
        int imageHeight;
        if (mediaItem instanceof ConversationService.ImageDescriptor imageMedia) {
            imageWidth = imageMedia.getWidth();
            imageHeight = imageMedia.getHeight();
        } else if (mediaItem instanceof ConversationService.VideoDescriptor videoMedia) {
            imageWidth = videoMedia.getWidth();
            imageHeight = videoMedia.getHeight();
        } else {
            return;
        }

        boolean dimensionsKnown = imageWidth > 0 && imageHeight > 0;
        float ratio = !dimensionsKnown ? 1f : imageWidth / (float) imageHeight;
        if (markFrameLayoutParams.getPercentLayoutInfo().aspectRatio != ratio) {
            markFrameLayoutParams.getPercentLayoutInfo().aspectRatio = ratio;
        }

        BaseItem.PreviewMode previewMode = descriptor.getPreviewMode();
        // Only the two preview modes are resized. The size is capped by height first, then by
        // width, keeping the ratio. For example, at both scales 1, a 1000×500 image in PREVIEW has
        // ratio 2. Its height of 500 exceeds 240, which gives 480×240, and 480 fits within the 500
        // width cap.
        if (previewMode == BaseItem.PreviewMode.PREVIEW || previewMode == BaseItem.PreviewMode.SMALL_PREVIEW) {
            int maxImageWidth;
            int maxImageHeight;
            switch (descriptor.getPreviewMode()) {
                case PREVIEW:
                    maxImageWidth = IMAGE_MAX_WIDTH;
                    maxImageHeight = PREVIEW_WIDTH;
                    markFrameLayoutParams.getPercentLayoutInfo().widthPercent = (float) markFrameLayoutParams.width / DesignConstants.densityRatio;
                    break;
                case SMALL_PREVIEW:
                    maxImageWidth = IMAGE_MAX_WIDTH;
                    maxImageHeight = SMALL_PREVIEW_HEIGHT;
                    markFrameLayoutParams.getPercentLayoutInfo().widthPercent = (float) markFrameLayoutParams.width / DesignConstants.densityRatio;
                    break;
                default:
                    maxImageWidth = IMAGE_MAX_WIDTH;
                    maxImageHeight = IMAGE_MAX_HEIGHT;
                    break;
            }

            // With unknown dimensions the size starts from the mode's full maximum box.
            if (!dimensionsKnown) {
                imageWidth = maxImageWidth;
                imageHeight = maxImageHeight;
            }
            if (imageHeight > maxImageHeight) {
                markFrameLayoutParams.height = maxImageHeight;
                markFrameLayoutParams.width = (int) (maxImageHeight * ratio);

            } else {
                markFrameLayoutParams.height = imageHeight;
                markFrameLayoutParams.width = imageWidth;
            }

            if (markFrameLayoutParams.width > maxImageWidth) {
                markFrameLayoutParams.width = maxImageWidth;
                markFrameLayoutParams.height = (int) (maxImageWidth / ratio);
            }
            // Recomputed from the final width divided by the density ratio, replacing the value
            // set in the switch.
            markFrameLayoutParams.getPercentLayoutInfo().widthPercent = (float) markFrameLayoutParams.width / DesignConstants.densityRatio;
        }

        imageView.setLayoutParams(markFrameLayoutParams);
        imageView.setVisibility(View.VISIBLE);

        // The placeholder uses the same corner radii as the view and the media's pixel size, or
        // the fallback box. Glide shows the thumbnail request's result until the full load
        // finishes.
        float[] cornerRadii = getCornerRadii();
        imageView.setCornerRadii(cornerRadii);
        Drawable placeholder = createBackground(imageWidth, imageHeight, cornerRadii);
        Glide.with(imageView)
                .load(mediaItem)
                .placeholder(placeholder)
                .thumbnail(Glide.with(imageView)
                        .load(mediaItem)
                        .apply(GlideOptions.thumbnailOption))
                .into(imageView);
    }

    /**
     * Builds an accent-colored rounded rectangle with the placeholder icon centered on it at
     * 0.2164 of the shorter side. For example, 400×200 gives a 43 px icon with insets of 178
     * horizontally and 78 vertically. Reads its context from mainView.
     */
    private Drawable createBackground(int w, int h, float[] corners) {
        GradientDrawable backgroundShape = new GradientDrawable();
        backgroundShape.mutate();
        backgroundShape.setColor(DesignConstants.accentColor());
        backgroundShape.setShape(GradientDrawable.RECTANGLE);
        backgroundShape.setStroke(2, Color.TRANSPARENT);
        backgroundShape.setCornerRadii(corners);
        backgroundShape.setSize(w, h);

        Drawable[] layers = new Drawable[2];
        layers[0] = backgroundShape;
        layers[1] = ContextCompat.getDrawable(mainView.getContext(), DrawableIds.placeholder_icon);

        LayerDrawable shape = new LayerDrawable(layers);

        int size = Math.min(w, h);

        int iconSize = (int) (size * .2164f);

        int margin = (w - iconSize) / 2;
        int margin2 = (h - iconSize) / 2;
        shape.setLayerInset(1, margin, margin2, margin, margin2);

        return shape;
    }

    /**
     * Fits the media into the IMAGE_DEFAULT box with medium corners on all sides, and Glide
     * decodes it at exactly the final size with a center crop. Missing dimensions use the default
     * box itself. For example, at both scales 1, 580×1160 has ratio 0.5, and its height of 1160
     * exceeds 290, which gives 145×290.
     */
    protected void bindSmallImage(RoundedImageView imageView, ConversationService.FileDescriptor mediaItem) {

        PercentRelativeLayout.LayoutParams markFrameLayoutParams = (PercentRelativeLayout.LayoutParams) imageView.getLayoutParams();
        int imageWidth;
        int imageHeight;
        if (mediaItem instanceof ConversationService.ImageDescriptor imageMedia) {
            imageWidth = imageMedia.getWidth();
            imageHeight = imageMedia.getHeight();
        } else if (mediaItem instanceof ConversationService.VideoDescriptor videoMedia) {
            imageWidth = videoMedia.getWidth();
            imageHeight = videoMedia.getHeight();
        } else {
            return;
        }

        if (imageWidth <= 0 || imageHeight <= 0) {
            imageWidth = IMAGE_DEFAULT_WIDTH;
            imageHeight = IMAGE_DEFAULT_HEIGHT;
        }

        float ratio = imageHeight == 0 ? 1.0f : imageWidth / (float) imageHeight;
        if (markFrameLayoutParams.getPercentLayoutInfo().aspectRatio != ratio) {
            markFrameLayoutParams.getPercentLayoutInfo().aspectRatio = ratio;
        }

        if (imageHeight > IMAGE_DEFAULT_HEIGHT) {
            markFrameLayoutParams.height = IMAGE_DEFAULT_HEIGHT;
            markFrameLayoutParams.width = (int) (IMAGE_DEFAULT_HEIGHT * ratio);

        } else {
            markFrameLayoutParams.height = imageHeight;
            markFrameLayoutParams.width = imageWidth;
        }

        if (markFrameLayoutParams.width > IMAGE_DEFAULT_WIDTH) {
            markFrameLayoutParams.width = IMAGE_DEFAULT_WIDTH;
            markFrameLayoutParams.height = (int) (IMAGE_DEFAULT_WIDTH / ratio);
        }

        imageView.setLayoutParams(markFrameLayoutParams);
        imageView.setVisibility(View.VISIBLE);

        float[] cornerRadius = new float[8];
        Arrays.fill(cornerRadius, CORNER_RADIUS_MEDIUM);
        imageView.setCornerRadii(cornerRadius);

        Glide.with(imageView)
                .load(mediaItem)
                .override(markFrameLayoutParams.width, markFrameLayoutParams.height)
                .centerCrop()
                .into(imageView);
    }

    /**
     * ANDs the mask into the held flags, so bits can only be cleared; the next bindDescriptor
     * restores them from the item.
     */
    void applyStateMask(int stateMask) {
        stateFlags = stateFlags & stateMask;
    }
}
