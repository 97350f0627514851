/*
 * Runs the first step of account deletion: a warning text and a delete button. Tapping the button
 * opens DeleteAccountConfirmActivity for a result. RESULT_OK makes the DeleteAccountService delete
 * the account and resets the application, and any other outcome re-arms the button. The service
 * reports back through onDeleteAccount, which starts DeletedAccountActivity in a cleared task. The
 * service is created in onCreate after the views are set up and is disposed in onDestroy.
 */
package org.evroren.twinme.ui.accountActivity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.model.ContactInfo;

import contacts.DeleteAccountService;
import app.contacts.EventRegistry;

import app.resources.PrimaryResourceIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;

import app.style.DesignConstants;

import org.evroren.twinme.ui.TwinmeBaseActivity;

public class DeleteAccountActivity extends TwinmeBaseActivity implements DeleteAccountService.Observer {
    /**
     * onActivityResult compares against this value to recognise the reply from the confirmation
     * screen.
     */
    private static final int CONFIRM_DELETE_ACTIVITY_REQUEST_CODE = 3;

    //
    // Private Fields
    //

    private DeleteAccountService deleteService;

    /**
     * Kept as a field so that onActivityResult can re-arm it after the confirmation screen is
     * cancelled.
     */
    private DeleteAccountActivity.OnceClickListener deleteClickListener;

    //
    // Private methods
    //

    private void setupViews() {
        DesignConstants.setupColors(this, getTwinmeApplication());

        setContentView(PrimaryResourceIds.delete_account_activity);
        restoreBarColors();
        setupDefaultToolbar(ResourceIds.delete_account_activity_tool_bar);
        showToolBar(true);
        showBackButton(true);
        setBackgroundColor(DesignConstants.BACKGROUND_COLOR);

        setTitle(getString(ResourceIds2.delete_account_activity_title));

        applyWindowInsets(ResourceIds.delete_account_activity_layout, ResourceIds.delete_account_activity_tool_bar, ResourceIds.delete_account_activity_content_view, DesignConstants.TOOLBAR_COLOR, false);

        findViewById(ResourceIds.delete_account_activity_content_view).setBackgroundColor(DesignConstants.BACKGROUND_COLOR);

        TextView messageView = findViewById(ResourceIds.delete_account_activity_message_view);
        messageView.setTextColor(DesignConstants.FONT_COLOR_DEFAULT);
        DesignConstants.updateTextFont(messageView, DesignConstants.TEXT_FONT);
        // The message and the warning are joined with one blank line between them, inside the same
        // TextView.
        messageView.setText(getResources().getString(ResourceIds2.delete_account_activity_message) + "\n\n" + getResources().getString(ResourceIds2.delete_account_activity_warning));

        View deleteView = findViewById(ResourceIds.delete_account_activity_delete_view);
        deleteView.getLayoutParams().height = DesignConstants.BUTTON_HEIGHT;
        // A plain listener would open one confirmation screen per tap; this one ignores taps until
        // it is reset.
        this.deleteClickListener = new DeleteAccountActivity.OnceClickListener();
        deleteView.setOnClickListener(this.deleteClickListener);

        TextView deleteTextView = findViewById(ResourceIds.delete_account_activity_delete_title_view);
        deleteTextView.setTextColor(Color.RED);
        DesignConstants.updateTextFont(deleteTextView, DesignConstants.TEXT_FONT);

        progressBar = findViewById(ResourceIds.delete_account_activity_progress_bar);
    }

    private void openConfirmDelete() {
        Intent intent = new Intent();
        intent.setClass(this, DeleteAccountConfirmActivity.class);
        startActivityForResult(intent, CONFIRM_DELETE_ACTIVITY_REQUEST_CODE);
        // Passing 0, 0 removes the window transition, because the confirmation screen plays its
        // own slide-in animation.
        overridePendingTransition(0, 0);
    }

    //
    // Override Activity methods
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupViews();

        // Built after setupViews. It has to be non-null by the time onActivityResult or onDestroy
        // runs, since both use it without a check.
        this.deleteService = new DeleteAccountService(this, getTwinmeContext(), this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The service is released before the base class tears the activity down.
        this.deleteService.dispose();

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Deletion needs both the matching request code and RESULT_OK. A cancel, a back press or
        // any other request code goes to the else branch and only re-arms the button.
        if (requestCode == CONFIRM_DELETE_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            this.deleteService.deleteAccount();

            // The application is reset right after deletion is requested; it does not wait for the
            // onDeleteAccount callback.
            getTwinmeApplication().reset();

        } else {
            this.deleteClickListener.reset();
        }
    }

    //
    // Override DeleteAccountService.Observer methods
    //

    @Override
    public void onDeleteAccount() {
        Intent intent = new Intent(this, DeletedAccountActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent);
    }

    //
    // Override twinme service Observer methods
    //

    @Override
    public void onError() {
        EventRegistry.onError(this);
    }

    @Override
    public void showContactInfo(@NonNull ContactInfo contactInfo, @Nullable Bitmap contactAvatar) {
        EventRegistry.showContactInfo(this, contactInfo, contactAvatar);
    }

    //
    // Inner Classes
    //

    private class OnceClickListener implements View.OnClickListener {

        private boolean clicked = false;

        void reset() {
            clicked = false;
        }

        @Override
        public void onClick(View v) {
            if (clicked) {
                return;
            }
            clicked = true;

            openConfirmDelete();
        }
    }
}
