/*
 * Shows the text returned by the log service in a scrollable, monospaced view with a secondary
 * background. The text is read once, in setupViews during onCreate, and is not refreshed on
 * resume. applyTheme reapplies only the toolbar, insets and colors.
 */
package org.evroren.twinme.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.evroren.device.android.twinme.R;
import app.style.DesignConstants;

import app.util2.ActivityHost;

public class LogsActivity extends ActivityHost {

    private TextView mLogTextView;
    private View mLogView;

    //
    // Private methods
    //

    private void setupViews() {

        // Runs before the layout is set, ahead of the DesignConstants colors read below.
        DesignConstants.setupColors(this, getTwinmeApplication());
        setContentView(R.layout.logs_activity);

        setStatusBarColor();
        setToolBar(R.id.logs_activity_tool_bar);
        showToolBar(true);
        showBackButton(true);
        setTitle(getString(R.string.logs_activity_title));

        changeToolbarColor(DesignConstants.BACKGROUND_COLOR_SECONDARY);

        applyInsets(R.id.logs_activity_layout, R.id.logs_activity_tool_bar, R.id.logs_activity_log_text_view, DesignConstants.NAVIGATION_BAR_COLOR, false);

        mLogView = findViewById(R.id.logs_activity_log_view);
        mLogView.setBackgroundColor(DesignConstants.BACKGROUND_COLOR_SECONDARY);

        mLogTextView = findViewById(R.id.logs_activity_log_text_view);
        mLogTextView.setTypeface(Typeface.MONOSPACE);
        mLogTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
        mLogTextView.setTextColor(DesignConstants.FONT_COLOR_DEFAULT);

        // Lets the TextView scroll its own content.
        mLogTextView.setMovementMethod(new ScrollingMovementMethod());
        // The text is taken once from the log service. Later log lines appear only when the
        // activity is recreated.
        mLogTextView.setText(getServiceContext().getLogService().getLogs());
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) mLogTextView.getLayoutParams();
        // Margins scale a base of 20 by the screen ratios, and the result is truncated to int. For
        // example, a ratio of 1.5 gives a 30 px margin.
        marginLayoutParams.leftMargin = (int) (DesignConstants.WIDTH_RATIO * 20.0f);
        marginLayoutParams.rightMargin = (int) (DesignConstants.WIDTH_RATIO * 20.0f);
        marginLayoutParams.topMargin = (int) (DesignConstants.HEIGHT_RATIO * 20.0f);
        marginLayoutParams.bottomMargin = (int) (DesignConstants.HEIGHT_RATIO * 20.0f);
    }

    //
    // Override ActivityHost methods
    //

    @Override
    public void applyTheme() {

        // Reapplies the toolbar, inset and color settings from setupViews, leaving the log text as
        // it is.
        super.applyTheme();

        setToolBar(R.id.logs_activity_tool_bar);
        changeToolbarColor(DesignConstants.BACKGROUND_COLOR_SECONDARY);
        setStatusBarColor();

        applyInsets(R.id.logs_activity_layout, R.id.logs_activity_tool_bar, R.id.logs_activity_log_text_view, DesignConstants.NAVIGATION_BAR_COLOR, false);

        mLogView.setBackgroundColor(DesignConstants.BACKGROUND_COLOR_SECONDARY);

        mLogTextView.setTextColor(DesignConstants.FONT_COLOR_DEFAULT);
    }

    //
    // Override Activity methods
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setupViews();
    }

    @Override
    protected void onResume() {

        super.onResume();
    }
}
