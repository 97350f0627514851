/*
 * Boots the app from its launcher intent into SplashScreenActivity and runs the main looper until
 * the splash starts a screen, then builds MainActivity from that intent. The tests read the
 * visible header texts, notification rows and menu titles from the window, print them, click one
 * entry and check which activity starts next. One test stores a profile, a contact group and a
 * new-text-message descriptor through Devices.store before start-up, so the main screen finds them
 * when it loads.
 */
package org.evroren.twinme.ui.mainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.UUID;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.DescriptorItem;
import org.evroren.evroren.DescriptorTypes;
import org.evroren.twinme.ui.SplashScreenActivity;
import org.evroren.twinme.ui.contacts.Devices;
import org.evroren.twinme.ui.conversationActivity.ConversationActivity;
import org.evroren.twinme.ui.premiumServicesActivity.PremiumServicesActivity;
import org.evroren.twinme.ui.profiles.AddProfileActivity;
import org.evroren.twinme.ui.welcomeActivity.WelcomeActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.model.Group;
import app.model.Profile;
import core.AvatarLoader;
import core.BaseApplication;
import twincode.TwincodeOutbound;

/**
 * The app from its launcher, with the real Application: the splash opens the main screen, which
 * shows the current profile's header, the notifications and the side menu. The README's start
 * command runs this class, so it prints what the screens show.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Instance fields, so each test method gets them from the application Robolectric sets up for
     * it.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    private final AvatarLoader context = BaseApplication.getTwinmeContext(application);

    /**
     * Each round first runs every task queued on the paused main looper and then sleeps 50 ms, so
     * work on other threads has time to post its callbacks for the next round. For example,
     * pump(40) adds about 2 s of sleep on top of the idle work.
     */
    private static void pump(int times) throws InterruptedException {

        for (int i = 0; i < times; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * The screen the launcher's splash opens, once the start-up is done.
     */
    private Intent launch() throws InterruptedException {

        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        assertNotNull(launcher);
        assertEquals(SplashScreenActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() takes the splash through create, start and resume, which begins the start-up
        // work the loop below waits on.
        Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup();
        Intent next = null;
        // Up to 100 rounds of pump(2) give about 100 × 2 × 50 ms = 10 s of sleep before the
        // assertion fails.
        for (int i = 0; i < 100 && next == null; i++) {
            pump(2);
            // Reads the application's queue rather than an activity's, because the splash starts
            // the next screen.
            next = shadowOf(application).getNextStartedActivity();
        }
        assertNotNull("the splash opens a screen", next);
        return next;
    }

    private MainActivity startMain() throws InterruptedException {

        // A first launch is expected to lead to WelcomeActivity. The second launch then expects
        // MainActivity, so it depends on state the first launch left behind, and the two calls
        // can't be swapped.
        assertEquals(WelcomeActivity.class.getName(), launch().getComponent().getClassName());
        Intent main = launch();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Built from the splash's own intent so any extras it set reach the main screen; the 40
        // rounds of pumping let it load its data.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        pump(40);
        return activity;
    }

    /**
     * Returns "" for a hidden view, so an entry that is hidden and one that is empty compare
     * alike. The id must exist in the tree and belong to a TextView.
     */
    private static String shown(View root, int id) {

        View view = root.findViewById(id);
        return view.isShown() ? ((TextView) view).getText().toString() : "";
    }

    @Test
    public void aFirstRunShowsTheProfileCreateEntry() throws InterruptedException {

        MainActivity activity = startMain();

        System.out.println("Main screen: " + activity.getTitle() + " (server " + (context.isConnected() ? "connected" : "offline") + ")");
        System.out.println("Profile header: " + shown(activity.getWindow().getDecorView(), R.id.main_fragment_header_title_view) + " [" + shown(activity.getWindow().getDecorView(), R.id.main_fragment_header_create_profil_text_view) + "]");
        // With no profile stored, the header shows the create entry while the name view is hidden.
        assertEquals("Create a profile", shown(activity.getWindow().getDecorView(), R.id.main_fragment_header_create_profil_text_view));
        assertEquals("", shown(activity.getWindow().getDecorView(), R.id.main_fragment_header_name_text_view));

        activity.findViewById(R.id.main_fragment_header_create_profil).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddProfileActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aStoredProfileAndNotificationAppear() throws InterruptedException {

        // Stored before startMain, so the profile, the contact and the descriptor already exist
        // when the main screen first queries them.
        Devices.store(context, Profile.SCHEMA, profile -> profile.setName("Alice"));
        Group contact = Devices.store(context, Group.SCHEMA, group -> {
            group.setName("Bob");
            // Both outbound twincodes get random ids, an empty attribute list and the flag false.
            group.setPeerTwincodeOutbound(new TwincodeOutbound(UUID.randomUUID(), new ArrayList<>(), false));
            group.setTwincodeOutbound(new TwincodeOutbound(UUID.randomUUID(), new ArrayList<>(), false));
        });
        // A NEW_TEXT_MESSAGE descriptor tied to Bob, expected to produce exactly one notification
        // row.
        Devices.store(context, DescriptorItem.SCHEMA, item -> item.initialize(contact, DescriptorTypes.DescriptorType.NEW_TEXT_MESSAGE, null));

        MainActivity activity = startMain();
        RecyclerView list = activity.findViewById(R.id.conversationsList);
        // A RecyclerView binds no rows until it is measured and laid out; forcing a 1080×1920
        // layout gives position 0 a view holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        pump(10);

        assertEquals("Alice", shown(activity.getWindow().getDecorView(), R.id.main_fragment_header_name_text_view));
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        System.out.println("Profile header: " + shown(activity.getWindow().getDecorView(), R.id.main_fragment_header_name_text_view));
        System.out.println("Notification: " + shown(row, R.id.notification_item_name_view) + " - " + shown(row, R.id.notification_item_summary_view));
        assertEquals("Bob", shown(row, R.id.notification_item_name_view));

        // The click may post its work to the main looper, so the looper is pumped before the
        // started intent is read.
        row.performClick();
        pump(5);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void theSideMenuListsItsEntriesAndOpensOne() throws InterruptedException {

        MainActivity activity = startMain();
        ListView menu = activity.findViewById(R.id.main_activity_menu_list_view);
        StringBuilder entries = new StringBuilder();
        // Stays -1 unless some entry carries the UPGRADE action.
        int upgrade = -1;
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            MainMenuItem item = (MainMenuItem) menu.getAdapter().getItem(i);
            // Titles are string resource ids, so they are resolved through the activity to produce
            // readable output.
            entries.append(activity.getString(item.getTitleId())).append("; ");
            if (item.getAction() == MainMenuItem.MenuItemAction.UPGRADE) {
                upgrade = i;
            }
        }
        System.out.println("Side menu: " + entries);

        menu.getAdapter().getView(upgrade, null, menu).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PremiumServicesActivity.class.getName(), next.getComponent().getClassName());
    }
}
