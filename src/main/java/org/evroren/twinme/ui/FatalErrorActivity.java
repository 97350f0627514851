/*
 * Shows a fatal error screen built from intent extras, and ends the process with System.exit(2) as
 * soon as the activity pauses. onCreate picks the message: an ErrorId extra names a
 * BaseService.CopyResult constant. NO_STORAGE_SPACE without a database upgrade gets a storage
 * message; the other results map through TwinmeApplicationImpl.getErrorMessageId, and a generic
 * code message is filled with the constant's ordinal. Without an ErrorId, the ordinal of
 * LIBRARY_ERROR is shown. showErrorView then styles the window and sets the text.
 */
package org.evroren.twinme.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.evroren.evroren.BaseService;

import app.style.DesignConstants;

import app.resources2.Ids;
import app.resources2.Layouts;
import app.resources2.Strings;

/**
 * Displays a fatal error message and terminates the process when paused.
 */
public class FatalErrorActivity extends Activity {

    //
    // Private Fields
    //

    private static final int backgroundColor = Color.rgb(52, 54, 55);

    /**
     * Either text shown as is, or a value inserted into the fatal error template.
     */
    private String errorMessage;
    /**
     * When true, errorMessage is shown as plain text; when false, it is formatted into
     * fatal_error_message and rendered as HTML.
     */
    private boolean hasCustomMessage = false;

    //
    // Private methods
    //

    private void showErrorView() {

        setContentView(Layouts.fatal_error_activity);

        final Window window = getWindow();
        
        window.setNavigationBarColor(DesignConstants.BACKGROUND_COLOR);

        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(DesignConstants.BACKGROUND_COLOR);

        // The light navigation bar flag is applied only from Android O onward.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
        getWindow().getDecorView().setBackgroundColor(DesignConstants.BACKGROUND_COLOR);

        ImageView imageView = findViewById(Ids.fatal_error_activity_image);
        imageView.setColorFilter(DesignConstants.ICON_COLOR);
        TextView textView = findViewById(Ids.fatal_error_activity_message);
        if (DesignConstants.MESSAGE_FONT != null) {
            DesignConstants.updateTextFont(textView, DesignConstants.MESSAGE_FONT);
        }
        textView.setTextColor(DesignConstants.FONT_COLOR_DEFAULT);
        if (hasCustomMessage) {
            textView.setText(errorMessage);
        } else {
            textView.setText(Html.fromHtml(String.format(getString(Strings.fatal_error_message), errorMessage)));
        }
    }

    //
    // Override Activity methods
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Context context = getApplication();

        Intent intent = getIntent();
        String errorId = intent.getStringExtra("org.evroren.device.android.twinme.ErrorId");
        boolean databaseUpgraded = intent.getBooleanExtra("org.evroren.device.android.twinme.DatabaseUpgraded", false);
        if (errorId != null) {

            // Enum valueOf throws IllegalArgumentException when the extra is not a constant's
            // name.
            final BaseService.CopyResult copyResult = BaseService.CopyResult.valueOf(errorId);

            if (copyResult == BaseService.CopyResult.NO_STORAGE_SPACE && !databaseUpgraded) {
                hasCustomMessage = true;
                errorMessage = context.getString(Strings.no_storage_space_message);

            } else {
                errorMessage = context.getString(TwinmeApplicationImpl.getErrorMessageId(BaseService.CopyResult.valueOf(errorId)));
                // When the mapped message is the generic code text, it is filled with the result's
                // ordinal and shown as is.
                if (errorMessage.equals(context.getString(Strings.error_code_message))) {

                    hasCustomMessage = true;
                    errorMessage = String.format(errorMessage, copyResult.ordinal());
                }
            }

        } else {
            hasCustomMessage = true;
            // A missing ErrorId is reported as the generic code message with LIBRARY_ERROR's
            // ordinal.
            errorMessage = String.format(context.getString(Strings.error_code_message), BaseService.CopyResult.LIBRARY_ERROR.ordinal());
        }

        showErrorView();
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Leaving the screen ends the whole process with exit status 2.
        System.exit(2);
    }
}
