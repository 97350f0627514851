package org.evroren.twinme.ui.conversationActivity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.ConversationService;
import org.evroren.evroren.DescriptorService;
import org.evroren.twinme.ui.baseItemActivity.BaseItem;
import org.evroren.twinme.ui.baseItemActivity.BaseItemActivity;
import org.evroren.twinme.ui.baseItemActivity.ContactItem;
import org.evroren.twinme.ui.baseItemActivity.ContentTextItem;
import org.evroren.twinme.ui.baseItemActivity.ContentTextItemAlt;
import org.evroren.twinme.ui.baseItemActivity.ItemAdapter;
import org.evroren.twinme.ui.conversationFilesActivity.ConversationFilesActivity;

import app.model.Contact;
import app.model.Group;
import app.model.Group2;
import app.style.DesignConstants;
import app.style.FontSpec;
import app.util2.ClipboardUtils;
import core.AvatarLoader;

/**
 * The conversation with a contact (ContactId) or in a group (GroupId): its messages, oldest
 * first, one item each, and a field to send a new one.
 */
public class ConversationActivity extends BaseItemActivity implements ConversationMenuView.MenuListener, OptionAdapter.OptionListener {

    private static final int MAX_MESSAGES = 100;

    private TextView titleView;
    private EditText messageView;
    private ItemAdapter messagesAdapter;
    @Nullable
    private ConversationService.Conversation conversation;
    /**
     * My twincode in the conversation: my messages are sent under it.
     */
    @Nullable
    private UUID twincodeOutboundId;
    private boolean groupMode;
    @Nullable
    private Contact subject;
    private ConversationMenuView menuView;
    private RecyclerView optionsView;
    private OptionAdapter optionAdapter;
    private ReplyView replyView;
    private RecyclerView listView;
    /**
     * The item that the next message answers, while the reply view shows it.
     */
    @Nullable
    private BaseItem replyItem;
    private final MessagesObserver messagesObserver = new MessagesObserver();

    //
    // Override TwinmeBaseActivity methods
    //

    @Override
    protected void initViews() {

        setContentView(R.layout.conversation_activity);

        titleView = findViewById(R.id.conversation_activity_title_view);
        messagesAdapter = new ItemAdapter(this, new ArrayList<>());
        listView = findViewById(R.id.conversation_activity_list_view);
        listView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        listView.setAdapter(messagesAdapter);
        messageView = findViewById(R.id.conversation_activity_message_view);
        findViewById(R.id.conversation_activity_send_view).setOnClickListener(view -> onSendClick());
        menuView = findViewById(R.id.conversation_activity_menu_view);
        // The pickers of files, images and videos stay disabled: sending files is not part of this screen.
        menuView.setup(this, this, false);
        findViewById(R.id.conversation_activity_menu_button).setOnClickListener(view -> menuView.setVisibility(View.VISIBLE));
        optionAdapter = new OptionAdapter(this, this, new ArrayList<>());
        optionsView = findViewById(R.id.conversation_activity_options_view);
        optionsView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        optionsView.setAdapter(optionAdapter);
        replyView = findViewById(R.id.conversation_activity_reply_view);
        getTwinmeContext().getConversationService().addServiceObserver(messagesObserver);

        final AvatarLoader context = getTwinmeContext();
        final String contactId = getIntent().getStringExtra("org.evroren.device.android.twinme.ContactId");
        final String groupId = getIntent().getStringExtra("org.evroren.device.android.twinme.GroupId");
        if (contactId != null) {
            context.loadContact(UUID.fromString(contactId), (result, contact) -> {
                if (contact != null) {
                    onSubjectLoaded(contact, contact.getTwincodeOutboundId());
                }
            });
        } else if (groupId != null) {
            groupMode = true;
            final UUID id = UUID.fromString(groupId);
            context.getRepositoryService().listObjects(Group2.SCHEMA, object -> id.equals(object.getId()), (result, groups) -> {
                if (groups != null && !groups.isEmpty()) {
                    onSubjectLoaded(groups.get(0), groups.get(0).getTwincodeOutboundId());
                }
            });
        }
    }

    @Override
    protected void onDestroy() {

        getTwinmeContext().getConversationService().removeServiceObserver(messagesObserver);
        super.onDestroy();
    }

    //
    // Override BaseItemActivity methods
    //

    @Override
    public boolean isReadOnly() {

        return false;
    }

    @Override
    public boolean canReply() {

        return true;
    }

    @Override
    public boolean canForward() {

        return false;
    }

    @Override
    public boolean isGroupMode() {

        return groupMode;
    }

    @Override
    @Nullable
    public Group getGroup() {

        return null;
    }

    @Override
    public void loadContactAvatar(@Nullable UUID id, @NonNull AvatarLoader.AvatarCallback callback) {

        callback.accept(getTwinmeApplication().getDefaultAvatar());
    }

    @Override
    public FontSpec getTitleFont() {

        return DesignConstants.TITLE_FONT;
    }

    @Override
    @Nullable
    public List getHeaderItems() {

        return null;
    }

    @Override
    @Nullable
    public List getFooterItems() {

        return null;
    }

    @Override
    public boolean canSelect() {

        return false;
    }

    @Override
    public boolean canDelete(ConversationService.DescriptorRef descriptorRef) {

        return true;
    }

    @Override
    public void onDescriptorSelected(ConversationService.DescriptorRef descriptorRef) {
    }

    /**
     * The options of the item whose menu is open are shown under the list.
     */
    @Override
    protected void onMenuChanged() {
        super.onMenuChanged();

        final BaseItem item = getMenuItem();
        final List<OptionItem> options = new ArrayList<>();
        if (item != null) {
            options.add(new OptionItem(this, OptionItem.Type.REPLY, canReply() && item instanceof ContentTextItem));
            options.add(new OptionItem(this, OptionItem.Type.COPY, item instanceof ContentTextItem && item.isCopyAllowed()));
            options.add(new OptionItem(this, OptionItem.Type.DELETE, canDelete(item.getDescriptorId())));
        }
        optionAdapter.setItems(options);
        optionsView.setVisibility(item == null ? View.GONE : View.VISIBLE);
    }

    //
    // Implement OptionAdapter.OptionListener methods
    //

    @Override
    public void onOptionSelected(@NonNull OptionItem option) {

        final BaseItem item = getMenuItem();
        final ConversationService.Conversation conversation = this.conversation;
        closeMenu();
        if (item == null || conversation == null || !option.isEnabled()) {
            return;
        }

        if (option.getType() == OptionItem.Type.REPLY) {
            replyItem = item;
            replyView.showReply(item, item.isPeer() && subject != null ? subject.getName() : getString(R.string.conversation_reply_me));
            replyView.setVisibility(View.VISIBLE);
        } else if (option.getType() == OptionItem.Type.COPY) {
            ClipboardUtils.copyToClipboard(this, ((ContentTextItem) item).getContent());
        } else {
            final AvatarLoader context = getTwinmeContext();
            context.execute(() -> {
                context.getConversationService().deleteDescriptor(context.newRequestId(), item.getDescriptorId());
                final List<BaseItem> messages = loadMessages(conversation, this.twincodeOutboundId);
                runOnUiThread(() -> showMessages(messages));
            });
        }
    }

    //
    // Methods used by ReplyView
    //

    public void closeReply() {

        replyItem = null;
        replyView.setVisibility(View.GONE);
    }

    /**
     * A tap on the reply view shows the item it answers.
     */
    public void onReplyViewClick() {

        final int position = replyItem == null ? -1 : messagesAdapter.getPosition(replyItem.getDescriptorId());
        if (position >= 0) {
            listView.scrollToPosition(position);
        }
    }

    /**
     * The thumbnail kept beside the file of an image or a video, or null.
     */
    @Nullable
    public Bitmap getThumbnail(@NonNull DescriptorService.FileDescriptor descriptor) {

        final File file = getTwinmeContext().getConversationService().getThumbnailFile(descriptor);
        return file == null ? null : BitmapFactory.decodeFile(file.getPath());
    }

    @NonNull
    public Context getAppContext() {

        return getApplicationContext();
    }

    //
    // Implement ConversationMenuView.MenuListener methods
    //

    @Override
    public void onBackgroundClick() {

        menuView.setVisibility(View.GONE);
    }

    @Override
    public void onMenuItemClick(MenuItem item) {

        menuView.setVisibility(View.GONE);
        final Contact subject = this.subject;
        final ConversationService.Conversation conversation = this.conversation;
        if (!item.isEnabled() || subject == null || conversation == null) {
            return;
        }

        switch (item.getAction()) {
            case RESET:
                final AvatarLoader context = getTwinmeContext();
                context.execute(() -> {
                    context.getConversationService().clear(conversation, System.currentTimeMillis(), ConversationService.ClearMode.CLEAR_LOCAL);
                    final List<BaseItem> messages = loadMessages(conversation, this.twincodeOutboundId);
                    runOnUiThread(() -> showMessages(messages));
                });
                break;

            case MANAGE_CONVERSATION:
                openTarget(subject);
                break;

            case MEDIAS_AND_FILES:
                if (groupMode) {
                    startActivityWithId(ConversationFilesActivity.class, "org.evroren.device.android.twinme.GroupId", subject.getId());
                } else {
                    startActivityWithId(ConversationFilesActivity.class, "org.evroren.device.android.twinme.ContactId", subject.getId());
                }
                break;

            default:
                break;
        }
    }

    //
    // Private methods
    //

    private void onSubjectLoaded(@NonNull Contact subject, @Nullable UUID twincodeOutboundId) {

        final ConversationService conversationService = getTwinmeContext().getConversationService();
        final ConversationService.Conversation conversation = subject instanceof Group
                ? conversationService.getConversation(subject) : conversationService.getGroupConversation(subject);
        final List<BaseItem> messages = loadMessages(conversation, twincodeOutboundId);
        runOnUiThread(() -> {
            this.conversation = conversation;
            this.twincodeOutboundId = twincodeOutboundId;
            this.subject = subject;
            titleView.setText(subject.getName());
            showMessages(messages);
        });
    }

    /**
     * The items of the conversation's messages and of the contacts the peer shared, oldest first:
     * those sent under my twincode are mine.
     */
    @NonNull
    private List<BaseItem> loadMessages(@Nullable ConversationService.Conversation conversation, @Nullable UUID twincodeOutboundId) {

        final List<BaseItem> messages = new ArrayList<>();
        if (conversation == null) {
            return messages;
        }
        final List<DescriptorService.Descriptor> descriptors = getTwinmeContext().getConversationService().getDescriptors(conversation,
                new DescriptorService.Descriptor.Type[] { DescriptorService.Descriptor.Type.OBJECT_DESCRIPTOR, DescriptorService.Descriptor.Type.TWINCODE_DESCRIPTOR },
                ConversationService.DescriptorFilter.ALL,
                Long.MAX_VALUE, MAX_MESSAGES);
        if (descriptors != null) {
            for (DescriptorService.Descriptor descriptor : descriptors) {
                if (descriptor instanceof DescriptorService.TwincodeDescriptor) {
                    // The contacts that I shared have no row.
                    if (!descriptor.getTwincodeOutboundId().equals(twincodeOutboundId)) {
                        messages.add(0, new ContactItem(this, (DescriptorService.TwincodeDescriptor) descriptor));
                    }
                    continue;
                }
                DescriptorService.ObjectDescriptor message = (DescriptorService.ObjectDescriptor) descriptor;
                DescriptorService.Descriptor replyTo = message.getReplyTo() == null ? null : getTwinmeContext().getConversationService().getDescriptor(message.getReplyTo());
                messages.add(0, message.getTwincodeOutboundId().equals(twincodeOutboundId) ? new ContentTextItemAlt(message, replyTo) : new ContentTextItem(message, replyTo));
            }
        }
        return messages;
    }

    private void showMessages(@NonNull List<BaseItem> messages) {

        messagesAdapter.setItems(messages);
    }

    private void onSendClick() {

        final String text = messageView.getText().toString().trim();
        final ConversationService.Conversation conversation = this.conversation;
        final UUID twincodeOutboundId = this.twincodeOutboundId;
        if (text.isEmpty() || conversation == null || twincodeOutboundId == null) {
            return;
        }

        messageView.setText("");
        final DescriptorService.DescriptorRef replyTo = replyItem == null ? null : replyItem.getDescriptorId();
        closeReply();
        final AvatarLoader context = getTwinmeContext();
        context.execute(() -> {
            context.getConversationService().pushMessage(context.newRequestId(), conversation, twincodeOutboundId, text, replyTo);
            final List<BaseItem> messages = loadMessages(conversation, twincodeOutboundId);
            runOnUiThread(() -> showMessages(messages));
        });
    }

    /**
     * Shows again the messages of the conversation when the peer adds, changes or deletes some, or
     * when it is reset.
     */
    private class MessagesObserver extends ConversationService.ServiceObserver {

        @Override
        public void onPopDescriptor(long requestId, @NonNull ConversationService.Conversation conversation, @NonNull ConversationService.Descriptor descriptor) {

            onChanged(conversation);
        }

        @Override
        public void onUpdateDescriptor(long requestId, @NonNull ConversationService.Conversation conversation, @NonNull ConversationService.Descriptor descriptor,
                                       @NonNull ConversationService.UpdateType updateType) {

            onChanged(conversation);
        }

        @Override
        public void onDeleteDescriptors(long requestId, @NonNull ConversationService.Conversation conversation, @NonNull ConversationService.DescriptorRef[] descriptorIds) {

            onChanged(conversation);
        }

        @Override
        public void onResetConversation(@NonNull ConversationService.Conversation conversation, @NonNull ConversationService.ClearMode clearMode) {

            onChanged(conversation);
        }

        private void onChanged(@NonNull ConversationService.Conversation changed) {

            final ConversationService.Conversation conversation = ConversationActivity.this.conversation;
            if (conversation != null && conversation.getId().equals(changed.getId())) {
                final List<BaseItem> messages = loadMessages(conversation, twincodeOutboundId);
                runOnUiThread(() -> showMessages(messages));
            }
        }
    }
}
