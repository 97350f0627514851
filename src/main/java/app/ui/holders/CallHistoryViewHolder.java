/*
 * Builds one settings row whose single text view shows a title and a smaller second line chosen
 * from the row's setting. The constructor sizes and styles the row once and installs a click
 * listener. bind then stores the setting, picks the text from its call mode or call result key,
 * and builds a styled two-part string. It also sets the row height and the title width. The
 * listener reads the stored setting when the row is tapped, so a tap before the first bind reports
 * null.
 */
package app.ui.holders;

import static android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;

import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.evroren.twinme.ui.AppState;
import org.evroren.twinme.ui.CallKey;
import org.evroren.twinme.ui.settingsActivity.SettingsListener;
import org.evroren.twinme.ui.settingsActivity.UISetting;

import calls.CallResult;

import app.resources.ResourceIds;
import resources.StringIds;
import app.style.DesignConstants;

public class CallHistoryViewHolder extends RecyclerView.ViewHolder {

    private final TextView titleView;
    private final TextView subtitleView;
    private final ImageView iconView;

    /**
     * Setting from the most recent bind, read by the click listener when the row is tapped.
     */
    private UISetting item;

    public CallHistoryViewHolder(@NonNull View itemView, @NonNull SettingsListener actionListener) {
        super(itemView);
        ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
        layoutParams.height = DesignConstants.ITEM_HEIGHT;
        itemView.setLayoutParams(layoutParams);
        itemView.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);

        titleView = itemView.findViewById(ResourceIds.settings_action_title_view);
        DesignConstants.updateTextFont(titleView, DesignConstants.TEXT_FONT);
        titleView.setTextColor(DesignConstants.FONT_COLOR);

        subtitleView = itemView.findViewById(ResourceIds.settings_action_subtitle_view);
        DesignConstants.updateTextFont(subtitleView, DesignConstants.TEXT_FONT);
        subtitleView.setTextColor(DesignConstants.FONT_COLOR);

        iconView = itemView.findViewById(ResourceIds.settings_action_image_view);

        this.itemView.setOnClickListener(view -> {
            actionListener.onActionClick(item);
        });
    }

    /**
     * The color spans set in bind take precedence over this base text color for the text they
     * cover.
     */
    private void applyColors() {
        this.itemView.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);
        titleView.setTextColor(DesignConstants.FONT_COLOR);
    }

    private void applyFont() {
        DesignConstants.updateTextFont(titleView, DesignConstants.TEXT_FONT);
    }

    /**
     * A CALL_MODE setting takes both its title and subtitle from string resources: STANDARD is
     * matched by ordinal, and every other value counts as the alternate mode. A CALL_RESULT
     * setting keeps its own title and maps NONE, MISSED and any other value to a subtitle. Any
     * other setting gets an empty subtitle. The separate subtitle view is hidden, so both lines go
     * into the title view.
     */
    public void bind(UISetting UISetting, boolean visible) {
        this.item = UISetting;
        titleView.setText(item.getTitle());

        String title = item.getTitle();
        subtitleView.setVisibility(View.GONE);
        iconView.setVisibility(View.VISIBLE);
        String subtitle = "";
        if (item.hasIntKey(CallKey.CALL_MODE)) {
            if (item.getIntValue() == AppState.CallMode.STANDARD.ordinal()) {
                title = itemView.getContext().getString(StringIds.call_mode_standard_title);
                subtitle = itemView.getContext().getString(StringIds.call_mode_standard_message);
            } else {
                title = itemView.getContext().getString(StringIds.call_mode_alternate_title);
                subtitle = itemView.getContext().getString(StringIds.call_mode_alternate_message);
            }
        } else if (item.hasIntKey(CallKey.CALL_RESULT)) {
            if (item.getIntValue() == CallResult.NONE.ordinal()) {
                subtitle = itemView.getContext().getString(StringIds.call_result_none);
            } else if (item.getIntValue() == CallResult.MISSED.ordinal()) {
                subtitle = itemView.getContext().getString(StringIds.call_result_missed);
            } else {
                subtitle = itemView.getContext().getString(StringIds.call_result_default);
            }
        }

        // A non-empty title is colored FONT_COLOR and followed by a newline, and len marks where
        // the subtitle begins. For a 4-char title, len is 5 and the subtitle spans from 5 to the
        // end.
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        if (!title.isEmpty()) {
            spannableStringBuilder.append(title);
            spannableStringBuilder.setSpan(new ForegroundColorSpan(DesignConstants.FONT_COLOR), 0, spannableStringBuilder.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.append("\n");
        }
        int len = spannableStringBuilder.length();
        spannableStringBuilder.append(subtitle);
        // The subtitle is drawn at 90% size: in the secondary color under a title, and in the main
        // font color when it stands alone.
        spannableStringBuilder.setSpan(new RelativeSizeSpan(0.9f), len, spannableStringBuilder.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(!title.isEmpty() ? DesignConstants.SECONDARY_TEXT_COLOR : DesignConstants.FONT_COLOR), len, spannableStringBuilder.length(), SPAN_EXCLUSIVE_EXCLUSIVE);

        titleView.setText(spannableStringBuilder);

        // The height is changed in place on the row's existing params: ITEM_HEIGHT for visible
        // rows and 0 otherwise.
        ViewGroup.LayoutParams layoutParams = this.itemView.getLayoutParams();
        if (visible) {
            layoutParams.height = DesignConstants.ITEM_HEIGHT;
        } else {
            layoutParams.height = 0;
        }

        // The title gets a fixed share of the display width. With DISPLAY_WIDTH 1080, the width is
        // (int) 892.836 = 892 pixels.
        float percent = 0.8267F;
        float horizontalSpace = DesignConstants.DISPLAY_WIDTH;
        int width = (int) (horizontalSpace * percent);
        titleView.getLayoutParams().width = width;

        applyFont();
        applyColors();
    }
}
