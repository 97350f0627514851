/*
 * Shows the result of a finished backup: the recovery words passed in the intent, listed one per
 * row, and a success dialog that offers to save the backup file through the system document
 * picker. The document picked there is handed with the file to SaveFileTask. The backup is
 * recorded as done only once per instance, guarded by backupSent, through onInsetsApplied, which
 * onResume also calls before Android 15. The backup file is deleted when the activity finishes.
 */
package org.evroren.twinme.ui.backupActivity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.evroren.device.android.twinme.R;

import unnamed.BackupManager;
import org.evroren.twinme.ui.AppPreferences;
import app.style.DesignConstants;
import unnamed.ItemListAdapter;
import app.util2.SaveFileTask;
import app.util2.ActivityHost;
import app.util2.BaseItemView;
import dialogs.ConfirmDialog;
import unnamed.WordItem;
import androidx.core.graphics.ColorUtils;

public class SuccessBackupActivity extends ActivityHost {
    public static final int defaultMode = 0;

    /**
     * Guards the one-time recording in onInsetsApplied. It is not saved in state, so a recreated
     * instance starts from false again.
     */
    public boolean backupSent = false;
    public String backupFilePath;

    /**
     * Built in onCreate from the intent's space-separated string, with each item holding its word
     * and its index.
     */
    public final ArrayList<WordItem> passwordWords = new ArrayList<>();

    //
    // Override Activity methods
    //

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        this.backupFilePath = intent.getStringExtra("backupFilePath");
        String passwordString = intent.getStringExtra("passwordWords");

        if (this.backupFilePath == null) {

            finish();
        }

        // Split on single spaces; the index counts up from 0 in word order.
        if (passwordString != null) {
            String[] words = passwordString.split(" ");

            int index = 0;
            for (String string : words) {
                WordItem wordItem = new WordItem(string, index);
                this.passwordWords.add(wordItem);
                index++;
            }
        }

        DesignConstants.setupColors(this, getTwinmeApplication());

        setContentView(R.layout.success_backup_activity);
        initWindow();
        setToolBar(R.id.success_backup_activity_tool_bar);
        showBackButton(true);
        showToolBar(true);
        changeToolbarColor(DesignConstants.toolbarColor);
        setTitle(getString(R.string.backup_view_title));
        applyWindowInsets(R.id.success_backup_activity_layout, R.id.success_backup_activity_tool_bar, R.id.success_backup_activity_list_view, DesignConstants.backgroundColor, false);

        ItemListAdapter itemListAdapter = new ItemListAdapter(this, this.passwordWords);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        RecyclerView listView = findViewById(R.id.success_backup_activity_list_view);
        listView.setLayoutManager(linearLayoutManager);
        listView.setAdapter(itemListAdapter);
        listView.setItemAnimator(null);
        listView.setBackgroundColor(DesignConstants.surfaceColor);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.onboarding_menu, menu);

        MenuItem menuItem = menu.findItem(R.id.info_action);

        ImageView infoIcon = (ImageView)menuItem.getActionView();
        if (infoIcon != null) {
            infoIcon.setImageDrawable(getResources().getDrawable(R.drawable.onboarding_info_icon, null));
            infoIcon.setColorFilter(Color.WHITE);
            infoIcon.setPadding(DesignConstants.iconPadding, 0, DesignConstants.iconPadding, 0);
            // The info button in the menu reopens the success dialog.
            infoIcon.setOnClickListener(v -> showSuccessView());
        }

        return true;
    }

    @Override
    public final void onDestroy() {

        // The file is deleted only when the screen closes, not when it is recreated. It is handed
        // to a background task so the UI thread is not blocked while the screen closes.
        if (isFinishing()) {
            File file = new File(this.backupFilePath);
            runInBackground(file::delete);
        }

        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Before Android 15 (API 35), the backup is finished when the activity resumes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM && !this.backupSent) {
            onInsetsApplied();
        }
    }

    //
    // Override ActivityHost methods
    //

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Request code 1 matches the one used by saveBackupFile.
        if (resultCode == RESULT_OK && requestCode == 1) {
            // A null intent or missing URI means no document was picked, so nothing is written.
            Uri uri = intent == null ? null : intent.getData();
            if (uri != null) {
                File file = new File(this.backupFilePath);
                new SaveFileTask(this, file, uri).execute();
            }
        }
    }

    /**
     * Records the backup time in whole seconds (12345678 ms gives 12345), marks the backup as
     * done, and opens the success dialog. Later calls do nothing.
     */
    @Override
    public final void onInsetsApplied() {

        if (!this.backupSent) {
            AppPreferences.lastBackupTime.set(new Date().getTime() / 1000L).save();
            BackupManager.markBackupDone();

            this.backupSent = true;
            showSuccessView();
        }
    }

    /**
     * Asks the system picker to create a document named after the backup file. From API 26 on, the
     * picker starts at the app's stored initial URI.
     */
    public final void saveBackupFile() {
        File backupFile = new File(this.backupFilePath);

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_TITLE, backupFile.getName());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, getAppState().getInitialUri());
        }
        startActivityForResult(intent, 1);
    }

    /**
     * Adds a full-size dialog over the layout. Its save button opens the picker, and cancel or
     * dismiss only close it. After the close animation, the dialog is removed and the bar colors
     * are restored.
     */
    public final void showSuccessView() {

        ViewGroup rootView = findViewById(R.id.success_backup_activity_layout);

        ConfirmDialog successView = new ConfirmDialog(this, null);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        successView.setLayoutParams(layoutParams);

        String title = getString(R.string.backup_view_success);
        String message = getString(R.string.backup_view_save_file_message) + "\n\n" + getString(R.string.backup_view_verify_message);

        successView.setTitle(title);
        successView.setImage(getResources().getDrawable(R.drawable.onboarding_backup, null));
        successView.setMessage(message);
        successView.setConfirmTitle(getString(R.string.application_save));
        successView.setObserver(new BaseItemView.CallEventObserver() {
            @Override
            public void onConfirmClick() {

                saveBackupFile();
                successView.dismiss();
            }

            @Override
            public void onCancelClick() {

                successView.dismiss();
            }

            @Override
            public void onDismissClick() {

                successView.dismiss();
            }

            @Override
            public void onCloseViewAnimationEnd(boolean fromConfirmAction) {

                rootView.removeView(successView);
                restoreBarColors();
            }
        });
        rootView.addView(successView);
        successView.show();

        // The status bar is tinted while the dialog covers the screen.
        setStatusBarColor(ColorUtils.compositeColors(DesignConstants.primaryColor, DesignConstants.backgroundColor), DesignConstants.statusBarColor);
    }
}
