/*
 * Fills a recycled list row with one group of conversation files. bind sets the title and rebuilds
 * the grid with one square ImageView per item, each a quarter of the screen width wide. Each cell
 * gets a thumbnail from getThumbnail and a click that hands the item back to the activity. Only
 * image items get a picture; every other cell keeps the grey placeholder background.
 */
package app.files;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import org.evroren.twinme.ui.baseItemActivity.BaseItem;
import org.evroren.twinme.ui.conversationFilesActivity.ConversationFilesActivity;

import org.evroren.device.android.twinme.R;
import app.style.DesignConstants;

/**
 * One month of images or videos: the month's title over a grid of square thumbnails; a tap on one
 * opens it through the activity.
 */
public class MediaItemViewHolder extends RecyclerView.ViewHolder {

    /**
     * Sets both the grid's column count and the divisor of the screen width, so four cells of the
     * computed size span the screen.
     */
    private static final int COLUMNS = 4;
    private static final int PLACEHOLDER_COLOR = Color.rgb(229, 229, 229);

    private final ConversationFilesActivity activity;
    private final TextView titleView;
    private final GridLayout gridLayout;

    public MediaItemViewHolder(@NonNull View view, @NonNull ConversationFilesActivity activity) {
        super(view);

        this.activity = activity;
        titleView = view.findViewById(R.id.conversation_files_media_grid_title_view);
        titleView.setTextColor(DesignConstants.TEXT_COLOR);
        gridLayout = view.findViewById(R.id.conversation_files_media_grid_layout);
        gridLayout.setColumnCount(COLUMNS);
    }

    public void bind(@NonNull ConversationFileGroup group) {

        titleView.setText(group.getTitle());
        // The holder is reused for other groups, so the previous group's cells must go before the
        // new ones are added.
        gridLayout.removeAllViews();
        // The cell side in pixels: a 1080-pixel-wide screen gives 1080 / 4 = 270.
        int size = activity.getResources().getDisplayMetrics().widthPixels / COLUMNS;
        for (BaseItem item : group.getItems()) {
            ImageView imageView = new ImageView(activity);
            GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
            layoutParams.width = size;
            layoutParams.height = size;
            imageView.setLayoutParams(layoutParams);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setBackgroundColor(PLACEHOLDER_COLOR);
            Bitmap thumbnail = getThumbnail(item, size);
            if (thumbnail != null) {
                imageView.setImageBitmap(thumbnail);
            }
            imageView.setOnClickListener(v -> activity.onItemClick(item));
            gridLayout.addView(imageView);
        }
    }

    /**
     * An image file sampled down to about the cell size; videos keep the placeholder colour.
     */
    @Nullable
    private Bitmap getThumbnail(@NonNull BaseItem item, int size) {

        BaseItem.ConversationFileType type = item.getFileType();
        // Only files that have a path and are of an image kind, own or peer, are decoded; anything
        // else returns null and the cell shows its background colour.
        if (item.getFilePath() == null || (type != BaseItem.ConversationFileType.IMAGE && type != BaseItem.ConversationFileType.PEER_IMAGE)) {
            return null;
        }
        // The item's path is taken as relative to the context's files directory.
        File file = new File(activity.getTwinmeContext().getFilesDir(), item.getFilePath());
        if (!file.exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image's dimensions into outWidth and outHeight, without
        // allocating the pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inSampleSize = 1;
        // Doubles the sample size while halving once more still leaves both sides at least the
        // cell size. A 4000x3000 image with a 270 cell stops at 8, since 4000/16 = 250 is under
        // 270, and is decoded at 500x375. The size > 0 test stops the loop from running when the
        // cell size is zero.
        while (size > 0 && options.outWidth / (options.inSampleSize * 2) >= size && options.outHeight / (options.inSampleSize * 2) >= size) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }
}
