/*
 * Builds the toolbar menu for the conversations list. It inflates the menu and stores it on the
 * fragment, so later list changes can enable or disable the delete-all item. It also turns that
 * item's action view into a white icon button that opens the delete-all confirmation.
 */
package org.evroren.twinme.ui.mainActivity;

import android.graphics.Color;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuProvider;

import app.resources.DrawableIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.SecondaryResourceIds;

import app.style.DesignConstants;

class ActionMenuProvider implements MenuProvider {
    final ConversationsFragment fragment;

    ActionMenuProvider(ConversationsFragment fragment) {

        this.fragment = fragment;
    }

    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {

        menuInflater.inflate(SecondaryResourceIds.conversationsMenu, menu);

        // The fragment keeps this reference so its descriptor callbacks and updateEmptyState can
        // toggle the delete-all item after creation.
        fragment.menu = menu;

        final MenuItem searchMenuItem = fragment.menu.findItem(ResourceIds.deleteAllAction);
        final ImageView actionButton = (ImageView) searchMenuItem.getActionView();
        // When the item has no action view, only its enabled state is set below.
        if (actionButton != null) {
            actionButton.setImageDrawable(ResourcesCompat.getDrawable(fragment.getResources(), DrawableIds.actionIcon, null));

            actionButton.setColorFilter(Color.WHITE);
            final int padding = DesignConstants.actionPadding;
            actionButton.setPadding(padding, 0, padding, 0);
            actionButton.setOnClickListener(view -> fragment.showDeleteAllDialog());
            actionButton.setContentDescription(fragment.getString(ResourceIds2.deleteAllTitle));
        }

        // The menu may be created after descriptors are loaded, so the initial state follows the
        // current list.
        fragment.setMenuItemEnabled(searchMenuItem, !fragment.items.isEmpty());
    }

    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {

        // Returning false leaves selection unhandled here; the delete-all button works through its
        // own click listener.
        return false;
    }
}
