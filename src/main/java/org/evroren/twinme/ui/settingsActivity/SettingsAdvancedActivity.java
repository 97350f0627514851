/*
 * Builds the advanced settings list and answers the adapter's queries and clicks. The status, the
 * proxy switch and the proxy list come from the proxy manager reached through the twinme context.
 * The log switch is kept in this activity's own preferences under logEnabled. Clicks open the add
 * proxy, proxy, logs or debug screens. A connection status change refreshes the status row, and
 * onResume reloads the proxy list so that edits made in those screens show on return.
 */
package org.evroren.twinme.ui.settingsActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.ProxyManager;
import app.style.DesignConstants;

import org.evroren.twinme.ui.LogsActivity;

import app.util2.ActivityHost;
import connection.Proxy;
import core.ConnectionStatus;
import model.RichText;

/**
 * Advanced settings (side menu SETTINGS_ADVANCED): the connection status, the user's proxies with
 * the switch that turns them on, and in developer builds the log switch and the logs.
 */
public class SettingsAdvancedActivity extends ActivityHost {

    private static final String LOG_ENABLED = "logEnabled";

    private SettingsAdvancedAdapter adapter;

    @NonNull
    private ProxyManager getProxyManager() {

        return getTwinmeContext().getEvrorenImpl().getProxyOwner().getProxyManager();
    }

    @NonNull
    public RichText getStatus() {

        final ConnectionStatus status = getTwinmeContext().getConnectionStatus();
        // Maps the connection status to a title: connected, connecting and no internet have their
        // own text, and any other status reads as no service.
        final int title;
        if (status == ConnectionStatus.CONNECTED) {
            title = R.string.settings_advanced_connected;
        } else if (status == ConnectionStatus.CONNECTING) {
            title = R.string.connecting_message;
        } else if (status == ConnectionStatus.NO_INTERNET) {
            title = R.string.no_internet_message;
        } else {
            title = R.string.settings_advanced_no_service;
        }
        final Proxy proxy = getProxyManager().getActiveProxy();
        // The second text is the active proxy's label, or null when no proxy is active.
        return new RichText(getString(title), proxy == null ? null : proxy.getLabel(), R.drawable.rich_text_empty_icon);
    }

    public boolean isProxyEnabled() {

        return getProxyManager().isUserProxyEnabled();
    }

    public void onProxySwitchChanged(boolean isChecked) {

        getProxyManager().setUserProxyEnabled(isChecked);
    }

    public boolean isLogEnabled() {

        // Activity.getPreferences uses a file that belongs to this activity, so the flag lives
        // only in this screen's preferences; it is off by default.
        return getPreferences(Context.MODE_PRIVATE).getBoolean(LOG_ENABLED, false);
    }

    public void onLogSwitchChanged(boolean isChecked) {

        getPreferences(Context.MODE_PRIVATE).edit().putBoolean(LOG_ENABLED, isChecked).apply();
    }

    public void onLogsClick() {

        startActivity(new Intent(this, LogsActivity.class));
    }

    public void onProxyActionClick() {

        // Without the index extra, AddProxyActivity reads -1 and adds a new proxy.
        startActivity(new Intent(this, AddProxyActivity.class));
    }

    public void onProxyClick(int index) {

        Intent intent = new Intent(this, ProxyActivity.class);
        // Same extra key that AddProxyActivity reads as the index of the proxy to replace.
        intent.putExtra("org.evroren.device.android.twinme.Proxy", index);
        startActivity(intent);
    }

    public void onDebugActionClick() {

        startActivity(new Intent(this, DebugSettingsActivity.class));
    }

    //
    // Override ActivityHost methods
    //

    @Override
    public void onConnectionStatusChanged(@NonNull ConnectionStatus connectionStatus) {

        // Only the status row depends on the connection, so only it is refreshed.
        adapter.refreshStatus();
    }

    //
    // Override Activity methods
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        DesignConstants.setupColors(this, getTwinmeApplication());
        setContentView(R.layout.settings_list_activity);

        setStatusBarColor();
        setToolBar(R.id.settings_list_activity_tool_bar);
        showToolBar(true);
        showBackButton(true);
        setTitle(getString(R.string.application_settings_advanced));

        RecyclerView listView = findViewById(R.id.settings_list_activity_list_view);
        listView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SettingsAdvancedAdapter(this, getProxyManager().getUserProxies());
        listView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Reloads the list on return, so proxies added or changed in the other screens appear.
        adapter.setItems(getProxyManager().getUserProxies());
    }
}
