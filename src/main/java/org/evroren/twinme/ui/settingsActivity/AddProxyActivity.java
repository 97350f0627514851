/*
 * Reads the typed address, parses it into a proxy and stores it in the proxy manager's user list
 * before closing; an address that does not parse shows an error and leaves the screen open.
 * onCreate reads the target index from the intent and wires the save button to onSaveClick, which
 * does the parsing, the list edit and the save.
 */
package org.evroren.twinme.ui.settingsActivity;

import android.os.Bundle;
import android.widget.EditText;

import java.util.List;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.ProxyManager;
import app.style.DesignConstants;

import app.util2.ActivityHost;
import connection.Proxy;

/**
 * Adds a user proxy given as host:port, or replaces the one at the index of the extra Proxy.
 */
public class AddProxyActivity extends ActivityHost {

    private EditText addressView;
    /**
     * Index of the proxy to replace; it is -1 when the intent has no such extra, which sends the
     * save down the add path.
     */
    private int proxyIndex;

    private void onSaveClick() {

        final Proxy proxy = ProxyManager.parseUserProxy(addressView.getText().toString().trim());
        if (proxy == null) {
            showError(getString(R.string.add_proxy_activity_invalid));
            return;
        }

        final ProxyManager proxyManager = getTwinmeContext().getEvrorenImpl().getProxyOwner().getProxyManager();
        final List<Proxy> proxies = proxyManager.getUserProxies();
        // An index out of range, such as 3 with three proxies listed, falls through to the add
        // branch, and a proxy equal to one already listed is not added a second time.
        if (proxyIndex >= 0 && proxyIndex < proxies.size()) {
            proxies.set(proxyIndex, proxy);
        } else if (!proxies.contains(proxy)) {
            proxies.add(proxy);
        }
        proxyManager.save();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        proxyIndex = getIntent().getIntExtra("org.evroren.device.android.twinme.Proxy", -1);

        DesignConstants.setupColors(this, getTwinmeApplication());
        setContentView(R.layout.add_proxy_activity);

        setStatusBarColor();
        setToolBar(R.id.add_proxy_activity_tool_bar);
        showToolBar(true);
        showBackButton(true);
        setTitle(getString(R.string.settings_advanced_proxy_action_title));

        addressView = findViewById(R.id.add_proxy_activity_address_view);
        findViewById(R.id.add_proxy_activity_save_view).setOnClickListener(view -> onSaveClick());
    }
}
