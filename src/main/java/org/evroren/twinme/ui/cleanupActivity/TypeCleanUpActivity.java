/*
 * Entry screen offering clean-up, local clean-up and reset for one contact, group or space named
 * by intent extras. The list's listener either starts CleanUpActivity with the same id and a local
 * flag, or, for reset, loads the avatar through ResetConversationService and shows a confirmation
 * dialog whose confirm clears the conversation. The service reports the loaded contact or group
 * back through the listener callbacks, which fill the fields that reset depends on, and onResume
 * tells it which contact or group to load. The screen closes when the group is not found, the
 * service is unavailable or the conversation changes.
 */
package org.evroren.twinme.ui.cleanupActivity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dialogs.ConfirmDialog;
import app.util2.BaseItemView;
import app.model.Contact;
import app.model.Group;
import app.model.Group2;
import org.evroren.evroren.ConversationService;
import org.evroren.device.android.twinme.R;
import org.evroren.twinme.ui.TwinmeBaseActivity;
import app.contacts.Navigator;
import app.contacts.ResetConversationService;
import app.style.DesignConstants;

import java.util.UUID;

public class TypeCleanUpActivity extends TwinmeBaseActivity implements ResetConversationService.ResetConversationListener {

    /**
     * Raw id strings from the intent, passed on unchanged to CleanUpActivity; only contactId and
     * groupId are parsed, in onResume.
     */
    private String contactId;
    private String groupId;
    private String spaceId;
    /**
     * Filled by onContactLoaded and onGroup; until one of them arrives, reset does nothing.
     */
    private Contact contact;
    private Group2 group;

    private boolean viewReady = false;
    private boolean windowFocusHandled = false;

    private ResetConversationService cleanUpService;

    private void initView() {

        DesignConstants.setupColors(this, getTwinmeApplication());

        setContentView(R.layout.type_clean_up_activity);

        restoreBarColors();

        setupDefaultToolbar(R.id.type_clean_up_activity_toolbar);
        showToolBar(true);
        showBackButton(true);
        setBackgroundColor(DesignConstants.BACKGROUND_COLOR);
        setTitle(getString(R.string.type_clean_up_activity_title));
        applyWindowInsets(R.id.type_clean_up_activity_layout, R.id.type_clean_up_activity_toolbar, R.id.type_clean_up_activity_list_view, DesignConstants.TOOLBAR_COLOR, false);

        // Clean-up and local clean-up differ only in the flag given to CleanUpActivity.
        FullscreenMediaAdapter.Listener listener = new FullscreenMediaAdapter.Listener() {

            @Override
            public void onCleanUpClick() {

                startCleanUpActivity(false);
            }

            @Override
            public void onResetClick() {

                loadAvatar();
            }

            @Override
            public void onLocalCleanUpClick() {

                startCleanUpActivity(true);
            }
        };

        FullscreenMediaAdapter adapter = new FullscreenMediaAdapter(this, listener);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        RecyclerView mRecyclerView = findViewById(R.id.type_clean_up_activity_list_view);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);

        viewReady = true;
    }

    /**
     * Only the first non-null id in the order contact, group, space is passed, so an intent
     * carrying both a contact and a group id gives CleanUpActivity only the contact; the local
     * flag is always set.
     */
    private void startCleanUpActivity(boolean localCleanUp) {

        Intent intent = new Intent(this, CleanUpActivity.class);
        if (contactId != null) {
            intent.putExtra("org.evroren.device.android.twinme.ContactId", contactId);
        } else if (groupId != null) {
            intent.putExtra("org.evroren.device.android.twinme.GroupId", groupId);
        } else if (spaceId != null) {
            intent.putExtra("org.evroren.device.android.twinme.SpaceId", spaceId);
        }
        intent.putExtra("org.evroren.device.android.twinme.LocalCleanUp", localCleanUp);
        startActivity(intent);
    }

    /**
     * getImage hands its bitmap to showConfirmation.
     */
    private void loadAvatar() {

        if (contact != null) {
            cleanUpService.getImage(contact, this::showConfirmation);
        } else if (group != null) {
            cleanUpService.getImage(group, this::showConfirmation);
        }
    }

    private void showConfirmation(Bitmap avatar) {

        // Contacts get the default message; groups get the owner or member text depending on
        // isOwner.
        Spanned text = Html.fromHtml(getString(R.string.type_clean_up_activity_message));
        if (group != null) {
            if (group.isOwner()) {
                text = Html.fromHtml(getString(R.string.type_clean_up_activity_group_owner_message));
            } else {
                text = Html.fromHtml(getString(R.string.type_clean_up_activity_group_message));
            }
        }

        ViewGroup viewGroup = findViewById(R.id.type_clean_up_activity_layout);

        ConfirmDialog confirmationView = new ConfirmDialog(this, null);
        // The avatar is flagged as the default one when it is null or equals the application's
        // default avatar.
        confirmationView.setAvatar(avatar, avatar == null || avatar.equals(getTwinmeApplication().getDefaultAvatar()));
        confirmationView.setMessage(text.toString());
        confirmationView.setObserver(new BaseItemView.CallEventObserver() {

            @Override
            public void onConfirmClick() {

                // Clears before dismissing; the dialog leaves the layout only when its close
                // animation ends.
                cleanUpService.clearConversation();
                confirmationView.dismiss();
            }

            @Override
            public void onCancelClick() {

                confirmationView.dismiss();
            }

            @Override
            public void onDismissClick() {

                confirmationView.dismiss();
            }

            @Override
            public void onCloseViewAnimationEnd(boolean animated) {

                viewGroup.removeView(confirmationView);
                restoreBarColors();
            }
        });
        viewGroup.addView(confirmationView);
        confirmationView.show();
        setStatusBarColor(ColorUtils.compositeColors(DesignConstants.OVERLAY_VIEW_COLOR, DesignConstants.TOOLBAR_COLOR), DesignConstants.POPUP_BACKGROUND_COLOR);
    }

    private void markWindowFocused() {

        windowFocusHandled = true;
    }

    //
    // Override ResetConversationService.ResetConversationListener methods
    //

    @Override
    public void onContactChanged(@NonNull Group contact, @Nullable Bitmap avatar) {

    }

    /**
     * Stores the loaded object as the contact that reset uses.
     */
    @Override
    public void onContactLoaded(@NonNull Group contact, @Nullable Bitmap avatar) {

        this.contact = contact;
    }

    @Override
    public void onGroupNotFound() {

        finish();
    }

    @Override
    public void onGroup(@NonNull Group2 group) {

        this.group = group;
    }

    /**
     * Any conversation change closes the screen, whatever the reason.
     */
    @Override
    public void onItemChanged(@NonNull ConversationService.Conversation change, @NonNull ConversationService.ClearMode reason) {

        finish();
    }

    @Override
    public void onUnavailable() {

        finish();
    }

    @Override
    public void onContactRemoved(@NonNull UUID objectId) {

        Navigator.handleObjectDeleted(this, objectId);
    }

    //
    // Lifecycle
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The view is built before the extras are read; its listeners only use the ids on user
        // input.
        initView();

        Intent intent = getIntent();
        contactId = intent.getStringExtra("org.evroren.device.android.twinme.ContactId");
        groupId = intent.getStringExtra("org.evroren.device.android.twinme.GroupId");
        spaceId = intent.getStringExtra("org.evroren.device.android.twinme.SpaceId");

        cleanUpService = new ResetConversationService(this, getTwinmeContext(), this);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        cleanUpService.dispose();
    }

    /**
     * Sends the id on every resume, contact first; UUID.fromString throws IllegalArgumentException
     * on a malformed id, and a space id is never sent.
     */
    @Override
    protected void onResume() {

        super.onResume();

        if (contactId != null) {
            cleanUpService.setContactId(UUID.fromString(contactId));
        } else if (groupId != null) {
            cleanUpService.setSubjectId(UUID.fromString(groupId));
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        if (hasFocus && viewReady && !windowFocusHandled) {
            markWindowFocused();
        }
    }

    /**
     * True when neither a contact id nor a group id came in, whether or not a space id did.
     */
    public boolean isSpaceCleanUp() {

        return contactId == null && groupId == null;
    }
}
