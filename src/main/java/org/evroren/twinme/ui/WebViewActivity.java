/*
 * Shows a web page whose URL comes from an intent extra, under a toolbar with a back button.
 * onCreate reads an optional title extra before calling setupWebView. setupWebView uses that
 * title, or a default string when it is absent, then styles and loads the WebView.
 */
package org.evroren.twinme.ui;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import resources.LayoutIds;
import app.resources.ResourceIds;
import resources.StringIds;
import app.style.DesignConstants;

public class WebViewActivity extends TwinmeBaseActivity {

    private String pageTitle;

    private void setupWebView(){
        setContentView(LayoutIds.web_view_activity);
        applyTheme();
        setToolBar(ResourceIds.web_view_activity_tool_bar);
        showToolBar(true);
        showBackButton(true);
        applyInsets(ResourceIds.web_view_activity_layout, ResourceIds.web_view_activity_tool_bar, ResourceIds.web_view_activity_web_view, DesignConstants.TOOLBAR_COLOR, false);

        String title;
        if (pageTitle != null) {
            title = pageTitle;
        } else {
            title = getString(StringIds.web_view_activity_default_title);
        }
        setTitle(title);

        View rootView = findViewById(ResourceIds.web_view_activity_layout);
        rootView.setBackgroundColor(DesignConstants.WEB_VIEW_BACKGROUND_COLOR);

        WebView webView = findViewById(ResourceIds.web_view_activity_web_view);
        // Sets the alpha just below opaque, and only on N_MR1 and older.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            webView.setAlpha(0.99f);
        }

        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        webView.setBackgroundColor(0xFFFFFFFF);

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing the
        // links to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("org.evroren.device.android.evroren.Url"));
    }

    //
    // Override TwinmeBaseActivity methods
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the extra is absent, pageTitle stays null, so setupWebView falls back to the
        // default title.
        String title = getIntent().getStringExtra("org.evroren.device.android.twinme.Title");
        if (title != null) {
            pageTitle = title;
        }
        setupWebView();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
}
