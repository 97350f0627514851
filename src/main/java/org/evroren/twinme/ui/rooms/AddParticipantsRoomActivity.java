/*
 * Shows a searchable list of contacts so the user can pick several to add to the room whose id
 * arrives in the launching intent. onCreate reads that id and initViews builds the search bar, a
 * vertical list of candidate rows, a horizontal strip of current picks and the service. Each
 * resume and each search edit asks the service for contacts, and the answer comes back through
 * onContactsListUpdated, which rebuilds the rows and re-marks earlier picks by id. Tapping a row
 * toggles it in both lists through onItemClick, and the toolbar action hands the picked groups and
 * the loaded room to the service.
 */
package org.evroren.twinme.ui.rooms;

import android.app.Activity;
import android.content.Context;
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
import android.view.ViewGroup.MarginLayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.evroren.evroren.ErrorStatus;
import org.evroren.twinme.ui.TwinmeBaseActivity;

import app.model.Group;
import app.resources.PrimaryResourceIds;
import app.resources.ResourceIds;
import resources.StringResourceIds;
import app.resources.SecondaryResourceIds;
import app.style.DesignConstants;
import contacts.AddParticipantsRoomService;

import items.DescriptorSource;
import members.MemberListAdapter;
import members.MemberAdapter;
import members.ItemSelectionHelper;
import members.SelectedMemberAdapter;
import members.ShareContactItemImpl;

public class AddParticipantsRoomActivity extends TwinmeBaseActivity implements MemberAdapter.SelectionListener, AddParticipantsRoomService.Observer {

    /**
     * Room id parsed from the intent extra; it filters onContactLoaded and is passed to the
     * service.
     */
    private UUID contactId;
    /**
     * Target room, set only when onContactLoaded reports a group whose id equals contactId; null
     * until then.
     */
    private Group contact;
    /**
     * Rows backing participantsAdapter; cleared and refilled on every contact list update, and the
     * positions given to onItemClick index into it.
     */
    private final List<ShareContactItemImpl> participants = new ArrayList<>();
    /**
     * Picks in tap order, backing selectedAdapter; unlike participants it is kept across list
     * rebuilds, so picks survive a search that hides them.
     */
    private final List<DescriptorSource> selectedParticipants = new ArrayList<>();

    private AddParticipantsRoomService participantService;
    private MemberListAdapter participantsAdapter;
    private SelectedMemberAdapter selectedAdapter;
    private RecyclerView participantsList;
    private RecyclerView selectedList;
    private EditText searchField;
    private View clearButton;
    private View selectedContainer;

    /**
     * Set in setupDesign and passed to the row adapter in initViews.
     */
    protected static int itemWidth;
    private static int bottomMargin;

    /**
     * Guards updateSelectedList so service callbacks that arrive before initViews has assigned
     * every view and adapter do nothing.
     */
    private boolean viewCreated = false;
    private boolean focusHandled = false;

    /**
     * Matches by contact id, not by object identity, because rows are recreated on each update; an
     * empty list gives false.
     */
    private boolean containsContact(List<DescriptorSource> descriptors, Group contact) {

        for (DescriptorSource descriptor : descriptors) {
            if (descriptor.getContact().getId().equals(contact.getId())) {
                return true;
            }
        }

        return false;
    }

    //
    // Implementation of the MemberAdapter.SelectionListener interface
    //

    @Override
    public boolean onItemClick(RecyclerView recyclerView, int position) {

        // Positions outside the row list return false so the tap is reported as not consumed; with
        // three rows, position 3 is rejected.
        if (position >= 0 && position < this.participants.size()) {
            ShareContactItemImpl shareContactItem = this.participants.get(position);
            if (shareContactItem.isSelected()) {
                shareContactItem.setSelected(false);
                // Removal works by identity, which holds after a rebuild because
                // onContactsListUpdated swaps the new row into selectedParticipants.
                this.selectedParticipants.remove(shareContactItem);
            } else {
                shareContactItem.setSelected(true);
                this.selectedParticipants.add(shareContactItem);
            }

            updateSelectedList();

            // New picks are appended at the end, so this brings the newest one into view in the
            // strip.
            this.selectedList.scrollToPosition(this.selectedParticipants.size() - 1);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onItemLongClick(RecyclerView recyclerView, int position, MemberAdapter.Holder clickedView) {

        return false;
    }

    @Override
    public boolean onItemAction(RecyclerView recyclerView) {

        // Whether a row reacts to a tap is decided by ItemSelectionHelper for the given list.
        return ItemSelectionHelper.isSelectable(AddParticipantsRoomActivity.this, recyclerView);
    }

    public void onRefresh() {

    }

    @Override
    public void closeActivity() {

        finish();
    }

    //
    // Implementation of the AddParticipantsRoomService.Observer interface
    //

    @Override
    public void onImageReady(@NonNull Bitmap image) {

    }

    @Override
    public void onContactLoaded(@NonNull Group contact, @Nullable Bitmap icon) {

        // The service may report other groups; only the one matching the room id becomes the
        // target for submitSelection.
        if (contact.getId().equals(this.contactId)) {
            this.contact = contact;
        }
    }

    @Override
    public void onContactRemoved(@NonNull UUID contactId) {

    }

    @Override
    public void onContactsListUpdated(@NonNull List<Group> contacts) {

        // Old rows are dropped first; new ones are made through the adapter's addItem, and that
        // adapter was built over this same list.
        this.participants.clear();

        for (Group contact : contacts) {
            // Contacts without a peer get no row and so cannot be picked.
            if (contact.hasPeer()) {
                ShareContactItemImpl shareContactItem = this.participantsAdapter.addItem(contact, null);
                // Restores a pick by id: if A was picked, hidden by a search and then shown again,
                // A's new row comes back marked as selected.
                if (containsContact(this.selectedParticipants, contact)) {
                    shareContactItem.setSelected(true);
                    // The rebuilt row stands for the selection from now on, so deselecting it drops it.
                    this.selectedParticipants.replaceAll(selected -> selected.getContact().getId().equals(contact.getId()) ? shareContactItem : selected);
                }
            }
        }

        // The strip is refreshed last so it reflects the picks just re-marked above.
        hideProgress();
        updateSelectedList();
    }

    @Override
    public void onContactImageReceived(@NonNull Group contact, @NonNull Bitmap icon) {

    }

    @Override
    public void onError(ErrorStatus errorCode) {

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // Acts on the first focus gain only after views exist; the flag keeps later focus changes
        // from repeating it.
        if (hasFocus && this.viewCreated && !this.focusHandled) {
            markFocusHandled();
        }
    }

    //
    // Lifecycle
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // UUID.fromString throws on a malformed string; finish() only schedules closing, so
        // initViews still runs when the extra is missing.
        String name_room_id = getIntent().getStringExtra("org.evroren.device.android.twinme.ContactId");
        if (name_room_id != null) {
            this.contactId = UUID.fromString(name_room_id);
        } else {
            finish();
        }

        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {

        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(SecondaryResourceIds.addParticipantsRoomMenu, menu);

        // The action item shows a TextView styled as a text button; a menu item can lack an action
        // view, hence the null check.
        MenuItem menuItem = menu.findItem(ResourceIds.addParticipantsActionItem);
        TextView createButton = (TextView) menuItem.getActionView();
        String createText = menuItem.getTitle().toString();

        if (createButton != null) {
            DesignConstants.updateTextFont(createButton, DesignConstants.MENU_ACTION_FONT);
            createButton.setTextColor(Color.WHITE);
            createButton.setText(createText);
            createButton.setPadding(0, 0, DesignConstants.TOOLBAR_TEXT_ITEM_PADDING, 0);
            // The only path to submitSelection.
            createButton.setOnClickListener((v) -> submitSelection());
        }

        return true;
    }

    @Override
    protected void onDestroy() {

        // The service is released before the base class tears down.
        this.participantService.dispose();

        super.onDestroy();
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Hides the keyboard when leaving so it does not stay up over the next screen.
        final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(this.searchField.getWindowToken(), 0);
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Reloads on every resume; results arrive asynchronously through onContactsListUpdated.
        this.participantService.getContacts();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    //
    // Private methods
    //

    private void updateSelectedList() {

        if (this.viewCreated) {
            this.participantsAdapter.notifyDataSetChanged();
            // With no picks the strip is hidden and the row list is laid out again to take the
            // freed space.
            if (this.selectedParticipants.isEmpty()) {
                this.participantsList.requestLayout();
                this.selectedContainer.setVisibility(View.GONE);
            } else {
                this.selectedContainer.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams selectedListParams = this.selectedList.getLayoutParams();
                selectedListParams.height = DesignConstants.SELECTED_ITEM_SIZE;
                // One slot wider than the picks: with 3 picks the width is 4 × SELECTED_ITEM_SIZE.
                selectedListParams.width = (this.selectedParticipants.size() + 1) * DesignConstants.SELECTED_ITEM_SIZE;
                this.selectedList.setLayoutParams(selectedListParams);

                this.selectedList.requestLayout();
                this.selectedAdapter.notifyDataSetChanged();
            }
        }
    }

    protected void initViews() {

        // Colors are set up before the layout is inflated, since the following steps read them
        // from DesignConstants.
        DesignConstants.setupColors(this, getTwinmeApplication());

        setContentView(PrimaryResourceIds.addParticipantsRoomActivity);

        initWindow();

        setupDefaultToolbar(ResourceIds.addParticipantsRoomToolbar);

        showToolBar(true);
        showBackButton(true);

        setTitle(getString(StringResourceIds.addParticipantsTitle));
        setBackgroundColor(DesignConstants.BACKGROUND_COLOR);

        applyWindowInsets(ResourceIds.addParticipantsRoomContainer, ResourceIds.addParticipantsRoomToolbar, ResourceIds.addParticipantsRoomListView, DesignConstants.TOOLBAR_COLOR, false);

        final View searchToolbar = findViewById(ResourceIds.addParticipantsRoomSearchView);
        searchToolbar.setBackgroundColor(DesignConstants.TOOLBAR_COLOR);
        searchToolbar.getLayoutParams().height = DesignConstants.SEARCH_VIEW_HEIGHT;

        this.clearButton = findViewById(ResourceIds.addParticipantsRoomClearView);
        this.clearButton.setVisibility(View.GONE);
        // Clearing the text also fires afterTextChanged with an empty string, which repeats the
        // search with "".
        this.clearButton.setOnClickListener(v -> {
            this.searchField.setText("");
            this.clearButton.setVisibility(View.GONE);
        });

        this.searchField = findViewById(ResourceIds.addParticipantsRoomSearchEditText);
        DesignConstants.updateEditTextFont(this.searchField, DesignConstants.SEARCH_FONT);
        this.searchField.setTextColor(DesignConstants.FONT_COLOR_DEFAULT);
        this.searchField.setHintTextColor(DesignConstants.PLACEHOLDER_COLOR);
        this.searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Every edit, including deletions to empty, reissues the search, and the reply
                // rebuilds the rows.
                if (s.length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                }

                participantService.findContactsByName(s.toString());
            }
        });

        this.searchField.setOnEditorActionListener((v, actionId, event) -> {
            // Only the search key is consumed; it drops focus and hides the keyboard, leaving the
            // text and results in place.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                this.searchField.clearFocus();

                final InputMethodManager inputMethodManager = (InputMethodManager)
                        getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(this.searchField.getWindowToken(), 0);
                }

                return true;
            }
            return false;
        });

        this.selectedContainer = findViewById(ResourceIds.addParticipantsRoomSelectedView);
        this.selectedContainer.setBackgroundColor(DesignConstants.SELECTED_VIEW_COLOR);
        ViewGroup.LayoutParams layoutParams = this.selectedContainer.getLayoutParams();
        layoutParams.height = DesignConstants.SELECTED_ITEM_SIZE;
        this.selectedContainer.setLayoutParams(layoutParams);

        // The same params object is cast to margin params, and this cast throws if the parent's
        // layout params lack margins; bottomMargin comes from setupDesign.
        MarginLayoutParams marginParams = (MarginLayoutParams) this.selectedContainer.getLayoutParams();
        marginParams.bottomMargin = bottomMargin;

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        this.participantsList = findViewById(ResourceIds.addParticipantsRoomListView);
        this.participantsList.setLayoutManager(layoutManager);
        // With no item animator, the full refreshes from notifyDataSetChanged redraw without
        // animation.
        this.participantsList.setItemViewCacheSize(32);
        this.participantsList.setItemAnimator(null);

        // MemberAdapter serves as the list's touch listener and routes taps back to this
        // activity's SelectionListener methods.
        MemberAdapter itemDecorator = new MemberAdapter(this, this.participantsList, this);
        this.participantsList.addOnItemTouchListener(itemDecorator);
        this.participantsList.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);

        layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        this.selectedList = findViewById(ResourceIds.addParticipantsRoomSelectedListView);
        this.selectedList.setLayoutManager(layoutManager);
        this.selectedList.setItemViewCacheSize(32);
        this.selectedList.setItemAnimator(null);

        // Created after the views but before both adapters, which take the service as a
        // constructor argument.
        this.participantService = new AddParticipantsRoomService(this, getTwinmeContext(), this, this.contactId);
        this.participantsAdapter = new MemberListAdapter(this, this.participantService, itemWidth, this.participants, PrimaryResourceIds.participantItem, ResourceIds.participantItemNameView, ResourceIds.participantItemAvatarView, ResourceIds.participantItemSelectedView, ResourceIds.participantItemSeparatorView);
        this.participantsList.setAdapter(this.participantsAdapter);

        // Built over selectedParticipants itself, so changes to that list appear here after
        // notifyDataSetChanged.
        this.selectedAdapter = new SelectedMemberAdapter(this, this.participantService, DesignConstants.SELECTED_ITEM_SIZE, selectedParticipants, PrimaryResourceIds.selectedParticipantItem, 0, ResourceIds.participantItemAvatarView, 0, 0, 0, 0, false, getTwinmeApplication().getThemeMode());
        this.selectedList.setAdapter(this.selectedAdapter);

        this.progressBar = findViewById(ResourceIds.addParticipantsRoomProgressBar);

        // Set last so that updateSelectedList only runs once every view and adapter above is
        // assigned.
        this.viewCreated = true;
    }

    private void submitSelection() {

        // Each pick is cast to Group, and the list keeps the order of the taps.
        List<Group> contacts = new ArrayList<>();
        for (DescriptorSource descriptor : this.selectedParticipants) {
            contacts.add((Group) descriptor.getContact());
        }
        // this.contact is still null if no matching onContactLoaded has arrived yet.
        this.participantService.addParticipants(contacts, this.contact);
    }

    private void markFocusHandled() {

        // Only records the flag; onWindowFocusChanged reads it.
        this.focusHandled = true;
    }

    //
    // Override TwinmeBaseActivity methods
    //

    @Override
    public void setupDesign() {

        // Sizes scaled by the display density.
        itemWidth = (int) (120 * DesignConstants.densityRatio);
        // On a display with densityRatio 2 this gives 80, used as the bottom margin of the
        // selected strip.
        bottomMargin = (int) (40 * DesignConstants.densityRatio);
    }
}
