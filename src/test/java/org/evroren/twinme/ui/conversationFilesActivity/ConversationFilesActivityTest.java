/*
 * Tests the filter chips and file list of ConversationFilesActivity under Robolectric, with the
 * screen opened on a random contact id. Each test measures and lays out a RecyclerView by hand so
 * it creates child views that can be counted. It then clicks a chip and idles the main looper so
 * the posted work runs before the filter kind or list is read again. The second test passes
 * descriptors straight to onDescriptorsLoaded; they are dynamic proxies that answer only the
 * getters listed in descriptor.
 */
package org.evroren.twinme.ui.conversationFilesActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.DescriptorService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.UUID;

/**
 * The filter chips above a conversation's files, opened the way the contact card opens the screen:
 * photos first, a tap on another chip selects its kind.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationFilesActivityTest {

    @Test
    public void chipSelectsTheKindOfFiles() {

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationFilesActivity.class);
        intent.putExtra("org.evroren.device.android.twinme.ContactId", UUID.randomUUID().toString());
        ConversationFilesActivity activity = Robolectric.buildActivity(ConversationFilesActivity.class, intent).setup().get();
        RecyclerView chips = activity.findViewById(R.id.conversation_files_activity_filter_list_view);
        // Without a layout pass a RecyclerView has no children, so getChildCount would be 0 and
        // getChildAt would return null; the 1000 by 200 box is where the three chips must fit.
        chips.measure(0, 0);
        chips.layout(0, 0, 1000, 200);

        // Photos are the selected kind at start, and the third chip, index 2, is checked by its
        // label to be the Files chip before it is clicked.
        assertEquals(3, chips.getChildCount());
        assertEquals(FilterItem.FilterKind.IMAGE, activity.getFilterKind());
        TextView files = chips.getChildAt(2).findViewById(R.id.conversation_files_filter_text_view);
        assertEquals("Files", files.getText().toString());

        chips.getChildAt(2).performClick();
        // idle() runs the tasks queued on the paused main looper, so whatever the click posted has
        // happened before the kind is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FilterItem.FilterKind.DOCUMENT, activity.getFilterKind());
    }

    /**
     * An image shows in the photos' grid; files of two months show under the Files chip as one list
     * per month.
     */
    @Test
    public void filesAreGroupedByMonth() {

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationFilesActivity.class);
        intent.putExtra("org.evroren.device.android.twinme.ContactId", UUID.randomUUID().toString());
        ConversationFilesActivity activity = Robolectric.buildActivity(ConversationFilesActivity.class, intent).setup().get();
        long now = System.currentTimeMillis();
        // The text file is 62 days old: 62L * 24 * 3600 * 1000 = 5,356,800,000 ms, computed in
        // long because the product is larger than an int can hold. Since no month has more than 31
        // days, that time always falls in an earlier calendar month than now.
        activity.onDescriptorsLoaded(Arrays.asList(file(1, "a.pdf", now), file(2, "b.zip", now), file(3, "c.txt", now - 62L * 24 * 3600 * 1000), image(4, now)));
        RecyclerView list = activity.findViewById(R.id.conversation_files_activity_list_view);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // Under the photos filter the three named files do not appear, so the list has a single
        // row, and its grid holds the one image.
        assertEquals(1, list.getChildCount());
        GridLayout images = list.getChildAt(0).findViewById(R.id.conversation_files_media_grid_layout);
        assertEquals(1, images.getChildCount());

        RecyclerView chips = activity.findViewById(R.id.conversation_files_activity_filter_list_view);
        chips.measure(0, 0);
        chips.layout(0, 0, 1000, 200);
        chips.getChildAt(2).performClick();

        shadowOf(Looper.getMainLooper()).idle();
        // The list is laid out again because the filter changed after the last layout pass, and
        // the new rows only appear as children after a new pass.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // Two rows means one per month. The first row holds a.pdf and b.zip in the order given,
        // and the name view has more text after a newline.
        assertEquals(2, list.getChildCount());
        RecyclerView month = list.getChildAt(0).findViewById(R.id.conversation_files_grid_list_view);
        assertEquals(2, month.getChildCount());
        TextView name = month.getChildAt(1).findViewById(R.id.conversation_file_item_name_view);
        assertTrue(name.getText().toString().startsWith("b.zip\n"));
    }

    private static DescriptorService.Descriptor file(long id, String name, long timestamp) {

        return descriptor(DescriptorService.NamedFileDescriptor.class, DescriptorService.Descriptor.Type.NAMED_FILE_DESCRIPTOR, id, name, timestamp);
    }

    private static DescriptorService.Descriptor image(long id, long timestamp) {

        return descriptor(DescriptorService.ImageDescriptor.class, DescriptorService.Descriptor.Type.IMAGE_DESCRIPTOR, id, "i.jpg", timestamp);
    }

    /**
     * kind must be an interface that extends Descriptor, or the proxy cannot be built or cast.
     * Each call gets its own random twincodeId, which both getDescriptorId and
     * getTwincodeOutboundId return, and getDescriptorId uses id for both of its numbers.
     */
    private static DescriptorService.Descriptor descriptor(Class<?> kind, DescriptorService.Descriptor.Type type, long id, String name, long timestamp) {

        UUID twincodeId = UUID.randomUUID();
        return (DescriptorService.Descriptor) Proxy.newProxyInstance(DescriptorService.class.getClassLoader(), new Class<?>[] {kind}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getType": return type;
                case "getDescriptorId": return new DescriptorService.DescriptorRef(id, twincodeId, id);
                case "getTwincodeOutboundId": return twincodeId;
                case "getCreatedTimestamp": return timestamp;
                case "getName": case "getPath": return name;
                case "isAvailable": return true;
                case "toString": return name;
                // equals is identity, and hashCode falls to the default branch and returns int 0,
                // so objects that are equal still have equal hashes.
                case "equals": return proxy == args[0];
                // Any other getter returns false, 0L, 0 or null by its return type.
                default: return method.getReturnType() == boolean.class ? false : method.getReturnType() == long.class ? 0L : method.getReturnType() == int.class ? 0 : null;
            }
        });
    }
}
