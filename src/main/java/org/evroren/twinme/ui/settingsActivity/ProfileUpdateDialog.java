package org.evroren.twinme.ui.settingsActivity;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.evroren.device.android.twinme.R;

import common.OptionsView;
import utils.MenuItem2;

/**
 * Sheet that picks one value of a setting: the rows are the values in ordinal order, the current
 * one marked, and the observer gets the ordinal of the row tapped.
 */
public class ProfileUpdateDialog extends OptionsView {

    /**
     * The setting picked: the profile's update mode (Profile.UpdateMode) or the quality of sent
     * media (AppState.MediaQuality) or how calls are shown (AppState.CallMode).
     */
    public enum MenuType {
        PROFILE_UPDATE_MODE,
        QUALITY_MEDIA,
        DISPLAY_CALLS
    }

    public interface Observer extends OptionsObserver {

        void onSelectValue(int value);

        void onCloseMenu();

        @Override
        default void onDismissed() {

            onCloseMenu();
        }
    }

    private Observer observer;
    private Activity activity;

    public ProfileUpdateDialog(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    public void setActivity(@NonNull Activity activity) {

        this.activity = activity;
    }

    public void setObserver(Observer observer) {

        this.observer = observer;
    }

    @Override
    public OptionsObserver getObserver() {

        return observer;
    }

    /**
     * Shows the values of the setting, the one at the ordinal value marked, and slides the sheet
     * in.
     */
    public void openMenu(@NonNull MenuType menuType, int value) {

        int[] titles;
        if (menuType == MenuType.PROFILE_UPDATE_MODE) {
            titleView.setText(R.string.profile_visibility_title);
            titles = new int[]{R.string.profile_visibility_none, R.string.profile_visibility_default, R.string.profile_visibility_all};
        } else if (menuType == MenuType.DISPLAY_CALLS) {
            titleView.setText(R.string.messages_display_calls);
            titles = new int[]{R.string.call_mode_standard_title, R.string.call_mode_alternate_title};
        } else {
            titleView.setText("");
            titles = new int[]{R.string.call_mode_standard_title, R.string.conversation_base_send_original};
        }

        List<MenuItem2> items = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            String title = getResources().getString(titles[i]);
            items.add(new MenuItem2(i == value ? title + " \u2713" : title, menuType != MenuType.QUALITY_MEDIA ? R.drawable.contacts_icon
                    : (i == 0 ? R.drawable.quality_standard_icon : R.drawable.quality_original_icon)));
        }
        // Without setActivity, the activity the sheet is made in.
        setItems(items, activity != null ? activity : (Activity) getContext());
        openMenu(menuType == MenuType.QUALITY_MEDIA);
    }

    @Override
    public void onOptionSelected(int position) {

        if (observer != null) {
            observer.onSelectValue(position);
        }
    }
}
