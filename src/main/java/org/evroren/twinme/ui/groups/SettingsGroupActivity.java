/*
 * Edits three group permissions with switches and either saves them or returns them. With no group
 * id, the switch states are put in a result Intent each time one changes. With a group id,
 * onGroupUpdated fills the switches from the group, and onSettingChanged turns them into a
 * permission bit mask and saves it through GroupService when it differs. The loaded flag guards
 * that path: it is false while the switches are being set from the group, and stays false for a
 * member who is not the owner.
 */
package org.evroren.twinme.ui.groups;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;

import java.util.List;
import java.util.UUID;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.ConversationService;

import app.contacts.GroupService;
import app.model.Group2;
import app.model.PeerInfo;
import app.style.DesignConstants;
import app.util.AppUtils;

/**
 * What the members of a group may do: invite others, send messages, add each other as contacts.
 * With a GroupId the owner's changes are saved to the group's permissions; without one (a group
 * being created) the choices go back to the caller in the same extras it gave.
 */
public class SettingsGroupActivity extends AbstractGroupActivity {

    /**
     * Extra keys read from the caller's Intent and written back into the result, so the caller
     * reads its choices under the same names.
     */
    private static final String ALLOW_INVITATION = "org.evroren.device.android.twinme.GroupAllowInvitation";
    private static final String ALLOW_MESSAGE = "org.evroren.device.android.twinme.GroupAllowMessage";
    private static final String INVITE_MEMBER_AS_CONTACT = "org.evroren.device.android.twinme.GroupInviteMemberAsContact";

    /**
     * The permissions that the message switch grants or takes away together.
     */
    private static final ConversationService.Permission[] MESSAGE_PERMISSIONS = {
            ConversationService.Permission.SEND_MESSAGE, ConversationService.Permission.SEND_AUDIO,
            ConversationService.Permission.SEND_VIDEO, ConversationService.Permission.SEND_IMAGE,
            ConversationService.Permission.SEND_FILE
    };

    private SwitchCompat invitationSwitch;
    private SwitchCompat messageSwitch;
    private SwitchCompat contactSwitch;

    private UUID groupId;
    private GroupService groupService;
    /**
     * Bit mask of permissions, one bit per Permission at its ordinal; holds the last value loaded
     * or saved.
     */
    private long permissions;
    private boolean loaded = false;

    private void initView() {

        setContentView(R.layout.settings_group_activity);
        setToolBar(R.id.settings_group_activity_toolbar);
        showToolBar(true);
        showBackButton(true);
        setTitle(getString(R.string.settings_group_activity_title));
        setBackgroundColor(DesignConstants.BACKGROUND_COLOR);

        invitationSwitch = findViewById(R.id.settings_group_activity_invitation_switch);
        messageSwitch = findViewById(R.id.settings_group_activity_message_switch);
        contactSwitch = findViewById(R.id.settings_group_activity_contact_switch);

        Intent intent = getIntent();
        invitationSwitch.setChecked(intent.getBooleanExtra(ALLOW_INVITATION, true));
        messageSwitch.setChecked(intent.getBooleanExtra(ALLOW_MESSAGE, true));
        // Each switch defaults to on when the caller gave no extra; the listeners are attached
        // only afterwards, so these initial states send nothing.
        contactSwitch.setChecked(intent.getBooleanExtra(INVITE_MEMBER_AS_CONTACT, true));

        invitationSwitch.setOnCheckedChangeListener((view, checked) -> onSettingChanged());
        messageSwitch.setOnCheckedChangeListener((view, checked) -> onSettingChanged());
        contactSwitch.setOnCheckedChangeListener((view, checked) -> onSettingChanged());
    }

    private void onSettingChanged() {

        if (groupId == null) {
            // All three switches are sent each time, replacing the previous result, with
            // RESULT_OK.
            Intent data = new Intent();
            data.putExtra(ALLOW_INVITATION, invitationSwitch.isChecked());
            data.putExtra(ALLOW_MESSAGE, messageSwitch.isChecked());
            data.putExtra(INVITE_MEMBER_AS_CONTACT, contactSwitch.isChecked());
            setResult(RESULT_OK, data);
            return;
        }

        // Only the owner's switches are live, once the group's permissions are known.
        if (!loaded) {
            return;
        }
        long permissions = set(this.permissions, invitationSwitch.isChecked(), ConversationService.Permission.INVITE_MEMBER);
        permissions = set(permissions, messageSwitch.isChecked(), MESSAGE_PERMISSIONS);
        permissions = set(permissions, contactSwitch.isChecked(), ConversationService.Permission.SEND_TWINCODE);
        // Nothing is saved when the new mask equals the last one, as when a switch is set back to
        // its loaded value; only the permissions argument is given to updateGroup, and the others
        // are null.
        if (permissions != this.permissions) {
            this.permissions = permissions;
            groupService.updateGroup(null, null, null, null, permissions, null);
        }
    }

    private static long set(long permissions, boolean allowed, @NonNull ConversationService.Permission... list) {

        for (ConversationService.Permission permission : list) {
            if (allowed) {
                // The bit sits at the permission's ordinal: ordinal 3 gives mask 8, so allowing it
                // turns 5 into 13 and denying it turns 13 back into 5; 1L keeps the shift 64-bit.
                permissions |= 1L << permission.ordinal();
            } else {
                permissions &= ~(1L << permission.ordinal());
            }
        }
        return permissions;
    }

    //
    // Override GroupService.Observer methods
    //

    @Override
    public void onGroupLoaded(@NonNull Group2 group, Bitmap avatar) {

        // Only the owner can change the switches; other members see them read-only.
        invitationSwitch.setEnabled(group.isOwner());
        messageSwitch.setEnabled(group.isOwner());
        contactSwitch.setEnabled(group.isOwner());
    }

    @Override
    public void onGroupUpdated(@NonNull Group2 group, @NonNull List<PeerInfo> members, @NonNull ConversationService.DescriptorState state) {

        // The switches are set before they are armed, so showing the permissions saves nothing.
        // The owner keeps what the members may do; a member has it as its own state.
        loaded = false;
        permissions = group.isOwner() ? group.getMemberPermissions() : state.getPermissions();
        // Wrapping the chosen mask in a DescriptorState lets hasPermission read its bits.
        ConversationService.DescriptorState given = new ConversationService.DescriptorState(state.getState(), permissions);
        invitationSwitch.setChecked(given.hasPermission(ConversationService.Permission.INVITE_MEMBER));
        // The message switch shows SEND_MESSAGE alone, though changing it sets or clears all five
        // message permissions together.
        messageSwitch.setChecked(given.hasPermission(ConversationService.Permission.SEND_MESSAGE));
        contactSwitch.setChecked(given.hasPermission(ConversationService.Permission.SEND_TWINCODE));
        // Left false for a member who is not the owner, so that member's switch changes are never
        // saved.
        loaded = group.isOwner();
    }

    @Override
    public void onGroupDeleted(@NonNull UUID groupId) {

        // The deletion of another group is ignored.
        if (groupId.equals(this.groupId)) {
            finish();
        }
    }

    //
    // Override Activity methods
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The base onCreate runs first, and it also calls initDimensions before the activity's own
        // setup.
        super.onCreate(savedInstanceState);

        // A null groupId selects the new-group mode in onSettingChanged and onResume.
        groupId = AppUtils.parseUuidStrict(getIntent().getStringExtra("org.evroren.device.android.twinme.GroupId"));
        groupService = new GroupService(this, getTwinmeContext(), this);

        initView();

        // The caller gets the switches as they were given until one is changed.
        if (groupId == null) {
            onSettingChanged();
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        if (groupId != null) {
            // The group is requested on each resume, so the switches are refreshed from the group
            // whenever the screen returns to the front.
            groupService.getGroup(groupId, false);
        }
    }

    @Override
    protected void onDestroy() {

        // Disposed on every destroy, since onCreate creates it unconditionally.
        groupService.dispose();

        super.onDestroy();
    }
}
