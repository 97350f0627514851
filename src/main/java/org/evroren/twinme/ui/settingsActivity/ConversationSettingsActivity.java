/*
 * Shows a list whose adapter offers emoji size choices and an action that removes image messages.
 * A chosen size is stored as the SizeMode ordinal in the font scale preference and the list is
 * redrawn. The action runs deleteAllImages, which chains three asynchronous steps: fetching the
 * contacts, listing the groups from the repository, then, on the context's executor, collecting
 * each conversation and deleting its image descriptors.
 */
package org.evroren.twinme.ui.settingsActivity;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.ConversationService;
import org.evroren.evroren.DescriptorService.Descriptor;
import app.style.DesignConstants;
import app.style.SizeMode;

import org.evroren.twinme.ui.AppPreferences;
import org.evroren.twinme.ui.AppState;

import app.model.Group;
import app.model.Group2;
import app.util2.ActivityHost;
import core.AvatarLoader;

/**
 * Conversation settings (from the personalization screen): the emoji size, and deleting the
 * images of every conversation.
 */
public class ConversationSettingsActivity extends ActivityHost {

    private ConversationSettingsAdapter adapter;

    @NonNull
    public AppState getSettings() {

        return getAppState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        DesignConstants.setupColors(this, getTwinmeApplication());
        setContentView(R.layout.settings_list_activity);

        setStatusBarColor();
        setToolBar(R.id.settings_list_activity_tool_bar);
        showToolBar(true);
        showBackButton(true);
        setTitle(getString(R.string.conversation_settings_activity_emoji_size_title));

        adapter = new ConversationSettingsAdapter(this, new ConversationSettingsAdapter.SizeSelectListener() {
            @Override
            public void onSizeSelected(@NonNull SizeMode sizeMode) {

                // The ordinal is what persists, so the order of the SizeMode constants decides
                // what a saved value means; the list is then redrawn to show the new choice.
                AppPreferences.fontScale.set(sizeMode.ordinal()).save();
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onAction() {

                deleteAllImages();
            }
        });
        RecyclerView listView = findViewById(R.id.settings_list_activity_list_view);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(adapter);
    }

    /**
     * Deletes the images of every conversation, with the contacts and in the groups, through the
     * conversation service on the context's thread, as the clean-up does.
     */
    private void deleteAllImages() {

        final AvatarLoader context = getTwinmeContext();
        // Each step starts in the callback of the one before, so groups are listed only after the
        // contacts arrive, and all the lookups and deletions run through context.execute rather
        // than on the callback's thread.
        context.getContacts((result, contacts) -> context.getRepositoryService().listObjects(Group2.SCHEMA, null, (groupsResult, groups) -> context.execute(() -> {
            final ConversationService conversationService = context.getConversationService();
            final List<ConversationService.Conversation> conversations = new ArrayList<>();
            // A null contact or group list is skipped, so the other kind of conversation is still
            // cleared.
            if (contacts != null) {
                for (Group contact : contacts) {
                    conversations.add(conversationService.getConversation(contact));
                }
            }
            if (groups != null) {
                for (Group2 group : groups) {
                    conversations.add(conversationService.getGroupConversation(group));
                }
            }
            for (ConversationService.Conversation conversation : conversations) {
                // Only image descriptors are asked for, with the ALL filter and the largest long
                // and int values as the two bounds; a null conversation is skipped.
                final List<Descriptor> images = conversation == null ? null : conversationService.getDescriptors(conversation,
                        new Descriptor.Type[] { Descriptor.Type.IMAGE_DESCRIPTOR }, ConversationService.DescriptorFilter.ALL, Long.MAX_VALUE, Integer.MAX_VALUE);
                if (images != null) {
                    for (Descriptor image : images) {
                        // Each deletion gets its own request id from the context.
                        conversationService.deleteDescriptor(context.newRequestId(), image.getDescriptorId());
                    }
                }
            }
        })));
    }
}
