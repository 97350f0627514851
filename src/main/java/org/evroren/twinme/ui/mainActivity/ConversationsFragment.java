/*
 * Shows the list of conversation notifications. A DescriptorService created in onCreateView
 * reports descriptors through observer callbacks, which build ConversationItem entries in the
 * shared items list, newest first. updateEmptyState then merges neighbouring entries that isSameAs
 * treats as one conversation, refreshes the adapter, swaps between the list and the empty
 * placeholder, and toggles the delete-all menu item. Tapping an entry marks its notifications read
 * and opens a screen chosen from the latest notification's type. Swiping deletes an entry's
 * notifications, and the delete-all flow runs from the menu provider through a confirmation dialog
 * to deleteAll.
 */
package org.evroren.twinme.ui.mainActivity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuHost;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import conversation.ConversationItem;
import conversation.ConversationViewHolder;

import resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;

import app.model.Contact;
import app.model.ContactInfo;
import app.model.Group;
import app.model.Group2;
import app.model.PeerInfo;
import app.model.TrustLevel;

import app.contacts.DescriptorService;

import app.style.DesignConstants;

import app.util2.SwipeHelper;

import dialogs.ConfirmDialog;

import org.evroren.evroren.DescriptorItem;
import org.evroren.evroren.DescriptorTypes;
import org.evroren.evroren.ConversationService;
import org.evroren.twinme.ui.AcceptInvitationActivity;
import org.evroren.twinme.ui.ShowContactActivity;
import org.evroren.twinme.ui.conversationActivity.ConversationActivity;
import org.evroren.twinme.ui.externalCallActivity.ShowExternalCallActivity;
import org.evroren.twinme.ui.groups.AcceptGroupInvitationActivity;
import org.evroren.twinme.ui.groups.ShowGroupActivity;
import org.evroren.twinme.ui.rooms.ShowRoomActivity;

public class ConversationsFragment extends MainFragment implements DescriptorService.DescriptorServiceObserver {
    private interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Set by ActionMenuProvider when the menu is created and null before that, so each toggle of
     * the delete-all item checks it first.
     */
    @Nullable Menu menu;
    private RecyclerView recyclerView;
    private ImageView emptyImage;
    private TextView emptyTitle;
    private TextView emptySubtitle;

    private DescriptorService descriptorService;
    private DescriptorAdapter adapter;

    /**
     * Set by deleteAll and cleared in onDescriptorDeleted once items becomes empty, so completion
     * handling runs only for a bulk delete.
     */
    private boolean deleting = false;
    /**
     * Guards updateEmptyState: callbacks that arrive before setupViews only fill items, and the
     * views catch up when setupViews finishes.
     */
    private boolean viewCreated = false;
    /**
     * Lets onResume call descriptorService.resume only after a real onPause, not on the first
     * resume after creation.
     */
    private boolean paused = false;

    /**
     * Adapter positions index directly into this list, so each change is followed by an adapter
     * notification, either notifyItemChanged or the notifyDataSetChanged in updateEmptyState.
     */
    final List<ConversationItem> items = new ArrayList<>();

    //
    // Override Fragment methods
    //

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(LayoutIds.conversationsFragment, container, false);

        setupViews(view);
        registerMenuProvider();

        // A service left from an earlier view is disposed before the replacement is created with
        // this fragment as its observer.
        if (descriptorService != null) {
            descriptorService.dispose();
        }
        descriptorService = new DescriptorService(activity, activity.getServiceProvider(), this);

        return view;
    }

    @Override
    public void onDestroy() {

        // Relies on onCreateView having created the service.
        descriptorService.dispose();

        super.onDestroy();
    }

    @Override
    public void onPause() {

        paused = true;

        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();

        if (paused) {
            paused = false;

            descriptorService.resume();
        }
    }

    @Override
    public void scrollToTop(@NonNull ContactInfo contactInfo) {

        // The contact is ignored; the first row holds the newest entry, so the list always scrolls
        // there.
        recyclerView.scrollToPosition(0);
    }

    @Override
    public void onDeleteCompleted() {

    }

    @Override
    public void onDescriptorAdded(@NonNull DescriptorItem descriptorItem, @NonNull PeerInfo peerInfo) {

        final ConversationItem conversationItem = new ConversationItem(descriptorItem, peerInfo, null);
        // Entries whose subject is a Group at trust level LEVEL_4 start selected, the same rule
        // that onDescriptorsLoaded applies.
        if (descriptorItem.getSubject() instanceof Group && ((Group) descriptorItem.getSubject()).getTrustLevel() == TrustLevel.LEVEL_4) {
            conversationItem.setSelected(true);
        }
        // Live additions are placed by timestamp, whereas a bulk load keeps the service's order.
        insertSorted(conversationItem);

        if (menu != null) {
            setMenuItemEnabled(menu.findItem(ResourceIds.deleteAllAction), !items.isEmpty());
        }

        // Also merges the new entry with an adjacent entry from the same conversation and
        // refreshes the list.
        updateEmptyState();
    }

    @Override
    public void onDescriptorUpdated(@NonNull DescriptorItem descriptorItem) {

        // Only each entry's latest notification is compared; the matching entry's first
        // notification is replaced. If nothing matches, the list is unchanged.
        for (int i = 0; i < items.size(); i++) {
            final ConversationItem item = items.get(i);
            if (item.getLatestNotification().getId().equals(descriptorItem.getId())) {
                item.getNotifications().set(0, descriptorItem);
                adapter.notifyItemChanged(i);
                return;
            }
        }
    }

    @Override
    public void onDescriptorsLoaded(@NonNull List<DescriptorItem> descriptorItems, @NonNull Map<UUID, PeerInfo> peerInfos) {

        // Replaces the whole list. Items are appended in the order given, without insertSorted.
        items.clear();
        if (descriptorItems.isEmpty()) {
            if (menu != null) {
                setMenuItemEnabled(menu.findItem(ResourceIds.deleteAllAction), !items.isEmpty());
            }

            updateEmptyState();
            return;
        }

        for (DescriptorItem descriptorItem : descriptorItems) {
            PeerInfo peerInfo = null;
            // A PeerInfo is looked up only for Group2 subjects, keyed by the descriptor ref's
            // twincodeId. Other subjects get null, and so does a Group2 whose ref is null or
            // absent from the map.
            if (descriptorItem.getSubject() instanceof Group2) {
                ConversationService.DescriptorRef descriptorRef = descriptorItem.getDescriptorRef();
                if (descriptorRef != null) {
                    peerInfo = peerInfos.get(descriptorRef.twincodeId);
                }
            }
            final ConversationItem conversationItem = new ConversationItem(descriptorItem, peerInfo, null);
            if (descriptorItem.getSubject() instanceof Group && ((Group) descriptorItem.getSubject()).getTrustLevel() == TrustLevel.LEVEL_4) {
                conversationItem.setSelected(true);
            }
            items.add(conversationItem);
        }
        if (menu != null) {
            setMenuItemEnabled(menu.findItem(ResourceIds.deleteAllAction), !items.isEmpty());
        }

        updateEmptyState();
    }

    @Override
    public void onDescriptorDeleted(@NonNull UUID descriptorId) {

        // Removes at most one entry: the first whose latest notification has this id.
        for (int i = 0; i < items.size(); i++) {
            final ConversationItem conversationItem = items.get(i);
            DescriptorItem descriptorItem = conversationItem.getLatestNotification();

            if (descriptorItem.getId().equals(descriptorId)) {
                items.remove(i);
                break;
            }
        }

        // During a bulk delete, completion fires once, from the callback that leaves items empty.
        // For example, deleteAll over three entries finishes only when the third entry is removed;
        // the flag is then cleared and delete-all stays disabled.
        if (deleting && items.isEmpty()) {
            deleting = false;

            onDeleteCompleted();
            if (menu != null) {
                setMenuItemEnabled(menu.findItem(ResourceIds.deleteAllAction), false);
            }
        }

        updateEmptyState();
    }

    @Override
    public void resetSelection() {

    }

    @Override
    public void onBusyChanged(boolean busy) {

    }

    //
    // Private methods
    //

    private void insertSorted(ConversationItem conversationItem) {

        // Inserts before the first entry whose timestamp is not newer, which keeps the list in
        // descending order, and an equal timestamp goes first. For example, with [30, 20, 10] a
        // new 20 gives [30, 20(new), 20, 10], and a new 5 goes to the end.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getTimestamp() <= conversationItem.getTimestamp()) {
                items.add(i, conversationItem);
                return;
            }
        }

        items.add(conversationItem);
    }

    public void markGroupRead(ConversationItem conversationItem) {

        // Requests deletion of each of the entry's notifications. items is not changed here;
        // entries leave it in onDescriptorDeleted.
        for (int i = 0; i < conversationItem.getNotifications().size(); i++) {
            DescriptorItem descriptorItem = conversationItem.getNotifications().get(i);
            descriptorService.deleteDescriptor(descriptorItem);
        }
    }

    private void registerMenuProvider() {

        final ComponentActivity componentActivity = activity;
        // Without an activity no provider is added, menu stays null and every delete-all toggle is
        // skipped.
        if (componentActivity == null) {
            return;
        }

        final MenuHost menuHost = componentActivity;

        // Tied to the view lifecycle, so MenuHost removes the provider when the view is destroyed
        // and each new view adds a fresh one.
        menuHost.addMenuProvider(new ActionMenuProvider(this), this.getViewLifecycleOwner());
    }

    private void setupViews(View view) {

        // The position is resolved against items at click time.
        ItemClickListener itemClickListener = position -> openItem(items.get(position));

        adapter = new DescriptorAdapter(itemClickListener);
        recyclerView = view.findViewById(ResourceIds.conversationsList);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        recyclerView.setItemViewCacheSize(32);
        // With no item animator, refreshes from notifyDataSetChanged redraw without change
        // animations.
        recyclerView.setItemAnimator(null);

        final SwipeHelper.SwipeListener swipeListener = new SwipeHelper.SwipeListener() {

            @Override
            public void onSwiped(int position) {

                // A swipe deletes the entry's notifications rather than only marking them read.
                markGroupRead(items.get(position));
            }

            @Override
            public void onSwipeStarted(int position) {

            }

            @Override
            public void onSwipeCanceled(int position) {

            }
        };

        // SwipeHelper runs in DELETE mode and is attached to the list through ItemTouchHelper.
        final SwipeHelper swipeHandler = new SwipeHelper(recyclerView, null, SwipeHelper.SwipeMode.DELETE, swipeListener);

        final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeHandler);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        emptyImage = view.findViewById(ResourceIds.emptyImage);
        ViewGroup.LayoutParams layoutParams = emptyImage.getLayoutParams();
        // Scales the 620 by 252 design size by the width and height factors, and the cast
        // truncates the results. For example, factors of 0.5 give 310 by 126.
        layoutParams.width = (int)(620 * DesignConstants.widthScale);
        layoutParams.height = (int)(252 * DesignConstants.heightScale);

        emptyTitle = view.findViewById(ResourceIds.emptyTitle);
        DesignConstants.applyTextStyle(emptyTitle, DesignConstants.TITLE_FONT);
        emptyTitle.setTextColor(DesignConstants.titleColor);
        emptySubtitle = view.findViewById(ResourceIds.emptyMessage);
        DesignConstants.applyTextStyle(emptySubtitle, DesignConstants.SUBTITLE_FONT);
        emptySubtitle.setTextColor(DesignConstants.subtitleColor);

        // Set only after every view is found, so updateEmptyState can use them all. Items
        // collected earlier are shown now; if items is empty, the views keep the layout's initial
        // visibility.
        viewCreated = true;

        if (!items.isEmpty()) {
            updateEmptyState();
        }
    }

    private void updateEmptyState() {
        if (viewCreated) {
            // Merge consecutive items that belong to the same conversation.
            if (items.size() > 1) {
                final List<ConversationItem> list = new ArrayList<>(items);
                items.clear();

                // previous absorbs each following entry that isSameAs it, getting current's
                // notifications from last index to first. For example, [A1, A2, B] where A1
                // matches A2 becomes [A1 holding A2's notifications, B]. Only adjacent entries
                // merge.
                ConversationItem previous = list.get(0);

                for (int i = 1; i < list.size(); i++) {
                    final ConversationItem current = list.get(i);
                    if (previous.isSameAs(current)) {
                        for (int j = current.getNotificationCount() - 1; j >= 0; j--) {
                            previous.addNotification(current.getNotifications().get(j));
                        }
                    } else {
                        items.add(previous);
                        previous = current;
                    }

                    // The last pending entry is added inside the loop. The loop runs at least once
                    // when size is above one, so the final previous is never dropped.
                    if (i + 1 == list.size()) {
                        items.add(previous);
                    }
                }
            }

            // Merging can shift any position, so the whole data set is refreshed.
            adapter.notifyDataSetChanged();

            // An empty list shows the placeholder and disables delete-all; otherwise the list is
            // shown and delete-all is enabled.
            if (items.isEmpty()) {
                emptyImage.setVisibility(View.VISIBLE);
                emptyTitle.setVisibility(View.VISIBLE);
                emptySubtitle.setVisibility(View.VISIBLE);

                recyclerView.setVisibility(View.GONE);

                if (menu != null) {
                    setMenuItemEnabled(menu.findItem(ResourceIds.deleteAllAction), false);
                }
            } else {
                emptyImage.setVisibility(View.GONE);
                emptyTitle.setVisibility(View.GONE);
                emptySubtitle.setVisibility(View.GONE);

                recyclerView.setVisibility(View.VISIBLE);

                if (menu != null) {
                    setMenuItemEnabled(menu.findItem(ResourceIds.deleteAllAction), true);
                }
            }
        }
    }

    private void openItem(ConversationItem conversationItem) {

        final DescriptorItem descriptorItem = conversationItem.getLatestNotification();

        // Every notification of an unread entry is marked read before navigating, even if no
        // screen opens afterwards.
        if (!conversationItem.isRead()) {
            for (int i = 0; i < conversationItem.getNotificationCount(); i++) {
                descriptorService.markDescriptorRead(conversationItem.getNotifications().get(i));

            }
        }

        Intent intent = null;
        Class activityClass = ConversationActivity.class;
        final Contact identity = descriptorItem.getSubject();

        // Dispatch on the ordinal of the notification type.
        switch (descriptorItem.getType().ordinal()) {
            // Ordinals 0 to 5 choose a screen from the subject's contact type. A type other than
            // the three listed leaves activityClass null, so nothing opens.
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                intent = new Intent();
                if (identity instanceof Contact) {
                    final Contact contact = identity;
                    if (contact.getType() == Contact.Type.CALL_RECEIVER) {
                        intent.putExtra("org.evroren.device.android.twinme.CallReceiverId", descriptorItem.getSubjectId().toString());
                        activityClass = ShowExternalCallActivity.class;
                    } else if (contact.getType() == Contact.Type.CONTACT) {
                        activityClass = ((Group) contact).isRoom() ? ShowRoomActivity.class : ShowContactActivity.class;
                        intent.putExtra("org.evroren.device.android.twinme.ContactId", descriptorItem.getSubjectId().toString());
                    } else if (contact.getType() == Contact.Type.GROUP) {
                        activityClass = ShowGroupActivity.class;
                        intent.putExtra("org.evroren.device.android.twinme.GroupId", descriptorItem.getSubjectId().toString());
                    } else {
                        activityClass = null;
                    }
                } else {
                    activityClass = null;
                }
                break;

            // Keeps the default ConversationActivity with a group id extra.
            case 14:
                intent = new Intent();
                intent.putExtra("org.evroren.device.android.twinme.GroupId", descriptorItem.getSubjectId().toString());
                break;

            // Also opens ConversationActivity, with GroupId for a Group2 subject and ContactId
            // otherwise.
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 16:
                intent = new Intent();
                if (identity instanceof Group2) {
                    intent.putExtra("org.evroren.device.android.twinme.GroupId", descriptorItem.getSubjectId().toString());
                } else {
                    intent.putExtra("org.evroren.device.android.twinme.ContactId", descriptorItem.getSubjectId().toString());
                }
                break;

            // Needs a descriptor ref; without one, nothing opens.
            case 13:
                if (descriptorItem.getDescriptorRef() != null) {
                    intent = new Intent();
                    intent.putExtra("org.evroren.device.android.twinme.ContactId", descriptorItem.getSubjectId().toString());
                    intent.putExtra("org.evroren.device.android.twinme.InvitationId", descriptorItem.getDescriptorRef().toString());
                    activityClass = AcceptGroupInvitationActivity.class;
                } else {
                    activityClass = null;
                }
                break;

            // Needs a descriptor ref too. The notification's own id is passed as well, along with
            // the group or contact id.
            case 15:
                if (descriptorItem.getDescriptorRef() != null) {
                    intent = new Intent();
                    intent.putExtra("org.evroren.device.android.twinme.DescriptorId", descriptorItem.getDescriptorRef().toString());
                    if (identity instanceof Group2) {
                        intent.putExtra("org.evroren.device.android.twinme.GroupId", descriptorItem.getSubjectId().toString());
                    } else {
                        intent.putExtra("org.evroren.device.android.twinme.ContactId", descriptorItem.getSubjectId().toString());
                    }
                    intent.putExtra("org.evroren.device.android.twinme.NotificationId", descriptorItem.getId().toString());
                    activityClass = AcceptInvitationActivity.class;
                } else {
                    activityClass = null;
                }
                break;

            default:
                activityClass = null;
                break;
        }

        // Opens a screen only when both the intent and the class are set; the default branch and a
        // null ref both skip this.
        if (intent != null && activityClass != null) {
            openActivity(intent, activityClass);

            if (activity != null && (descriptorItem.getType() == DescriptorTypes.DescriptorType.NEW_CONTACT_INVITATION ||
                    descriptorItem.getType() == DescriptorTypes.DescriptorType.NEW_GROUP_INVITATION)) {
                // The two invitation types open without a transition animation.
                activity.overridePendingTransition(0, 0);
            }
        }
    }

    final void showDeleteAllDialog() {

        // Does nothing when the fragment is detached, has no activity, or has nothing to delete.
        if (!isAdded() || activity == null || items.isEmpty()) {
            return;
        }

        DrawerLayout mainDrawerLayout = activity.findViewById(ResourceIds.drawerLayout);

        // The dialog is built inside the screenshot callback so it can use the bitmap as its
        // avatar. The drawer layout is looked up beforehand.
        descriptorService.takeScreenshot(activity.getTwinmeContext(), bitmap -> {

            ConfirmDialog confirmDialog = new ConfirmDialog(activity, null);
            confirmDialog.setAvatar(bitmap, false);
            confirmDialog.setMessage(getString(ResourceIds2.deleteAllMessage) + "\n\n" + getString(ResourceIds2.deleteAllDetail));
            confirmDialog.setConfirmTitle(getString(ResourceIds2.deleteAllTitle));
            // The observer removes the dialog from the drawer layout when its close animation
            // ends.
            confirmDialog.setObserver(new DeleteAllObserver(ConversationsFragment.this, confirmDialog, mainDrawerLayout));
            mainDrawerLayout.addView(confirmDialog);
            confirmDialog.show();

            // Draws primaryColor over MAIN_COLOR to get the status bar tint shown while the dialog
            // is open.
            int color = androidx.core.graphics.ColorUtils.compositeColors(DesignConstants.primaryColor, DesignConstants.MAIN_COLOR);

            activity.setStatusBarColor(color, DesignConstants.transitionDuration);
        });
    }

    final void deleteAll() {

        // Without a menu, nothing is deleted.
        if (menu == null) {
            return;
        }

        resetSelection();

        // Set before any request so onDescriptorDeleted can detect when the list empties.
        deleting = true;

        setMenuItemEnabled(menu.findItem(ResourceIds.deleteAllAction), false);

        // Requests deletion of every notification in every current entry; entries are removed
        // later, in the callbacks.
        for (int i = 0; i < items.size(); i++) {
            final ConversationItem conversationItem = items.get(i);
            for (int j = 0; j < conversationItem.getNotifications().size(); j++) {
                descriptorService.deleteDescriptor(conversationItem.getNotifications().get(j));
            }
        }
    }

    private class DescriptorAdapter extends RecyclerView.Adapter {
        @NonNull
        private final ItemClickListener listener;

        DescriptorAdapter(@NonNull ItemClickListener clickListener) {

            listener = clickListener;

            // Row ids come from ConversationItem.getId.
            setHasStableIds(true);
        }

        @NonNull
        @Override
        public ConversationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            final View itemView = getLayoutInflater().inflate(LayoutIds.conversationItem, parent, false);
            // Every row is given the fixed ITEM_HEIGHT.
            final int maxWidth = DesignConstants.ITEM_HEIGHT;
            ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
            layoutParams.height = maxWidth;
            itemView.setLayoutParams(layoutParams);

            final ConversationViewHolder viewHolder = new ConversationViewHolder(activity, descriptorService, itemView);

            itemView.setOnClickListener(view -> {
                final int position = viewHolder.getBindingAdapterPosition();
                // A negative position means the holder is no longer bound, so the click is
                // ignored.
                if (position >= 0) {
                    listener.onItemClick(position);
                }
            });
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {

            bindViewHolder((ConversationViewHolder) viewHolder, position);
        }

        @Override
        public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder viewHolder) {

            // Marks notifications read as rows come on screen, which differs from
            // markDescriptorRead only being called on tap.
            markDescriptorsDelivered((ConversationViewHolder) viewHolder);
        }

        @Override
        public void onViewRecycled(@NonNull RecyclerView.ViewHolder viewHolder) {

            releaseViewHolder((ConversationViewHolder) viewHolder);
        }

        @Override
        public int getItemCount() {

            return items.size();
        }

        @Override
        public long getItemId(int position) {

            return items.get(position).getId();
        }

        public void bindViewHolder(@NonNull ConversationViewHolder conversationViewHolder, int position) {
            final ConversationItem conversationItem = items.get(position);

            // Tells the holder whether it is the final row.
            boolean isLastItem = position + 1 == items.size();

            conversationViewHolder.bind(activity, conversationItem, isLastItem);
        }

        public void markDescriptorsDelivered(@NonNull ConversationViewHolder viewHolder) {
            int position = viewHolder.getBindingAdapterPosition();
            // The position is checked against the current items, which may have shrunk since
            // binding.
            if (position >= 0 && position < items.size()) {
                final ConversationItem conversationItem = items.get(position);
                final DescriptorItem descriptorItem = conversationItem.getLatestNotification();
                // Only these types are marked read when shown; other types stay unread until
                // tapped.
                switch (descriptorItem.getType()) {
                    case NEW_CONTACT:
                    case RESET_CONVERSATION:
                    case UPDATED_CONTACT:
                    case UPDATED_AVATAR_CONTACT:
                    case NEW_GROUP_JOINED:
                    case DELETED_CONTACT:
                    case MISSED_AUDIO_CALL:
                    case MISSED_VIDEO_CALL:
                        if (!conversationItem.isRead()) {
                            for (int i = 0; i < conversationItem.getNotificationCount(); i++) {
                                descriptorService.markDescriptorRead(conversationItem.getNotifications().get(i));
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        }

        public void releaseViewHolder(@NonNull ConversationViewHolder viewHolder) {
            // Called when the row is recycled, so the holder releases its bound entry.
            viewHolder.unbind();
        }
    }
}
