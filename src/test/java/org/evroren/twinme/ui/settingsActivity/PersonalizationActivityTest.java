/*
 * Covers the personalization screen, its conversation settings screen and their effect after an
 * application restart, reading results from AppPreferences, DesignConstants and the conversation
 * service. Rows are tapped by list position through the row helper of SoundsSettingsActivityTest,
 * and sheets are picked as the last child of the screen's container. The image-deletion test first
 * fills a contact's conversation through the service and then polls until the deletion has
 * finished.
 */
package org.evroren.twinme.ui.settingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.HapticFeedbackConstants;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.ConversationService;
import org.evroren.evroren.DescriptorService.Descriptor;
import org.evroren.evroren.RepositoryService;
import org.evroren.twinme.ui.AppPreferences;
import org.evroren.twinme.ui.TwinmeApplicationImpl;
import org.evroren.twinme.ui.mainActivity.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.model.Group;
import app.style.DesignConstants;
import app.style.SizeMode;
import app.style.TextScale;
import core.AvatarLoader;
import core.BaseApplication;

/**
 * A font size row saves the text scale, a colour picked in the colour sheet becomes the main
 * colour, the action row opens the conversation settings; the colour and the haptic feedback
 * choice hold after a restart. The conversation settings save the emoji size and delete the
 * images of the conversations.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonalizationActivityTest {

    @Test
    public void fontSizeColorAndConversationSettings() {

        PersonalizationActivity activity = Robolectric.buildActivity(PersonalizationActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.personalization_list);

        // Row 11 is the large font size; its ordinal is what gets stored.
        SoundsSettingsActivityTest.row(list, 11).performClick();
        assertEquals(TextScale.LARGE.ordinal(), (int) AppPreferences.textScale.get());

        SoundsSettingsActivityTest.row(list, 6).performClick();
        // The colour sheet opened by row 6 is the container's last child; option 1 picks the
        // colour checked below.
        ViewGroup container = activity.findViewById(R.id.personalization_container);
        ((ColorMenuDialog) container.getChildAt(container.getChildCount() - 1)).onOptionSelected(1);
        assertEquals("#007AFF", DesignConstants.getThemeColor());

        SoundsSettingsActivityTest.row(list, 7).performClick();
        // Row 7 only records a start intent for the conversation settings; that screen is built by
        // itself in the other tests.
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(ConversationSettingsActivity.class.getName(), next.getComponent().getClassName());

        // The third choice of the last section (off) stops the haptic feedback.
        SoundsSettingsActivityTest.row(list, 17).performClick();

        // After a restart the main screen takes the colour, and a tap plays no feedback.
        DesignConstants.setCustomColor(null);
        // The custom colour held in memory is cleared first, so after the restart the toolbar
        // colour can only come from what was saved.
        TwinmeApplicationImpl.getInstance(RuntimeEnvironment.getApplication()).restart();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The toolbar background is expected to be a plain ColorDrawable of the picked colour.
        assertEquals(Color.parseColor("#007AFF"), ((ColorDrawable) main.findViewById(R.id.main_activity_toolbar).getBackground()).getColor());
        main.playHapticFeedback();
        // The shadow reports the last haptic constant the decor view performed; it must not be
        // VIRTUAL_KEY after playHapticFeedback, since feedback was switched off.
        assertNotEquals(HapticFeedbackConstants.VIRTUAL_KEY, Shadows.shadowOf(main.getWindow().getDecorView()).lastHapticFeedbackPerformed());
    }

    @Test
    public void emojiSizeIsSaved() {

        ConversationSettingsActivity activity = Robolectric.buildActivity(ConversationSettingsActivity.class).setup().get();
        // Row 4 of the conversation settings list picks the large emoji size.
        SoundsSettingsActivityTest.row(activity.findViewById(R.id.settings_list_activity_list_view), 4).performClick();
        assertEquals(SizeMode.LARGE.ordinal(), (int) AppPreferences.fontScale.get());
    }

    @Test
    public void deleteAllImagesKeepsTheMessages() throws Exception {

        // A contact's conversation holds a message, an image and a file.
        AvatarLoader context = BaseApplication.getTwinmeContext(RuntimeEnvironment.getApplication());
        LinkedBlockingQueue<Group> stored = new LinkedBlockingQueue<>();
        context.getRepositoryService().createObject(Group.SCHEMA, RepositoryService.AccessMode.PRIVATE, contact -> contact.setName("Bob"), (result, contact) -> stored.add(contact));
        ConversationService conversations = context.getConversationService();
        // poll waits up to 10 seconds for the stored contact before its conversation is fetched.
        ConversationService.Conversation conversation = conversations.getConversation(stored.poll(10, TimeUnit.SECONDS));
        UUID me = UUID.randomUUID();
        conversations.pushMessage(1, conversation, me, "hello");
        // One small PNG backs both files: pushed once as an image and once as a named file, so
        // only the descriptor type tells them apart.
        File picture = File.createTempFile("picture", ".png");
        try (FileOutputStream output = new FileOutputStream(picture)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        ConversationService.FileDescriptor image = conversations.pushFile(2, conversation, me, picture, Descriptor.Type.IMAGE_DESCRIPTOR, "picture.png", true, null);
        ConversationService.FileDescriptor notes = conversations.pushFile(3, conversation, me, picture, Descriptor.Type.NAMED_FILE_DESCRIPTOR, "notes.png", true, null);
        // The image must have a thumbnail beforehand, or the later check that it is gone would
        // pass without anything being deleted.
        assertNotNull(conversations.getThumbnailFile(image));

        ConversationSettingsActivity activity = Robolectric.buildActivity(ConversationSettingsActivity.class).setup().get();
        // Row 0 of the conversation settings starts deleting the images.
        SoundsSettingsActivityTest.row(activity.findViewById(R.id.settings_list_activity_list_view), 0).performClick();
        Descriptor.Type[] images = { Descriptor.Type.IMAGE_DESCRIPTOR };
        // Descriptor paths are resolved against the app's files directory, here and in the checks
        // below.
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // The rows go first, then the files.
        for (int i = 0; i < 200 && (!conversations.getDescriptors(conversation, images, ConversationService.DescriptorFilter.ALL, Long.MAX_VALUE, 10).isEmpty()
                || new File(files, image.getPath() + ".thumbnail").exists()); i++) {
            Thread.sleep(50);
        }
        assertTrue(conversations.getDescriptors(conversation, images, ConversationService.DescriptorFilter.ALL, Long.MAX_VALUE, 10).isEmpty());
        Descriptor.Type[] messages = { Descriptor.Type.OBJECT_DESCRIPTOR };
        // Exactly one object descriptor must remain: the hello message.
        assertEquals(1, conversations.getDescriptors(conversation, messages, ConversationService.DescriptorFilter.ALL, Long.MAX_VALUE, 10).size());
        // The image's file and thumbnail go; the other file stays.
        assertFalse(new File(files, image.getPath()).exists() || new File(files, image.getPath() + ".thumbnail").exists());
        // The named file shares the image's source but is not an image, so its stored file must
        // survive.
        assertTrue(new File(files, notes.getPath()).exists());
    }
}
