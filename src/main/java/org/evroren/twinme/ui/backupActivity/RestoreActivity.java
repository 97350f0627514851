/*
 * Runs the screen that restores an account from a backup file, or only verifies the file when
 * verify mode is on. onCreate takes the file path and mode from saved state or the intent, asks
 * BackupService to check whether the file is compatible, and builds a list holding twelve empty
 * recovery-word slots. The service replies through broadcasts. handleRestoreIntent copies each
 * reply into the state fields, then refreshRestoreState redraws the screen: a cancel button while
 * the restore is starting, a panel listing content differences while it waits for confirmation,
 * and the final state once it has terminated. User choices go back to the service as intents:
 * confirm, cancel, and stop when the screen is destroyed.
 */
package org.evroren.twinme.ui.backupActivity;

import android.content.BroadcastReceiver;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.evroren.device.android.twinme.R;
import org.evroren.twinme.services.BackupService;
import org.evroren.twinme.ui.SplashScreenActivity;
import org.evroren.twinme.ui.TwinmeApplicationImpl;

import androidx.core.graphics.ColorUtils;
import unnamed.ConfirmItem;
import unnamed.ConfirmView;
import unnamed.ContentDiff;
import app.style.DesignConstants;
import unnamed.ItemListAdapter;
import unnamed.RestoreAdapter;
import unnamed.RestoreError;
import unnamed.RestoreReport;
import unnamed.RestoreState;
import unnamed.ScrollLayoutManager;
import unnamed.TerminateReason;
import app.util2.ActivityHost;
import app.util2.BaseItemView;
import unnamed.WordDictionary;
import unnamed.WordItem;

/**
 * The public state fields are written by handleRestoreIntent and pasteWordsFromClipboard. They are
 * read by refreshRestoreState, showRestoreError and the back handler.
 */
public class RestoreActivity extends ActivityHost {

    public static final int defaultMode = 0;

    /**
     * Registered in onCreate and unregistered in onDestroy. Each broadcast it gets is passed to
     * handleRestoreIntent.
     */
    public BroadcastReceiver backupReceiver;

    public ScrollLayoutManager restoreLayoutManager;
    public RestoreAdapter restoreAdapter;
    /**
     * Holds twelve items after onCreate and after each paste that reads the clipboard, one per
     * slot, each built with its slot index. A null word marks an empty slot. The list is cleared
     * in onDestroy.
     */
    public final ArrayList<WordItem> wordSlots = new ArrayList<>();
    /**
     * Built on the first paste only and reused after that.
     */
    public WordDictionary wordDictionary;
    /**
     * Recomputed on each paste. It is true only when no slot has a null word.
     */
    public boolean allWordsFilled = false;

    public View cancelView;

    public String backupFilePath;
    public String backupFileName;
    /**
     * Replaced by the fileCompatible extra of each broadcast. A broadcast without that extra keeps
     * the last value, and the field stays false until the service sends one.
     */
    public boolean fileCompatible = false;
    /**
     * Null until the first broadcast arrives. While it is null, the back handler simply finishes.
     */
    public RestoreState restoreState;
    public TerminateReason terminateReason;
    public RestoreReport restoreReport;
    public boolean moreRecentBackup = false;
    public boolean verifyMode = false;
    public boolean verifyDone = false;

    public int noIndex = -1;

    //
    // Override Activity methods
    //

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Keeps the display on while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        IntentFilter intentFilter = new IntentFilter("org.evroren.device.android.twinme.BackupServiceMessage");
        // The receiver is registered before the compatibility request is sent further down, so the
        // service's reply can always be delivered.
        this.backupReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleRestoreIntent(RestoreActivity.this, intent);
            }
        };
        // RECEIVER_NOT_EXPORTED means only broadcasts from this app or the system reach this
        // receiver.
        ContextCompat.registerReceiver(getBaseContext(), this.backupReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);

        // Saved state wins over the intent, so a recreated activity keeps the same file and mode.
        // The restore state itself is not saved; it comes back through later broadcasts.
        if (savedInstanceState != null) {
            this.backupFilePath = savedInstanceState.getString("backupFilePath");
            this.backupFileName = savedInstanceState.getString("backupFileName");
            this.verifyMode = savedInstanceState.getBoolean("org.evroren.device.android.twinme.BackupVerifyMode");

        } else {
            Intent intent = getIntent();
            this.backupFilePath = intent.getStringExtra("backupFilePath");
            this.backupFileName = intent.getStringExtra("backupFileName");
            this.verifyMode = intent.getBooleanExtra("org.evroren.device.android.twinme.BackupVerifyMode", false);
        }

        // With no path there is nothing to restore. Returning here skips the service request and
        // all layout setup, so cancelView stays null.
        if (this.backupFilePath == null) {

            finish();
            return;
        }

        // The service answers with a broadcast whose fileCompatible extra lands in fileCompatible
        // through handleRestoreIntent.
        Intent backupIntent = new Intent("org.evroren.device.android.twinme.CHECK_FILE_COMPATIBILITY");
        backupIntent.setClass(this, BackupService.class);
        backupIntent.putExtra("org.evroren.device.android.twinme.FILE_PATH", this.backupFilePath);
        startService(backupIntent);

        DesignConstants.setupColors(this, getTwinmeApplication());

        setContentView(R.layout.restore_activity);
        initWindow();
        setToolBar(R.id.restore_activity_tool_bar);
        showBackButton(true);
        showToolBar(true);
        changeToolbarColor(DesignConstants.surfaceColor);
        applyWindowInsets(R.id.restore_activity_layout, R.id.restore_activity_tool_bar, R.id.restore_activity_background, DesignConstants.backgroundColor, false);

        if (this.verifyMode) {
            setTitle(getString(R.string.account_view_backup_verify));
        } else {
            setTitle(getString(R.string.restore_view_title));
        }

        // Slots 0 to 11 start empty, and the paste fills the same twelve positions.
        for (int i = 0; i < 12; i++) {
            WordItem wordItem = new WordItem(null, i);
            this.wordSlots.add(wordItem);
        }

        View backgroundView = findViewById(R.id.restore_activity_background);
        backgroundView.setBackgroundColor(DesignConstants.surfaceColor);

        this.restoreAdapter = new RestoreAdapter(this);

        ScrollLayoutManager scrollLayoutManager = new ScrollLayoutManager(RecyclerView.VERTICAL);
        scrollLayoutManager.scrollEnabled = true;
        this.restoreLayoutManager = scrollLayoutManager;

        RecyclerView listView = findViewById(R.id.restore_activity_list_view);
        listView.setLayoutManager(this.restoreLayoutManager);
        listView.setAdapter(this.restoreAdapter);
        listView.setNestedScrollingEnabled(false);
        // With no item animator, notifyItemRangeChanged and refresh rebind rows without change
        // animations.
        listView.setItemAnimator(null);
        listView.setBackgroundColor(DesignConstants.surfaceColor);

        this.cancelView = findViewById(R.id.restore_activity_cancel_view);
        this.cancelView.setOnClickListener(v -> cancelRestore());
        // Hidden until refreshRestoreState sees the STARTING state.
        this.cancelView.setVisibility(View.GONE);

        // 11 dp converted to pixels with the system density; at density 2.0 this is 22 px. The
        // array gives the x and y radius of each of the four corners.
        float radius = 11f * Resources.getSystem().getDisplayMetrics().density;
        float[] outerRadii = { radius, radius, radius, radius, radius, radius, radius, radius };
        ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(outerRadii, null, null));
        drawable.getPaint().setColor(DesignConstants.MAIN_COLOR);
        this.cancelView.setBackground(drawable);
        // Width and height are set on the view's own params object, which the margin cast below
        // also changes.
        ViewGroup.LayoutParams params = this.cancelView.getLayoutParams();
        params.width = DesignConstants.cancelWidth;
        params.height = DesignConstants.cancelHeight;
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) this.cancelView.getLayoutParams();
        // Base margin only. onInsetsApplied later adds the bottom inset to it.
        marginParams.bottomMargin = (int) (80 * DesignConstants.scale);

        TextView titleView = findViewById(R.id.restore_activity_cancel_title_view);
        titleView.setTypeface(DesignConstants.FONT_BOLD34.typeface);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DesignConstants.FONT_BOLD34.size);
        titleView.setTextColor(Color.WHITE);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {

                // A running restore is cancelled first; a restored account starts again.
                if (restoreState == RestoreState.STARTING || restoreState == RestoreState.WAIT_CONFIRM) {
                    cancelRestore();
                } else if (restoreState == RestoreState.TERMINATED && terminateReason == TerminateReason.SUCCESS && !verifyMode) {
                    restartApplication();
                } else {
                    // Covers a null state, CANCEL, ERROR, and a terminated verify run.
                    finish();
                }
            }
        });
    }

    @Override
    public final void onDestroy() {
        // The slots are emptied first, then the service is told to stop, then the receiver is
        // removed.
        super.onDestroy();

        // Runs before the STOP request and the receiver removal below.
        // The recovery words are not kept once the screen is gone.
        runOnUiThread(this.wordSlots::clear);

        // STOP is sent on every destroy, including configuration changes that recreate the screen.
        Intent intent = new Intent();
        intent.setClass(this, BackupService.class);
        intent.setAction("org.evroren.device.android.twinme.STOP");
        startService(intent);

        unregisterReceiver(this.backupReceiver);
    }

    @Override
    public final void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the file path, file name and mode are kept. Typed words and restore progress are
        // not saved.
        outState.putString("backupFilePath", this.backupFilePath);
        outState.putString("backupFileName", this.backupFileName);
        outState.putBoolean("org.evroren.device.android.twinme.BackupVerifyMode", this.verifyMode);
    }

    /**
     * Fills the twelve slots from the first clipboard item split on single spaces. A word goes
     * into its slot only when the dictionary lookup returns a non-empty result; otherwise the slot
     * stays empty and an error is shown. Words past the twelfth are ignored, and missing words
     * leave slots empty with no error. For example, five valid words fill slots 0 to 4, leave
     * slots 5 to 11 empty, and allWordsFilled ends up false.
     */
    public final void pasteWordsFromClipboard() {

        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        boolean wrongWords = false;
        // The clip must be plain text or HTML. When it is neither, the slots stay as they are and
        // only allWordsFilled is recomputed below.
        if (clipboard.hasPrimaryClip() && (clipboard.getPrimaryClipDescription() != null) && (clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) || clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML)) && (clipboard.getPrimaryClip() != null)) {
            String clipboardContent = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
            String[] words = clipboardContent.split(" ");

            // The list is rebuilt from empty so that each slot index equals its position in the
            // list.
            this.wordSlots.clear();

            if (this.wordDictionary == null) {
                this.wordDictionary = new WordDictionary(this, 11);
            }

            for (int i = 0; i < 12; i++) {

                if (i < words.length) {
                    String sortedWords = words[i];
                    if (!this.wordDictionary.find(sortedWords).isEmpty()) {
                        WordItem wordItem = new WordItem(words[i], i);
                        this.wordSlots.add(wordItem);
                    } else {
                        WordItem wordItem = new WordItem(null, i);
                        this.wordSlots.add(wordItem);
                        wrongWords = true;
                    }
                } else {
                    WordItem wordItem = new WordItem(null, i);
                    this.wordSlots.add(wordItem);
                }
            }

            if (wrongWords) {
                showError(getString(R.string.restore_view_paste_error));
            }
        }

        // This check runs on both paths, with or without a usable clip.
        boolean findEmptyWord = false;
        if (this.wordSlots != null) {
            for (WordItem wordSlot : this.wordSlots) {

                if (wordSlot.word == null) {

                    findEmptyWord = true;
                    break;
                }
            }
        }

        this.allWordsFilled = !findEmptyWord;
        // Only adapter positions 1 and 2 are rebound after a paste.
        this.restoreAdapter.notifyItemRangeChanged(1, 2);
    }

    /**
     * This only sends the request. The screen changes when the service broadcasts its terminated
     * state back.
     */
    public final void cancelRestore() {

        Intent backupIntent = new Intent("org.evroren.device.android.twinme.CANCEL_RESTORE");
        backupIntent.setClass(this, BackupService.class);
        startService(backupIntent);
    }

    @Override
    public final void onInsetsApplied() {

        // cancelView is null when this runs before onCreate assigns it, or after onCreate returned
        // early.
        if (this.cancelView != null) {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) this.cancelView.getLayoutParams();
            // Recomputed from the base value rather than added to the current margin, so repeated
            // inset passes do not stack. At scale 1.5 this is 120 px plus the bottom inset.
            marginParams.bottomMargin = (int) (80 * DesignConstants.scale) + getBottomInset();
        }
    }

    /**
     * Maps a restore error to a message and shows it over the whole layout. By default, closing
     * the message shows the toolbar again. An unsupported file closes the activity instead.
     */
    public final void showRestoreError(RestoreError restoreError) {

        setStatusBarColor(ColorUtils.compositeColors(DesignConstants.primaryColor, DesignConstants.backgroundColor), DesignConstants.statusBarColor);

        // The words can be typed again once the error is closed.
        Runnable okTap = () -> showToolBar(true);
        String errorMessage;
        if (restoreError == RestoreError.NO_SPACE_LEFT) {
            errorMessage = getString(R.string.application_error_no_storage_space);
        } else if (restoreError == RestoreError.INVALID_KEY) {
            errorMessage = getString(R.string.backup_view_error_words);
        } else if (restoreError == RestoreError.DIFFERENT_ACCOUNT) {
            errorMessage = getString(R.string.restore_view_verify_same_account);
        } else if (restoreError == RestoreError.INVALID_FILE && !this.fileCompatible) {
            errorMessage = getString(R.string.restore_view_file_not_supported);
            okTap = this::finish;
        } else {
            errorMessage = getString(this.verifyMode ? R.string.restore_view_error_message_verify_backup : R.string.restore_view_error_message);
        }
        showErrorView(R.id.restore_activity_layout, getString(R.string.deleted_account_view_warning), errorMessage, false, okTap);
    }

    /**
     * Opens the splash screen in a fresh task, closes this screen, then restarts the application
     * object, in that order.
     */
    public final void restartApplication() {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The clear flags drop the current task, so back does not return to this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.setClass(this, SplashScreenActivity.class);
        startActivity(intent);
        finish();

        TwinmeApplicationImpl twinmeApplication = (TwinmeApplicationImpl) getApplication();
        twinmeApplication.restart();
    }

    /**
     * Redraws the screen for restoreState. A CANCEL or null state only refreshes the adapter, and
     * every state ends with that refresh.
     */
    public final void refreshRestoreState() {

        if (this.restoreState == RestoreState.STARTING) {

            // The toolbar, with its back button, is hidden while the restore runs, and the cancel
            // button is shown in its place.
            showToolBar(false);
            this.cancelView.setVisibility(View.VISIBLE);

        } else if (this.restoreState == RestoreState.WAIT_CONFIRM) {

            // An incompatible file at the confirmation step shows an error whose OK button
            // finishes the activity.
            if (!this.fileCompatible) {
                setStatusBarColor(ColorUtils.compositeColors(DesignConstants.primaryColor, DesignConstants.backgroundColor), DesignConstants.statusBarColor);
                showErrorView(R.id.restore_activity_layout, getString(R.string.deleted_account_view_warning), getString(R.string.restore_view_application_error), false, this::finish);

            } else if (!this.verifyMode) {
                // In verify mode no confirmation panel appears; only the adapter refresh below
                // runs.
                ViewGroup rootView = findViewById(R.id.restore_activity_layout);

                ConfirmView confirmView = new ConfirmView(this);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                confirmView.setLayoutParams(layoutParams);
                confirmView.setTitle(getString(R.string.deleted_account_view_warning));
                confirmView.setConfirmTitle(getString(R.string.application_confirm));

                // Local copies are captured so the panel text is built from the values current at
                // this moment.
                RestoreReport restoreReport = this.restoreReport;
                boolean moreRecentBackup = this.moreRecentBackup;

                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(confirmView.getContext());
                ItemListAdapter itemListAdapter = new ItemListAdapter(confirmView);
                RecyclerView contentView = confirmView.findViewById(R.id.backup_content_confirm_view_content_view);
                contentView.setLayoutManager(linearLayoutManager);
                contentView.setBackgroundColor(Color.TRANSPARENT);
                contentView.setAdapter(itemListAdapter);

                // Message shown above the list of differences.
                if (!restoreReport.isUpToDate()) {
                    String message = confirmView.getContext().getString(R.string.backup_view_verify_not_up_to_date) + "\n\n"
                            + confirmView.getContext().getString(R.string.backup_view_content_diff_message);
                    // The "more recent backup" text is prefixed only when moreRecentBackup is
                    // false. For example, a report that is not up to date with the flag false
                    // shows that text, one newline, then the two not-up-to-date messages.
                    if (moreRecentBackup) {
                        confirmView.messageView.setText(message);
                    } else {
                        confirmView.messageView.setText(confirmView.getContext().getString(R.string.restore_view_more_recent_backup) + "\n" + message);
                    }
                } else {
                    if (moreRecentBackup) {
                        confirmView.messageView.setText(confirmView.getContext().getString(R.string.restore_view_confirm));
                    } else {
                        confirmView.messageView.setText(confirmView.getContext().getString(R.string.restore_view_more_recent_backup) + "\n\n"
                                + confirmView.getContext().getString(R.string.restore_view_confirm));
                    }
                }

                // The adapter's own list is filled directly and cleared first, so it holds only
                // the items added below.
                View parentView = (ConfirmView) itemListAdapter.parent;
                ArrayList items = (ArrayList) itemListAdapter.items;
                items.clear();
                boolean upToDate = restoreReport.isUpToDate();
                ContentDiff groupsDiff = restoreReport.groupsDiff;
                ContentDiff contactsDiff = restoreReport.contactsDiff;
                // Each non-empty section starts with a type-4 title item, followed by type-5 rows
                // carrying an icon and a count, plus a type-6 note after deletions. For example,
                // contacts with 3 added, 0 updated and 1 deleted give a title, an added row with
                // 3, a deleted row with 1, and the deletion note: four items.
                if (!upToDate) {
                    if (!restoreReport.profileDiff.isEmpty()) {
                        // The profile section has no counts, only a reset row and its explanation.
                        items.add(new ConfirmItem(4, parentView.getContext().getString(R.string.application_profile), -1, -1, -1));
                        items.add(new ConfirmItem(5, parentView.getContext().getString(R.string.restore_view_content_profile_reset), R.drawable.generate_code, -1, DesignConstants.itemIconColor));
                        items.add(new ConfirmItem(6, parentView.getContext().getString(R.string.restore_view_content_profile_reset_message), -1, -1, -1));
                    }
                    if (!contactsDiff.isEmpty()) {
                        items.add(new ConfirmItem(4, parentView.getContext().getString(R.string.contacts_view_title), -1, -1, -1));
                        if (contactsDiff.addedCount != 0) {
                            items.add(new ConfirmItem(5, parentView.getContext().getString(R.string.backup_view_content_diff_added), R.drawable.contacts_icon, contactsDiff.addedCount, DesignConstants.itemIconColor));
                        }
                        if (contactsDiff.updatedCount != 0) {
                            items.add(new ConfirmItem(5, parentView.getContext().getString(R.string.backup_view_content_diff_updated), R.drawable.action_edit, contactsDiff.updatedCount, DesignConstants.itemIconColor));
                        }
                        if (contactsDiff.deletedCount != 0) {
                            // Deleted rows pass -1 where the other rows pass itemIconColor.
                            items.add(new ConfirmItem(5, parentView.getContext().getString(R.string.backup_view_content_diff_deleted), R.drawable.delete_item, contactsDiff.deletedCount, -1));
                            items.add(new ConfirmItem(6, parentView.getContext().getString(R.string.restore_view_content_contact_deleted_message), -1, -1, -1));
                        }
                    }
                    if (!groupsDiff.isEmpty()) {
                        items.add(new ConfirmItem(4, parentView.getContext().getString(R.string.share_view_group_list), -1, -1, -1));
                        if (groupsDiff.addedCount != 0) {
                            items.add(new ConfirmItem(5, parentView.getContext().getString(R.string.backup_view_content_diff_added), R.drawable.groups_icon, groupsDiff.addedCount, DesignConstants.itemIconColor));
                        }
                        if (groupsDiff.updatedCount != 0) {
                            items.add(new ConfirmItem(5, parentView.getContext().getString(R.string.backup_view_content_diff_updated), R.drawable.action_edit, groupsDiff.updatedCount, DesignConstants.itemIconColor));
                        }
                        if (groupsDiff.deletedCount != 0) {
                            items.add(new ConfirmItem(5, parentView.getContext().getString(R.string.backup_view_content_diff_deleted), R.drawable.delete_item, groupsDiff.deletedCount, -1));
                            items.add(new ConfirmItem(6, parentView.getContext().getString(R.string.restore_view_content_contact_deleted_message), -1, -1, -1));
                        }
                    }
                } else {
                    // When the backup is up to date there are no section titles, only the total
                    // contact and group counts.
                    items.add(new ConfirmItem(5, parentView.getContext().getString(R.string.contacts_view_title), R.drawable.contacts_icon, contactsDiff.count, DesignConstants.itemIconColor));
                    items.add(new ConfirmItem(5, parentView.getContext().getString(R.string.share_view_group_list), R.drawable.groups_icon, groupsDiff.count, DesignConstants.itemIconColor));
                }
                itemListAdapter.notifyItemRangeChanged(0, items.size());

                // Confirm sends CONFIRM_RESTORE and cancel sends CANCEL_RESTORE; both dismiss the
                // panel. The panel leaves the layout only after its close animation ends.
                confirmView.setObserver(new BaseItemView.CallEventObserver() {
                    @Override
                    public void onConfirmClick() {

                        Intent backupIntent = new Intent("org.evroren.device.android.twinme.CONFIRM_RESTORE");
                        backupIntent.setClass(RestoreActivity.this, BackupService.class);
                        startService(backupIntent);
                        confirmView.dismiss();
                    }

                    @Override
                    public void onCancelClick() {

                        cancelRestore();
                        confirmView.dismiss();
                    }

                    @Override
                    public void onCloseViewAnimationEnd(boolean fromConfirmAction) {

                        rootView.removeView(confirmView);
                        restoreBarColors();
                    }
                });
                rootView.addView(confirmView);
                confirmView.show();

                // The status bar is tinted after the panel is shown. restoreBarColors resets it
                // once the panel is removed.
                setStatusBarColor(ColorUtils.compositeColors(DesignConstants.primaryColor, DesignConstants.backgroundColor), DesignConstants.statusBarColor);
            }

        } else if (this.restoreState == RestoreState.TERMINATED) {
            // A finished verify run sets verifyDone and brings back the toolbar that STARTING hid.
            if (this.verifyMode) {

                this.verifyDone = true;
                showToolBar(true);
            }

            // INVISIBLE rather than GONE, so the button keeps its space in the layout.
            this.cancelView.setVisibility(View.INVISIBLE);
        }
        this.restoreAdapter.refresh();
    }

    /**
     * Called by the receiver for each service broadcast. It stores the state and compatibility
     * first, then the extras for that state, and finally redraws with refreshRestoreState.
     */
    public static void handleRestoreIntent(RestoreActivity restoreActivity, Intent intent) {

        // A missing extra makes the state null, and refreshRestoreState then only refreshes the
        // adapter.
        restoreActivity.restoreState = (RestoreState) intent.getSerializableExtra("restoreState");
        restoreActivity.fileCompatible = intent.getBooleanExtra("fileCompatible", restoreActivity.fileCompatible);

        if (restoreActivity.restoreState == RestoreState.WAIT_CONFIRM) {

            // At WAIT_CONFIRM the report is expected in the broadcast, and its moreRecentBackup
            // flag is copied for the confirmation text.
            restoreActivity.restoreReport = (RestoreReport) intent.getSerializableExtra("restoreReport");
            restoreActivity.moreRecentBackup = restoreActivity.restoreReport.moreRecentBackup;

        } else if (restoreActivity.restoreState == RestoreState.TERMINATED) {
            restoreActivity.terminateReason = (TerminateReason) intent.getSerializableExtra("terminateReason");
            if (restoreActivity.terminateReason == TerminateReason.ERROR) {
                // error state receive due error which is not cancellation
                restoreActivity.showRestoreError((RestoreError) intent.getSerializableExtra("restoreError"));
            } else if (restoreActivity.terminateReason == TerminateReason.CANCEL && !restoreActivity.verifyMode) {
                restoreActivity.restoreState = RestoreState.CANCEL;
            } else {
                // Reached on SUCCESS, and on a cancel during verify mode, so both are treated as a
                // finished run.
                restoreActivity.restoreState = RestoreState.TERMINATED;
            }
        }
        restoreActivity.refreshRestoreState();
    }
}
