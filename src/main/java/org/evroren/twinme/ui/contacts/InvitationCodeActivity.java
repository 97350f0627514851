/*
 * Shows pending invitation codes in a list and lets the user add one or swipe one away, with an
 * InvitationController doing the loading and removal. onCreate builds the views and adapter first
 * and then the controller, which reports back through the Observer callbacks further down. The
 * invitations list is shared with the adapter, so each change to it is followed by
 * notifyDataSetChanged. A newly received invitation is held in pendingInvitation while a dialog
 * decides whether it goes back into the list or is removed.
 */
package org.evroren.twinme.ui.contacts;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dialogs.ConfirmDialog;
import invitation.PendingInvitation;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.evroren.evroren.BaseService;
import org.evroren.twinme.ui.AppState;
import org.evroren.twinme.ui.TwinmeBaseActivity;

import app.model.Contact;
import core.ServiceImpl;

import app.model.Group;
import models.Invitation;
import app.model.Profile;

import app.contacts.InvitationController;

import app.executor.ErrorCode;

import app.util2.BaseItemView;
import app.util2.SwipeHelper;

import org.evroren.device.android.twinme.R;
import app.style.DesignConstants;

public class InvitationCodeActivity extends TwinmeBaseActivity implements InvitationController.Observer {

    @Nullable
    private org.evroren.twinme.ui.contacts.InvitationAdapter adapter;
    /**
     * The invitation just received, kept outside the list until a button in its dialog clears it.
     */
    @Nullable
    private PendingInvitation pendingInvitation;
    private Profile relation;

    @NonNull
    private final ArrayList<PendingInvitation> invitations = new ArrayList<>();
    private View overlayView3;
    private InvitationController invitationService;

    /**
     * Stops the mini-code dialog from opening again on later onResume calls of the same activity
     * instance.
     */
    private boolean miniCodeShown = false;

    /**
     * Asks what to do with a freshly received invitation. The callbacks act on the
     * pendingInvitation field, not on the parameter: dismiss puts it back at the top of the list,
     * while confirm and cancel both ask the controller to remove it. Each path then clears the
     * field, so a second callback does nothing.
     */
    private void showInvitationDeleteDialog(@NonNull final PendingInvitation pendingInvitation) {

        final ViewGroup rootView = findViewById(R.id.invitation_code_activity_layout);

        final ConfirmDialog confirmationDialog = new ConfirmDialog(this, null);
        confirmationDialog.setTitle(pendingInvitation.getName());
        confirmationDialog.setMessage(getString(R.string.accept_auto_connect_invitation_code_activity_dialog_message) + "\n\n"
                + getString(R.string.accept_auto_connect_invitation_profile_capabilities_question));
        confirmationDialog.setObserver(new BaseItemView.CallEventObserver() {
            @Override
            public void onDismissClick() {
                confirmationDialog.dismiss();

                if (InvitationCodeActivity.this.pendingInvitation != null) {
                    InvitationCodeActivity.this.invitations.add(0, InvitationCodeActivity.this.pendingInvitation);

                    adapter.notifyDataSetChanged();
                    InvitationCodeActivity.this.pendingInvitation = null;
                }
            }

            @Override
            public void onConfirmClick() {
                confirmationDialog.dismiss();

                if (InvitationCodeActivity.this.pendingInvitation != null) {
                    InvitationCodeActivity.this.invitationService.removeInvitation(InvitationCodeActivity.this.pendingInvitation.getId());
                    InvitationCodeActivity.this.pendingInvitation = null;
                }
            }

            @Override
            public void onCancelClick() {
                confirmationDialog.dismiss();

                if (InvitationCodeActivity.this.pendingInvitation != null) {
                    InvitationCodeActivity.this.invitationService.removeInvitation(InvitationCodeActivity.this.pendingInvitation.getId());
                    InvitationCodeActivity.this.pendingInvitation = null;
                }
            }

            @Override
            public void onCloseViewAnimationEnd(boolean finish) {
                // Runs after the close animation, so the dialog leaves the view tree and the bars
                // get their normal colors back only once it is out of sight.
                rootView.removeView(confirmationDialog);
                restoreBarColors();
            }
        });
        rootView.addView(confirmationDialog);
        confirmationDialog.show();
        // Tints the bars with the overlay color blended over the window background, to match the
        // dimmed screen behind the dialog.
        setBarColors(ColorUtils.compositeColors(DesignConstants.OVERLAY_COLOR, DesignConstants.WINDOW_BACKGROUND_COLOR), DesignConstants.NAVIGATION_BAR_COLOR);
    }

    @Nullable
    private PendingInvitation createInvitation(@Nullable Invitation invitation) {

        // An invitation without a code cannot be shown as pending, so callers skip a null result.
        if (invitation == null || invitation.getInvitationCode() == null) {
            return null;
        }

        // Divides the creation time by 1000 and adds validity times 3600; for example, a creation
        // time of 5,000,000 and a validity of 24 give 5,000 + 86,400 = 91,400.
        long expirationDate = (invitation.getCreationTime() / 1000L) + invitation.getInvitationCode().getValidity() * 3600L;

        return new PendingInvitation(invitation, invitation.getInvitationCode().getCode(), expirationDate);
    }


    private void initView() {

        setContentView(R.layout.activity_invitation_code);

        restoreBarColors();

        setTitle(getString(R.string.invitation_code_activity_title));
        setupDefaultToolbar(R.id.invitation_code_activity_toolbar);
        showBackButton(true);
        showToolBar(true);

        changeToolbarColor(DesignConstants.CONTENT_BACKGROUND_COLOR);

        applyWindowInsets(R.id.invitation_code_activity_layout, R.id.invitation_code_activity_toolbar, R.id.invitation_code_activity_invitations_list, DesignConstants.WINDOW_BACKGROUND_COLOR, false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        RecyclerView recyclerView = findViewById(R.id.invitation_code_activity_invitations_list);
        recyclerView.setLayoutManager(layoutManager);

        // Keeps up to 32 off-screen rows bound, and with no item animator a full
        // notifyDataSetChanged refresh does not animate.
        recyclerView.setItemViewCacheSize(32);
        recyclerView.setItemAnimator(null);

        recyclerView.setBackgroundColor(DesignConstants.CONTENT_BACKGROUND_COLOR);

        SwipeHelper.SwipeListener swipeListener = new SwipeHelper.SwipeListener() {

            @Override
            public void onSwiped(int position) {

                // Invitation page has two fixed views at the top (2 invitations list entry)
                position -= 2;
                // The add row, the message row and stale positions fall outside the list, so they
                // are reported through the service assertion instead of being indexed.
                if (position < 0 || position >= invitations.size()) {
                    ((ServiceImpl) getTwinmeContext()).assertion(ErrorCode.INVALID_POSITION,
                            position + " / " + invitations.size());
                    return;
                }

                // This only asks the controller to remove the invitation; the row goes away when
                // onInvitationRemoved updates the list.
                deleteInvitation(invitations.get(position));
            }

            @Override
            public void onSwipeStarted(int position) {
            }

            @Override
            public void onSwipeCanceled(int position) {
            }
        };

        // Uses DELETE mode with the listener above, and ItemTouchHelper then drives the swipe
        // gestures on the list.
        SwipeHelper swipeHelper = new SwipeHelper(recyclerView, null, SwipeHelper.SwipeMode.DELETE, swipeListener);

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeHelper);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        org.evroren.twinme.ui.contacts.InvitationAdapter.InvitationListener invitationListener = new org.evroren.twinme.ui.contacts.InvitationAdapter.InvitationListener() {
            @Override
            public void onItemClicked(int position) {

                if (position >= 0) {
                    // The adapter has already subtracted the two fixed rows, so this is a direct
                    // list index.
                    onInvitationClick(invitations.get(position));
                }
            }

            @Override
            public void onAddClicked() {
                // The overlay shown here stays until one of the callbacks below hides it.
                showLoading();
            }
        };

        adapter = new org.evroren.twinme.ui.contacts.InvitationAdapter(this, invitations, invitationListener);
        recyclerView.setAdapter(adapter);

        overlayView3 = findViewById(R.id.invitation_code_activity_overlay_3);
        overlayView3.setBackgroundColor(DesignConstants.OVERLAY_COLOR);

        progressBar = findViewById(R.id.invitation_code_activity_overlay_3_progress_bar);
    }

    /**
     * Covers the screen with the overlay and progress bar, darkens the bars, then asks the
     * controller to load invitations with false. hideLoading, onInvitationReceived, onLoadError
     * and onOperationError each undo the overlay.
     */
    private void showLoading() {
        overlayView3.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        setBarColors(ColorUtils.compositeColors(DesignConstants.OVERLAY_COLOR, DesignConstants.WINDOW_BACKGROUND_COLOR), DesignConstants.NAVIGATION_BAR_COLOR);

        invitationService.loadInvitations(false);
    }


    private void onInvitationClick(@NonNull PendingInvitation invitation) {

    }

    /**
     * Removal is by id, and the list itself changes only in onInvitationRemoved.
     */
    private void deleteInvitation(@NonNull PendingInvitation invitation) {

        invitationService.removeInvitation(invitation.getId());
    }

    /**
     * With help true the dialog has a single OK button; otherwise it offers cancel and a confirm
     * labelled for removal. In both modes confirm turns off the MINI_CODE section, so the dialog
     * no longer opens on its own in onResume.
     */
    private void showMiniCodeDialog(boolean help) {

        ViewGroup rootView = findViewById(R.id.invitation_code_activity_layout);

        ConfirmDialog imageDialog = new ConfirmDialog(this, null);

        final Drawable clipboard = ResourcesCompat.getDrawable(getResources(), R.drawable.code, null);

        imageDialog.setImage(clipboard);
        imageDialog.setMessage(getString(R.string.accept_auto_connect_invitation_code_activity_dialog_message) + "\n\n"
                + getString(R.string.accept_auto_connect_invitation_profile_capabilities_question));
        if (help) {
            imageDialog.hideCancelAction();
            imageDialog.setConfirmTitle(getString(R.string.application_ok));
        } else {
            imageDialog.setCancelTitle(getString(R.string.application_cancel));
            imageDialog.setConfirmTitle(getString(R.string.subject_filter_activity_dialog_message_remove));
        }
        imageDialog.setObserver(new BaseItemView.CallEventObserver() {
            @Override
            public void onDismissClick() {
                imageDialog.dismiss();
            }

            @Override
            public void onConfirmClick() {
                imageDialog.dismiss();
                getAppState().setSectionEnabled(AppState.Section.MINI_CODE, false);
            }

            @Override
            public void onCancelClick() {
                imageDialog.dismiss();
            }

            @Override
            public void onCloseViewAnimationEnd(boolean finish) {
                rootView.removeView(imageDialog);
                restoreBarColors();
            }
        });
        rootView.addView(imageDialog);
        imageDialog.show();
        setBarColors(ColorUtils.compositeColors(DesignConstants.OVERLAY_COLOR, DesignConstants.WINDOW_BACKGROUND_COLOR), DesignConstants.NAVIGATION_BAR_COLOR);
    }

    //
    // Implement InvitationService.Listener methods
    //

    @Override
    public void onInvitationReceived(@NonNull Invitation invitation) {

        // The request has finished, so the overlay from showLoading is removed before any dialog
        // appears.
        overlayView3.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        restoreBarColors();

        // Stored in the field because the dialog callbacks read it from there; a null result shows
        // no dialog.
        pendingInvitation = createInvitation(invitation);
        if (pendingInvitation != null) {
            showInvitationDeleteDialog(pendingInvitation);
        }
    }

    @Override
    public void onInvitationsLoaded(@Nullable List<Invitation> invitations) {

        // A null result leaves the list and the adapter untouched.
        if (invitations == null) {
            return;
        }

        for (Invitation invitation : invitations) {
            PendingInvitation pendingInvitation = createInvitation(invitation);
            if (pendingInvitation != null) {
                // Each entry goes to index 0, so loaded A, B, C end up as C, B, A ahead of the
                // existing items; entries without a code are dropped.
                this.invitations.add(0, pendingInvitation);
            }
        }

        adapter.notifyDataSetChanged();
    }

    public void onEmpty() {

    }

    /**
     * An invitation was removed.
     */
    @Override
    public void onInvitationRemoved(@NonNull UUID invitationId) {

        for (PendingInvitation invitation : invitations) {
            if (invitation.getId().equals(invitationId)) {
                invitations.remove(invitation);
                // Leaving the loop right after remove avoids the ConcurrentModificationException
                // the for-each iterator would throw on its next step; only the first entry with
                // this id is removed.
                break;
            }
        }

        // Refreshes even when no entry matched.
        adapter.notifyDataSetChanged();
    }

    //
    // Override Activity methods
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The views and adapter exist before the controller is created, so its callbacks can use
        // overlayView3 and adapter.
        initView();
        invitationService = new InvitationController(this, getTwinmeContext(), this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.code_item, menu);

        final MenuItem item = menu.findItem(R.id.code_item_menu);
        final ImageView imageView = (ImageView) item.getActionView();
        if (imageView != null) {

            Drawable drawableHelp = ResourcesCompat.getDrawable(getResources(), R.drawable.help, null);

            imageView.setImageDrawable(drawableHelp);
            imageView.setColorFilter(Color.WHITE);
            imageView.setPadding(DesignConstants.MENU_ICON_PADDING, 0, DesignConstants.MENU_ICON_PADDING, 0);
            // The help icon opens the mini-code dialog in help mode.
            imageView.setOnClickListener(v -> showMiniCodeDialog(true));
        }

        return true;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        if (invitationService != null) {
            invitationService.dispose();
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // Opens the mini-code dialog at most once per activity instance, and only while the
        // section is enabled.
        if (!miniCodeShown && getAppState().isSectionEnabled(AppState.Section.MINI_CODE)) {
            miniCodeShown = true;
            showMiniCodeDialog(false);
        }

        // Refreshes only when nothing is listed yet, so coming back to a filled screen does not
        // reload it.
        if (invitations.isEmpty()) {
            invitationService.refreshInvitations();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    //
    // Implement InvitationService.Listener methods
    //

    public void onAvatarReceived(@NonNull Contact contact, @NonNull Bitmap avatar, @NonNull String path) {

    }

    @Override
    public void onLoadError() {

        overlayView3.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        restoreBarColors();
        showError(getString(R.string.group_service_error_unknown), null);
    }

    public void onClose() {

        finish();
    }

    public void onRelationUpdated(@NonNull Group group) {

    }

    public void onSubjectChanged(Profile profile) {

        relation = profile;
    }

    /**
     * Undoes the overlay, progress bar and bar tint that showLoading applied.
     */
    public void hideLoading() {

        overlayView3.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        restoreBarColors();
    }

    @Override
    public void onOperationError(@NonNull BaseService.CopyResult errorCode, @Nullable String message, @Nullable Runnable runnable) {

        overlayView3.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        restoreBarColors();

        // Shows the error code's text and passes the optional runnable on to showError.
        showError(errorCode.toString(), runnable);
    }
}
