/*
 * Lists the members of one group and their pending invitations, and lets the user invite, withdraw
 * or remove. onResume asks GroupService for the group. onGroupUpdated sets the three permission
 * flags, loads the group avatar, and then updateMembers fills the adapter as per-member avatar
 * callbacks return. Invitations arrive via onPendingMembers, but they are shown only after
 * onGroupsLoaded has built the contact map, because refreshMenuState needs both maps. Row taps
 * open MenuGroupMemberView; a chosen entry leads to a confirm dialog and then a service call.
 * Deletion is noted in groupDeleted and acted on at once only while resumed, otherwise at the next
 * onResume.
 */
package org.evroren.twinme.ui.groups;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dialogs.ConfirmDialog;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.evroren.evroren.ConversationService;

import app.model.Contact;

import app.model.Group;
import app.model.Group2;
import model.InvitedContact;
import app.model.PeerInfo;

import app.contacts.GroupService;

import app.util2.BaseItemView;

import org.evroren.device.android.twinme.R;

import app.style.DesignConstants;

import items.DescriptorSource;
import items.MemberDescriptorSource;

public class GroupMemberActivity extends AbstractGroupActivity implements GroupService.MemberObserver, MenuGroupMemberView.Observer {
    /**
     * Request code for AddGroupMemberActivity, matched again in onActivityResult.
     */
    private static final int ADD_GROUP_MEMBER_REQUEST = 1;

    private String groupName;
    private UUID groupId;
    private GroupMemberAdapter memberAdapter;
    private GroupService groupService;
    private RecyclerView memberList;
    private View noMemberView;
    /**
     * Set only when the menu opens from hidden and cleared by hideMenu; onRemoveAnswer and
     * onActionAnswer do nothing while it is null.
     */
    private DescriptorSource selectedItem;
    /**
     * Contact chosen in AddGroupMemberActivity, held until the contact list arrives in
     * onGroupsLoaded.
     */
    private String selectedContactId;
    /**
     * Becomes true at the end of initView; refreshList does nothing before that.
     */
    private boolean listReady = false;
    /**
     * Shared with the adapter; cleared at the start of each updateMembers.
     */
    @NonNull
    private final List memberItems = new ArrayList<>();
    /**
     * Shared with the adapter; cleared at the start of each refreshMenuState.
     */
    @NonNull
    private final List otherItems = new ArrayList<>();

    private View menuBackground;
    private MenuGroupMemberView memberMenuView;
    /**
     * Contacts keyed by contact id, rebuilt in each onGroupsLoaded; null until the first contact
     * list arrives.
     */
    private Map members;
    /**
     * Invitations keyed by contact id, valued by DescriptorInfo; grown by onDescriptorInfo and
     * shrunk when an invitation is withdrawn.
     */
    private Map pendingMembers;
    private Group2 group;
    private Bitmap groupAvatar;
    private PeerInfo groupMember;
    private PeerInfo adminMember;
    /**
     * Set when the group is found deleted while the activity is not resumed, so that onResume can
     * finish.
     */
    private boolean groupDeleted = false;
    /**
     * Null until onCreateOptionsMenu; refreshMenuState checks it.
     */
    private Menu optionsMenu;

    //
    // Private Methods
    //

    private void refreshList() {

        if (listReady) {
            memberList.requestLayout();
            memberAdapter.notifyDataSetChanged();
        }
    }

    /**
     * All three start false and are set only in onGroupUpdated, so an early tap on invite shows
     * the not-allowed dialog.
     */
    private boolean canInvite = false;
    private boolean canRemove = false;
    private boolean canSendTwincode = false;

    private void openAddMember() {
        if (!canInvite) {
            showConfirmDialog(R.id.group_member_activity_layout, getString(R.string.application_not_allowed), getString(R.string.group_member_activity_not_allowed_message), false, null);
            return;
        }

        // With no group id the tap does nothing; the result comes back in onActivityResult.
        if (groupId != null) {
            Intent intent = new Intent();
            intent.setClass(GroupMemberActivity.this, AddGroupMemberActivity.class);
            intent.putExtra("org.evroren.device.android.twinme.GroupId", groupId.toString());
            startActivityForResult(intent, ADD_GROUP_MEMBER_REQUEST);
        }
    }

    private void handleMenuAction(@NonNull DescriptorSource descriptor) {
        // Invitation rows withdraw the invitation and drop it from pendingMembers, so the next
        // refreshMenuState does not add it again. Other rows invite the member by twincode.
        if (descriptor instanceof MemberDescriptorSource) {
            MemberDescriptorSource member = (MemberDescriptorSource) descriptor;
            groupService.withdrawInvitation(member.getInvitation());
            pendingMembers.remove(member.getDescriptorInfo().getContactId());
            memberAdapter.removeInvitation(member.getItemId());
            refreshMenuState();
        } else {
            if (descriptor.getMember() != null && descriptor.getMember().getTwincodeId() != null) {
                groupService.inviteMember(descriptor.getMember().getTwincodeId());
            }
        }
    }

    private void updateMembers(Group2 group, List members) {

        // Reset so that an admin from an earlier update does not remain once the owner has
        // changed.
        this.adminMember = null;

        this.memberItems.clear();
        this.groupMember = group.getCurrentMember();
        // The current user's own row is added first: as admin if they own the group, otherwise as
        // a member.
        if (group.isOwner()) {
            this.adminMember = groupMember;
            memberAdapter.addAdmin(adminMember, groupAvatar);
        } else {
            memberAdapter.addMember(groupMember, groupAvatar);
        }

        // No avatar callbacks will fire, so the refresh must happen here.
        if (members.isEmpty()) {
            refreshMenuState();
            return;
        }
        final UUID groupOwner = group.getOwnerTwincodeId();
        // Counts outstanding avatar callbacks so that refreshMenuState runs once, after the last
        // one. For example, with 3 members the counter goes 3→2→1→0 and the third callback
        // refreshes. Rows are added in callback order.
        AtomicInteger lock = new AtomicInteger(members.size());
        for (PeerInfo peerInfo : (List<PeerInfo>)members) {
            groupService.getMemberImage(peerInfo, contactAvatar -> {
                final Bitmap avatar = contactAvatar;
                // A member whose twincode equals the group owner's gets the admin row.
                if (groupOwner != null && groupOwner.equals(peerInfo.getTwincodeId())) {
                    this.adminMember = peerInfo;
                    memberAdapter.addAdmin(adminMember, avatar);
                } else {
                    memberAdapter.addMember(peerInfo, avatar);
                }

                if (lock.decrementAndGet() == 0) {
                    refreshMenuState();
                }
            });
        }
    }

    private void showConfirmAction(@NonNull DescriptorSource descriptor) {
        final ViewGroup decor = findViewById(R.id.group_member_activity_layout);
        final ConfirmDialog confirmView = new ConfirmDialog(this, null);
        confirmView.setAvatar(descriptor.getAvatar(), false);
        confirmView.setMessage(getString(R.string.group_member_activity_confirm_message));
        confirmView.setObserver(new BaseItemView.CallEventObserver() {
            @Override
            public void onConfirmClick() {
                // Performs the action before dismissing; the view is removed from the layout only
                // when the close animation ends.
                handleMenuAction(descriptor);
                confirmView.dismiss();
            }

            @Override
            public void onCancelClick() {
                confirmView.dismiss();
            }

            @Override
            public void onDismissClick() {
                confirmView.dismiss();
            }

            @Override
            public void onCloseViewAnimationEnd(boolean deleted) {
                decor.removeView(confirmView);
                restoreBarColors();
            }
        });
        decor.addView(confirmView);
        confirmView.show();
        // Darkens the system bars while the dialog covers the screen; onCloseViewAnimationEnd
        // restores them.
        setBarColors(ColorUtils.compositeColors(DesignConstants.OVERLAY_COLOR, DesignConstants.MAIN_COLOR), DesignConstants.POPUP_BACKGROUND_COLOR);
    }

    private void showMenu(@NonNull DescriptorSource descriptor, boolean allow, boolean canRemove) {
        // A second tap while the menu is open is ignored, so selectedItem keeps the first choice.
        if (memberMenuView.getVisibility() == View.INVISIBLE) {
            this.selectedItem = descriptor;

            memberMenuView.setVisibility(View.VISIBLE);
            menuBackground.setVisibility(View.VISIBLE);
            memberMenuView.openMenu(descriptor, allow, canRemove);
            setBarColors(ColorUtils.compositeColors(DesignConstants.OVERLAY_COLOR, DesignConstants.MAIN_COLOR), DesignConstants.MENU_BACKGROUND_COLOR);
        }
    }

    public void hideMenu(boolean refresh) {
        // With refresh false the overlay bar colors stay, for when a confirm dialog replaces the
        // menu.
        memberMenuView.closeMenu();

        if (refresh) {
            restoreBarColors();
        }

        this.selectedItem = null;
    }

    private void refreshMenuState() {
        if (optionsMenu != null) {
            final MenuItem inviteItem = optionsMenu.findItem(R.id.group_member_activity_add);
            if (canInvite) {
                // The button is only dimmed; it stays clickable and openAddMember shows the
                // not-allowed dialog.
                inviteItem.getActionView().setAlpha(1f);
            } else {
                inviteItem.getActionView().setAlpha(0.5f);
            }
        }

        otherItems.clear();

        // Invitations need both maps; until contacts are loaded, only the list is refreshed.
        if (pendingMembers == null || members == null || pendingMembers.isEmpty()) {
            refreshList();
            return;
        }

        // The counter counts every entry, including those whose contact is unknown, which
        // decrement right away. For example, with 2 invitations and one unknown contact: 2→1 at
        // once, then the avatar callback goes 1→0 and refreshes.
        AtomicInteger lock = new AtomicInteger(pendingMembers.size());
        for (Object o : pendingMembers.entrySet()) {
            Map.Entry pendingMember = (Map.Entry) o;
            Group member = (Group) members.get(pendingMember.getKey());
            if (member != null) {
                final ConversationService.DescriptorInfo info = (ConversationService.DescriptorInfo) pendingMember.getValue();
                // Pairs the contact with its invitation's descriptor id.
                final InvitedContact invitedContact = new InvitedContact(member, info.getDescriptorId());
                groupService.getContactImage(invitedContact.getContact(), contactAvatar -> {
                    final Bitmap avatar = contactAvatar;
                    memberAdapter.addInvitation(invitedContact, info, avatar);

                    if (lock.decrementAndGet() == 0) {
                        refreshList();
                    }
                });
            } else if (lock.decrementAndGet() == 0) {
                refreshList();
            }
        }
    }

    private void initView() {
        DesignConstants.setupColors(this, getTwinmeApplication());
        setContentView(R.layout.group_member_activity);
        restoreBarColors();

        setToolBar(R.id.group_member_activity_toolbar_image);

        showToolBar(true);
        showBackButton(true);

        setTitle(getString(R.string.group_member_activity_title));

        setBackgroundColor(DesignConstants.BACKGROUND_COLOR);

        applyInsets(R.id.group_member_activity_layout, R.id.group_member_activity_toolbar_image, R.id.group_member_activity_recycler_view, DesignConstants.MAIN_COLOR, false);

        noMemberView = findViewById(R.id.group_member_activity_no_member);

        GroupMemberAdapter.Listener itemListener = new GroupMemberAdapter.Listener() {

            @Override
            public void onMemberClick(@NonNull DescriptorSource descriptor) {

                // Actions other than removal are allowed only when the group is loaded,
                // SEND_TWINCODE is granted, and the row is not the user's own twincode.
                boolean allow = group != null && canSendTwincode && !Objects.equals(descriptor.getMember().getTwincodeId(), group.getOwnTwincodeId());

                showMenu(descriptor, allow, canRemove);
            }

            @Override
            public void onMemberActionClick(@NonNull DescriptorSource descriptor) {

                boolean allow = group != null && canSendTwincode && !Objects.equals(descriptor.getMember().getTwincodeId(), group.getOwnTwincodeId());

                showMenu(descriptor, allow, canRemove);
            }

            @Override
            public void onInvitationClick(@NonNull MemberDescriptorSource member) {

                // Invitation rows never get the action entry, but the remove entry is always
                // passed as allowed.
                showMenu(member, false, true);
            }

        };

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        memberList = findViewById(R.id.group_member_activity_recycler_view);
        memberList.setLayoutManager(layoutManager);
        // Keeps up to 32 off-screen rows without rebinding.
        memberList.setItemViewCacheSize(32);
        memberList.setItemAnimator(null);
        memberList.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);

        menuBackground = findViewById(R.id.group_member_activity_menu_background);
        menuBackground.setBackgroundColor(DesignConstants.OVERLAY_COLOR);
        // A tap on the overlay closes the menu and restores the bar colors.
        menuBackground.setOnClickListener(view -> hideMenu(true));

        memberMenuView = findViewById(R.id.group_member_activity_menu_view);
        memberMenuView.setVisibility(View.INVISIBLE);
        memberMenuView.setObserver(this);
        // Gives the menu view this activity, which exposes onRemoveAnswer and onActionAnswer for
        // the menu's choices.
        memberMenuView.setGroupMemberActivity(this);

        progressBar = findViewById(R.id.group_member_activity_progress_bar);

        // Created in initView, which onCreate always calls, so onResume and onDestroy can use it.
        groupService = new GroupService(this, getTwinmeContext(), this);
        // Hands the adapter the same list instances that updateMembers and refreshMenuState clear.
        memberAdapter = new GroupMemberAdapter(this, groupService, DesignConstants.ITEM_HEIGHT, null, memberItems, otherItems, R.layout.group_member_header_item, R.id.group_member_header_item_member, R.id.group_member_header_item_member_image, R.id.group_member_header_item_pending_members, itemListener);
        memberList.setAdapter(memberAdapter);

        listReady = true;
    }

    private void showRemoveConfirm(@NonNull DescriptorSource source) {
        final ViewGroup decor = findViewById(R.id.group_member_activity_layout);
        final ConfirmDialog confirmView = new ConfirmDialog(this, null);
        confirmView.setAvatar(source.getAvatar(), false);
        confirmView.setTitle(source.getName());
        confirmView.setMessage(String.format(getString(R.string.group_member_activity_remove_message), source.getName()));
        confirmView.setConfirmTitle(getString(R.string.application_remove));
        confirmView.setObserver(new BaseItemView.CallEventObserver() {
            @Override
            public void onConfirmClick() {
                // Only dismisses; the removal happens in onCloseViewAnimationEnd once the dialog
                // reports deleted.
                confirmView.dismiss();
            }

            @Override
            public void onCancelClick() {
                confirmView.dismiss();
            }

            @Override
            public void onDismissClick() {
                confirmView.dismiss();
            }

            @Override
            public void onCloseViewAnimationEnd(boolean deleted) {
                decor.removeView(confirmView);
                restoreBarColors();
                if (deleted) {
                    // Removal needs the group to be loaded and the member to have a contact;
                    // otherwise the dialog just closes.
                    Contact contact = source.getMember().getContact();
                    if (group != null && contact != null) {
                        PeerInfo member = source.getMember();

                        groupService.removeMember(member);
                    }
                }
            }
        });
        decor.addView(confirmView);
        confirmView.show();
        // Only the navigation bar color is changed, unlike in showConfirmAction.
        getWindow().setNavigationBarColor(DesignConstants.POPUP_BACKGROUND_COLOR);
    }

    @Override
    public void onCloseMenu() {
        memberMenuView.setVisibility(View.INVISIBLE);
        menuBackground.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onError() {
        // Falls back to the empty-state view.
        noMemberView.setVisibility(View.VISIBLE);
    }

    public void onRemoveAnswer(boolean remove) {
        if (selectedItem != null) {
            // true leads to the remove confirmation, false to the not-allowed dialog; either way
            // the menu closes and the bar colors are restored.
            if (remove) {
                showRemoveConfirm(selectedItem);
            } else {
                showConfirmDialog(R.id.group_member_activity_layout, getString(R.string.application_not_allowed), getString(R.string.group_member_activity_not_allowed_message), false, null);
            }
        }

        hideMenu(true);
    }

    public void onActionAnswer(boolean action) {
        if (selectedItem != null) {
            // On confirm the menu closes without restoring the bars, because the dialog has set
            // its own colors. On refusal the menu stays open.
            if (action) {
                showConfirmAction(selectedItem);
                hideMenu(false);
            } else {
                showConfirmDialog(R.id.group_member_activity_layout, getString(R.string.application_not_allowed), getString(R.string.group_member_activity_not_allowed_message), false, null);
            }
        }
    }

    //
    // Override Activity methods
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Later calls check groupId for null before they use it.
        this.groupId = AppUtils.parseUuidStrict(getIntent().getStringExtra("org.evroren.device.android.twinme.GroupId"));

        initView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // data is null when the picker returns without a result, and then nothing is fetched.
        if (requestCode == ADD_GROUP_MEMBER_REQUEST) {
            // The selection is kept until the contact list arrives; the invitation is sent from
            // onGroupsLoaded.
            selectedContactId = data != null ? data.getStringExtra("org.evroren.device.android.twinme.ContactSelection") : null;
            if (selectedContactId != null) {
                // The contact list answer comes back in onGroupsLoaded, which sends the
                // invitation.
                groupService.getContacts();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Kept so that refreshMenuState can re-dim the invite button after permissions change.
        optionsMenu = menu;
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.group_member_activity_menu, menu);

        MenuItem addGroupMember = menu.findItem(R.id.group_member_activity_add);
        // The action view serves as the invite button; its alpha follows canInvite, as in
        // refreshMenuState.
        ImageView actionView = (ImageView) addGroupMember.getActionView();
        if (actionView != null) {
            actionView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.plus, null));
            actionView.setPadding(DesignConstants.TOOLBAR_ICON_PADDING, 0, DesignConstants.TOOLBAR_ICON_PADDING, 0);
            actionView.setOnClickListener(v -> openAddMember());

            if (canInvite) {
                actionView.setAlpha(1f);
            } else {
                actionView.setAlpha(0.5f);
            }
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        groupService.dispose();

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A deletion seen while paused is handled here.
        if (groupDeleted) {
            finish();
            return;
        }

        if (groupId != null) {
            // The answer arrives in onGroupLoaded and onGroupUpdated.
            groupService.getGroup(groupId, false);
        }
    }

    @Override
    public void onGroupsLoaded(@NonNull List groupMembers) {
        if (selectedContactId != null) {
            // Narrows the loaded contacts to the selection and invites them; clearing the
            // selection keeps later loads from inviting again.
            List contactIdList = AddGroupMemberActivity.filterContacts(groupMembers, this.selectedContactId);
            this.groupService.inviteContacts(contactIdList);
            selectedContactId = null;
        }

        // Rebuilt from scratch on each load, keyed by getId, with every element cast to Group.
        members = new HashMap<>();
        for (Object ic : groupMembers) {
            Contact entity = (Group) ic;
            members.put(entity.getId(), entity);
        }
        refreshMenuState();
    }

    @Override
    public void onMemberRemoved(@NonNull Group2 group, @NonNull UUID twincodeId) {
        memberAdapter.removeMember(twincodeId);
        refreshMenuState();

        // Finishes at once if resumed; otherwise onResume finishes.
        if (group.isDeleted()) {
            groupDeleted = true;
            if (resumed) {
                finish();
            }
        }
    }

    @Override
    public void onGroupDeleted(@NonNull UUID groupId) {
        // Ignores deletion of other groups.
        if (groupId.equals(this.groupId)) {
            groupDeleted = true;
            if (resumed) {
                finish();
            }
        }
    }

    @Override
    public void onGroupLoaded(@NonNull Group2 group, Bitmap avatar) {
        // Drops answers for other groups.
        if (!group.getId().equals(groupId)) {
            return;
        }

        this.group = group;

        // When deleted and not resumed, loading goes on, and onResume finishes later through
        // groupDeleted.
        if (group.isDeleted()) {
            groupDeleted = true;
            if (resumed) {
                finish();
                return;
            }
        }

        groupName = group.getName();
        if (groupName == null) {
            groupName = getTwinmeApplication().getDefaultName();
        }

        // Falls back to the default avatar. An owner only records adminMember here; only a
        // non-owner gets a row.
        groupService.getGroupImage(group, contactAvatar -> {
            groupAvatar = contactAvatar;

            if (groupAvatar == null) {
                groupAvatar = getTwinmeApplication().getDefaultAvatar();
            }

            groupMember = group.getCurrentMember();
            if (group.isOwner()) {
                adminMember = groupMember;
            } else {
                memberAdapter.addMember(groupMember, groupAvatar);
            }
        });
    }

    @Override
    public void onGroupUpdated(@NonNull Group2 group, @NonNull List members, ConversationService.DescriptorState capabilities) {
        this.group = group;

        // If group is valid: load the name and the permissions.
        if (group.isValid()) {

            groupName = group.getName();
            if (groupName == null) {
                groupName = getTwinmeApplication().getDefaultName();
            }

            // Read from the capabilities argument; the adapter's menus and the invite button use
            // these flags.
            canInvite = capabilities.hasPermission(ConversationService.Permission.INVITE_MEMBER);
            canRemove = capabilities.hasPermission(ConversationService.Permission.REMOVE_MEMBER);
            canSendTwincode = capabilities.hasPermission(ConversationService.Permission.SEND_TWINCODE);

        } else {
            // An invalid group shows the empty-state view with default name and avatar, and all
            // permissions off.
            noMemberView.setVisibility(View.VISIBLE);

            groupName = getTwinmeApplication().getDefaultName();
            groupAvatar = getTwinmeApplication().getDefaultAvatar();
            canInvite = false;
            canRemove = false;
            canSendTwincode = false;
        }

        // A valid group loads its avatar first, so updateMembers builds the rows with it; an
        // invalid group uses the default set above.
        if (this.group.isValid()) {
            groupService.getGroupImage(group, contactAvatar -> {
                groupAvatar = contactAvatar;

                if (groupAvatar == null) {
                    groupAvatar = getTwinmeApplication().getDefaultAvatar();
                }

                updateMembers(group, members);
            });
        } else {
            updateMembers(group, members);
        }
    }

    @Override
    public void onPendingMembers(@NonNull Map pendingMembers) {
        // The service's map is kept by reference and changed later by withdrawals and
        // onDescriptorInfo.
        this.pendingMembers = pendingMembers;
        // Contacts are fetched only if not loaded yet; onGroupsLoaded then refreshes the
        // invitations.
        if (!pendingMembers.isEmpty()) {
            if (members == null) {
                groupService.getContacts();
            }
        }
    }

    @Override
    public void onDescriptorInfo(@NonNull ConversationService.Descriptor descriptor, ConversationService.DescriptorInfo descriptorInfo) {
        // Put replaces any earlier invitation for the same contact id.
        pendingMembers.put(descriptorInfo.getContactId(), descriptorInfo);
    }
}
