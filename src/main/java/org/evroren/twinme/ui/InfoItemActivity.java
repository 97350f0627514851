/*
 * Shows the details of one conversation descriptor on its own screen. onCreate reads a contact or
 * group id and a descriptor ref from the intent and hands them to an ItemPresenter, whose
 * callbacks drive this activity. onDescriptorLoaded wraps the descriptor in a peer or own item
 * class, while the contact, group and avatar callbacks fill the peers map and choose itemAvatar.
 * Each of these ends in updateItems, which rebuilds the whole row list and a new ItemAdapter, so
 * avatar and group state must be set before it runs. loadReactions then fetches reactions through
 * the presenter and hands the liked ones to the adapter on the UI thread.
 */
package org.evroren.twinme.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import app.call.CallEvent;
import app.call.CallHelper;
import app.call.CallListener;
import app.contacts.ItemPresenter;
import app.contacts.Navigator;
import app.model.Contact;
import core.AvatarLoader;
import app.model.Group2;
import app.model.PeerInfo;
import items.ReactionItem;
import app.style.DesignConstants;
import app.style.FontSpec;
import app.util.AppUtils;

import org.evroren.evroren.ConversationService;
import org.evroren.twinme.ui.baseItemActivity.AudioDescriptorItem;
import org.evroren.twinme.ui.baseItemActivity.BaseItem;
import org.evroren.twinme.ui.baseItemActivity.BaseItemActivity;
import org.evroren.twinme.ui.baseItemActivity.CallItem;
import org.evroren.twinme.ui.baseItemActivity.ClearItem;
import org.evroren.twinme.ui.baseItemActivity.ContactItem;
import org.evroren.twinme.ui.baseItemActivity.ContentTextItem;
import org.evroren.twinme.ui.baseItemActivity.ContentTextItemAlt;
import org.evroren.twinme.ui.baseItemActivity.DocumentItem;
import org.evroren.twinme.ui.baseItemActivity.FileDescriptorItem;
import org.evroren.twinme.ui.baseItemActivity.FileItem;
import org.evroren.twinme.ui.baseItemActivity.HeaderItem;
import org.evroren.twinme.ui.baseItemActivity.ImageDescriptorItem;
import org.evroren.twinme.ui.baseItemActivity.ImageItem;
import org.evroren.twinme.ui.baseItemActivity.InvitationItem;
import org.evroren.twinme.ui.baseItemActivity.ItemAdapter;
import org.evroren.twinme.ui.baseItemActivity.MessageItem;
import org.evroren.twinme.ui.baseItemActivity.PeerAudioItem;
import org.evroren.twinme.ui.baseItemActivity.PeerCallItem;
import org.evroren.twinme.ui.baseItemActivity.PeerClearItem;
import org.evroren.twinme.ui.baseItemActivity.PeerInvitationItem;
import org.evroren.twinme.ui.baseItemActivity.PeerVideoItem;
import org.evroren.twinme.ui.baseItemActivity.StatusItem;
import org.evroren.twinme.ui.baseItemActivity.TwincodeItem;
import org.evroren.twinme.ui.baseItemActivity.VideoItem;
import org.evroren.twinme.ui.conversationActivity.ConversationItemAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Acts as its own presenter callback, item listener and call listener. The reply, forward, select
 * and delete hooks return false, and many callbacks are left empty.
 */
public class InfoItemActivity extends BaseItemActivity implements ItemPresenter.PresenterCallback, BaseItemActivity.ItemListener, CallListener {

    /**
     * Created in onCreate only when the intent holds the needed ids; otherwise it stays null,
     * which onDestroy allows for.
     */
    private ItemPresenter presenter;

    //
    // Private fields
    //

    private BaseItem item;
    /**
     * Avatar passed to every StatusItem; only the group and avatar callbacks set it, so rows built
     * before any of them run get null.
     */
    private Bitmap itemAvatar;
    /**
     * Group avatar from presenter.loadGroupAvatar, or the application default avatar when that
     * comes back null.
     */
    private Bitmap fallbackAvatar;
    /**
     * Replaced by a new instance on each updateItems call; null until an item has been built.
     */
    private ItemAdapter adapter;
    /**
     * Maps a peer id to its PeerInfo. It is filled by onContactsLoaded and onGroupInfoLoaded and
     * read by loadContactAvatar; a repeated id keeps the latest PeerInfo.
     */
    private final Map peers = new HashMap<>();
    private Group2 groupInfo;
    /**
     * Returned by loadContactAvatar for a null id or an id not in peers.
     */
    private Bitmap conversationAvatar;
    private Group2 group;
    /**
     * Read from the intent; a non-null value makes isGroupMode true.
     */
    private UUID groupId;
    /**
     * Handed to each new ItemAdapter; cleared when the group owner is inactive and never set back
     * to true.
     */
    private boolean showAvatar = true;
    /**
     * Chooses between the peer and the own item class for every descriptor type in
     * onDescriptorLoaded.
     */
    private boolean isPeerItem;
    /**
     * Only used to name the conversation on a peer clear item.
     */
    private String resetConversationName;
    /**
     * Created on the first call event and stopped in onDestroy.
     */
    private CallHelper callHelper;

    /**
     * Configure the user interface.
     */
    private void initUi() {
        DesignConstants.setupColors(this, getTwinmeApplication());

        setContentView(R.layout.info_item_activity);

        setStatusBarColor();
        setToolBar(R.id.info_item_activity_toolbar);
        showToolBar(true);
        showBackButton(true);
        setTitle(getString(R.string.application_details_title));

        applyInsets(R.id.info_item_activity_layout, R.id.info_item_activity_toolbar, R.id.info_recycler_view, DesignConstants.TOOLBAR_COLOR, false);
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public boolean canReply() {
        return false;
    }

    @Override
    public boolean canForward() {
        return false;
    }

    @Override
    public boolean isGroupMode() {
        return groupId != null;
    }

    @Override
    public Group2 getGroup() {
        return group;
    }

    @Override
    public Group2 getGroupInfo() {
        return groupInfo;
    }

    @Override
    public void loadContactAvatar(UUID id, AvatarLoader.AvatarCallback callback) {
        // A null id stands for the conversation itself. An id not yet in peers, for example before
        // onContactsLoaded has run, gets the same conversation avatar.
        if (id == null) {
            callback.accept(conversationAvatar);
            return;
        }

        PeerInfo contact = (PeerInfo) peers.get(id);
        if (contact != null) {
            presenter.loadContactAvatar(contact, callback);
        } else {
            callback.accept(conversationAvatar);
        }
    }

    @Override
    public FontSpec getTitleFont() {
        return DesignConstants.TITLE_FONT;
    }

    @Override
    public List getHeaderItems() {
        return  null;
    }

    @Override
    public List getFooterItems() {
        return null;
    }

    @Override
    public boolean canSelect() {
        return false;
    }

    @Override
    public boolean canDelete(ConversationService.DescriptorRef descriptorRef) {
        return false;
    }

    @Override
    public void onDescriptorSelected(ConversationService.DescriptorRef descriptorRef) {

    }

    /**
     * Called after the item is built and again when contacts or the group arrive, since names and
     * avatars may be missing at first; each run builds a fresh list rather than adding to the last
     * one.
     */
    private void loadReactions() {
        // Without an item or a descriptor id there is nothing to ask reactions for.
        if (item == null || item.getDescriptorId() == null) {
            return;
        }

        presenter.fetchReactions(item.getDescriptorId(), (errorCode, value) -> {
            Map reactions = (Map) value;
            // A null map leaves the adapter untouched; errorCode is not checked.
            if (reactions == null) {
                return;
            }

            List reactionItems = new ArrayList<>();
            Set<Map.Entry<Contact, ConversationService.ReactionInfo>> entries = reactions.entrySet();
            for (Map.Entry<Contact, ConversationService.ReactionInfo> pair : entries) {
                ConversationService.ReactionInfo reactionInfo = pair.getValue();
                // Only LIKE reactions become rows; reactions of any other type are dropped.
                if (reactionInfo.getType() == ConversationService.ReactionType.LIKE) {
                    String contactName = pair.getKey().getName();
                    Bitmap contactAvatar = presenter.getContactAvatar(pair.getKey());
                    ConversationItemAdapter reactionItemAdapter = new ConversationItemAdapter(reactionInfo.getReactionData());

                    // A contact whose name or avatar is still null is skipped, so three likes
                    // where one contact lacks an avatar give two rows.
                    if (contactName != null && contactAvatar != null) {
                        reactionItems.add(new ReactionItem(reactionItemAdapter, contactName, contactAvatar));
                    }
                }
            }

            // The fetch callback may run off the main thread, so the adapter is only touched on
            // the UI thread. The adapter keeps its rows and lists the reactions in its last row.
            runOnUiThread(() -> adapter.setItems(reactionItems));
        });
    }

    /**
     * Update the recycler view with all items considering the current conversation item.
     */
    private void updateItems() {
        // Rows are the header, the item itself, then statuses, then content rows. A plain message
        // that is not deleted, edited or ephemeral gives six rows: header, item, sent, received,
        // seen and message.
        if (item != null) {
            List<BaseItem> items = new ArrayList<>();
            items.add(new HeaderItem(item.getTimestamp()));
            items.add(item);
            // Calls get no delivery statuses, so a call ends up with three rows: header, item and
            // a FileItem.
            if (item.getFileType() != BaseItem.ConversationFileType.CALL && item.getFileType() != BaseItem.ConversationFileType.PEER_CALL) {
                items.add(new StatusItem(StatusItem.StatusType.SENT, item, itemAvatar));
                items.add(new StatusItem(StatusItem.StatusType.RECEIVED, item, itemAvatar));
                items.add(new StatusItem(StatusItem.StatusType.SEEN, item, itemAvatar));
                if (item.getDeleteTime() > 0) {
                    items.add(new StatusItem(StatusItem.StatusType.DELETED, item, itemAvatar));
                }
                if (item.isEdited()) {
                    items.add(new StatusItem(StatusItem.StatusType.UPDATED, item, itemAvatar));
                }
                // An ephemeral item with a zero timeout gets no ephemeral row.
                if (item.isEphemeral() && item.getExpireTimeout() > 0L) {
                    items.add(new StatusItem(StatusItem.StatusType.EPHEMERAL, item, itemAvatar));
                }
            }
            switch (item.getFileType()) {
                case MESSAGE:
                case PEER_MESSAGE:
                    items.add(new MessageItem(item));
                    break;

                case IMAGE:
                case PEER_IMAGE:
                case VIDEO:
                case PEER_VIDEO:
                case AUDIO:
                case PEER_AUDIO:
                case FILE:
                case PEER_FILE:
                    // Images, videos, audio and files show both a message row and a file row.
                    items.add(new MessageItem(item));
                    items.add(new FileItem(item));
                    break;

                case CALL:
                case PEER_CALL:
                    items.add(new FileItem(item));
                    break;

                // Any other file type ends with the statuses and gets no content row.
                default:
                    break;
            }

            // Adapter for item view
            adapter = new ItemAdapter(this, items, item, showAvatar);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
            RecyclerView view = findViewById(R.id.info_recycler_view);
            view.setLayoutManager(layoutManager);
            view.setAdapter(adapter);
            // Scrolls to the last row, which is position 5 in the six-row message case.
            view.scrollToPosition(items.size() - 1);
            view.setBackgroundColor(DesignConstants.LIST_BACKGROUND);
        }
    }

    @Override
    public void onDescriptorLoaded(ConversationService.Descriptor descriptor, Map map) {
        // Each descriptor type is cast to its subtype; the first branch of each case is the peer
        // class and the second is the own class.
        if (descriptor != null) {
            switch (descriptor.getType()) {
                case OBJECT_DESCRIPTOR:
                    if (isPeerItem) {
                        item = new ContentTextItem((ConversationService.ObjectDescriptor) descriptor, descriptor.getRef());
                    } else {
                        item = new ContentTextItemAlt((ConversationService.ObjectDescriptor) descriptor, descriptor.getRef());
                    }
                    break;

                case CLEAR_DESCRIPTOR:
                    if (isPeerItem) {
                        PeerClearItem clearItem = new PeerClearItem((ConversationService.ClearDescriptor) descriptor);
                        item = clearItem;
                        // The reset conversation name from the intent may be null if the extra was
                        // not given.
                        clearItem.setConversationName(resetConversationName);
                    } else {
                        item = new ClearItem((ConversationService.ClearDescriptor) descriptor);
                    }
                    break;

                case TWINCODE_DESCRIPTOR:
                    if (isPeerItem) {
                        item = new ContactItem(this, this, (ConversationService.TwincodeDescriptor) descriptor);
                    } else {
                        item = new TwincodeItem(this, this, (ConversationService.TwincodeDescriptor) descriptor);
                    }
                    break;

                case INVITATION_DESCRIPTOR:
                    if (isPeerItem) {
                        item = new PeerInvitationItem(this, this, (ConversationService.InvitationDescriptor) descriptor);
                    } else {
                        item = new InvitationItem(this, this, (ConversationService.InvitationDescriptor) descriptor);
                    }
                    break;

                case NAMED_FILE_DESCRIPTOR:
                    if (isPeerItem) {
                        item = new DocumentItem((ConversationService.NamedFileDescriptor) descriptor, descriptor.getRef());
                    } else {
                        item = new FileDescriptorItem((ConversationService.NamedFileDescriptor) descriptor, descriptor.getRef());

                    }
                    break;

                case VIDEO_DESCRIPTOR:
                    if (isPeerItem) {
                        item = new PeerVideoItem((ConversationService.VideoDescriptor) descriptor, descriptor.getRef());
                    } else {
                        item = new VideoItem((ConversationService.VideoDescriptor) descriptor, descriptor.getRef());
                    }
                    break;

                case AUDIO_DESCRIPTOR:
                    if (isPeerItem) {
                        item = new PeerAudioItem((ConversationService.AudioDescriptor) descriptor, descriptor.getRef());
                    } else {
                        item = new AudioDescriptorItem((ConversationService.AudioDescriptor) descriptor, descriptor.getRef());
                    }
                    break;

                case IMAGE_DESCRIPTOR:
                    if (isPeerItem) {
                        item = new ImageItem((ConversationService.ImageDescriptor) descriptor, descriptor.getRef());
                    } else {
                        item = new ImageDescriptorItem((ConversationService.ImageDescriptor) descriptor, descriptor.getRef());
                    }
                    break;

                case CALL_DESCRIPTOR:
                    if (isPeerItem) {
                        item = new PeerCallItem((ConversationService.CallDescriptor) descriptor);
                    } else {
                        item = new CallItem((ConversationService.CallDescriptor) descriptor);
                    }
                    break;

                // An unlisted type leaves item as it was, and updateItems does nothing while item
                // is null.
                default:
                    break;
            }
            // Rows are built first, so the reaction rows fetched next have an adapter to go into.
            updateItems();
            loadReactions();
        } else {
            // A null descriptor leaves nothing to show, so the screen closes.
            finish();
        }
    }

    @Override
    public void onDescriptorDeleted(ConversationService.DescriptorRef descriptorRef) {
    }

    @Override
    public void onSelectionChanged(boolean state) {
        // Mirrors the selection on the item, redraws, then stores the flag through the presenter
        // under the descriptor id.
        item.setSelected(state);
        adapter.refresh();
        presenter.setItemFlag(item.getDescriptorId(), state);
    }

    //
    // Lifecycle
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Both extras are read as UUIDs; the check below treats a null result as absent.
        UUID contactId = AppUtils.parseUuidStrict(intent.getStringExtra("org.evroren.device.android.twinme.ContactId"));
        groupId = AppUtils.parseUuidStrict(intent.getStringExtra("org.evroren.device.android.twinme.GroupId"));
        ConversationService.DescriptorRef descriptorRef = ConversationService.DescriptorRef.fromString(intent.getStringExtra("org.evroren.device.android.twinme.DescriptorId"));
        resetConversationName = intent.getStringExtra("org.evroren.device.android.twinme.ResetConversationName");
        isPeerItem = intent.getBooleanExtra("org.evroren.device.android.twinme.IsPeerItem", false);
        // Either a contact or a group id is needed together with the descriptor ref. Otherwise the
        // screen closes before the UI or presenter is built, which is why onDestroy checks for
        // null.
        if ((contactId == null && groupId == null) || descriptorRef == null) {
            finish();
            return;
        }

        initUi();

        // From here on, the presenter drives the screen through the callbacks below.
        presenter = new ItemPresenter(this, getTwinmeContext(), this, contactId, groupId, descriptorRef);
    }

    @Override
    protected void onDestroy() {
        // The call helper exists only once a call event has arrived.
        if (callHelper != null) {
            callHelper.stop();
        }

        if (presenter != null) {
            presenter.dispose();
        }

        super.onDestroy();
    }

    @Override
    public void onActionStarted() {

    }

    @Override
    public void onActionStopped() {

    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onDescriptorSent(ConversationService.DescriptorRef descriptorRef) {

    }

    @Override
    public void onDescriptorRead(ConversationService.DescriptorRef descriptorRef) {

    }

    @Override
    public void onItemsChanged(List items) {
        // Only redraws the rows; the row list itself is not rebuilt here.
        adapter.refresh();
    }

    @Override
    public void onItemUpdated(BaseItem item) {

    }

    @Override
    public void onItemDeleted(BaseItem item) {

    }

    @Override
    public void onDescriptorUpdated(ConversationService.Descriptor descriptor, ConversationService.UpdateType descriptorUpdate) {
        adapter.refresh();
    }

    @Override
    public void onDescriptorRemoved(ConversationService.DescriptorRef descriptorRef) {

    }

    @Override
    public void onContactsLoaded(List contacts) {
        // Adds each contact to peers by its id, then runs loadReactions again.
        for (Object object : contacts) {
            PeerInfo contact = (PeerInfo) object;

            peers.put(contact.getId(), contact);
        }

        loadReactions();
    }

    @Override
    public void onGroupLoaded(Group2 group, Bitmap conversationAvatar) {
        this.group = group;
        this.conversationAvatar = conversationAvatar;
        // An owner that is no longer active hides avatars in the rows built from now on, including
        // the rebuild in the callback below.
        if (group.getOwner() != null && !group.getOwner().isActive()) {
            showAvatar = false;
        }

        // Rows are rebuilt only once the group avatar has loaded.
        presenter.loadGroupAvatar(group, groupAvatar -> {
            fallbackAvatar = groupAvatar;
            if (fallbackAvatar == null) {
                fallbackAvatar = getTwinmeApplication().getDefaultAvatar();
            }

            // A group with its own avatar shows the conversation avatar, or the default group
            // avatar if that is null; a group without one uses the default contact avatar.
            if (group.hasAvatar()) {
                itemAvatar = conversationAvatar == null ? getDefaultGroupAvatar() : conversationAvatar;
            } else {
                itemAvatar = getDefaultContactAvatar();
            }

            updateItems();
            loadReactions();
        });
    }

    @Override
    public void onContactLoaded(Bitmap avatar) {
        // The reader of a contact's conversation is the contact, shown as on the conversation screen.
        conversationAvatar = avatar;
        // Rebuilds the rows; itemAvatar is not changed here.
        updateItems();
    }

    @Override
    public void onGroupInfoLoaded(Group2 groupInfo, List peerInfos, ConversationService.DescriptorState state, Bitmap conversationAvatar) {
        this.conversationAvatar = conversationAvatar;
        // groupInfo and peers are filled only inside this callback, so they stay unset until the
        // group avatar loads; unlike onGroupLoaded, reactions are not reloaded.
        presenter.loadGroupAvatar(groupInfo, groupAvatar -> {
            fallbackAvatar = groupAvatar;
            if (fallbackAvatar == null) {
                fallbackAvatar = getTwinmeApplication().getDefaultAvatar();
            }

            this.groupInfo = groupInfo;
            for (Object object : peerInfos) {
                PeerInfo peerInfo = (PeerInfo) object;

                peers.put(peerInfo.getId(), peerInfo);
            }

            // A null conversation avatar falls back to the default group avatar.
            if (conversationAvatar != null) {
                itemAvatar = conversationAvatar;
            } else {
                itemAvatar = getDefaultGroupAvatar();
            }

            updateItems();
        });
    }

    @Override
    public void onGroupAvatarChanged(Group2 group, Bitmap avatar) {
        if (group.hasAvatar()) {
            // Applies the same rule as onGroupLoaded, but to the avatar passed in.
            itemAvatar = avatar == null ? getDefaultGroupAvatar() : avatar;
        } else {
            itemAvatar = getDefaultContactAvatar();
        }
        updateItems();
    }

    @Override
    public void onAvatarReset() {
        // Reset falls back to the default contact avatar, while onAvatarCleared falls back to the
        // default group avatar.
        itemAvatar = getDefaultContactAvatar();
        updateItems();
    }

    @Override
    public void onGroupInfoChanged(Group2 groupInfo, Bitmap avatar) {
        this.groupInfo = groupInfo;
        // A null avatar falls back to the default group avatar before the rows are rebuilt.
        if (avatar != null) {
            itemAvatar = avatar;
        } else {
            itemAvatar = getDefaultGroupAvatar();
        }

        updateItems();
    }

    @Override
    public void onAvatarCleared() {
        itemAvatar = getDefaultGroupAvatar();

        updateItems();
    }

    @Override
    public void onShowContact(UUID contactId) {
        Navigator.showContact(this, contactId);
    }

    @Override
    public void onCallEvent(CallEvent callEvent) {
        // One helper is created on the first event and reused for later ones.
        if (callHelper == null) {
            callHelper = new CallHelper(this, getTwinmeContext(), this);
        }

        callHelper.handleCallEvent(callEvent);
    }
}
