/*
 * Shows the final screen after deletion: a tinted icon and an HTML-formatted message on the window
 * background colour. It extends the plain Activity, so it sets up its own window bars.
 * DeleteAccountActivity starts it in a cleared task. Whenever it is paused, it asks the
 * application, cast to AppState, to pause its service.
 */
package org.evroren.twinme.ui.accountActivity;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.resources.PrimaryResourceIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;

import app.style.DesignConstants;

import org.evroren.twinme.ui.AppState;

public class DeletedAccountActivity extends Activity {

    //
    // Private methods
    //

    private void setupView() {
        setContentView(PrimaryResourceIds.deleted_account_activity);

        final Window window = getWindow();
        window.setNavigationBarColor(DesignConstants.WINDOW_BACKGROUND_COLOR);

        // Clearing the translucent status flag and adding the draws-system-bar-backgrounds flag
        // lets setStatusBarColor take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        window.setStatusBarColor(DesignConstants.WINDOW_BACKGROUND_COLOR);
        // The light navigation bar flag only exists from Android O (API 26) on.
        // setSystemUiVisibility replaces any other UI visibility flags set earlier.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
        getWindow().getDecorView().setBackgroundColor(DesignConstants.WINDOW_BACKGROUND_COLOR);

        ImageView imageView = findViewById(ResourceIds.deleted_account_activity_image_view);
        imageView.setColorFilter(DesignConstants.ICON_COLOR);

        TextView messageView = findViewById(ResourceIds.deleted_account_activity_message_view);
        DesignConstants.updateTextFont(messageView, DesignConstants.FONT_INFO);
        messageView.setTextColor(DesignConstants.FONT_COLOR_DEFAULT);
        // The message resource is parsed as HTML, so markup inside it is rendered as styled text.
        messageView.setText(Html.fromHtml(getString(ResourceIds2.deleted_account_activity_message)));
    }

    //
    // Override Activity methods
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The application object must be an AppState, otherwise this cast throws
        // ClassCastException.
        AppState appState = (AppState)getApplication();
        appState.pauseService();
    }
}
