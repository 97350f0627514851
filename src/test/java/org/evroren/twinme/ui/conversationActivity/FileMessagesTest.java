/*
 * Sends files between the app's services (context) and a second device (peer) that
 * Devices.withPeer provides and pair joins as contacts. The peer pushes files through its own
 * conversation service; the test opens the app's screens with the contact's id and checks rows,
 * viewers, saving and deletion on both sides. The polling, file-writing and pairing helpers here
 * have package access and are also used by BothDevicesTest. Both devices store their files under
 * the same files directory, so conversationFiles counts each stored file once per device.
 * FileProvider keeps its roots in a static cache, so it is emptied before and after each test.
 */
package org.evroren.twinme.ui.conversationActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.ConversationService;
import org.evroren.evroren.DescriptorService.Descriptor;
import org.evroren.twinme.ui.AppPreferences;
import org.evroren.twinme.ui.AppState;
import org.evroren.twinme.ui.contacts.Devices;
import org.evroren.twinme.ui.fullscreenImageActivity.FullscreenImageActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import app.model.Group;
import app.model.Profile;
import core.AvatarLoader;
import core.ServiceImpl;

/**
 * Files between the app and a contact's device through the server stand-in: what the contact
 * sends shows as its rows, with the image's picture; an image from the gallery and a document
 * picked in the conversation go through the preview, the image with a caption, and reach the
 * contact's device whole; a given-up pick sends nothing; the rows open their viewers.
 */
@RunWith(RobolectricTestRunner.class)
public class FileMessagesTest {

    /**
     * FileProvider keeps the roots of the first files directory that it saw, and each test has its own.
     */
    @Before
    @After
    public void forgetFileProviderRoots() throws Exception {

        // getDeclaredField throws if the field is absent, which fails the test. Clearing the map
        // makes FileProvider rebuild its roots from this test's files directory.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Returns the first polled value that is neither null nor Boolean.FALSE, or else the last one
     * after 300 more polls 50 ms apart, about 15 seconds. One helper thus serves both boolean
     * conditions and lookups that stay null until ready. Callers assert on what comes back or use
     * it directly.
     */
    static <T> T await(Callable<T> poll, View view) throws Exception {

        // Polled once before the loop, so a condition that already holds returns without any
        // sleep.
        T value = poll.call();
        for (int i = 0; i < 300 && (value == null || Boolean.FALSE.equals(value)); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            // A height of 4000 lets the list bind more rows than the 2000 used in
            // ConversationActivityTest, such as five file and text rows.
            view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 1000, 4000);
            value = poll.call();
        }
        return value;
    }

    static File image(String name, int width, int height) throws IOException {

        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream output = new FileOutputStream(file)) {
            // A blank ARGB_8888 bitmap compressed as PNG at quality 100. FileOutputStream
            // truncates, so a second call with the same name replaces the earlier picture. Sizes
            // only tell the pictures apart.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        return file;
    }

    static File document(String name, byte[] content) throws IOException {

        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // Files.write creates the file or truncates an existing one, so the bytes on disk are
        // exactly content.
        Files.write(file.toPath(), content);
        return file;
    }

    /**
     * The names of the files, thumbnails included, that both devices keep for their conversations, sorted.
     */
    static List<String> conversationFiles() throws IOException {

        File conversations = new File(RuntimeEnvironment.getApplication().getFilesDir(), "conversations");
        // Created first because Files.walk throws when its start directory does not exist, as
        // before any conversation has stored a file.
        conversations.mkdirs();
        try (Stream<Path> files = Files.walk(conversations.toPath())) {
            // Only regular files count, and sorting puts a device's copy next to the other's.
            // Example: one picture kept on both devices gives [name, name, name.thumbnail,
            // name.thumbnail]. The try block closes the walk's stream.
            return files.filter(Files::isRegularFile).map(path -> path.getFileName().toString()).sorted().collect(Collectors.toList());
        }
    }

    /**
     * The app's contact Alice, and the contact Bob on her device, made by her invitation of his profile.
     */
    static Group[] pair(AvatarLoader context, ServiceImpl peer) throws InterruptedException {

        Devices.pair(context, peer, 1);
        // Index 0 is the app's contact and index 1 the peer's contact for the app; each comes from
        // the first entry of that side's contact list.
        return new Group[] { Devices.contacts(context).get(0), Devices.contacts(peer).get(0) };
    }

    /**
     * Picks with the menu's entry at position, answers the picker with data, and sends what the
     * preview shows with the caption.
     */
    private static void pickAndSend(ConversationActivity activity, int position, Intent data, String caption) throws Exception {

        activity.findViewById(R.id.conversation_activity_menu_button).performClick();
        RecyclerView menu = activity.findViewById(R.id.conversation_menu_list_view);
        // Waits until the menu has more than position rows, so that getChildAt(position) is not
        // null.
        await(() -> menu.getChildCount() > position, menu);
        menu.getChildAt(position).performClick();
        // The menu entry starts a picker for result. Its answer is handed back with RESULT_OK, and
        // data is what the picker would return.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, data);

        // The picked file makes the conversation start PreviewFileActivity for result, which the
        // test builds itself from that intent.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PreviewFileActivity.class.getName(), intent.getComponent().getClassName());
        PreviewFileActivity preview = Robolectric.buildActivity(PreviewFileActivity.class, intent).setup().get();
        RecyclerView pages = preview.findViewById(R.id.preview_file_activity_list_view);
        // Waits for the single page of the picked file before the caption is typed, so the caption
        // goes with that page.
        await(() -> pages.getAdapter().getItemCount() == 1, pages);
        ((EditText) preview.findViewById(R.id.conversation_base_edit_text)).setText(caption);
        preview.findViewById(R.id.conversation_base_send_view).performClick();
        assertTrue(await(preview::isFinishing, pages));
        // Robolectric does not route one built activity's result to another, so the preview's
        // result code and intent are handed to the conversation screen by hand; without this,
        // nothing would be sent.
        shadowOf(activity).receiveResult(intent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
    }

    @Test
    public void filesGoBothWaysAndOpenInTheirViewers() throws Exception {

        Devices.withPeer((context, peer) -> {
            Application application = RuntimeEnvironment.getApplication();
            Group[] contacts = pair(context, peer);

            // Alice sends a photo and a document, as her conversation screen does.
            ConversationService peerService = peer.getConversationService();
            ConversationService.Conversation peerConversation = peerService.getConversation(contacts[1]);
            File photo = image("alice.png", 320, 200);
            File notes = document("notes.pdf", "Minutes".getBytes());
            // Alice's outbound twincode toward Bob is the sender of her pushes. Later, a newest
            // descriptor carrying it means Bob's files have not arrived yet.
            UUID bobTwincode = contacts[1].getTwincodeOutboundId();
            peer.execute(() -> {
                peerService.pushFile(1, peerConversation, bobTwincode, photo, Descriptor.Type.IMAGE_DESCRIPTOR, "alice.png", true, null);
                peerService.pushFile(2, peerConversation, bobTwincode, notes, Descriptor.Type.NAMED_FILE_DESCRIPTOR, "notes.pdf", true, null);
            });

            Intent intent = new Intent(application, ConversationActivity.class);
            intent.putExtra("org.evroren.device.android.twinme.ContactId", contacts[0].getId().toString());
            ConversationActivity activity = Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
            RecyclerView list = activity.findViewById(R.id.conversation_activity_list_view);
            // Row 0 is the photo; its picture loads after the row binds, so the wait covers both
            // the row count and the drawable.
            await(() -> list.getChildCount() == 2 && ((ImageView) list.getChildAt(0).findViewById(R.id.file_item_image_view)).getDrawable() != null, list);
            assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.file_item_image_view)).getDrawable());
            // The row shows the name, then a newline and further text, so only the start is
            // compared.
            assertTrue(((TextView) list.getChildAt(1).findViewById(R.id.file_item_name_view)).getText().toString().startsWith("notes.pdf\n"));

            // A pick given up sends nothing.
            activity.findViewById(R.id.conversation_activity_menu_button).performClick();
            RecyclerView menu = activity.findViewById(R.id.conversation_menu_list_view);
            // The menu has 7 entries: 4 is the gallery and 3 the document picker, as pickAndSend
            // uses them below.
            await(() -> menu.getChildCount() == 7, menu);
            menu.getChildAt(4).performClick();
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
            // A cancelled pick with null data must start no preview, so no further activity for
            // result is queued.
            assertNull(shadowOf(activity).getNextStartedActivityForResult());

            // Bob sends a photo of the gallery, at the original quality of his settings, with a caption, then a document.
            AppPreferences.mediaQuality.setValue(AppState.MediaQuality.ORIGINAL.ordinal()).save();
            File garden = image("garden.png", 800, 600);
            byte[] gardenBytes = Files.readAllBytes(garden.toPath());
            Intent gallery = new Intent();
            // The gallery answer carries the file as ClipData with a raw URI, not as the intent's
            // data as the document pick does.
            gallery.setClipData(ClipData.newRawUri(null, Uri.fromFile(garden)));
            pickAndSend(activity, 4, gallery, "Our garden");
            byte[] report = new byte[100000];
            // 100000 bytes from the fixed seed 3 are the same on every run and large enough to
            // need a real transfer; they are compared whole on Alice's side.
            new Random(3).nextBytes(report);
            pickAndSend(activity, 3, new Intent().setData(Uri.fromFile(document("report.pdf", report))), "");
            // Five rows: Alice's photo and document, then Bob's image at row 2, its caption as a
            // text row at row 3, and his document at row 4.
            await(() -> list.getChildCount() == 5, list);
            assertEquals("Our garden", ((TextView) list.getChildAt(3).findViewById(R.id.text_item_text)).getText().toString());

            // Alice's device has them whole, the photo with its thumbnail.
            Descriptor.Type[] types = { Descriptor.Type.IMAGE_DESCRIPTOR, Descriptor.Type.NAMED_FILE_DESCRIPTOR };
            List<Descriptor> received = await(() -> {
                List<Descriptor> files = peerService.getDescriptors(peerConversation, types, ConversationService.DescriptorFilter.ALL, Long.MAX_VALUE, 2);
                // Descriptors come newest first, limited to 2. The lookup yields null while the
                // newest is still one of Alice's or its file is not yet available, so received
                // holds the report and then the garden image.
                return files.get(0).getTwincodeOutboundId().equals(bobTwincode) || !((ConversationService.FileDescriptor) files.get(0)).isAvailable() ? null : files;
            }, list);
            ConversationService.NamedFileDescriptor file = (ConversationService.NamedFileDescriptor) received.get(0);
            assertEquals("report.pdf", file.getName());
            // The stored path is relative to the files directory.
            assertArrayEquals(report, Files.readAllBytes(new File(application.getFilesDir(), file.getPath()).toPath()));
            assertNotNull(peerService.getThumbnailFile((ConversationService.ImageDescriptor) received.get(1)));
            assertArrayEquals(gardenBytes, Files.readAllBytes(new File(application.getFilesDir(), ((ConversationService.ImageDescriptor) received.get(1)).getPath()).toPath()));

            // The rows open the image full screen and the document in the app that views it.
            list.getChildAt(2).findViewById(R.id.file_item_layout).performClick();
            Intent viewer = shadowOf(activity).getNextStartedActivity();
            assertEquals(FullscreenImageActivity.class.getName(), viewer.getComponent().getClassName());
            // The full-screen viewer receives the image path relative to the files directory, and
            // that file must exist.
            assertTrue(new File(application.getFilesDir(), viewer.getStringExtra("org.evroren.device.android.twinme.ImagePath")).exists());
            list.getChildAt(4).findViewById(R.id.file_item_layout).performClick();
            viewer = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, viewer.getAction());
            // The document row opens an ACTION_VIEW intent typed application/pdf for the .pdf
            // file.
            assertEquals("application/pdf", viewer.getType());
        });
    }

    @Test
    public void aVoiceRecordingIsSentAndAReceivedOnePlays() throws Exception {

        Devices.withPeer((context, peer) -> {
            Application application = RuntimeEnvironment.getApplication();
            // Granted up front so that the recorder starts without asking for the permission.
            shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
            Group[] contacts = pair(context, peer);

            // Alice sends a voice message of four seconds.
            ConversationService peerService = peer.getConversationService();
            ConversationService.Conversation peerConversation = peerService.getConversation(contacts[1]);
            File voice = document("hello.m4a", "voice".getBytes());
            // The file holds only a few bytes. The retriever shadow reports a duration of 4000 ms
            // for its path, which the row shows as "00:04".
            ShadowMediaMetadataRetriever.addMetadata(voice.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
            peer.execute(() -> peerService.pushFile(1, peerConversation, contacts[1].getTwincodeOutboundId(), voice, Descriptor.Type.AUDIO_DESCRIPTOR,
                    "hello.m4a", true, null));

            Intent intent = new Intent(application, ConversationActivity.class);
            intent.putExtra("org.evroren.device.android.twinme.ContactId", contacts[0].getId().toString());
            ConversationActivity activity = Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
            RecyclerView list = activity.findViewById(R.id.conversation_activity_list_view);
            await(() -> list.getChildCount() == 1, list);
            View row = list.getChildAt(0);
            assertEquals("Audio message 00:04", ((TextView) row.findViewById(R.id.file_item_name_view)).getText().toString());
            // Every data source gets a 4000 ms duration and no preparation delay, so the click
            // starts playback and the play view turns to the pause icon.
            ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(4000, 0));
            row.findViewById(R.id.file_item_layout).performClick();
            assertEquals(R.drawable.player_pause, shadowOf(((ImageView) row.findViewById(R.id.file_item_play_view)).getDrawable()).getCreatedFromResId());

            // Bob records two seconds, stops and sends.
            activity.findViewById(R.id.conversation_activity_voice_view).performClick();
            View recorder = activity.findViewById(R.id.conversation_activity_voice_recorder_view);
            assertEquals(View.VISIBLE, recorder.getVisibility());
            // Advancing the main looper by 2100 ms moves the recorder's clock past two seconds, so
            // its text reads "00:02".
            ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
            assertEquals("00:02", ((TextView) recorder.findViewById(R.id.durationText)).getText().toString());
            // The recording is ended with resumeButton before send; the send then hides the
            // recorder and adds a second audio row.
            recorder.findViewById(R.id.resumeButton).performClick();
            activity.findViewById(R.id.conversation_activity_send_view).performClick();
            assertEquals(View.GONE, recorder.getVisibility());
            await(() -> list.getChildCount() == 2, list);
            assertTrue(((TextView) list.getChildAt(1).findViewById(R.id.file_item_name_view)).getText().toString().startsWith("Audio message"));

            // Alice's device has it.
            Descriptor.Type[] types = { Descriptor.Type.AUDIO_DESCRIPTOR };
            assertNotNull(await(() -> {
                List<Descriptor> audios = peerService.getDescriptors(peerConversation, types, ConversationService.DescriptorFilter.ALL, Long.MAX_VALUE, 2);
                // Waits until Alice has both audio messages and the newest, Bob's, is available.
                return audios.size() == 2 && ((ConversationService.AudioDescriptor) audios.get(0)).isAvailable() ? audios : null;
            }, list));
        });
    }

    @Test
    public void aDeletedPictureLeavesNoFileOnEitherDevice() throws Exception {

        Devices.withPeer((context, peer) -> {
            Group[] contacts = pair(context, peer);
            ConversationService peerService = peer.getConversationService();
            ConversationService.Conversation peerConversation = peerService.getConversation(contacts[1]);
            File sea = image("sea.png", 300, 200);
            File boat = image("boat.png", 200, 200);
            // pushFile runs on the peer's executor, so each returned descriptor crosses over a
            // queue; taken in order, they are the sea picture and then the boat.
            LinkedBlockingQueue<ConversationService.FileDescriptor> sent = new LinkedBlockingQueue<>();
            peer.execute(() -> {
                sent.add(peerService.pushFile(1, peerConversation, contacts[1].getTwincodeOutboundId(), sea, Descriptor.Type.IMAGE_DESCRIPTOR, "sea.png", true, null));
                sent.add(peerService.pushFile(2, peerConversation, contacts[1].getTwincodeOutboundId(), boat, Descriptor.Type.IMAGE_DESCRIPTOR, "boat.png", true, null));
            });
            ConversationService.FileDescriptor deleted = Devices.await(sent);
            String kept = new File(Devices.await(sent).getPath()).getName();
            View root = new View(RuntimeEnvironment.getApplication());
            // 8 entries, from 2 pictures, each with its file and thumbnail, on 2 devices. root is
            // a detached view that only gives await something to lay out.
            await(() -> conversationFiles().size() == 8, root);

            // Alice deletes the first picture: its files go from both devices, the other's stay.
            peer.deleteDescriptor(3, deleted.getDescriptorId());
            // What remains is the boat picture's file and thumbnail on each device, in the sorted
            // order that conversationFiles returns.
            List<String> left = Arrays.asList(kept, kept, kept + ".thumbnail", kept + ".thumbnail");
            await(() -> left.equals(conversationFiles()), root);
            assertEquals(left, conversationFiles());
        });
    }

    @Test
    public void theFilesScreenListsThemAndTheViewersSaveToAPickedDocument() throws Exception {

        Devices.withPeer((context, peer) -> {
            Application application = RuntimeEnvironment.getApplication();
            // Saving to a picked document asks for this permission, so it is granted beforehand.
            shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Group[] contacts = pair(context, peer);
            ConversationService peerService = peer.getConversationService();
            ConversationService.Conversation peerConversation = peerService.getConversation(contacts[1]);
            UUID bobTwincode = contacts[1].getTwincodeOutboundId();
            File photo = image("sea.png", 300, 200);
            byte[] photoBytes = Files.readAllBytes(photo.toPath());
            File notes = document("plan.pdf", "Plan".getBytes());
            peer.execute(() -> {
                peerService.pushFile(1, peerConversation, bobTwincode, photo, Descriptor.Type.IMAGE_DESCRIPTOR, "sea.png", true, null);
                peerService.pushFile(2, peerConversation, bobTwincode, notes, Descriptor.Type.NAMED_FILE_DESCRIPTOR, "plan.pdf", true, null);
            });
            ConversationService service = context.getConversationService();
            Descriptor.Type[] types = { Descriptor.Type.IMAGE_DESCRIPTOR, Descriptor.Type.NAMED_FILE_DESCRIPTOR };
            View root = new View(application);
            await(() -> service.getDescriptors(service.getConversation(contacts[0]), types, ConversationService.DescriptorFilter.ALL, Long.MAX_VALUE, 2).stream()
                    .allMatch(file -> ((ConversationService.FileDescriptor) file).isAvailable()) ? true : null, root);

            // The files screen lists the photo under the photos chip and the document under the files chip.
            Intent intent = new Intent(application, org.evroren.twinme.ui.conversationFilesActivity.ConversationFilesActivity.class);
            intent.putExtra("org.evroren.device.android.twinme.ContactId", contacts[0].getId().toString());
            Activity files = Robolectric.buildActivity(org.evroren.twinme.ui.conversationFilesActivity.ConversationFilesActivity.class, intent).setup().get();
            RecyclerView months = files.findViewById(R.id.conversation_files_activity_list_view);
            // One month row whose media grid holds the single photo.
            android.widget.GridLayout grid = await(() -> months.getChildCount() == 1 ? months.getChildAt(0).findViewById(R.id.conversation_files_media_grid_layout) : null, months);
            assertEquals(1, grid.getChildCount());
            RecyclerView chips = files.findViewById(R.id.conversation_files_activity_filter_list_view);
            await(() -> chips.getChildCount() == 3, chips);
            // Of the three chips, the one at index 2 shows documents and the one at index 0 shows
            // media again.
            chips.getChildAt(2).performClick();
            RecyclerView documents = await(() -> months.getChildCount() == 1 ? months.getChildAt(0).findViewById(R.id.conversation_files_grid_list_view) : null, months);
            // await returns the first document row once it is bound.
            assertTrue(((TextView) await(() -> documents.getChildAt(0), documents).findViewById(R.id.conversation_file_item_name_view)).getText().toString().startsWith("plan.pdf"));
            chips.getChildAt(0).performClick();
            await(() -> months.getChildCount() == 1 && months.getChildAt(0).findViewById(R.id.conversation_files_media_grid_layout) != null, months);
            ((android.widget.GridLayout) months.getChildAt(0).findViewById(R.id.conversation_files_media_grid_layout)).getChildAt(0).performClick();

            // The photo opens full screen; another one that arrives meanwhile is added to the pages.
            Intent next = shadowOf(files).getNextStartedActivity();
            // The grid click started FullscreenMediaActivity, which is built from that intent.
            Activity viewer = Robolectric.buildActivity(org.evroren.twinme.ui.conversationFilesActivity.FullscreenMediaActivity.class, next).setup().get();
            RecyclerView pages = viewer.findViewById(R.id.full_screen_file_recycler);
            // await returns Integer 1 or null, so a timeout fails the assertEquals with null.
            assertEquals(Integer.valueOf(1), await(() -> pages.getAdapter().getItemCount() == 1 ? 1 : null, pages));
            File other = image("boat.png", 200, 200);
            // A picture that arrives while the viewer is open must join its pages, making 2.
            peer.execute(() -> peerService.pushFile(3, peerConversation, bobTwincode, other, Descriptor.Type.IMAGE_DESCRIPTOR, "boat.png", true, null));
            assertEquals(Integer.valueOf(2), await(() -> pages.getAdapter().getItemCount() == 2 ? 2 : null, pages));

            // Saving goes to the document that is picked; the photo stays whole.
            File saved = new File(application.getCacheDir(), "saved.png");
            viewer.findViewById(R.id.full_screen_file_recycler_save_view).performClick();
            Intent create = shadowOf(viewer).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
            // The create-document request is answered with a file URI in the cache directory. The
            // save is written there, and the wait ends once its length equals the photo's size.
            shadowOf(viewer).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
            await(() -> saved.length() == photoBytes.length, pages);
            assertArrayEquals(photoBytes, Files.readAllBytes(saved.toPath()));

            // So does the image viewer that a row opens.
            ConversationService.ImageDescriptor image = (ConversationService.ImageDescriptor) service.getDescriptors(service.getConversation(contacts[0]),
                    new Descriptor.Type[] { Descriptor.Type.IMAGE_DESCRIPTOR }, ConversationService.DescriptorFilter.ALL, Long.MAX_VALUE, 2).get(1);
            Intent open = new Intent(application, FullscreenImageActivity.class);
            open.putExtra("org.evroren.device.android.twinme.DescriptorId", image.getDescriptorId().toString());
            open.putExtra("org.evroren.device.android.twinme.ImagePath", image.getPath());
            open.putExtra("org.evroren.device.android.twinme.CanSave", true);
            FullscreenImageActivity imageViewer = Robolectric.buildActivity(FullscreenImageActivity.class, open).setup().get();
            File copy = new File(application.getCacheDir(), "copy.png");
            imageViewer.findViewById(R.id.fullscreen_image_activity_save_view).performClick();
            create = shadowOf(imageViewer).getNextStartedActivityForResult().intent;
            shadowOf(imageViewer).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(copy)));
            // pages only serves to idle the looper while the copy is written.
            await(() -> copy.length() == photoBytes.length, pages);
            // The stored photo must stay whole after saving, and the copy must equal it.
            assertArrayEquals(photoBytes, Files.readAllBytes(new File(application.getFilesDir(), image.getPath()).toPath()));
            assertArrayEquals(photoBytes, Files.readAllBytes(copy.toPath()));
        });
    }

    /**
     * The viewer shows the last of two photos when its sender deletes it: the other photo is then
     * the page that the save button saves.
     */
    @Test
    public void theViewerSavesThePhotoLeftWhenItsLastPageIsDeleted() throws Exception {

        Devices.withPeer((context, peer) -> {
            Application application = RuntimeEnvironment.getApplication();
            shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Group[] contacts = pair(context, peer);
            ConversationService peerService = peer.getConversationService();
            ConversationService.Conversation peerConversation = peerService.getConversation(contacts[1]);
            UUID bobTwincode = contacts[1].getTwincodeOutboundId();
            File sea = image("sea.png", 300, 200);
            File boat = image("boat.png", 200, 200);
            peer.execute(() -> {
                peerService.pushFile(1, peerConversation, bobTwincode, sea, Descriptor.Type.IMAGE_DESCRIPTOR, "sea.png", true, null);
                peerService.pushFile(2, peerConversation, bobTwincode, boat, Descriptor.Type.IMAGE_DESCRIPTOR, "boat.png", true, null);
            });
            ConversationService service = context.getConversationService();
            View root = new View(application);
            List<Descriptor> photos = await(() -> {
                List<Descriptor> found = service.getDescriptors(service.getConversation(contacts[0]), new Descriptor.Type[] { Descriptor.Type.IMAGE_DESCRIPTOR },
                        ConversationService.DescriptorFilter.ALL, Long.MAX_VALUE, 2);
                return found.size() == 2 && found.stream().allMatch(file -> ((ConversationService.FileDescriptor) file).isAvailable()) ? found : null;
            }, root);

            Intent open = new Intent(application, org.evroren.twinme.ui.conversationFilesActivity.FullscreenMediaActivity.class);
            open.putExtra("org.evroren.device.android.twinme.ContactId", contacts[0].getId().toString());
            // The DescriptorId extra joins both ids with a comma, and ItemIndex 1 opens the page
            // of the second id, photos.get(1).
            open.putExtra("org.evroren.device.android.twinme.DescriptorId", photos.get(0).getDescriptorId() + "," + photos.get(1).getDescriptorId());
            open.putExtra("org.evroren.device.android.twinme.ItemIndex", 1);
            Activity viewer = Robolectric.buildActivity(org.evroren.twinme.ui.conversationFilesActivity.FullscreenMediaActivity.class, open).setup().get();
            RecyclerView pages = viewer.findViewById(R.id.full_screen_file_recycler);
            await(() -> pages.getAdapter().getItemCount() == 2, pages);

            // Deleting the descriptor of the page being shown must leave one page, the other
            // photo.
            peer.deleteDescriptor(3, photos.get(1).getDescriptorId());
            await(() -> pages.getAdapter().getItemCount() == 1, pages);
            viewer.findViewById(R.id.full_screen_file_recycler_save_view).performClick();
            Intent create = shadowOf(viewer).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
            // The document to create is proposed under the file name of the photo that is left,
            // taken from its stored path.
            assertEquals(new File(((ConversationService.FileDescriptor) photos.get(0)).getPath()).getName(), create.getStringExtra(Intent.EXTRA_TITLE));
        });
    }
}
