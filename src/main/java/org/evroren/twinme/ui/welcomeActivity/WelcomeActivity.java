package org.evroren.twinme.ui.welcomeActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.evroren.device.android.twinme.R;

import app.style.DesignConstants;

import app.util2.ActivityHost;

/**
 * The first screen of a first launch: a welcome and a button that goes on to the main screen
 * through the launcher.
 */
public class WelcomeActivity extends ActivityHost {

    //
    // Private methods
    //

    private void setupViews() {

        DesignConstants.setupColors(this, getTwinmeApplication());
        setContentView(R.layout.welcome_activity);
        setStatusBarColor(DesignConstants.BACKGROUND_COLOR);

        final View layout = findViewById(R.id.welcome_activity_layout);
        layout.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);

        final TextView titleView = findViewById(R.id.welcome_activity_title_view);
        titleView.setTextColor(DesignConstants.FONT_COLOR_DEFAULT);
        final TextView messageView = findViewById(R.id.welcome_activity_message_view);
        messageView.setTextColor(DesignConstants.FONT_COLOR_DEFAULT);

        findViewById(R.id.welcome_activity_start_view).setOnClickListener(v -> onStartClick());
    }

    private void onStartClick() {

        // The first launch is recorded now, so the launcher opens the main screen.
        final Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        finish();
    }

    //
    // Override Activity methods
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setupViews();
    }
}
