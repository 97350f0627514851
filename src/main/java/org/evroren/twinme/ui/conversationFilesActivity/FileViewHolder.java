/*
 * Draws one document row: a rounded grey card with a type icon, a two-line label holding the file
 * name and a smaller formatted size, and a selection marker. The constructor fixes the row height
 * and styling once, and bind fills in the content for each item. Peer items are read as
 * DocumentItem and own items as FileDescriptorItem, and both give the same named file descriptor.
 * The selection box and check mark follow the activity's selection mode and the item's selected
 * flag.
 */
package org.evroren.twinme.ui.conversationFilesActivity;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import org.evroren.evroren.ConversationService;
import org.evroren.twinme.ui.baseItemActivity.BaseItem;
import org.evroren.twinme.ui.baseItemActivity.DocumentItem;
import org.evroren.twinme.ui.baseItemActivity.FileDescriptorItem;

import app.resources.ResourceIds;
import app.style.DesignConstants;

public class FileViewHolder extends RecyclerView.ViewHolder {
    /**
     * 252 design units scaled by DESIGN_HEIGHT_RATIO, truncated to whole pixels.
     */
    private static final int itemHeight = (int) (252f * DesignConstants.DESIGN_HEIGHT_RATIO);
    private static final int backgroundColor = Color.rgb(229, 229, 229);

    private final ImageView iconView;
    private final TextView nameView;
    private final View selectionBox;
    private final ImageView selectedIcon;

    FileViewHolder(View view) {
        super(view);

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Requires the inflated view to already have layout params, which it gets when inflated
        // with a parent.
        layoutParams.height = itemHeight;
        view.setLayoutParams(layoutParams);
        view.setBackgroundColor(Color.TRANSPARENT);

        nameView = (TextView) view.findViewById(ResourceIds.conversation_file_item_name_view);
        DesignConstants.updateTextFont(nameView, DesignConstants.FILE_NAME_FONT);
        nameView.setTextColor(DesignConstants.TEXT_COLOR);

        View background = view.findViewById(ResourceIds.conversation_file_item_container);
        // Six density-independent pixels turned into pixels with the system density;
        // RoundRectShape takes eight values, an x and y radius for each of the four corners.
        float radius = 6.0f * Resources.getSystem().getDisplayMetrics().density;
        float[] outerRadius = new float[] {radius, radius, radius, radius, radius, radius, radius, radius};
        ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(outerRadius, null, null));
        shapeDrawable.getPaint().setColor(backgroundColor);
        background.setBackground(shapeDrawable);

        iconView = (ImageView) view.findViewById(ResourceIds.conversation_file_item_image_view);
        selectionBox = view.findViewById(ResourceIds.conversation_file_item_select_box);
        selectedIcon = (ImageView) view.findViewById(ResourceIds.conversation_file_item_selected_view);
        selectedIcon.setColorFilter(DesignConstants.getMainColor());
    }

    public void bind(BaseItem item, ConversationFilesActivity activity) {

        ConversationService.NamedFileDescriptor fileDescriptor;
        // The cast follows isPeer, so a peer item that is not a DocumentItem, or an own item that
        // is not a FileDescriptorItem, throws ClassCastException.
        if(item.isPeer()) {
            DocumentItem documentItem = (DocumentItem) item;
            fileDescriptor = documentItem.getFileDescriptor();
        } else {
            FileDescriptorItem fileDescriptorItem = (FileDescriptorItem) item;
            fileDescriptor = fileDescriptorItem.getFileDescriptor();
        }

        SpannableStringBuilder string = new SpannableStringBuilder();
        string.append(fileDescriptor.getName());
        // The name span covers only the name; the newline appended after it stays unstyled. For a
        // five-character name the span covers 0 to 5, the newline sits at 5, and the size text
        // begins at start 6.
        string.setSpan(new ForegroundColorSpan(DesignConstants.TEXT_COLOR), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        string.append("\n");
        // Formatter turns the byte length into a short, locale-aware size string for the second
        // line.
        CharSequence text = android.text.format.Formatter.formatFileSize(activity, fileDescriptor.getLength());
        int start = string.length();
        string.append(text);
        string.setSpan(new ForegroundColorSpan(DesignConstants.SECONDARY_TEXT_COLOR), start, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The size line is drawn at 70 percent of the name's text size, in the secondary colour.
        string.setSpan(new RelativeSizeSpan(0.7f), start, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        nameView.setText(string);

        String previewPath = fileDescriptor.getPath();
        File previewFile = new File(activity.getTwinmeContext().getFilesDir(), previewPath);
        // Only the path string is used to pick the icon; the file is not opened.
        iconView.setImageResource(FileDescriptorItem.getFileIconResId(previewFile.getPath()));

        if(activity.isSelectionMode()) {
            selectionBox.setVisibility(View.VISIBLE);
            if(item.isSelected()) {
                selectedIcon.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the space taken by the check mark, so selected and unselected
                // rows line up.
                selectedIcon.setVisibility(View.INVISIBLE);
            }
        } else {
            // Outside selection mode only the box is hidden; the check mark's own visibility is
            // left as it was and is hidden along with its box.
            selectionBox.setVisibility(View.INVISIBLE);
        }
    }
}
