/*
 * Android screen that shows and edits a group room's conversation settings: chat mode, call mode,
 * notification mode and invite mode. onCreate seeds default values, builds the list, and, when the
 * intent carries an id, creates a RoomSettingsController whose callbacks deliver the room and its
 * stored settings. Edits from the adapter listener or updateOption change four working fields,
 * refresh the list and compare them with the stored ConversationConfig to toggle the save action.
 * Saving copies the working fields into that config and hands it, with the room, to the
 * controller.
 */
package org.evroren.twinme.ui.rooms;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.UUID;

import app.contacts.RoomSettingsController;
import app.model.ConversationConfig;
import app.model.Group;
import app.style.DesignConstants;
import org.evroren.device.android.twinme.R;
import org.evroren.twinme.ui.TwinmeBaseActivity;

public class SettingsRoomActivity extends TwinmeBaseActivity implements RoomSettingsController.RoomSettingsListener {

    /**
     * Stays null when the intent carries no id string.
     */
    @Nullable
    private RoomSettingsController controller;
    private RoomSettingsAdapter adapter;
    private Group group;
    private Menu menu;
    /**
     * Stored settings that the working fields are compared against; null until createSettings or
     * onRoomSettings runs.
     */
    private ConversationConfig roomSettings;
    /**
     * Set at the end of initViews; updateSaveMenu and the focus handling do nothing before it.
     */
    private boolean loaded = false;
    private ConversationConfig.ChatMode chatChannel;
    private ConversationConfig.CallMode callMode;
    private ConversationConfig.NotifyMode soundMode;
    private ConversationConfig.InviteMode inviteMode;
    /**
     * Mirrors whether the save action is currently enabled, so updateSaveMenu only touches the
     * menu on a transition, and save returns early while it is false.
     */
    private boolean changed = false;
    private boolean focused = false;

    //
    // Override Activity methods
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults used until onRoomSettings replaces them; createSettings also builds a config
        // from them.
        chatChannel = ConversationConfig.ChatMode.CHAT_CHANNEL;
        callMode = ConversationConfig.CallMode.CALL_VIDEO;
        soundMode = ConversationConfig.NotifyMode.NOISY;
        inviteMode = ConversationConfig.InviteMode.INVITE_ADMIN;

        // The adapter must exist before the controller is created, because every listener callback
        // below calls adapter.refresh.
        initViews();

        final String groupId = getIntent().getStringExtra("org.evroren.device.android.twinme.ContactId");

        UUID groupUUID = null;
        if (groupId != null) {
            // UUID.fromString throws IllegalArgumentException on a malformed string.
            groupUUID = UUID.fromString(groupId);
        }

        // Without an id no controller is made, so no room or stored settings ever arrive.
        if (groupUUID != null) {
            controller = new RoomSettingsController(this, getTwinmeContext(), this, groupUUID);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        this.menu = menu;

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.activity_save, menu);

        MenuItem menuItem = menu.findItem(R.id.activity_save_menu_action_save);
        final String title = menuItem.getTitle().toString();

        TextView saveView = (TextView) menuItem.getActionView();
        if (saveView != null) {
            DesignConstants.updateTextFont(saveView, DesignConstants.BUTTON_FONT);
            saveView.setText(title.toLowerCase());
            saveView.setTextColor(Color.WHITE);
            // Half alpha is the disabled look that updateSaveMenu switches between.
            saveView.setAlpha(0.5f);
            saveView.setPadding(0, 0, DesignConstants.TOOLBAR_TEXT_PADDING, 0);
            // A click always reaches save, which ignores it unless changed is true.
            saveView.setOnClickListener(view -> save());
        }

        return true;
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // Focus is recorded once, and only after the views have been built.
        if (hasFocus && loaded && !focused) {
            markFocused();
        }
    }

    //
    // Override RoomSettingsController.RoomSettingsListener methods
    //

    @UiThread
    @Override
    public void createSettings() {

        // Built from the current working values, so updateSaveMenu sees no difference and save
        // stays disabled until an edit.
        roomSettings = new ConversationConfig(null, chatChannel, callMode, soundMode, inviteMode, null);
        adapter.refresh();
    }

    @UiThread
    @Override
    public void onClose() {

        finish();
    }

    @UiThread
    @Override
    public void onRoomSettings(@NonNull ConversationConfig roomSettings) {

        // Replaces the working values with the stored ones, so any unsaved edits are dropped.
        this.roomSettings = roomSettings;
        inviteMode = roomSettings.getInviteMode();
        callMode = this.roomSettings.getCallMode();
        chatChannel = this.roomSettings.getChatMode();
        soundMode = this.roomSettings.getNotifyMode();

        adapter.refresh();

    }

    @Override
    public void onContactDeleted(@NonNull UUID groupId) {

        // Ignored until onRoomUpdated has set the room, and for any other id.
        if (group != null && group.getId().equals(groupId)) {
            finish();
        }
    }

    protected void initViews() {

        DesignConstants.setupColors(this, getTwinmeApplication());

        setContentView(R.layout.activity_settings_room);

        setStatusBarColor();

        setupDefaultToolbar(R.id.activity_settings_room_toolbar);

        showToolBar(true);
        showBackButton(true);
        setBackgroundColor(DesignConstants.BACKGROUND_COLOR);

        setTitle(getString(R.string.contact_settings_activity_title));
        final int navigationBarColor = DesignConstants.NAVIGATION_BAR_COLOR;
        final int backgroundColor = DesignConstants.BACKGROUND_COLOR;
        applyWindowInsets(R.id.activity_settings_room_root_view, R.id.activity_settings_room_toolbar, R.id.activity_settings_room_recycler_view, navigationBarColor, false);

        // Both callbacks store the new value, redraw the rows and re-evaluate whether saving is
        // possible.
        RoomSettingsAdapter.SettingsChangeListener listener = new RoomSettingsAdapter.SettingsChangeListener() {
            @Override
            public void onSoundModeChanged(ConversationConfig.NotifyMode soundMode) {

                SettingsRoomActivity.this.soundMode = soundMode;

                adapter.refresh();

                updateSaveMenu();
            }

            @Override
            public void onChatChannelChanged(@NonNull ConversationConfig.ChatMode chatChannel) {

                SettingsRoomActivity.this.chatChannel = chatChannel;

                adapter.refresh();

                updateSaveMenu();
            }
        };

        adapter = new RoomSettingsAdapter(this, listener);

        RecyclerView recyclerView = findViewById(R.id.activity_settings_room_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // With no item animator, each refresh redraws rows without change animations.
        recyclerView.setItemAnimator(null);
        recyclerView.setBackgroundColor(backgroundColor);

        progressBar = findViewById(R.id.activity_settings_room_progress_bar);

        loaded = true;
    }

    /**
     * Returns the working value, not the stored one; the same holds for the three getters below.
     */
    public ConversationConfig.CallMode getCallMode() {

        return callMode;
    }

    public ConversationConfig.ChatMode getChatChannel() {

        return chatChannel;
    }

    public ConversationConfig.InviteMode getInviteMode() {

        return inviteMode;
    }

    public ConversationConfig.NotifyMode getSoundMode() {

        return soundMode;
    }

    private void markFocused() {

        focused = true;
    }

    // Enables the save action only while a setting differs from the stored room settings.
    @UiThread
    private void updateSaveMenu() {

        // Nothing to compare against until stored settings exist.
        if (!loaded || roomSettings == null) {

            return;
        }

        // Any single difference enables saving. Example: stored call mode CALL_VIDEO, the user
        // unchecks row 3, callMode becomes CALL_AUDIO, so changed turns true and the action gets
        // full alpha.
        if (((roomSettings.getNotifyMode() != soundMode) || (roomSettings.getCallMode() != callMode)
                || (roomSettings.getInviteMode() != inviteMode) || roomSettings.getChatMode() != chatChannel)) {

            if (!changed) {
                changed = true;

                if (menu != null) {
                    MenuItem saveMenuItem = menu.findItem(R.id.activity_save_menu_action_save);
                    saveMenuItem.getActionView().setAlpha(1.0f);
                    saveMenuItem.setEnabled(true);
                }
            }
        } else if (changed) {
            // Setting every value back to the stored one disables saving again.
            changed = false;

            if (menu != null) {
                MenuItem saveMenuItem = menu.findItem(R.id.activity_save_menu_action_save);
                saveMenuItem.getActionView().setAlpha(0.5f);
                saveMenuItem.setEnabled(false);
            }
        }
    }

    /**
     * Row 0 sets the invite mode, rows 2 and 3 the call mode; any other id changes nothing but
     * still refreshes. Example: from CALL_VIDEO, unchecking row 3 gives CALL_AUDIO, then
     * unchecking row 2 gives CALL_DISABLED.
     */
    public void updateOption(int itemId, boolean checked) {

        switch (itemId) {

            case 0:
                if (checked) {
                    inviteMode = ConversationConfig.InviteMode.INVITE_PUBLIC;
                } else {
                    inviteMode = ConversationConfig.InviteMode.INVITE_ADMIN;
                }
                break;

            case 2:
                if (checked) {
                    callMode = ConversationConfig.CallMode.CALL_AUDIO;
                } else {
                    callMode = ConversationConfig.CallMode.CALL_DISABLED;
                }
                break;

            case 3:
                if (checked) {
                    callMode = ConversationConfig.CallMode.CALL_VIDEO;
                } else {
                    callMode = ConversationConfig.CallMode.CALL_AUDIO;
                }
                break;
        }

        adapter.refresh();

        updateSaveMenu();
    }

    private void save() {

        if (!changed) {

            return;
        }

        // Writes into the stored config object itself, so it now matches the working values;
        // changed stays true until updateSaveMenu runs again.
        roomSettings.setCallMode(callMode);
        roomSettings.setInviteMode(inviteMode);
        roomSettings.setChatMode(chatChannel);
        roomSettings.setNotifyMode(soundMode);

        // Passes the room last delivered by onRoomUpdated.
        controller.updateRoomSettings(group, roomSettings);
    }

    @Override
    public void onRoomUpdated(@NonNull Group group, @Nullable Bitmap avatar) {

        // Keeps the room for saving and for the deletion checks, then asks the controller for its
        // settings.
        this.group = group;
        controller.getRoomSettings();
    }

    @Override
    public void onRoomDeleted(@NonNull Group group, @Nullable Bitmap avatar) {

        // Deletions of other rooms, or any before a room was received, are ignored.
        if (this.group == null || !group.getId().equals(this.group.getId())) {
            return;
        }

        finish();
    }

}
