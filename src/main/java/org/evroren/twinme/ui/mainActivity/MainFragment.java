/*
 * Base for the main screen's fragments: it holds the hosting MainActivity, captured in onAttach,
 * and sends navigation through it (opening a contact, starting activities). When there is no host,
 * each of these calls does nothing. The empty hooks are for subclasses to override. onViewCreated
 * calls registerObserver only after the view exists, so observers are set up once there is a view
 * hierarchy to update.
 */
package org.evroren.twinme.ui.mainActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.util2.ActivityHost.ActionItem;

import app.model.Contact;

abstract class MainFragment extends Fragment {

    @Nullable
    MainActivity activity;

    public void updateMenuActions(ActionItem[] actions) {
    }

    public void setMenuItemEnabled(@Nullable MenuItem menuItem, boolean enabled) {

        //
        // Dim the action view, if any, and enable or disable the item.
        //

        if (menuItem != null) {
            View actionView = menuItem.getActionView();
            if (actionView != null) {
                // A disabled item's action view is drawn at half opacity (0.5) and an enabled one
                // at full opacity (1).
                actionView.setAlpha(enabled ? 1.f : 0.5f);
            }
            menuItem.setEnabled(enabled);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {

        super.onAttach(context);

        if (context instanceof MainActivity) {
            this.activity = (MainActivity) context;
        }
    }

    /**
     * Once its view is made, the fragment registers for the events it shows.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        registerObserver();
    }

    public void registerObserver() {
    }

    public void refreshContent() {
    }

    public void showProgress() {
    }

    public void hideProgress() {
    }

    public void showDescriptor(Contact contact) {

        if (this.activity != null) {
            this.activity.openTarget(contact);
        }
    }

    @Override
    public void startActivity(Intent intent) {

        if (this.activity != null) {
            // Hands the intent to the host with a null options Bundle instead of using the
            // fragment's own startActivity path; without a host the intent is dropped.
            this.activity.startActivity(intent, null);
        }
    }

    public void openActivity(Intent intent, java.lang.Class<?> toClass) {

        if (this.activity != null) {
            this.activity.startActivityWithIntent(toClass, intent);
        }
    }
}
