/*
 * Lets the user choose contacts to add to a group, limited to twelve, and returns their ids as a
 * comma-separated string in the result intent. onCreate reads the intent extras and builds the
 * views, then GroupService reports back through the observer callbacks (groups loaded, pending
 * members, group updated, profile info). Most of these callbacks change memberItems or
 * selectedItems and then call updateView to redraw the list, the selected strip and the counter.
 * Row taps arrive through onItemClick, which toggles a selection within the limit, and the save
 * action in the menu calls submitSelection to finish with the result.
 */
package org.evroren.twinme.ui.groups;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.evroren.evroren.ConversationService;

import app.model.ContactInfo;
import app.model.Group;
import app.model.Group2;
import app.model.PeerInfo;
import app.model.Contact;

import items.DescriptorSource;
import members.MemberAdapter;
import members.MemberListAdapter;
import members.SelectedMemberAdapter;
import members.ShareContactItemImpl;
import members.ItemSelectionHelper;

import app.contacts.GroupService;

import app.resources.PrimaryResourceIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.SecondaryResourceIds;
import app.style.DesignConstants;

public class AddGroupMemberActivity extends AbstractGroupActivity implements MemberAdapter.SelectionListener, GroupService.GroupObserver {

    /**
     * Cap shown in the subtitle and in the limit dialog; onItemClick lowers it by one while no
     * group has been received, so only 11 picks are allowed then.
     */
    private static final int MAX_MEMBERS_SELECTED = 12;

    /**
     * Set in initDimensions as 40 scaled by the design height ratio.
     */
    private static int avatarSize;

    private View topBar;
    private EditText searchField;
    private View clearButton;
    private View selectedContainer;
    private RecyclerView memberList;
    private MemberListAdapter memberAdapter;
    private RecyclerView selectedList;
    private SelectedMemberAdapter selectedAdapter;
    private GroupService groupService;
    private boolean isViewCreated = false;
    private boolean focusMarked = false;
    /**
     * Rows of the member list, shared with memberAdapter through its constructor; rebuilt on every
     * onGroupsLoaded, and onItemClick indexes it by adapter position.
     */
    private final List<ShareContactItemImpl> memberItems = new ArrayList<>();
    /**
     * Chosen rows, shared with selectedAdapter; unlike memberItems it survives reloads, so
     * selections persist when the filter changes.
     */
    private final List<DescriptorSource> selectedItems = new ArrayList<>();
    /**
     * Ids of members still pending, replaced wholesale by onPendingMembers; contacts with these
     * ids are flagged pending and their avatars are put in the selected strip.
     */
    private Set<UUID> preselectedIds = new HashSet<>();
    /**
     * Read from the intent before initView; when true the selected strip stays visible even when
     * empty, and the counter includes one extra slot.
     */
    private boolean fromMenu = false;
    /**
     * Comma-separated ids from the intent, used by onGroupsLoaded to preselect contacts.
     */
    private String contactSelection;
    /**
     * Stays null until onGroupUpdated delivers a group; onItemClick uses null to tighten the
     * limit.
     */
    private Group2 group;
    /**
     * Set once the pending-member avatars have been requested, so later updateView calls do not
     * fetch them again.
     */
    private boolean avatarsLoading = false;

    /**
     * Builds the id list in list order, adding a comma before every id except the first; two
     * contacts give "id1,id2". filterContacts reads this format back.
     */
    public static String joinIds(List<Contact> contacts) {

        StringBuilder result = new StringBuilder();
        for (Contact contact : contacts) {
            if (result.length() > 0) {
                result.append(",");
            }

            result.append(contact.getId());
        }
        return result.toString();
    }

    /**
     * Matches by id rather than by object, so a Group rebuilt by a reload still counts as selected
     * if an earlier item has the same id.
     */
    private boolean isGroupSelected(List<DescriptorSource> items, Group group) {

        for (DescriptorSource item : items) {
            if (item.getContact().getId().equals(group.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parse the comma-separated id string and return the corresponding contacts.
     *
     * @param contacts the contacts from which to search.
     * @param ids comma-separated id string or null.
     * @return the list of founded contacts.
     */
    public static List<Contact> filterContacts(List<Contact> contacts, String ids) {

        // Each token is parsed strictly and unparsable tokens are skipped; only the first contact
        // with a matching id is added per token, so a repeated id such as "a,x,a" adds contact a
        // twice.
        List<Contact> pre = new ArrayList<>();
        if (ids != null) {
            for (String s : ids.split(",")) {
                UUID uuid = AppUtils.parseUuidStrict(s);
                if (uuid != null) {
                    for (Contact contact : contacts) {
                        if (uuid.equals(contact.getId())) {
                            pre.add(contact);
                            break;
                        }
                    }
                }
            }
        }
        return pre;
    }

    private void initView() {

        DesignConstants.setupColors(this, getTwinmeApplication());
        setContentView(PrimaryResourceIds.add_group_member_activity);

        restoreBarColors();

        setToolBar(ResourceIds.add_group_member_activity_tool_bar);
        showToolBar(true);
        showBackButton(true);

        setTitle(getString(ResourceIds2.add_group_member_activity_title));

        setBackgroundColor(DesignConstants.BACKGROUND_COLOR);

        // Applies insets with the header color to the layout, toolbar and list; updateColors
        // repeats this same call after a theme change.
        applyInsets(ResourceIds.add_group_member_activity_layout, ResourceIds.add_group_member_activity_tool_bar, ResourceIds.add_group_member_activity_list_view, DesignConstants.HEADER_COLOR, false);

        TextView titleView = findViewById(ResourceIds.toolbar_title);
        if (titleView != null) {
            DesignConstants.setTextFont(titleView, DesignConstants.TITLE_FONT);
            titleView.setTextColor(Color.WHITE);
        }
        topBar = findViewById(ResourceIds.add_group_member_activity_search_view);
        topBar.setBackgroundColor(DesignConstants.HEADER_COLOR);
        topBar.getLayoutParams().height = DesignConstants.SEARCH_VIEW_HEIGHT;

        clearButton = findViewById(ResourceIds.add_group_member_activity_clear_view);
        clearButton.setVisibility(View.GONE);
        // Clearing the text also fires afterTextChanged, which hides the button again and resets
        // the service filter to the empty query.
        clearButton.setOnClickListener(v -> {
            searchField.setText("");
            clearButton.setVisibility(View.GONE);
        });

        searchField = findViewById(ResourceIds.add_group_member_activity_search_edit_text);
        DesignConstants.updateTextFont(searchField, DesignConstants.INPUT_FONT);
        searchField.setTextColor(DesignConstants.TEXT_COLOR);
        searchField.setHintTextColor(DesignConstants.PLACEHOLDER_COLOR);
        searchField.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Nothing to do
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Nothing to do
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                }
                // Every edit, including clearing, pushes the current text to the service as the
                // filter.
                groupService.setFilter(s.toString());
            }
        });
        // Only the search action is consumed here, dropping focus and hiding the keyboard; other
        // actions return false so the default handling applies.
        searchField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchField.clearFocus();

                InputMethodManager imm  = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                }
                return true;
            }
            return false;
        });

        selectedContainer = findViewById(ResourceIds.add_group_member_activity_selected_view);
        selectedContainer.setBackgroundColor(DesignConstants.SELECTED_BACKGROUND_COLOR);
        ViewGroup.LayoutParams layoutParams = selectedContainer.getLayoutParams();
        layoutParams.height = DesignConstants.SELECTED_ITEM_SIZE;
        selectedContainer.setLayoutParams(layoutParams);

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        memberList = findViewById(ResourceIds.add_group_member_activity_list_view);
        memberList.setLayoutManager(linearLayoutManager);
        memberList.setItemViewCacheSize(32);
        memberList.setItemAnimator(null);
        // This helper is installed as a touch listener on the list and reports taps back to this
        // activity through the SelectionListener methods below.
        MemberAdapter memberTouchListener = new MemberAdapter(this, memberList, this);
        memberList.addOnItemTouchListener(memberTouchListener);
        memberList.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);

        final LinearLayoutManager selectedLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        selectedList = findViewById(ResourceIds.add_group_member_activity_selected_list_view);
        selectedList.setLayoutManager(selectedLayoutManager);
        selectedList.setItemViewCacheSize(32);
        selectedList.setItemAnimator(null);

        progressBar = findViewById(ResourceIds.add_group_member_activity_progress_bar);
        // The service must exist before both adapters, which receive it, and before any text
        // change reaches the filter call.
        groupService = new GroupService(this, getServiceContext(), this);
        memberAdapter = new MemberListAdapter(this, groupService, DesignConstants.ITEM_HEIGHT,
                memberItems, PrimaryResourceIds.add_group_member_item, ResourceIds.add_group_member_item_name_view, ResourceIds.add_group_member_item_avatar_view, ResourceIds.add_group_member_item_check_view, ResourceIds.add_group_member_item_separator_view);
        memberList.setAdapter(memberAdapter);
        // fromMenu already holds the intent value here because onCreate reads the extras before
        // calling initView.
        selectedAdapter = new SelectedMemberAdapter(this, groupService, DesignConstants.SELECTED_ITEM_SIZE,
                selectedItems, PrimaryResourceIds.add_group_member_selected_item, 0, ResourceIds.add_group_member_item_avatar_view, 0, 0, 0,
                0, fromMenu, getTwinmeApplication().getThemeMode());
        selectedList.setAdapter(selectedAdapter);

        // This flag is set last, so updateView, updateColors and updateFonts ignore calls
        // until all views and adapters exist.
        isViewCreated = true;
    }

    private void updateView() {
        if (isViewCreated) {

            memberAdapter.notifyDataSetChanged();

            // Runs once, after both the member list and the pending ids are known. The counter
            // starts at the number of pending ids and is decremented right away for an id with no
            // contact, or in the avatar callback for a found one. With 3 ids and 2 found, one
            // decrement happens now and the last callback triggers the refresh. avatarsLoading
            // stays true, so that refresh does not start another fetch.
            if (!avatarsLoading && !memberItems.isEmpty() && !preselectedIds.isEmpty()) {
                avatarsLoading = true;
                AtomicInteger countDown = new AtomicInteger(preselectedIds.size());
                List<Contact> contacts = memberAdapter.getContacts();
                for (UUID id : preselectedIds) {
                    boolean found = false;
                    for (Contact contact : contacts) {
                        if (contact.getId().equals(id)) {
                            found = true;
                            groupService.getContactImage((Group) contact, (Bitmap avatar) -> {
                                selectedAdapter.addContact(contact, avatar);
                                if (countDown.decrementAndGet() == 0) {
                                    updateView();
                                }
                            });
                            break;
                        }
                    }
                    // If no id is found the refresh runs right away; the guard flag is already
                    // set, so it cannot recurse further.
                    if (!found && countDown.decrementAndGet() == 0) {
                        updateView();
                    }
                }
            }

            // The strip is hidden only when nothing is chosen and the screen was not opened from
            // the menu.
            if (selectedItems.isEmpty() && !fromMenu) {
                memberList.requestLayout();
                selectedContainer.setVisibility(View.GONE);
                hideSubtitle();
            } else {
                selectedContainer.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams layoutParams = selectedList.getLayoutParams();
                layoutParams.height = DesignConstants.SELECTED_ITEM_SIZE;
                // The width reserves one slot more than the chosen count, e.g. 3 chosen gives room
                // for 4 items.
                layoutParams.width = DesignConstants.SELECTED_ITEM_SIZE * (selectedItems.size() + 1);
                selectedList.setLayoutParams(layoutParams);
                selectedList.requestLayout();
                selectedAdapter.notifyDataSetChanged();
                showSubtitle();
                int count = selectedItems.size();
                // Opened from the menu, the counter counts one more than the chosen items, so 3
                // chosen reads "4 / 12".
                if (fromMenu) {
                    count++;
                }
                setSubtitle(count + " / " + MAX_MEMBERS_SELECTED);
            }
        }
    }

    private void submitSelection() {

        final Intent intent = new Intent();
        // Ids come from the selected adapter's contacts rather than from selectedItems, joined in
        // the same format that filterContacts parses.
        intent.putExtra("org.evroren.device.android.twinme.ContactSelection", joinIds(selectedAdapter.getSelectedContacts()));
        setResult(RESULT_OK, intent);
        finish();
    }

    private void markFocused() {

        this.focusMarked = true;
    }

    //
    // Implement MemberAdapter.SelectionListener interfaces
    //

    @Override
    public boolean onItemClick(@NonNull RecyclerView recyclerView, int position) {

        // Positions outside memberItems are ignored and report the click as not handled.
        if (position >= 0 && position < memberItems.size()) {
            final ShareContactItemImpl item = memberItems.get(position);
            // Locked rows cannot be toggled in either direction.
            if (item.isLocked()) {
                return false;
            }
            if (item.isSelected()) {
                item.setSelected(false);
                selectedItems.remove(item);
            } else {

                // With no group the limit drops to 11, so a twelfth pick shows the limit dialog
                // and leaves the row unselected.
                int maxSize = MAX_MEMBERS_SELECTED;
                if (group == null) {
                    maxSize--;
                }
                if (selectedItems.size() >= maxSize) {
                    showConfirmDialog(ResourceIds.add_group_member_activity_layout, getString(ResourceIds2.add_group_member_activity_limit_title), String.format(getString(ResourceIds2.add_group_member_activity_limit_message), MAX_MEMBERS_SELECTED), false, null);
                    return false;
                }

                item.setSelected(true);
                selectedItems.add(item);
            }
            updateView();
            // Keeps the newest choice in view; when the last choice is removed the position passed
            // is -1.
            selectedList.scrollToPosition(selectedItems.size() - 1);
            return true;
        }
        return false;
    }

    @Override
    public boolean onItemAction(@NonNull RecyclerView recyclerView) {

        return ItemSelectionHelper.isSelectable(this, recyclerView);
    }

    @Override
    public boolean onItemLongClick(@NonNull RecyclerView recyclerView, int position, @Nullable MemberAdapter.Holder viewHolder) {

        return false;
    }

    //
    // Implement GroupService.GroupObserver interface
    //

    @Override
    public void onGroupsLoaded(@NonNull List<Group> contacts) {

        // Raw list so that contacts parsed from the intent and Group objects can share one
        // collection of ids to preselect.
        List pre = new ArrayList<>();

        if (contactSelection != null) {
            pre = filterContacts((List) contacts, contactSelection);
        }

        // Contacts already chosen are added as well, so they stay marked after the list is
        // rebuilt.
        for (DescriptorSource descriptor : selectedItems) {
            if (descriptor.getContact() instanceof Group) {
                Group contact = (Group) descriptor.getContact();
                if (contact != null) {
                    pre.add(contact);
                }
            }
        }

        // The member rows are rebuilt from scratch on each load; selectedItems is kept.
        memberItems.clear();
        for (Group contact : contacts) {
            // Contacts without a peer get no row.
            if (!contact.hasPeer()) {
                continue;
            }

            ShareContactItemImpl contactItem = memberAdapter.addItem(contact, null);

            boolean selected = isGroupSelected(selectedItems, contact);

            // A contact is added to selectedItems only if it is not already there by id, so a
            // reload never adds it twice; an already chosen one is just marked.
            if (pre.contains(contact) && !selected) {
                contactItem.setSelected(true);
                selectedItems.add(contactItem);
            } else if (selected) {
                contactItem.setSelected(true);
            }
            // Pending contacts are flagged on their row; preselectedIds may still be empty if
            // onPendingMembers has not run yet.
            if (preselectedIds.contains(contact.getId())) {
                contactItem.setPending(true);
            }
        }
        hideProgressIndicator();
        updateView();
    }

    @Override
    public void onContactInfoChanged(@NonNull ContactInfo info) {

        // Only when opened from the menu and the profile has an avatar is that avatar fetched into
        // the selected strip.
        if (info.getAvatarId() != null && fromMenu) {
            groupService.getImage(info.getAvatarId(), (Bitmap avatar) -> selectedAdapter.setProfileAvatar(avatar));
        }

    }

    @Override
    public void onPendingMembers(Map objects) {

        // Adopts the map's key set as the pending ids and redraws, which can start the one-time
        // avatar fetch in updateView.
        preselectedIds = objects.keySet();
        updateView();
    }

    @Override
    public void initDimensions() {
        avatarSize = (int)(DesignConstants.HEIGHT_RATIO * 40);
    }

    @Override
    public void updateColors() {
        super.updateColors();

        // Theme changes may arrive before initView has finished; the fields below would be null
        // then.
        if (!isViewCreated) {
            return;
        }

        searchField.setTextColor(DesignConstants.TEXT_COLOR);
        searchField.setHintTextColor(DesignConstants.PLACEHOLDER_COLOR);
        selectedAdapter.notifyItemRangeChanged(0, selectedItems.size());
        memberAdapter.notifyItemRangeChanged(0, memberItems.size());
        selectedContainer.setBackgroundColor(DesignConstants.SELECTED_BACKGROUND_COLOR);
        topBar.setBackgroundColor(DesignConstants.HEADER_COLOR);
        memberList.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);

        restoreBarColors();

        setToolBar(ResourceIds.add_group_member_activity_tool_bar);

        setBackgroundColor(DesignConstants.BACKGROUND_COLOR);

        applyInsets(ResourceIds.add_group_member_activity_layout, ResourceIds.add_group_member_activity_tool_bar, ResourceIds.add_group_member_activity_list_view, DesignConstants.HEADER_COLOR, false);
    }

    @Override
    public void updateFonts() {
        super.updateFonts();

        if (!isViewCreated) {
            return;
        }

        DesignConstants.updateTextFont(searchField, DesignConstants.INPUT_FONT);
    }

    @Override
    public void onGroupUpdated(@NonNull Group2 group, @NonNull List<PeerInfo> members, ConversationService.DescriptorState state) {

        this.group = group;

        PeerInfo groupOwner = group.getOwner();
        // The counter covers every member plus the owner when there is one, e.g. 3 members and an
        // owner give 4; the strip is redrawn now and again after the last avatar arrives.
        AtomicInteger countDown = new AtomicInteger(members.size());
        if (groupOwner != null) {
            countDown.addAndGet(1);
            groupService.getMemberImage(groupOwner, (Bitmap avatar) -> {
                selectedAdapter.addMember(groupOwner, avatar);
                if (countDown.decrementAndGet() == 0) {
                    updateView();
                }
            });
        }
        for (PeerInfo peerInfo : members) {
            groupService.getMemberImage(peerInfo, (Bitmap avatar) -> {
                selectedAdapter.addMember(peerInfo, avatar);
                if (countDown.decrementAndGet() == 0) {
                    updateView();
                }
            });
        }

        updateView();
    }

    //
    // Override Android Activity methods
    //
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Extras are read before initView because the selected adapter is built with fromMenu.
        this.fromMenu = intent.getBooleanExtra("org.evroren.device.android.twinme.FromMenu", false);
        this.contactSelection = intent.getStringExtra("org.evroren.device.android.twinme.ContactSelection");

        initView();

        if (this.fromMenu) {
            // The profile is requested only from the menu; its avatar arrives through
            // onContactInfoChanged.
            groupService.loadProfile();
        }
        // A group id is optional; UUID.fromString throws if a given id is malformed.
        String groupId = intent.getStringExtra("org.evroren.device.android.twinme.GroupId");
        if (groupId != null) {

            // We are adding group members.
            groupService.getGroup(UUID.fromString(groupId), false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(@NonNull final Menu menu) {

        super.onCreateOptionsMenu(menu);
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(SecondaryResourceIds.add_group_member_menu, menu);

        final MenuItem optionItem = menu.findItem(ResourceIds.add_group_member_action_save);
        // The save item uses a custom action view showing the item's title; without that view no
        // click listener is attached and the selection cannot be submitted from here.
        final TextView optionView = (TextView) optionItem.getActionView();
        final String title = optionItem.getTitle().toString();
        if (optionView != null) {
            DesignConstants.setTextFont(optionView, DesignConstants.MENU_FONT);
            optionView.setTextColor(Color.WHITE);
            optionView.setText(title);
            optionView.setPadding(0, 0, DesignConstants.MENU_PADDING, 0);
            optionView.setOnClickListener(v -> submitSelection());
        }

        return true;
    }

    @Override
    protected void onDestroy() {

        // The service is released before the superclass tears the activity down.
        groupService.dispose();

        super.onDestroy();
    }

    @Override
    protected void onPause() {

        super.onPause();

        // The keyboard is hidden whenever the screen leaves the foreground.
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        // The service refreshes on every resume, including the first one right after onCreate.
        groupService.refresh();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    /**
     * Remember the first time the window gets the focus once the view is created.
     *
     * @param hasFocus whether the window has focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // Records only the first focus gain that happens after the views exist.
        if (hasFocus && isViewCreated && !focusMarked) {
            markFocused();
        }
    }
}
