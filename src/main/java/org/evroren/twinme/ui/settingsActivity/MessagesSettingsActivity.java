/*
 * The messages settings screen. It shows a vertical list from MessagesAdapter and acts on two
 * kinds of selected rows. A DIRECTORY row opens the system folder picker. onActivityResult then
 * turns the chosen tree into a display path, a document id and an authority, stores them in
 * AppPreferences and refreshes the folder row. A VALUE row records which preference it edits in
 * displayMode and selectedValue, and showSelector then overlays a ProfileUpdateDialog whose picked
 * position is saved to that preference. Each overlay tints the bars while it is open and restores
 * them when it is removed.
 */
package org.evroren.twinme.ui.settingsActivity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import androidx.core.graphics.ColorUtils;
import app.premium.PremiumServiceView;
import org.evroren.device.android.twinme.R;
import app.style.DesignConstants;
import app.util2.BaseItemView;

import org.evroren.twinme.ui.AppPreferences;
import org.evroren.twinme.ui.premiumServicesActivity.PremiumServiceItem;
import org.evroren.twinme.utils.FileInfo;

import app.util2.ActivityHost;

public class MessagesSettingsActivity extends ActivityHost implements UISettingListener {

    /**
     * Becomes true only at the end of initViews, so onWindowFocusChanged cannot mark focus as
     * handled before the views exist.
     */
    private boolean ready = false;
    private boolean focusHandled = false;

    /**
     * Tells onSelectValue which preference receives the picked position. onItemSelected must set
     * it before it calls showSelector.
     */
    private ProfileUpdateDialog.MenuType displayMode = ProfileUpdateDialog.MenuType.QUALITY_MEDIA;
    /**
     * Stays -1 until a VALUE row is selected. It is passed to openMenu as the position shown as
     * current.
     */
    private int selectedValue = -1;

    private MessagesAdapter adapter;
    private View progressBar;

    private void initViews() {

        // Colors are computed from the current app state first, so the backgroundColor and
        // toolbarColor read below are up to date.
        DesignConstants.setupColors(this, getAppState());

        setContentView(R.layout.messages_settings_activity);

        restoreBarColors();

        setToolBar(R.id.messages_toolbar);
        showToolBar(true);
        showBackButton(true);
        setStatusBarColor(DesignConstants.backgroundColor);
        setTitle(getString(R.string.messages_title));
        applyInsets(R.id.messages_container, R.id.messages_toolbar, R.id.messages_list, DesignConstants.toolbarColor, false);

        adapter = new MessagesAdapter(this);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        RecyclerView recyclerView = findViewById(R.id.messages_list);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setBackgroundColor(DesignConstants.backgroundColor);
        // With no item animator, rows rebound by refresh or refreshFolder change in place without
        // change animations.
        recyclerView.setItemAnimator(null);

        progressBar = findViewById(R.id.messages_progress);

        // Set last, after the adapter and views exist, so the focus check sees a fully built
        // screen.
        ready = true;
    }

    /**
     * Adds a new ProfileUpdateDialog on top of the container for each selection. The dialog is
     * removed only through onCloseMenu.
     */
    private void showSelector() {

        ViewGroup viewGroup = findViewById(R.id.messages_container);

        final ProfileUpdateDialog profileUpdateDialog = new ProfileUpdateDialog(this, null);
        profileUpdateDialog.setActivity(this);
        profileUpdateDialog.setObserver(new ProfileUpdateDialog.Observer() {
            @Override
            public void onCloseMenu() {
                viewGroup.removeView(profileUpdateDialog);
                restoreBarColors();
            }

            @Override
            public void onSelectValue(int pos) {

                // The menu is closed before the value is saved. The saved position is the raw menu
                // index, which for call display matches the ordinal used to open it. For example,
                // if the current ordinal is 2 the menu opens at 2, and picking 0 stores 0.
                profileUpdateDialog.closeMenu();

                if (displayMode == ProfileUpdateDialog.MenuType.QUALITY_MEDIA) {

                    AppPreferences.mediaQuality.setValue(pos).save();

                } else if (displayMode == ProfileUpdateDialog.MenuType.DISPLAY_CALLS) {

                    AppPreferences.displayCallsMode.setValue(pos).save();
                }
                // Rebinds the list so the row shows the value just saved.
                adapter.refresh();
            }
        });
        viewGroup.addView(profileUpdateDialog);
        profileUpdateDialog.openMenu(displayMode, selectedValue);
        // The bars are tinted with the primary color blended over the toolbar color while the
        // overlay is open. restoreBarColors in onCloseMenu undoes this.
        setBarColors(ColorUtils.compositeColors(DesignConstants.primaryColor, DesignConstants.toolbarColor), DesignConstants.statusBarColor);

    }

    //
    // Private Methods
    //

    private void setFocusHandled() {

        focusHandled = true;
    }

    /**
     * Taps are ignored. Only selections trigger an action on this screen.
     */
    @Override
    public void onItemTapped(UISetting setting) {

    }

    @Override
    public void onItemSelected(UISetting setting) {

        if (setting.getType() == UISetting.UISettingType.DIRECTORY) {

            final Intent intent;

            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            // Asks the document picker to show its advanced storage roots.
            intent.putExtra("android.content.extra.SHOW_ADVANCED", true);

            // EXTRA_INITIAL_URI exists only from API 26, so older devices open the picker at its
            // default location.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, getAppState().getInitialUri());
            }

            // Request code 1 is the value onActivityResult checks to recognise this picker.
            startActivityForResult(intent, 1);

        } else if (setting.getType() == UISetting.UISettingType.VALUE) {

            // Any VALUE row not keyed to mediaQuality is treated as the call display setting.
            if (setting.hasIntKey(AppPreferences.mediaQuality)) {
                displayMode = ProfileUpdateDialog.MenuType.QUALITY_MEDIA;
                selectedValue = getAppState().getMediaQuality();
            } else {
                displayMode = ProfileUpdateDialog.MenuType.DISPLAY_CALLS;
                selectedValue = getAppState().getCallDisplayMode().ordinal();
            }
            showSelector();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled pickers and other request codes leave the stored location unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            Uri treeUri = data.getData();
            // Builds a document URI for the root of the picked tree, so it can be both resolved to
            // a path and queried.
            Uri docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri,
                    DocumentsContract.getTreeDocumentId(treeUri));
            // This path may be null. The display-name and Downloads fallbacks below fill it in.
            String documentName =
                    new FileInfo(this, docUri).getPath();

            String name = null;
            String[] projection = new String[]{
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME};

            Cursor docCursor = getContentResolver().query(docUri, projection, null,
                    null, null);
            if (docCursor != null) {
                // Each row overwrites name and the stored document id, so with several rows the
                // last one wins. The display name is used only while no path is known, with "/"
                // prepended. For example, "Pictures" becomes "/Pictures".
                while (docCursor.moveToNext()) {
                    name = FileInfo.getString(docCursor,
                            DocumentsContract.Document.COLUMN_DOCUMENT_ID);
                    if (documentName == null) {
                        documentName = "/" + FileInfo.getString(docCursor,
                                DocumentsContract.Document.COLUMN_DISPLAY_NAME);
                    }

                    AppPreferences.saveLocationDocumentId.setValue(name);
                }
                docCursor.close();
            }

            // If neither the path nor the query gave a name, the public Downloads directory path
            // is shown instead.
            if (documentName == null) {
                File dir = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS);
                documentName = dir.getPath();
            }
            // The authority is stored only when the picker returned a tree URI.
            if (treeUri != null) {
                AppPreferences.saveLocationAuthority.setValue(treeUri.getAuthority());
            }
            // The display path is saved before the folder row is refreshed, so the refreshed row
            // reads the new value.
            AppPreferences.directoryPath.setValue(documentName).save();
            adapter.refreshFolder();
         }
    }

    //
    // Override AppCompatActivity Methods
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        initViews();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs once: focusHandled keeps later focus gains from repeating it.
        if (hasFocus && ready && !focusHandled) {

            setFocusHandled();
        }
    }

    /**
     * Overlays a premium panel of type PRIVACY. Confirm opens the premium details. Cancel and
     * dismiss only start the dismissal. The view is removed and the bars restored when the close
     * animation ends.
     */
    public void showPrivacyPanel() {

        ViewGroup viewGroup = findViewById(R.id.messages_container);

        final PremiumServiceView premiumServiceView = new PremiumServiceView(this, null);
        final PremiumServiceItem premiumServiceItem = new PremiumServiceItem(this, PremiumServiceItem.Type.PRIVACY);
        premiumServiceView.bind(premiumServiceItem);
        premiumServiceView.setObserver(new BaseItemView.CallEventObserver() {
            @Override
            public void onConfirmClick() {

                premiumServiceView.openPremiumDetails();
            }

            @Override
            public void onCancelClick() {

                premiumServiceView.dismiss();
            }

            @Override
            public void onDismissClick() {

                premiumServiceView.dismiss();
            }

            @Override
            public void onCloseViewAnimationEnd(boolean isReachable) {

                viewGroup.removeView(premiumServiceView);
                restoreBarColors();
            }
        });
        viewGroup.addView(premiumServiceView);
        premiumServiceView.show();
        setBarColors(ColorUtils.compositeColors(DesignConstants.primaryColor, DesignConstants.toolbarColor), DesignConstants.statusBarColor);
    }
}
