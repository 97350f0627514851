/*
 * Screen for starting a conversation: a search bar above a list of active groups supplied by a
 * ContactService. The service reports contact loads and changes through the observer callbacks,
 * which forward them to the adapter and refresh the list once setupViews has finished. The
 * contacts list is handed to the adapter as its backing list, so the adapter's edits are what
 * onItemClick reads. Typing sends the whole query to the service on each change, a tap on a row
 * opens that group's conversation, and the first row starts group creation, closing this screen
 * when that succeeds.
 */
package org.evroren.twinme.ui.newConversationActivity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.resources.PrimaryResourceIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;

import app.style.DesignConstants;

import org.evroren.twinme.ui.TwinmeBaseActivity;
import org.evroren.twinme.ui.conversationActivity.ConversationActivity;
import org.evroren.twinme.ui.groups.CreateGroupActivity;

import app.model.ContactInfo;
import app.model.Group;

import items.DescriptorSource;
import members.MemberAdapter;
import members.ItemSelectionHelper;

import services.ContactService;

public class NewConversationActivity extends TwinmeBaseActivity
        implements ContactService.Observer, MemberAdapter.SelectionListener {

    private ContactService presenter;

    private EditText searchField;
    private NewConversationAdapter adapter;
    private View clearButton;

    /**
     * Shared with the adapter, which clears and refills it; row positions map to it offset by the
     * two leading rows.
     */
    private final List contacts = new ArrayList<>();
    /**
     * Set only at the end of setupViews; callbacks skip notifyDataSetChanged until then.
     */
    private boolean listReady = false;
    private boolean focusHandled = false;

    /**
     * Marque le focus comme utilisé.
     */
    private void markFocusHandled() {

        this.focusHandled = true;
    }

    private void setupViews() {

        DesignConstants.setupColors(this, getAppState());
        setContentView(PrimaryResourceIds.newConversationActivity);
        setToolBar(ResourceIds.newConversationToolbar);
        showBackButton(true);
        setStatusBarColor(DesignConstants.BACKGROUND_COLOR);
        applyWindowInsets(ResourceIds.newConversationRootView, ResourceIds.newConversationToolbar, ResourceIds.newConversationListView,
                          DesignConstants.TOOLBAR_COLOR, false);
        setTitle(getString(ResourceIds2.newConversationTitle));

        final View ll_search = findViewById(ResourceIds.newConversationSearchView);
        ll_search.setBackgroundColor(DesignConstants.TOOLBAR_COLOR);
        ll_search.getLayoutParams().height = DesignConstants.SEARCH_BAR_HEIGHT;

        this.clearButton = findViewById(ResourceIds.newConversationClearView);
        clearButton.setVisibility(View.GONE);
        // Clearing the text re-runs afterTextChanged, which hides this button and searches with an
        // empty query.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v2) {

                NewConversationActivity.this.searchField.setText("");
                NewConversationActivity.this.clearButton.setVisibility(View.GONE);
            }
        });

        this.searchField = findViewById(ResourceIds.newConversationSearchEditText);
        DesignConstants.updateTextFont(this.searchField, DesignConstants.TEXT_FONT);
        this.searchField.setTextColor(DesignConstants.FONT_COLOR);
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

                // The clear button is visible exactly while the field holds text.
                if (s.length() > 0) {
                    NewConversationActivity.this.clearButton.setVisibility(View.VISIBLE);
                } else {
                    NewConversationActivity.this.clearButton.setVisibility(View.GONE);
                }

                // Every edit, including deletions, sends the full current text to the service.
                NewConversationActivity.this.presenter.search(s.toString());
            }
        });

        this.searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // The search key drops focus and hides the keyboard, consuming the event; other
                // actions return false so default handling applies.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    NewConversationActivity.this.searchField.clearFocus();

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(NewConversationActivity.this.searchField.getWindowToken(), 0);
                    }

                    return true;
                }

                return false;
            }
        });

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        final RecyclerView recyclerView = findViewById(ResourceIds.newConversationListView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemViewCacheSize(32);
        recyclerView.setItemAnimator(null);
        recyclerView.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);
        // Touches on the list are handled by a MemberAdapter given this activity as its selection
        // listener.
        recyclerView.addOnItemTouchListener(new MemberAdapter(this, recyclerView, this));

        this.progressBar = findViewById(ResourceIds.progressBar);
        // The service is passed to the adapter as its image loader, so it must exist before the
        // adapter is built.
        this.presenter = new ContactService(this, getTwinmeContext(), this);
        this.adapter = new NewConversationAdapter(this, this.presenter,
                DesignConstants.ITEM_VIEW_HEIGHT, this.contacts, PrimaryResourceIds.contactItem, ResourceIds.contactItemFirstView,
                ResourceIds.contactItemSecondView, ResourceIds.contactItemThirdView, ResourceIds.contactItemFourthView,
                ResourceIds.contactItemFifthView, ResourceIds.contactItemSixthView);
        recyclerView.setAdapter(this.adapter);
        this.listReady = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setupViews();
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Hides the keyboard when the screen leaves the foreground.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(this.searchField.getWindowToken(), 0);
        }
    }

    @Override
    protected void onDestroy() {

        // The service is disposed before the base class tears down.
        this.presenter.dispose();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the one openCreateGroup uses; a successful group creation closes this
        // screen too.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            finish();
        }
    }

    //
    // Override WindowFocusChangeListener methods
    //

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // Records only the first window focus gained after the list is ready; later focus changes
        // leave the flag set.
        if (hasFocus && this.listReady && !this.focusHandled) {
            markFocusHandled();
        }
    }

    //
    // Implement ContactService.Observer methods
    //

    @Override
    public void showProgress() {

    }

    @Override
    public void onContactsLoaded(@NonNull List contacts) {

        // Each change callback edits the adapter's list first and redraws only once setupViews has
        // attached the adapter.
        this.adapter.setContacts(contacts);
        if (this.listReady) {
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onContactAdded(@NonNull Group contact, Bitmap avatar) {

    }

    @Override
    public void onContactUpdated(@NonNull Group contact, Bitmap avatar) {

        // An update either replaces the matching row or inserts a new one in name order.
        this.adapter.updateContact(contact, avatar);
        if (this.listReady) {
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onContactRemoved(@NonNull UUID contactId) {

        this.adapter.removeContact(contactId);
        if (this.listReady) {
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onImageUpdated(@NonNull Group contact, Bitmap imageBitmap) {

        // Image changes take the same path as contact updates, replacing the row's avatar.
        this.adapter.updateContact(contact, imageBitmap);
        if (this.listReady) {
            this.adapter.notifyDataSetChanged();
        }
    }

    //
    // Override ContactService observer methods
    //

    @Override
    public void onEvent(@NonNull ContactInfo event) {

    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onError() {

    }

    /**
     * Started for a result so that onActivityResult can close this screen after a group is
     * created.
     */
    public void openCreateGroup() {
        Intent intent = new Intent();
        intent.setClass(this, CreateGroupActivity.class);
        startActivityForResult(intent, 1);
    }

    @Override
    public boolean onItemClick(RecyclerView recyclerView, int position) {
        // Positions 0 and 1 are the create-group row and the header, so contacts start at 2, e.g.
        // position 3 reads contacts[1].
        if (position >= 2) {
            int itemPosition = position - 2;
            if (itemPosition < this.contacts.size()) {
                DescriptorSource conversation = (DescriptorSource) this.contacts.get(itemPosition);
                // Only an active group opens its conversation, passing its id under the extra key;
                // this screen then finishes.
                if (((Group) conversation.getContact()).isActive()) {
                    startActivityWithId(ConversationActivity.class, "org.evroren.device.android.twinme.ContactId", conversation.getContact().getId());
                    finish();
                    return true;
                }
            }
        }

        // Returning false leaves the tap unhandled, for the fixed rows, out-of-range positions or
        // inactive groups.
        return false;
    }

    @Override
    public boolean onItemAction(RecyclerView recyclerView) {
        // Whether a touch can select a row is decided by ItemSelectionHelper for this list.
        return ItemSelectionHelper.isSelectable(this, recyclerView);
    }

    @Override
    public boolean onItemLongClick(RecyclerView recyclerView, int position, MemberAdapter.Holder action) {
        // Long presses are never handled here.
        return false;
    }
}
