/*
 * Loads the contact or group named by the intent on a callback, then onSubjectLoaded sets the
 * conversation, my twincode and the subject together on the UI thread. Until then, sending text,
 * files or voice does nothing. Each send pushes on the context's executor, then rebuilds the whole
 * list with loadMessages and hands it to showMessages on the UI thread. MessagesObserver does the
 * same rebuild when the service reports a change. Files move from picker or camera to openPreview,
 * then to PreviewFileActivity, and come back through onActivityResult to sendFiles.
 */
package org.evroren.twinme.ui.conversationActivity;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.ConversationService;
import org.evroren.evroren.DescriptorService;
import org.evroren.evroren.ImageService;
import org.evroren.twinme.ui.InfoItemActivity;
import org.evroren.twinme.ui.baseItemActivity.AudioDescriptorItem;
import org.evroren.twinme.ui.baseItemActivity.BaseItem;
import org.evroren.twinme.ui.baseItemActivity.BaseItemActivity;
import org.evroren.twinme.ui.baseItemActivity.ContactItem;
import org.evroren.twinme.ui.baseItemActivity.ContentTextItem;
import org.evroren.twinme.ui.baseItemActivity.ContentTextItemAlt;
import org.evroren.twinme.ui.baseItemActivity.DocumentItem;
import org.evroren.twinme.ui.baseItemActivity.FileDescriptorItem;
import org.evroren.twinme.ui.baseItemActivity.ImageDescriptorItem;
import org.evroren.twinme.ui.baseItemActivity.ImageItem;
import org.evroren.twinme.ui.baseItemActivity.ItemAdapter;
import org.evroren.twinme.ui.baseItemActivity.PeerAudioItem;
import org.evroren.twinme.ui.baseItemActivity.PeerVideoItem;
import org.evroren.twinme.ui.baseItemActivity.VideoItem;
import org.evroren.twinme.ui.conversationFilesActivity.ConversationFilesActivity;
import org.evroren.twinme.utils.FileInfo;

import app.model.Contact;
import app.model.Group;
import app.model.Group2;
import app.style.DesignConstants;
import app.style.FontSpec;
import app.util2.ActivityHost;
import app.util2.ClipboardUtils;
import core.AvatarLoader;
import p8.Image2;

/**
 * The conversation with a contact (ContactId) or in a group (GroupId): its messages, oldest
 * first, one item each, and a field to send a new one. The menu's pickers and the camera hand
 * files to the preview screen, which gives back those to send with a caption; the voice button
 * opens the recorder, whose recording the send button sends.
 */
public class ConversationActivity extends BaseItemActivity implements ConversationMenuView.MenuListener, OptionAdapter.OptionListener {

    /**
     * At most this many descriptors are asked for, so older messages are not listed.
     */
    private static final int MAX_MESSAGES = 100;
    /**
     * The three request codes tell onActivityResult which screen answered and must stay distinct.
     */
    private static final int REQUEST_PICK_FILES = 1;
    private static final int REQUEST_CAPTURE = 2;
    private static final int REQUEST_PREVIEW = 3;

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
    /**
     * The same instance is added in initViews and removed in onDestroy.
     */
    private final MessagesObserver messagesObserver = new MessagesObserver();
    private View inputView;
    private VoiceRecorderMessageView voiceRecorderView;
    private ActivityResultLauncher<PickVisualMediaRequest> galleryLauncher;
    /**
     * Where the camera puts the photo or the video it takes.
     */
    @Nullable
    private Uri captureUri;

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
        inputView = findViewById(R.id.conversation_activity_input_view);
        voiceRecorderView = findViewById(R.id.conversation_activity_voice_recorder_view);
        findViewById(R.id.conversation_activity_voice_view).setOnClickListener(view -> onVoiceClick());
        // At most 10 photos or videos can be picked; giving up yields an empty list, which
        // openPreview ignores.
        galleryLauncher = registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(10), uris -> openPreview(uris, true));
        menuView = findViewById(R.id.conversation_activity_menu_view);
        menuView.setup(this, this, true);
        findViewById(R.id.conversation_activity_menu_button).setOnClickListener(view -> menuView.setVisibility(View.VISIBLE));
        optionAdapter = new OptionAdapter(this, this, new ArrayList<>());
        optionsView = findViewById(R.id.conversation_activity_options_view);
        optionsView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        optionsView.setAdapter(optionAdapter);
        replyView = findViewById(R.id.conversation_activity_reply_view);
        // Paired with the removal in onDestroy; without it the activity would keep receiving
        // changes after it is gone.
        getTwinmeContext().getConversationService().addServiceObserver(messagesObserver);

        final AvatarLoader context = getTwinmeContext();
        final String contactId = getIntent().getStringExtra("org.evroren.device.android.twinme.ContactId");
        final String groupId = getIntent().getStringExtra("org.evroren.device.android.twinme.GroupId");
        // ContactId is tried first, so it wins when both extras are present; with neither, no
        // subject ever loads. UUID.fromString throws IllegalArgumentException on a malformed id.
        if (contactId != null) {
            context.loadContact(UUID.fromString(contactId), (result, contact) -> {
                if (contact != null) {
                    onSubjectLoaded(contact, contact.getTwincodeOutboundId());
                }
            });
        } else if (groupId != null) {
            groupMode = true;
            final UUID id = UUID.fromString(groupId);
            // All Group2 objects are filtered by id, and the first match is used.
            context.getRepositoryService().listObjects(Group2.SCHEMA, object -> id.equals(object.getId()), (result, groups) -> {
                if (groups != null && !groups.isEmpty()) {
                    onSubjectLoaded(groups.get(0), groups.get(0).getTwincodeOutboundId());
                }
            });
        }
    }

    @Override
    protected void onPause() {

        voiceRecorderView.pauseRecorder();
        super.onPause();
    }

    @Override
    protected void onDestroy() {

        voiceRecorderView.releaseRecorder();
        getTwinmeContext().getConversationService().removeServiceObserver(messagesObserver);
        super.onDestroy();
    }

    /**
     * Picked files go to the preview; the preview gives back the files to send and the caption.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick, capture or preview is ignored; captureUri keeps its last value.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_PICK_FILES && data != null) {
            final List<Uri> uris = new ArrayList<>();
            final ClipData clipData = data.getClipData();
            // A multiple selection comes back in the ClipData, a single one in getData().
            for (int i = 0; clipData != null && i < clipData.getItemCount(); i++) {
                uris.add(clipData.getItemAt(i).getUri());
            }
            // getData() is used only when ClipData gave nothing, so a lone item is not added
            // twice.
            if (uris.isEmpty() && data.getData() != null) {
                uris.add(data.getData());
            }
            openPreview(uris, false);
        } else if (requestCode == REQUEST_CAPTURE && captureUri != null) {
            openPreview(List.of(captureUri), true);
        } else if (requestCode == REQUEST_PREVIEW && data != null) {
            // A missing file list becomes empty, so only the caption is sent. AllowCopyFile
            // defaults to true.
            final List<FileInfo> files = data.getParcelableArrayListExtra("org.evroren.device.android.twinme.CapturedFile");
            sendFiles(files == null ? new ArrayList<>() : files, data.getStringExtra("org.evroren.device.android.twinme.TextMessage"),
                    data.getBooleanExtra("org.evroren.device.android.twinme.AllowCopyFile", true));
        }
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
    public Group2 getGroup() {

        // Only a Group2 subject counts as the group here; a Group or a contact gives null.
        return subject instanceof Group2 ? (Group2) subject : null;
    }

    /**
     * The avatar of the contact, or of the group, of the conversation; the default one when it has
     * none.
     */
    @Override
    public void loadContactAvatar(@Nullable UUID id, @NonNull AvatarLoader.AvatarCallback callback) {

        final Contact subject = this.subject;
        // A Group gives getAvatarId(), a Group2 gives getAvatar(), and anything else has no avatar
        // id and gets the default at once.
        final Image2 avatarId = subject instanceof Group ? ((Group) subject).getAvatarId() : subject instanceof Group2 ? ((Group2) subject).getAvatar() : null;
        if (avatarId == null) {
            callback.accept(getTwinmeApplication().getDefaultAvatar());
            return;
        }
        // The image arrives on a callback and is handed back on the UI thread; a null image falls
        // back to the default avatar.
        getTwinmeContext().getImageService().loadImage(avatarId, ImageService.Kind.THUMBNAIL,
                (result, avatar) -> runOnUiThread(() -> callback.accept(avatar != null ? avatar : getTwinmeApplication().getDefaultAvatar())));
    }

    /**
     * The details of the item open in their screen.
     */
    @Override
    public void openDetails(@NonNull ConversationService.DescriptorRef descriptorRef) {

        final Contact subject = this.subject;
        final BaseItem item = messagesAdapter.getItem(descriptorRef);
        // Nothing opens before the subject loads, or when the item is no longer in the adapter.
        if (subject == null || item == null) {
            return;
        }
        final Intent intent = new Intent(this, InfoItemActivity.class);
        // The extra's key follows groupMode, so the details screen knows whether the id is a
        // group's or a contact's.
        intent.putExtra(groupMode ? "org.evroren.device.android.twinme.GroupId" : "org.evroren.device.android.twinme.ContactId", subject.getId().toString());
        intent.putExtra("org.evroren.device.android.twinme.DescriptorId", descriptorRef.toString());
        intent.putExtra("org.evroren.device.android.twinme.IsPeerItem", item.isPeer());
        startActivity(intent);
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
            // Every option is listed, each with its enabled flag, and onOptionSelected ignores
            // disabled ones. REPLY is enabled only for a ContentTextItem.
            options.add(new OptionItem(this, OptionItem.Type.REPLY, canReply() && item instanceof ContentTextItem));
            // COPY needs a ContentTextItem whose copy is allowed, which the cast in
            // onOptionSelected relies on.
            options.add(new OptionItem(this, OptionItem.Type.COPY, item instanceof ContentTextItem && item.isCopyAllowed()));
            options.add(new OptionItem(this, OptionItem.Type.DELETE, canDelete(item.getDescriptorId())));
            options.add(new OptionItem(this, OptionItem.Type.LIKE, true));
            options.add(new OptionItem(this, OptionItem.Type.INFO, true));
        }
        optionAdapter.setItems(options);
        // The options list hides whenever no item's menu is open.
        optionsView.setVisibility(item == null ? View.GONE : View.VISIBLE);
    }

    //
    // Implement OptionAdapter.OptionListener methods
    //

    @Override
    public void onOptionSelected(@NonNull OptionItem option) {

        // The item and the conversation are captured before closeMenu() runs.
        final BaseItem item = getMenuItem();
        final ConversationService.Conversation conversation = this.conversation;
        closeMenu();
        if (item == null || conversation == null || !option.isEnabled()) {
            return;
        }

        if (option.getType() == OptionItem.Type.REPLY) {
            replyItem = item;
            // A peer's item is labelled with the subject's name, which in group mode is the
            // group's; my own items get the "me" string.
            replyView.showReply(item, item.isPeer() && subject != null ? subject.getName() : getString(R.string.conversation_reply_me));
            replyView.setVisibility(View.VISIBLE);
        } else if (option.getType() == OptionItem.Type.COPY) {
            // The cast holds because COPY is enabled only for a ContentTextItem, and disabled
            // options returned above.
            ClipboardUtils.copyToClipboard(this, ((ContentTextItem) item).getContent());
        } else if (option.getType() == OptionItem.Type.LIKE) {
            // A LIKE reaction with value 0 goes out under a new request id.
            getTwinmeContext().setReaction(getTwinmeContext().newRequestId(), item.getDescriptorId(),
                    new ConversationService.ReactionInfo(ConversationService.ReactionType.LIKE, 0));
        } else if (option.getType() == OptionItem.Type.INFO) {
            openDetails(item.getDescriptorId());
        } else {
            // A message I sent goes on the peer's device too; the list follows the deletion.
            getTwinmeContext().deleteDescriptor(getTwinmeContext().newRequestId(), item.getDescriptorId());
        }
    }

    //
    // Methods used by ReplyView
    //

    public void closeReply() {

        // Clearing replyItem means the next message answers nothing.
        replyItem = null;
        replyView.setVisibility(View.GONE);
    }

    /**
     * A tap on the reply view shows the item it answers.
     */
    public void onReplyViewClick() {

        // A position of -1, with no reply or with the item gone from the adapter, leaves the list
        // where it is.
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
        // decodeFile gives null when the file cannot be decoded as an image.
        return file == null ? null : BitmapFactory.decodeFile(file.getPath());
    }

    @NonNull
    public AvatarLoader getAppContext() {

        return getTwinmeContext();
    }

    //
    // Methods used by VoiceRecorderMessageView
    //

    public void onVoiceRecorderAction() {

        playHapticFeedback();
    }

    /**
     * A long press on the recorder's delete button drops the recording and closes the recorder.
     */
    public void onVoiceRecordDeleteLongClick() {

        // The recorder is released before it is hidden, so the recording is dropped rather than
        // kept.
        voiceRecorderView.releaseRecorder();
        onVoiceRecordCancel();
    }

    public void onVoiceRecordCancel() {

        voiceRecorderView.setVisibility(View.GONE);
        inputView.setVisibility(View.VISIBLE);
    }

    /**
     * The send button sends the recording once there is one.
     */
    public void onVoiceRecordStateChanged() {

        // Sending is allowed while the recorder is hidden, or once it is idle with its recording.
        findViewById(R.id.conversation_activity_send_view).setEnabled(voiceRecorderView.getVisibility() != View.VISIBLE || voiceRecorderView.isIdle());
    }

    /**
     * The screen stays on while the microphone records.
     */
    public void setVoiceRecording(boolean voiceRecording) {

        if (voiceRecording) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void sendVoiceRecord(@NonNull File file) {

        // The recorder closes in every case, and without a loaded conversation the recorded file
        // is deleted instead of kept.
        onVoiceRecordCancel();
        final ConversationService.Conversation conversation = this.conversation;
        final UUID twincodeOutboundId = this.twincodeOutboundId;
        if (conversation == null || twincodeOutboundId == null) {
            file.delete();
            return;
        }
        final AvatarLoader context = getTwinmeContext();
        // The push runs off the UI thread, and the file is deleted once pushFile returns.
        context.execute(() -> {
            context.getConversationService().pushFile(context.newRequestId(), conversation, twincodeOutboundId, file,
                    DescriptorService.Descriptor.Type.AUDIO_DESCRIPTOR, file.getName(), true, null);
            file.delete();
            final List<BaseItem> messages = loadMessages(conversation, twincodeOutboundId);
            runOnUiThread(() -> showMessages(messages));
        });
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

        // The menu closes on any tap, even on a disabled item or before the subject loads.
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
                    // Clears the conversation with the current time and CLEAR_LOCAL, then reloads
                    // the list.
                    context.getConversationService().clear(conversation, System.currentTimeMillis(), ConversationService.ClearMode.CLEAR_LOCAL);
                    // The field is read on the executor's thread, so it takes whatever value it
                    // holds when the task runs.
                    final List<BaseItem> messages = loadMessages(conversation, this.twincodeOutboundId);
                    runOnUiThread(() -> showMessages(messages));
                });
                break;

            case MANAGE_CONVERSATION:
                openTarget(subject);
                break;

            case GALLERY:
                // The picked items come back through galleryLauncher to openPreview, marked as
                // media.
                startActivitySafely(galleryLauncher, new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageAndVideo.INSTANCE).build());
                break;

            case FILE:
                // Any type of openable file, several at once; the answer arrives as
                // REQUEST_PICK_FILES.
                final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                startActivityForResult(intent, REQUEST_PICK_FILES);
                break;

            case PHOTO:
            case VIDEO:
                // Capture starts only when requestPermissions returns true.
                if (requestPermissions(new ActivityHost.ActionItem[] { ActivityHost.ActionItem.CAMERA })) {
                    capture(item.getAction() == MenuItem.Action.PHOTO);
                }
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
        // A Group subject takes getConversation and any other subject takes getGroupConversation.
        // The messages load here, on the callback's thread.
        final ConversationService.Conversation conversation = subject instanceof Group
                ? conversationService.getConversation(subject) : conversationService.getGroupConversation(subject);
        final List<BaseItem> messages = loadMessages(conversation, twincodeOutboundId);
        // The three fields are set together on the UI thread, so code there never sees a
        // conversation without its twincode or subject.
        runOnUiThread(() -> {
            this.conversation = conversation;
            this.twincodeOutboundId = twincodeOutboundId;
            this.subject = subject;
            titleView.setText(subject.getName());
            showMessages(messages);
        });
    }

    /**
     * The items of the conversation's messages, images, videos, files, voice messages and of the
     * contacts the peer shared, oldest first: those sent under my twincode are mine.
     */
    @NonNull
    private List<BaseItem> loadMessages(@Nullable ConversationService.Conversation conversation, @Nullable UUID twincodeOutboundId) {

        final List<BaseItem> messages = new ArrayList<>();
        if (conversation == null) {
            return messages;
        }
        // Six descriptor types are asked for, at most MAX_MESSAGES of them.
        final List<DescriptorService.Descriptor> descriptors = getTwinmeContext().getConversationService().getDescriptors(conversation,
                new DescriptorService.Descriptor.Type[] { DescriptorService.Descriptor.Type.OBJECT_DESCRIPTOR, DescriptorService.Descriptor.Type.TWINCODE_DESCRIPTOR,
                        DescriptorService.Descriptor.Type.IMAGE_DESCRIPTOR, DescriptorService.Descriptor.Type.VIDEO_DESCRIPTOR,
                        DescriptorService.Descriptor.Type.NAMED_FILE_DESCRIPTOR, DescriptorService.Descriptor.Type.AUDIO_DESCRIPTOR },
                ConversationService.DescriptorFilter.ALL,
                Long.MAX_VALUE, MAX_MESSAGES);
        if (descriptors != null) {
            for (DescriptorService.Descriptor descriptor : descriptors) {
                // Shared contacts become ContactItem rows, and the loop skips the rest of the
                // mapping for them.
                if (descriptor instanceof DescriptorService.TwincodeDescriptor) {
                    // The contacts that I shared have no row.
                    if (!descriptor.getTwincodeOutboundId().equals(twincodeOutboundId)) {
                        // Each item is put in front, so the list runs in the reverse of the order
                        // getDescriptors returned: [d3, d2, d1] becomes [d1, d2, d3].
                        messages.add(0, new ContactItem(this, (DescriptorService.TwincodeDescriptor) descriptor));
                    }
                    continue;
                }
                // The answered descriptor is fetched so the item can show what it replies to; null
                // when it replies to nothing.
                DescriptorService.Descriptor replyTo = descriptor.getReplyTo() == null ? null : getTwinmeContext().getConversationService().getDescriptor(descriptor.getReplyTo());
                // With a null twincodeOutboundId nothing matches, so every item is built as the
                // peer's.
                boolean mine = descriptor.getTwincodeOutboundId().equals(twincodeOutboundId);
                switch (descriptor.getType()) {
                    case IMAGE_DESCRIPTOR:
                        DescriptorService.ImageDescriptor image = (DescriptorService.ImageDescriptor) descriptor;
                        messages.add(0, mine ? new ImageDescriptorItem(image, replyTo) : new ImageItem(image, replyTo));
                        break;

                    case VIDEO_DESCRIPTOR:
                        DescriptorService.VideoDescriptor video = (DescriptorService.VideoDescriptor) descriptor;
                        messages.add(0, mine ? new VideoItem(video, replyTo) : new PeerVideoItem(video, replyTo));
                        break;

                    case NAMED_FILE_DESCRIPTOR:
                        DescriptorService.NamedFileDescriptor file = (DescriptorService.NamedFileDescriptor) descriptor;
                        messages.add(0, mine ? new FileDescriptorItem(file, replyTo) : new DocumentItem(file, replyTo));
                        break;

                    case AUDIO_DESCRIPTOR:
                        DescriptorService.AudioDescriptor audio = (DescriptorService.AudioDescriptor) descriptor;
                        messages.add(0, mine ? new AudioDescriptorItem(audio, replyTo) : new PeerAudioItem(audio, replyTo));
                        break;

                    default:
                        // The default branch is reached by OBJECT_DESCRIPTOR, the only type
                        // requested that has no case of its own, so the cast fits.
                        DescriptorService.ObjectDescriptor message = (DescriptorService.ObjectDescriptor) descriptor;
                        messages.add(0, mine ? new ContentTextItemAlt(message, replyTo) : new ContentTextItem(message, replyTo));
                        break;
                }
            }
        }
        return messages;
    }

    /**
     * The peer's messages shown are read: their sender learns when.
     */
    private void showMessages(@NonNull List<BaseItem> messages) {

        messagesAdapter.setItems(messages);
        for (BaseItem item : messages) {
            // A read timestamp of 0 marks an unread item. Each showMessages marks those again
            // until their timestamp changes.
            if (item.isPeer() && item.getReadTimestamp() == 0) {
                getTwinmeContext().markDescriptorRead(item.getDescriptorId());
            }
        }
    }

    private void onSendClick() {

        // While the recorder shows, the send button sends its recording.
        if (voiceRecorderView.getVisibility() == View.VISIBLE) {
            // Finishing the recorder ends the recording; the typed text is not sent on this tap.
            if (voiceRecorderView.recorder != null) {
                voiceRecorderView.recorder.finish();
            }
            return;
        }
        // Blank text sends nothing, and when the subject has not loaded, the text stays in the
        // field.
        final String text = messageView.getText().toString().trim();
        final ConversationService.Conversation conversation = this.conversation;
        final UUID twincodeOutboundId = this.twincodeOutboundId;
        if (text.isEmpty() || conversation == null || twincodeOutboundId == null) {
            return;
        }

        messageView.setText("");
        // The reply target is taken before closeReply() clears it.
        final DescriptorService.DescriptorRef replyTo = replyItem == null ? null : replyItem.getDescriptorId();
        closeReply();
        final AvatarLoader context = getTwinmeContext();
        context.execute(() -> {
            context.getConversationService().pushMessage(context.newRequestId(), conversation, twincodeOutboundId, text, replyTo);
            final List<BaseItem> messages = loadMessages(conversation, twincodeOutboundId);
            runOnUiThread(() -> showMessages(messages));
        });
    }

    private void onVoiceClick() {

        // Without a loaded conversation, or without the microphone permission, the input stays in
        // place.
        if (conversation == null || !requestPermissions(new ActivityHost.ActionItem[] { ActivityHost.ActionItem.RECORD_AUDIO })) {
            return;
        }
        inputView.setVisibility(View.GONE);
        voiceRecorderView.setVisibility(View.VISIBLE);
        voiceRecorderView.prepareRecording();
    }

    /**
     * The camera takes a photo or a video into the files' tmp folder.
     */
    private void capture(boolean photo) {

        // A name such as photo-<millis>.jpg under the app's files/tmp folder; mkdirs creates the
        // folder on first use.
        final File file = new File(getFilesDir(), "tmp/" + (photo ? "photo-" : "video-") + System.currentTimeMillis() + (photo ? ".jpg" : ".mp4"));
        file.getParentFile().mkdirs();
        // The authority must match the FileProvider declared by the app, and the write grant lets
        // the camera app fill the file.
        captureUri = FileProvider.getUriForFile(this, "org.evroren.device.android.twinme.fileprovider", file);
        final Intent intent = new Intent(photo ? MediaStore.ACTION_IMAGE_CAPTURE : MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CAPTURE);
    }

    /**
     * Shows the picked files in the preview, with the text typed so far as their caption; a pick
     * that was given up opens nothing.
     */
    private void openPreview(@NonNull List<Uri> uris, boolean media) {

        // A given-up pick yields an empty list, and nothing opens before the subject loads.
        if (uris.isEmpty() || subject == null) {
            return;
        }
        final ArrayList<String> selected = new ArrayList<>();
        for (Uri uri : uris) {
            selected.add(uri.toString());
        }
        final Intent intent = new Intent(this, PreviewFileActivity.class);
        // The subject's id goes under ContactId whether it is a contact or a group.
        intent.putExtra("org.evroren.device.android.twinme.ContactId", subject.getId().toString());
        intent.putExtra("org.evroren.device.android.twinme.PreviewStartWithMedia", media);
        // The field is not cleared here; sendFiles clears it once the preview answers.
        intent.putExtra("org.evroren.device.android.twinme.TextMessage", messageView.getText().toString());
        intent.putStringArrayListExtra("org.evroren.device.android.twinme.SelectedUri", selected);
        startActivityForResult(intent, REQUEST_PREVIEW);
    }

    /**
     * Sends each file as an image, a video or a named file, then the caption as a message.
     */
    private void sendFiles(@NonNull List<FileInfo> files, @Nullable String text, boolean copyAllowed) {

        final ConversationService.Conversation conversation = this.conversation;
        final UUID twincodeOutboundId = this.twincodeOutboundId;
        if (conversation == null || twincodeOutboundId == null) {
            return;
        }
        messageView.setText("");
        final AvatarLoader context = getTwinmeContext();
        context.execute(() -> {
            final ConversationService service = context.getConversationService();
            for (FileInfo info : files) {
                // Entries without a path are skipped.
                if (info.getPath() == null) {
                    continue;
                }
                final File file = new File(info.getPath());
                // Images and videos keep their own types, and anything else is sent as a named
                // file.
                final DescriptorService.Descriptor.Type type = info.isImage() ? DescriptorService.Descriptor.Type.IMAGE_DESCRIPTOR
                        : info.isVideo() ? DescriptorService.Descriptor.Type.VIDEO_DESCRIPTOR : DescriptorService.Descriptor.Type.NAMED_FILE_DESCRIPTOR;
                // Only a named file uses the name from FileInfo, when it has one; the others use
                // the file's own name.
                final String name = type == DescriptorService.Descriptor.Type.NAMED_FILE_DESCRIPTOR && info.getName() != null ? info.getName() : file.getName();
                service.pushFile(context.newRequestId(), conversation, twincodeOutboundId, file, type, name, copyAllowed, null);
                // Each file is deleted through its FileInfo right after its push.
                info.delete();
            }
            // The caption goes after the files, trimmed, and only when it is not blank.
            if (text != null && !text.trim().isEmpty()) {
                service.pushMessage(context.newRequestId(), conversation, twincodeOutboundId, text.trim());
            }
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
            // Changes to other conversations are ignored, and before the subject loads nothing
            // matches.
            if (conversation != null && conversation.getId().equals(changed.getId())) {
                // The list is rebuilt on the observer's calling thread, and only showing it moves
                // to the UI thread.
                final List<BaseItem> messages = loadMessages(conversation, twincodeOutboundId);
                runOnUiThread(() -> showMessages(messages));
            }
        }
    }
}
