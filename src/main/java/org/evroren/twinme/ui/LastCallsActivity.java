/*
 * Shows the call history with one contact, group or call receiver, picked by an id extra in the
 * launching intent, and splits it into an audio tab and a video tab. LastCallsService loads call
 * descriptors page by page and reports them through the Observer callbacks. Each callback edits
 * mAllCalls and then calls updateList, which rebuilds mVisibleCalls, the adapter's list, by
 * filtering on mVideoCalls. mSubject stays null until the service reports the contact, group or
 * call receiver, and updateList, row clicks and the delete-all dialog all read it. Delete-all sets
 * mDeletingAll, then keeps deleting loaded calls and asking for earlier pages until the list is
 * empty and the service reports loading done.
 */
package org.evroren.twinme.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.stack.ItemStack;
import lastcalls.LastCallsAdapter;

import dialogs.ConfirmDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.ConversationService;
import org.evroren.twinme.calls.CallStatus;
import org.evroren.twinme.ui.callActivity.CallActivity;

import model.CallReceiver;
import app.model.Contact;
import app.model.ContactInfo;
import app.model.Group;
import app.model.Group2;

import services.LastCallsService;

import app.util2.BaseItemView;
import common.CommonUtils;
import app.util2.SwipeHelper;

import app.style.DesignConstants;

import app.premium.PremiumServiceView;
import org.evroren.twinme.ui.premiumServicesActivity.PremiumServiceItem;

import items.DescriptorSource;


import app.util2.ActivityHost;

public class LastCallsActivity extends ActivityHost implements LastCallsService.Observer, ViewTreeObserver.OnGlobalLayoutListener {
    private Menu mOptionsMenu;

    //
    // Private
    //

    @NonNull
    private final ArrayList<ConversationService.CallDescriptor> mAllCalls = new ArrayList<>();
    /**
     * The exact list handed to the adapter, so it is cleared and refilled in place, never
     * replaced. Click and swipe positions index into it. mAllCalls above holds both kinds of call,
     * and this list holds only the kind on the current tab.
     */
    @NonNull
    private final ArrayList<ItemStack> mVisibleCalls = new ArrayList<>();

    /**
     * Stays null until onGetContact, onGetGroup or onGetCallReceiver runs. Each of those replaces
     * it, and rows built later by updateList use the new value.
     */
    private DescriptorSource mSubject;

    private TextView mEmptyTitle;
    private TextView mEmptyMessage;
    private ImageView mEmptyImage;

    private RecyclerView mCallsRecyclerView;
    private LastCallsAdapter mAdapter;

    /**
     * Created in setupViews with the subject id and type, with this activity as its observer.
     * Disposed in onDestroy.
     */
    private LastCallsService mlastCallsService;

    private RadioButton mAudioCallsRadio;
    private RadioButton mVideoCallsRadio;
    /**
     * Which tab is selected: false shows audio calls (the starting tab), true shows video calls.
     */
    private boolean mVideoCalls = false;
    /**
     * True from deleteAllCalls until the list is empty and loading is done. While set,
     * onGetDescriptors deletes each page it receives and onDeleteDescriptors asks for more pages,
     * instead of only refreshing the list.
     */
    private boolean mDeletingAll = false;

    /**
     * Builds the views, wires the tab, click and swipe handlers, then reads the subject from the
     * intent and creates the service and adapter. The service must exist before the adapter, which
     * receives it.
     */
    private void setupViews() {

        setContentView(R.layout.last_calls_activity);

        setStatusBarColor();
        setTitle("");
        setToolBar(R.id.last_calls_activity_tool_bar);
        showToolBar(true);
        showBackButton(true);

        applyInsets(R.id.last_calls_activity_layout, R.id.last_calls_activity_tool_bar, R.id.last_calls_activity_recycler_view, DesignConstants.NAVIGATION_BAR_COLOR, false);

        RadioGroup callRadioGroups = findViewById(R.id.last_calls_activity_radio_group);
        mAudioCallsRadio = findViewById(R.id.last_calls_activity_audio_calls_radio_button);
        DesignConstants.updateTextFont(mAudioCallsRadio, DesignConstants.FONT_REGULAR_SMALL);
        // The second state set is empty, so it matches any state. Order matters: a checked button
        // takes the main color, and every other button falls through to white.
        int[][] colorsRadioButton = new int[][]{new int[]{android.R.attr.state_checked},
                new int[]{}};

        int[] colorsAllCallsRadioButton = new int[]{
                DesignConstants.getMainColor(), Color.WHITE
        };
        ColorStateList colorStateListRadioButton = new ColorStateList(colorsRadioButton, colorsAllCallsRadioButton);
        mAudioCallsRadio.setTextColor(colorStateListRadioButton);

        mVideoCallsRadio = findViewById(R.id.last_calls_activity_video_calls_radio_button);
        mVideoCallsRadio.setTextColor(colorStateListRadioButton);
        DesignConstants.updateTextFont(mVideoCallsRadio, DesignConstants.FONT_REGULAR_SMALL);

        if (CommonUtils.useSelectorBackgrounds()) {
            mAudioCallsRadio.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.new_conversation_all_conversations_color_selector, null));
            mVideoCallsRadio.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.new_conversation_archived_conversations_color_selector, null));
        }

        // Only the video button's tree is observed. onGlobalLayout then equalizes the widths of
        // both buttons after every layout pass.
        mVideoCallsRadio.getViewTreeObserver().addOnGlobalLayoutListener(this);

        // Changing tabs only flips the filter and refilters mAllCalls. Nothing is reloaded from
        // the service.
        callRadioGroups.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.last_calls_activity_audio_calls_radio_button) {
                mVideoCalls = false;
            } else if (checkedId == R.id.last_calls_activity_video_calls_radio_button) {
                mVideoCalls = true;
            }
            updateList();
        });

        LastCallsAdapter.OnItemClickListener onItemClickListener = position -> {

            // Row taps do nothing while a call is already active.
            if (getTwinmeApplication().getActiveCall() != null) {
                return;
            }

            startCallOrPremium(mVisibleCalls.get(position));
        };

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        mCallsRecyclerView = findViewById(R.id.last_calls_activity_recycler_view);
        mCallsRecyclerView.setLayoutManager(layoutManager);
        mCallsRecyclerView.setItemViewCacheSize(32);
        mCallsRecyclerView.setItemAnimator(null);
        mCallsRecyclerView.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);
        // A swipe asks the service to delete the row's descriptor. The row leaves mVisibleCalls
        // only later, when onDeleteDescriptors reports the id and updateList runs.
        SwipeHelper.SwipeListener swipeListener = new SwipeHelper.SwipeListener() {

            @Override
            public void onSwiped(int index) {

                deleteCall(mVisibleCalls.get(index));
            }

            @Override
            public void onSwipeStarted(int index) {

            }

            @Override
            public void onSwipeCanceled(int index) {

            }
        };

        SwipeHelper swipeHelper = new SwipeHelper(mCallsRecyclerView, null, SwipeHelper.SwipeMode.DELETE, swipeListener);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeHelper);
        itemTouchHelper.attachToRecyclerView(mCallsRecyclerView);

        mEmptyImage = findViewById(R.id.last_calls_activity_empty_image_view);
        mEmptyTitle = findViewById(R.id.last_calls_activity_empty_title_view);
        mEmptyTitle.setTextColor(DesignConstants.FONT_COLOR_DEFAULT);
        DesignConstants.updateTextFont(mEmptyTitle, DesignConstants.FONT_MEDIUM);
        mEmptyMessage = findViewById(R.id.last_calls_activity_empty_message_view);
        mEmptyMessage.setTextColor(DesignConstants.SECONDARY_TEXT_COLOR);
        DesignConstants.updateTextFont(mEmptyMessage, DesignConstants.FONT_MEDIUM);

        Intent intent = getIntent();

        Contact.Type peerType = null;
        UUID subject = null;

        // The contact id wins over the group id, and the call receiver id is read only when
        // neither is present. With no id at all, subject and peerType stay null and are passed to
        // the service as null. UUID.fromString throws IllegalArgumentException on a malformed id.
        String contactId = intent.getStringExtra("org.evroren.device.android.twinme.ContactId");
        String groupId = intent.getStringExtra("org.evroren.device.android.twinme.GroupId");
        if (contactId != null) {
            subject = UUID.fromString(contactId);
            peerType = Contact.Type.CONTACT;
        } else if (groupId != null) {
            subject = UUID.fromString(groupId);
            peerType = Contact.Type.GROUP;
        } else {
            String callReceiverId = intent.getStringExtra("org.evroren.device.android.twinme.CallReceiverId");
            if (callReceiverId != null) {
                subject = UUID.fromString(callReceiverId);
                peerType = Contact.Type.CALL_RECEIVER;
            }
        }

        mlastCallsService = new LastCallsService(this, getServiceContext(), this, subject, peerType);

        // The adapter shares mVisibleCalls by reference, which is why updateList edits that list
        // in place.
        mAdapter = new LastCallsAdapter(this, mlastCallsService, mVisibleCalls, onItemClickListener);
        mCallsRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Does nothing when no calls are loaded. Otherwise adds a confirmation view to the root layout
     * and darkens the status bar while it is shown.
     */
    private void showDeleteAllDialog() {

        if (mAllCalls.isEmpty()) {
            return;
        }

        ViewGroup rootView = findViewById(R.id.last_calls_activity_layout);

        final ConfirmDialog dialog = new ConfirmDialog(this, null);
        // The second argument is true when the subject has no avatar or uses the application's
        // default avatar.
        dialog.setAvatar(mSubject.getAvatar(), mSubject.getAvatar() == null || mSubject.getAvatar().equals(getTwinmeApplication().getDefaultAvatar()));
        dialog.setMessage(getString(R.string.application_confirm_operation) + "\n\n" + getString(R.string.last_calls_activity_delete_multi_calls_message));
        dialog.setConfirmTitle(getString(R.string.last_calls_activity_delete_multi_calls_title));
        dialog.setObserver(new BaseItemView.CallEventObserver() {
            @Override
            public void onConfirmClick() {

                // Starts the deletion before dismissing. The progress indicator stays up until the
                // delete callbacks empty the list.
                deleteAllCalls();
                dialog.dismiss();
            }

            @Override
            public void onCancelClick() {

                dialog.dismiss();
            }

            @Override
            public void onDismissClick() {

                dialog.dismiss();
            }

            @Override
            public void onCloseViewAnimationEnd(boolean uiMode) {

                // The view is removed from the layout only after its close animation ends, and the
                // status bar color is restored at that point.
                rootView.removeView(dialog);

                setStatusBarColor();
            }
        });
        rootView.addView(dialog);
        dialog.show();

        // The status bar takes the overlay color composited over the navigation bar color, at the
        // overlay opacity, so it matches the dimmed screen.
        int color = ColorUtils.compositeColors(DesignConstants.OVERLAY_COLOR, DesignConstants.NAVIGATION_BAR_COLOR);
        setOverlayStatusBarColor(color, DesignConstants.OVERLAY_OPACITY);
    }

    /**
     * Acts only for contact and group subjects and ignores call receivers. A contact row may lead
     * to a call confirmation, and a group row always shows the premium group-call view instead of
     * calling.
     */
    private void startCallOrPremium(ItemStack itemStack) {

        if (itemStack == null) {
            return;
        }

        if (mSubject.getOriginator().getType() != Contact.Type.CONTACT && mSubject.getOriginator().getType() != Contact.Type.GROUP) {
            return;
        }

        ConversationService.CallDescriptor callDescriptor = itemStack.peek();

        //Check call rights.
        if (mSubject.getOriginator().getType() == Contact.Type.CONTACT) {

            Group contact = (Group) mSubject.getOriginator();
            // The call kind of the row must match a capability of the peer. For example, tapping a
            // video row for a peer without video capability shows nothing.
            if ((callDescriptor.isVideo() && contact.getCapabilities().hasVideo()) || (!callDescriptor.isVideo() && contact.getCapabilities().hasAudio())) {

                // isGroup is false because this branch handles contacts only, so the confirmation
                // puts the ContactId extra on the call intent.
                showCallConfirmation(mSubject, false, callDescriptor.isVideo());
            }

        } else if (mSubject.getOriginator().getType() == Contact.Type.GROUP) {

            ViewGroup rootView = findViewById(R.id.last_calls_activity_layout);

            // Confirming opens the premium details and leaves the view up. Cancel and dismiss
            // close it, and the close animation end removes it.
            PremiumServiceView premiumServiceView = new PremiumServiceView(this, null);
            premiumServiceView.bind(new PremiumServiceItem(this, PremiumServiceItem.Type.GROUP_CALL));
            premiumServiceView.setObserver(new BaseItemView.CallEventObserver() {
                @Override
                public void onConfirmClick() {

                    premiumServiceView.openPremiumDetails();
                }

                @Override
                public void onCancelClick() {

                    premiumServiceView.dismiss();
                }

                @Override
                public void onDismissClick() {

                    premiumServiceView.dismiss();
                }

                @Override
                public void onCloseViewAnimationEnd(boolean uiMode) {

                    rootView.removeView(premiumServiceView);

                    setStatusBarColor();
                }
            });
            rootView.addView(premiumServiceView);
            premiumServiceView.show();

            int color = ColorUtils.compositeColors(DesignConstants.OVERLAY_COLOR, DesignConstants.NAVIGATION_BAR_COLOR);
            setOverlayStatusBarColor(color, DesignConstants.OVERLAY_OPACITY);
        }
    }

    /**
     * Ignores a row that has no descriptor or no outbound twincode id. Deletion is asynchronous,
     * and the list changes only in onDeleteDescriptors.
     */
    private void deleteCall(@Nullable ItemStack call) {

        if (call == null || call.peek() == null || call.peek().getTwincodeOutboundId() == null) {
            return;
        }

        ConversationService.CallDescriptor callDescriptor = call.peek();
        mlastCallsService.deleteDescriptor(callDescriptor);
    }

    /**
     * Shows progress and disables the delete action, then deletes only the descriptors loaded so
     * far. Pages not yet loaded are fetched and deleted by onGetDescriptors and
     * onDeleteDescriptors while mDeletingAll is set.
     */
    private void deleteAllCalls() {

        showProgressIndicator();

        mDeletingAll = true;
        if (mOptionsMenu != null) {
            MenuItem menuItem = mOptionsMenu.findItem(R.id.action_delete);
            menuItem.setEnabled(false);
            menuItem.getActionView().setAlpha(0.5f);
        }
        for (int i = 0; i < mAllCalls.size(); i++) {

            ConversationService.CallDescriptor callDescriptor = mAllCalls.get(i);
            mlastCallsService.deleteDescriptor(callDescriptor);
        }
    }

    /**
     * The dialog message and icon follow isVideo. Confirming starts CallActivity for the subject's
     * originator and then dismisses the dialog.
     */
    private void showCallConfirmation(@NonNull final DescriptorSource subject, final boolean isGroup, final boolean isVideo) {

        ViewGroup rootView = findViewById(R.id.last_calls_activity_layout);

        final ConfirmDialog dialog = new ConfirmDialog(this, null);
        dialog.setTitle(subject.getName());
        dialog.setAvatar(subject.getAvatar(), subject.getAvatar() == null || subject.getAvatar().equals(getTwinmeApplication().getDefaultAvatar()));
        if (isVideo) {
            dialog.setMessage(getString(R.string.last_calls_activity_call_on_cell_video_unavailable_alert_message));
            dialog.setIcon(R.drawable.call_confirm_video_icon);

        } else {

            dialog.setMessage(getString(R.string.conversation_fragment_alert_call_on_cell_message));
            dialog.setIcon(R.drawable.call_confirm_audio_icon);
        }

        final BaseItemView.CallEventObserver callAudioEventObserver = new BaseItemView.CallEventObserver() {

            @Override
            public void onConfirmClick() {

                // CallActivity gets either a GroupId or a ContactId extra, never both, plus a
                // CallMode of an outgoing video call or an outgoing audio call.
                Intent intent = new Intent(getApplicationContext(), CallActivity.class);
                if (isGroup) {

                    intent.putExtra("org.evroren.device.android.twinme.GroupId", subject.getOriginator().getId().toString());

                } else {

                    intent.putExtra("org.evroren.device.android.twinme.ContactId", subject.getOriginator().getId().toString());
                }

                if (isVideo) {

                    intent.putExtra("org.evroren.device.android.twinme.CallMode", CallStatus.OUTGOING_VIDEO_CALL);

                } else {

                    intent.putExtra("org.evroren.device.android.twinme.CallMode", CallStatus.OUTGOING_CALL);
                }
                startActivity(intent);
                dialog.dismiss();
            }

            @Override
            public void onCancelClick() {

                dialog.dismiss();
            }

            @Override
            public void onDismissClick() {

                dialog.dismiss();
            }

            @Override
            public void onCloseViewAnimationEnd(boolean uiMode) {

                rootView.removeView(dialog);

                setStatusBarColor();
            }
        };
        dialog.setObserver(callAudioEventObserver);
        rootView.addView(dialog);
        dialog.show();

        int color = ColorUtils.compositeColors(DesignConstants.OVERLAY_COLOR, DesignConstants.NAVIGATION_BAR_COLOR);
        setOverlayStatusBarColor(color, DesignConstants.OVERLAY_OPACITY);
    }

    /**
     * Refilters mAllCalls into mVisibleCalls while keeping its order. For example, with [audio A,
     * video B, audio C] on the audio tab, the rows are [A, C]. It then refreshes the empty-state
     * views and the delete action.
     */
    private void updateList() {

        mVisibleCalls.clear();
        for (ConversationService.CallDescriptor callDescriptor : mAllCalls) {

            if (callDescriptor.isVideo() == mVideoCalls) {
                mVisibleCalls.add(new ItemStack(mSubject, callDescriptor));
            }
        }

        // The whole list may change, so the adapter rebinds every row rather than tracking single
        // inserts or removals.
        mAdapter.notifyDataSetChanged();

        // The placeholder appears only once the service has finished loading. An empty tab stays
        // blank while earlier pages are still arriving.
        if (mVisibleCalls.isEmpty() && mlastCallsService.isGetDescriptorDone()) {
            mEmptyImage.setVisibility(View.VISIBLE);
            mEmptyTitle.setVisibility(View.VISIBLE);
            mEmptyMessage.setVisibility(View.VISIBLE);
        } else {
            mEmptyImage.setVisibility(View.GONE);
            mEmptyTitle.setVisibility(View.GONE);
            mEmptyMessage.setVisibility(View.GONE);
        }

        if (mOptionsMenu != null) {
            MenuItem menuItem = mOptionsMenu.findItem(R.id.action_delete);
            // The delete action follows mAllCalls, not the visible list, so it stays enabled on an
            // empty video tab when audio calls exist.
            if (mAllCalls.isEmpty()) {
                menuItem.setEnabled(false);
                menuItem.getActionView().setAlpha(0.5f);
            } else {
                menuItem.setEnabled(true);
                menuItem.getActionView().setAlpha(1f);
            }
        }
    }

    //
    // Override ActivityHost methods
    //

    @Override
    public void applyTheme() {

        // Reapplies the toolbar, insets and colors that setupViews set from the current
        // DesignConstants values.
        super.applyTheme();

        setToolBar(R.id.last_calls_activity_tool_bar);
        changeToolbarColor(DesignConstants.BACKGROUND_COLOR);
        setStatusBarColor();

        applyInsets(R.id.last_calls_activity_layout, R.id.last_calls_activity_tool_bar, R.id.last_calls_activity_recycler_view, DesignConstants.NAVIGATION_BAR_COLOR, false);

        mCallsRecyclerView.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);

        mEmptyTitle.setTextColor(DesignConstants.FONT_COLOR_DEFAULT);
        mEmptyMessage.setTextColor(DesignConstants.SECONDARY_TEXT_COLOR);
    }

    @Override
    public void onThemeChanged() {

        super.onThemeChanged();

        // Refreshes the fonts of the tab buttons and the empty-state texts after a theme change.
        DesignConstants.updateTextFont(mAudioCallsRadio, DesignConstants.FONT_REGULAR_SMALL);
        DesignConstants.updateTextFont(mVideoCallsRadio, DesignConstants.FONT_REGULAR_SMALL);

        DesignConstants.updateTextFont(mEmptyTitle, DesignConstants.FONT_MEDIUM_TITLE);
        DesignConstants.updateTextFont(mEmptyMessage, DesignConstants.FONT_MEDIUM);
    }


    //
    // Override Activity methods
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setupViews();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        super.onCreateOptionsMenu(menu);

        // Kept so that updateList and the delete callbacks can enable or dim the delete action
        // later.
        mOptionsMenu = menu;
        getMenuInflater().inflate(R.menu.delete_menu, menu);
        MenuItem menuItem = menu.findItem(R.id.action_delete);
        // The delete item uses an ImageView action view. Its click, not the menu selection, opens
        // the delete-all dialog.
        ImageView imageView = (ImageView) menuItem.getActionView();
        if (imageView != null) {
            imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.delete_icon, null));
            imageView.setPadding(DesignConstants.ACTION_BAR_ICON_PADDING, 0, DesignConstants.ACTION_BAR_ICON_PADDING, 0);
            imageView.setOnClickListener(view -> showDeleteAllDialog());
        }
        // The menu may be created after descriptors have arrived, so this syncs the delete action
        // and the rows at once.
        updateList();

        return true;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Releases the service created in setupViews.
        mlastCallsService.dispose();
    }

    //
    // Implement LastCallsService.Observer methods
    //

    @Override
    public void onGetCallReceiver(@NonNull CallReceiver callReceiver, @Nullable Bitmap avatar) {

        mSubject = new DescriptorSource(getTwinmeApplication(), callReceiver, avatar);
    }

    @Override
    public void onUpdateCallReceiver(@NonNull CallReceiver callReceiver) {

    }

    @Override
    public void onGetContactInfo(@Nullable ContactInfo contactInfo) {

    }

    /**
     * Removes each reported id from the set given by the service as it is matched. The loop stops
     * once the set is empty.
     */
    @Override
    public void onDeleteDescriptors(@NonNull Set deletedIds) {

        for (int i = 0; i < mAllCalls.size(); i++) {
            ConversationService.CallDescriptor callDescriptor = mAllCalls.get(i);

            if (deletedIds.remove(callDescriptor.getDescriptorId())) {
                // The i-- makes the loop check the element that slid into slot i. For example,
                // with [A, B, C] and deleted {B}, B is removed at 1, and the set is then empty, so
                // the loop stops.
                mAllCalls.remove(i--);
                if (deletedIds.isEmpty()) {
                    break;
                }
            }
        }

        // During delete-all, an empty loaded list ends the operation only if loading is done.
        // Otherwise the next earlier page is requested, and onGetDescriptors deletes it.
        if (mDeletingAll && mAllCalls.isEmpty()) {
            if (mlastCallsService.isGetDescriptorDone()) {
                mDeletingAll = false;
                hideProgressIndicator();

                if (mOptionsMenu != null) {
                    MenuItem menuItem = mOptionsMenu.findItem(R.id.action_delete);
                    menuItem.setEnabled(false);
                    if (menuItem.getActionView() != null) {
                        menuItem.getActionView().setAlpha(0.5f);
                    }
                }
                updateList();
            } else {
                mlastCallsService.getPreviousDescriptors();
            }
        } else {
            updateList();
        }
    }

    @Override
    public void onGetDescriptors(@NonNull List callDescriptorList) {

        // The list is untyped and cast to call descriptors. New items are appended after the
        // loaded ones, and items already present by equals are skipped.
        for (ConversationService.CallDescriptor callDescriptor : (List<ConversationService.CallDescriptor>) callDescriptorList) {

            if (!mAllCalls.contains(callDescriptor)) {
                mAllCalls.add(callDescriptor);
            }
        }

        // Keeps asking for earlier pages until the service reports loading done, so the full
        // history loads one page at a time.
        if (!mlastCallsService.isGetDescriptorDone()) {
            mlastCallsService.getPreviousDescriptors();
        }

        if (mDeletingAll) {

            if (mAllCalls.size() == 0) {
                mDeletingAll = false;
                hideProgressIndicator();

                if (mOptionsMenu != null) {
                    MenuItem menuItem = mOptionsMenu.findItem(R.id.action_delete);
                    menuItem.setEnabled(false);
                    if (menuItem.getActionView() != null) {
                        menuItem.getActionView().setAlpha(0.5f);
                    }
                }
                updateList();
            } else {
                // Deletes every loaded descriptor, including ones from earlier pages that may
                // already have delete requests pending.
                for (int i = 0; i < mAllCalls.size(); i++) {

                    ConversationService.CallDescriptor callDescriptor = mAllCalls.get(i);
                    mlastCallsService.deleteDescriptor(callDescriptor);
                }
            }
        } else {
            updateList();
        }
    }

    @Override
    public void onPushDescriptor(@NonNull ConversationService.CallDescriptor callDescriptor) {

        // A new call goes to the front, where the newest entries are, unless an equal descriptor
        // is already listed.
        if (!mAllCalls.contains(callDescriptor)) {
            mAllCalls.add(0, callDescriptor);
        }

        updateList();
    }

    @Override
    public void onUpdateDescriptor(@NonNull ConversationService.CallDescriptor callDescriptor) {

        // Matches by outbound twincode id and sequence id, and replaces the entry in place. When
        // nothing matches, the loop reaches the end and inserts the descriptor at the front. With
        // an empty list, i = 0 inserts it at once.
        for (int i = 0; ; i++) {

            if (i >= mAllCalls.size()) {
                mAllCalls.add(0, callDescriptor);
                break;
            }

            ConversationService.CallDescriptor descriptor = mAllCalls.get(i);
            if (descriptor.getTwincodeOutboundId().equals(callDescriptor.getTwincodeOutboundId()) && descriptor.getSequenceId() == callDescriptor.getSequenceId()) {
                mAllCalls.set(i, callDescriptor);
                break;
            }
        }

        updateList();
    }

    @Override
    public void onDeleteGroup(@NonNull UUID schemeId) {
    }

    @Override
    public void onClearConversation(ConversationService.Conversation conversation, ConversationService.ClearMode clearMode) {

        // Clearing only media leaves the call list alone. Any other clear mode empties it.
        if (clearMode == ConversationService.ClearMode.CLEAR_MEDIA) {
            return;
        }

        mAllCalls.clear();
        updateList();
    }

    @Override
    public void onGetContact(@NonNull Contact contact, @Nullable Bitmap avatar) {

        // Rows already shown keep their old subject until the next updateList builds new items.
        mSubject = new DescriptorSource(getTwinmeApplication(), contact, avatar);
    }

    @Override
    public void onGetGroup(@NonNull Group2 group, @Nullable Bitmap avatar) {

        mSubject = new DescriptorSource(getTwinmeApplication(), group, avatar);
    }

    @Override
    public void onUpdateContactAvatar(@NonNull Contact contact, @Nullable Bitmap avatar) {

        // Updates the avatar in place on the existing subject. The update is skipped if no subject
        // has been reported yet.
        if (mSubject != null) {
            mSubject.setAvatar(avatar);
        }
    }

    @Override
    public void onUpdateContact(@NonNull Contact contact, @Nullable Bitmap avatar) {

    }

    @Override
    public void onDeleteContact(@NonNull UUID contactId) {

        // Closes the screen when the deleted contact is the subject. The list is still refreshed
        // either way.
        if (mSubject.getOriginator().getId().equals(contactId)) {
            finish();
        }

        updateList();
    }

    @Override
    public void onGetIdentities(@NonNull List identityIds) {
        // Defers to the Observer interface's default behavior.
        LastCallsService.Observer.super.onGetIdentities(identityIds);
    }

    @Override
    public void onCreateCallReceiver(@NonNull CallReceiver callReceiver) {

    }

    @Override
    public void onError(int errorCode) {
        // Defers to the Observer interface's default error handling.
        LastCallsService.Observer.super.onError(errorCode);
    }

    @Override
    public void onServiceOnline() {

    }

    @Override
    public void onServiceReady() {

    }

    @Override
    public void onGetAnnouncements(@NonNull List announcementList) {

    }

    @Override
    public void onGetInvitations(@NonNull List invitationList) {

    }

    @Override
    public void onUpdateInvitations(@NonNull List invitationList) {
    }

    //
    // Implement ViewTreeObserver.OnGlobalLayoutListener methods
    //

    @Override
    public void onGlobalLayout() {
        // Both buttons take the wider width. For example, widths of 120 and 96 become 120 and 120.
        // This runs after every layout pass, and sets the widths only when they differ, since
        // setting them asks for another layout.
        int width = mAudioCallsRadio.getWidth();
        if (mVideoCallsRadio.getWidth() > width) {
            width = mVideoCallsRadio.getWidth();
        }

        if (mAudioCallsRadio.getWidth() != width || mVideoCallsRadio.getWidth() != width) {
            mAudioCallsRadio.setWidth(width);
            mVideoCallsRadio.setWidth(width);
        }
    }

}
