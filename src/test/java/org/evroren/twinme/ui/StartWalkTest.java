/*
 * Walks from the launcher intent through the app's entry screens by dispatching real touch events,
 * with native graphics so views are measured, laid out and drawn. Each screen a touch starts is
 * taken from the application's started-activity queue, built with the full lifecycle, pumped, and
 * checked by assertUsable. pump mixes main-looper idling with real sleeps, so work posted from
 * other threads has time to land. drawFrames steps the looper 16 ms at a time and draws, so drawer
 * animations finish. The walk ends by storing a profile and opening the header's contact sheet.
 */
package org.evroren.twinme.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;

import org.evroren.device.android.twinme.R;
import org.evroren.twinme.ui.contacts.Devices;
import org.evroren.twinme.ui.mainActivity.MainActivity;
import org.evroren.twinme.ui.newConversationActivity.NewConversationActivity;
import org.evroren.twinme.ui.profiles.AddProfileActivity;
import org.evroren.twinme.ui.welcomeActivity.WelcomeActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.model.Profile;
import core.BaseApplication;

/**
 * The ways in from the launcher, by touch, on a phone of 360 by 740 dp drawn with native graphics:
 * the welcome screen, the main screen's first run and its create entry, the toolbar action, the
 * side menu and each of its entries, then with a profile the header's contact sheet. On each screen
 * every control (a clickable view, a text with words) must have a size and lie in the window, and
 * each tap is a touch at the control's centre that must reach it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class StartWalkTest {

    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * Each round advances the main looper's clock by 50 ms and also sleeps 50 ms of wall time, so
     * both delayed main-thread work and results from other threads can arrive; pump(20) is about
     * one second of each.
     */
    private static void pump(int times) throws InterruptedException {

        for (int i = 0; i < times; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /**
     * Polls for the next started activity for up to 100 rounds of pump(2), about 10 s. Each read
     * consumes the intent, so every started screen is taken once, in start order.
     */
    private Intent nextStarted() throws InterruptedException {

        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            pump(2);
            next = shadowOf(application).getNextStartedActivity();
        }
        assertNotNull("a screen is opened", next);
        return next;
    }

    /**
     * Opens the screen the last touch started, as the system would, and checks its controls.
     */
    private Activity openNext() throws InterruptedException {

        Intent intent = nextStarted();
        Activity activity;
        try {
            // The class named by the intent's component is loaded and built as the system would
            // build it. A missing class becomes an assertion failure.
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(screen, intent).setup().get();
        } catch (ClassNotFoundException exception) {
            throw new AssertionError(exception);
        }
        // Twenty pump rounds let asynchronous content settle before the layout check.
        pump(20);
        assertUsable(activity.getWindow().getDecorView());
        return activity;
    }

    private <T extends Activity> T opened(Class<T> screen) throws InterruptedException {

        Activity activity = openNext();
        // The class must match exactly; a subclass of the expected screen would fail.
        assertEquals(screen, activity.getClass());
        return screen.cast(activity);
    }

    private static String describe(View view) {

        // Views without an id are named by their class, others by their resource entry name, and
        // text views add their quoted text, so failure messages say which control broke.
        String name = view.getId() == View.NO_ID ? view.getClass().getSimpleName() : view.getResources().getResourceEntryName(view.getId());
        return name + (view instanceof TextView ? " '" + ((TextView) view).getText() + "'" : "");
    }

    private static boolean inScroller(View view) {

        // Walks up the parent chain until the parent is no longer a View, as at the view root. Any
        // list, recycler or scroll container above the view means it may sit outside the window
        // and still be reachable.
        for (Object parent = view.getParent(); parent instanceof View; parent = ((View) parent).getParent()) {
            if (parent instanceof AbsListView || parent instanceof RecyclerView || parent instanceof ScrollView || parent instanceof NestedScrollView) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each shown control has a size and, unless a list or scroll view can bring it in, lies within
     * the window.
     */
    private static void assertUsable(View root) {

        // Hidden subtrees are skipped as a whole, since isShown is also false for every descendant
        // of a view that is not shown.
        if (!root.isShown()) {
            return;
        }
        boolean text = root instanceof TextView && ((TextView) root).getText().length() > 0;
        if (root.isClickable() || text) {
            assertTrue(describe(root) + " has no size", root.getWidth() > 0 && root.getHeight() > 0);
            int[] at = new int[2];
            root.getLocationInWindow(at);
            View window = root.getRootView();
            // For a 100 by 40 view at (250, 20) in a window 400 wide, 250 + 100 ≤ 400 passes. Any
            // negative coordinate or overrun fails unless a scroller can bring the view in.
            assertTrue(describe(root) + " lies off the screen", inScroller(root)
                    || at[0] >= 0 && at[1] >= 0 && at[0] + root.getWidth() <= window.getWidth() && at[1] + root.getHeight() <= window.getHeight());
        }
        // Children are checked even when the parent itself is neither clickable nor a text with
        // words.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                assertUsable(((ViewGroup) root).getChildAt(i));
            }
        }
    }

    /**
     * A finger down and up at the centre of the view, through the window.
     */
    private static void touch(View view) throws InterruptedException {

        // A hidden or zero-size view would receive the touch somewhere else or nowhere, so it
        // fails before any event is sent.
        assertTrue(describe(view) + " is shown", view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Centre in window coordinates: a view at (20, 100) sized 80 by 40 is touched at (60,
        // 120).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View window = view.getRootView();
        long time = SystemClock.uptimeMillis();
        // Both events go to the root view, so normal hit testing decides which child receives
        // them. The up follows 50 ms after the down, so the pair reads as a tap.
        window.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Five pump rounds let the work posted by the click run.
        pump(5);
    }

    /**
     * Draws the window frame by frame, as the display does, so that animations run to their end.
     */
    private static void drawFrames(Activity activity, int frames) {

        View window = activity.getWindow().getDecorView();
        // The bitmap has the decor view's size; a zero width or height would make createBitmap
        // throw, so the window must already be laid out.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < frames; i++) {
            // 16 ms per frame is about 60 frames a second, so 40 frames give roughly 640 ms of
            // animation time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.draw(new Canvas(screen));
        }
    }

    @Test
    public void eachWayInIsReachedByTouch() throws InterruptedException {

        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        // The splash is built from the launcher intent; opened then reads the screen the splash
        // started, which here must be the welcome screen.
        Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup();
        WelcomeActivity welcome = opened(WelcomeActivity.class);
        touch(welcome.findViewById(R.id.welcome_activity_start_view));
        // Start on the welcome screen goes back through the splash, which then opens the main
        // screen.
        opened(SplashScreenActivity.class);
        MainActivity main = opened(MainActivity.class);

        // Both entries are touched on the same main screen. Each screen they open is built and
        // checked but left in place, so main stays the one receiving touches.
        touch(main.findViewById(R.id.main_fragment_header_create_profil));
        opened(AddProfileActivity.class);
        touch(main.findViewById(R.id.main_activity_new_conversation_action));
        opened(NewConversationActivity.class);

        Toolbar toolbar = main.findViewById(R.id.main_activity_toolbar);
        View drawerToggle = null;
        // The drawer toggle has no id, so it is found as an ImageButton child of the toolbar; if
        // there are several, the last one is kept.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                drawerToggle = toolbar.getChildAt(i);
            }
        }
        touch(drawerToggle);
        // The drawer slides open over several frames, so frames are drawn until the animation ends
        // before isDrawerOpen is asked.
        drawFrames(main, 40);
        DrawerLayout drawer = main.findViewById(R.id.main_activity_drawer_layout);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertUsable(drawer);

        // Each entry of the side menu opens its screen; the header and the headings open none.
        ListView menu = main.findViewById(R.id.main_activity_menu_list_view);
        int screens = 0;
        // Every adapter position is visited. setSelection brings the position into view, so
        // getChildAt at its offset from the first visible position finds the row.
        for (int position = 0; position < menu.getAdapter().getCount(); position++) {
            // A touched entry closes the drawer; it is opened again for the next one.
            drawFrames(main, 40);
            if (!drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.openDrawer(GravityCompat.START);
            }
            menu.setSelection(position);
            drawFrames(main, 40);
            View row = menu.getChildAt(position - menu.getFirstVisiblePosition());
            TextView title = row.findViewById(R.id.main_menu_member_2_item_action_view);
            // Rows without a title view, or with an empty title, open nothing and are skipped;
            // exactly 10 titled rows must each open a screen.
            if (title != null && title.length() > 0) {
                touch(row);
                openNext();
                screens++;
            }
        }
        assertEquals(10, screens);

        // A profile named Alice is stored, and a new main screen is built so that its header is
        // drawn with a profile present.
        Devices.store(BaseApplication.getTwinmeContext(application), Profile.SCHEMA, profile -> profile.setName("Alice"));
        MainActivity withProfile = Robolectric.buildActivity(MainActivity.class, new Intent(application, MainActivity.class)).setup().get();
        pump(20);
        assertUsable(withProfile.getWindow().getDecorView());
        touch(withProfile.findViewById(R.id.main_fragment_header_add_contact));
        pump(10);
        DrawerLayout sheetHolder = withProfile.findViewById(R.id.main_activity_drawer_layout);
        // The contact sheet is read as the drawer layout's last child, once the tap and the
        // pumping are done.
        View sheet = sheetHolder.getChildAt(sheetHolder.getChildCount() - 1);
        assertUsable(sheet);
        ArrayList<View> invite = new ArrayList<>();
        // The invite entry is found by its label text, and its parent row takes the touch.
        sheet.findViewsWithText(invite, withProfile.getString(R.string.add_contact_activity_invite_send), View.FIND_VIEWS_WITH_TEXT);
        touch((View) invite.get(0).getParent());
        opened(AddContactActivity.class);
    }
}
