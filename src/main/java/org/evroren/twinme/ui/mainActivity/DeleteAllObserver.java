/*
 * Handles the delete-all confirmation dialog. Confirm starts the fragment's bulk delete and
 * dismisses the dialog, while cancel and dismiss only dismiss it. After the close animation ends,
 * the dialog is removed from the drawer layout and the activity is told that deletion finished.
 */
package org.evroren.twinme.ui.mainActivity;

import androidx.drawerlayout.widget.DrawerLayout;

import app.util2.BaseItemView;

import dialogs.ConfirmDialog;

class DeleteAllObserver implements BaseItemView.CallEventObserver {
    final ConversationsFragment fragment;
    final ConfirmDialog dialog;
    final DrawerLayout layout;

    DeleteAllObserver(ConversationsFragment fragment, ConfirmDialog dialog, DrawerLayout layout) {

        this.fragment = fragment;
        this.dialog = dialog;
        this.layout = layout;
    }

    @Override
    public void onConfirmClick() {

        fragment.deleteAll();
        dialog.dismiss();
    }

    @Override
    public void onCancelClick() {

        dialog.dismiss();
    }

    @Override
    public void onDismissClick() {

        dialog.dismiss();
    }

    @Override
    public void onCloseViewAnimationEnd(boolean report) {

        layout.removeView(dialog);

        if (fragment.activity != null) {
            fragment.activity.onDeleteFinished();
        }
    }
}
