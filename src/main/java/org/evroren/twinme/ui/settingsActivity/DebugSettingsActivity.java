/*
 * Hosts a list of debug switches whose rows and behaviour come from DebugSettingsAdapter, which is
 * given this activity. The activity only sets up the colours, the layout and the toolbar before
 * attaching it, and getSettings hands the app state to code that holds this activity.
 */
package org.evroren.twinme.ui.settingsActivity;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import app.style.DesignConstants;

import org.evroren.twinme.ui.AppState;

import app.util2.ActivityHost;

/**
 * Debug settings (from the advanced settings): one switch per feature section and a reset.
 */
public class DebugSettingsActivity extends ActivityHost {

    @NonNull
    public AppState getSettings() {

        return getAppState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Colours are set up before the layout is inflated and the status bar is coloured.
        DesignConstants.setupColors(this, getTwinmeApplication());
        setContentView(R.layout.settings_list_activity);

        setStatusBarColor();
        setToolBar(R.id.settings_list_activity_tool_bar);
        showToolBar(true);
        showBackButton(true);
        setTitle(getString(R.string.settings_advanced_debug_title));

        RecyclerView listView = findViewById(R.id.settings_list_activity_list_view);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(new DebugSettingsAdapter(this));
    }
}
