/*
 * Bottom action bar for a multi-selection: it shows how many items are picked and forwards share
 * and delete taps to an observer. setSelectedCount drives both the label and the enabled look, and
 * the click handlers call the observer only while the count is above zero.
 */
package org.evroren.twinme.ui.conversationFilesActivity;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.percentlayout.widget.PercentRelativeLayout;

import org.evroren.device.android.twinme.R;
import app.style.DesignConstants;

import org.evroren.twinme.ui.TwinmeBaseActivity;

public class ItemSelectedActionView extends PercentRelativeLayout {

    private TwinmeBaseActivity activity;
    private TextView countText;
    private View shareButton;
    private View deleteButton;

    private int selectedCount = 0;

    public interface ItemSelectedActionObserver {
        void onShare();
        void onDelete();
    }

    private ItemSelectedActionObserver observer;

    public ItemSelectedActionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The view must be created with a TwinmeBaseActivity context, which supplies its strings;
        // any other context fails this cast.
        activity = (TwinmeBaseActivity) context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            // getParent() is still null inside the constructor, so inflate returns the layout
            // unattached, and addView then places it in this view.
            View view = inflater.inflate(R.layout.item_selected_action_view, (ViewGroup) getParent());
            view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            addView(view);
            initViews();
        }
    }

    private void initViews() {

        setBackgroundColor(DesignConstants.TOOLBAR_COLOR);
        View actionViewBackground = findViewById(R.id.item_selected_action_view_banner_image_view);
        ViewGroup.LayoutParams layoutParams = actionViewBackground.getLayoutParams();
        layoutParams.height = (int) (DesignConstants.UNIT_HEIGHT * 128f);
        countText = findViewById(R.id.item_selected_action_view_count_text_view);
        DesignConstants.applyTextStyle(countText, DesignConstants.COUNT_TEXT_STYLE);
        countText.setTextColor(Color.WHITE);
        deleteButton = findViewById(R.id.item_selected_action_view_delete_view);
        deleteButton.setOnClickListener(view -> onDeleteClicked());
        layoutParams = deleteButton.getLayoutParams();
        layoutParams.width = (int) (DesignConstants.UNIT_WIDTH * 120f);
        shareButton = findViewById(R.id.item_selected_action_view_share_view);
        shareButton.setOnClickListener(view -> onShareClicked());
        layoutParams = shareButton.getLayoutParams();
        layoutParams.width = (int) (DesignConstants.UNIT_WIDTH * 120f);
    }

    private void onShareClicked() {

        // Taps with nothing selected are dropped, and delete follows the same rule; once the count
        // is above zero, an observer must have been set.
        if (selectedCount > 0) {
            observer.onShare();
        }
    }

    private void onDeleteClicked() {
        if (selectedCount > 0) {
            observer.onDelete();
        }
    }

    public void setSelectedCount(int selectedCount) {
        this.selectedCount = selectedCount;
        String selectionText;
        // Zero clears the label, one uses the singular string, and larger counts are formatted
        // into the plural string; for example, 3 is put into that text.
        if (selectedCount == 0) {
            selectionText = "";
        } else if (selectedCount == 1) {
            selectionText = this.activity.getString(R.string.application_selected_one_item);
        } else {
            selectionText = String.format(this.activity.getString(R.string.application_selected_items), selectedCount);
        }
        countText.setText(selectionText);
        // Half opacity marks both buttons as having nothing to act on, matching the count check in
        // the click handlers.
        if (this.selectedCount == 0) {
            deleteButton.setAlpha(0.5f);
            shareButton.setAlpha(0.5f);
        } else {
            deleteButton.setAlpha(1.0f);
            shareButton.setAlpha(1.0f);
        }
    }

    public void setObserver(ItemSelectedActionObserver itemSelectedActionObserver) {

        observer = itemSelectedActionObserver;
    }
}
