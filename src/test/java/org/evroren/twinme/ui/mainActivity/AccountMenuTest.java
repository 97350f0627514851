/*
 * Drives the main screen's side menu under Robolectric: for each requested action it unhides the
 * trailing entries, finds the entry with that action, clicks a freshly built row and returns the
 * intent the click started. The test then checks the target activity for three actions and, for
 * the about entry, the title extra it carries.
 */
package org.evroren.twinme.ui.mainActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.evroren.device.android.twinme.R;
import org.evroren.twinme.ui.WebViewActivity;
import org.evroren.twinme.ui.accountActivity.AccountActivity;
import org.evroren.twinme.ui.accountActivity.DeleteAccountActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The side menu's account, about and remove-account entries open their screens (the last one is
 * shown only once the menu shows its last items).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountMenuTest {

    private Intent open(MainActivity activity, MainMenuItem.MenuItemAction action) {

        ListView menu = activity.findViewById(R.id.main_activity_menu_list_view);
        MainMenuAdapter adapter = (MainMenuAdapter) menu.getAdapter();
        // Set before the loop so that getCount and getItem also cover the trailing entries;
        // otherwise the SIGN_OUT entry might never be found.
        adapter.setHideLastItems(false);
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((MainMenuItem) adapter.getItem(i)).getAction() == action) {
                // Each row is inflated with no recycled view, and its click handler is what starts
                // the activity.
                adapter.getView(i, null, menu).performClick();
            }
        }
        // Pops the oldest intent from the shadow's started-activity queue, so each call consumes
        // the one start its click produced; it returns null if nothing started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void menuEntriesOpenTheirScreens() {

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(AccountActivity.class.getName(), open(activity, MainMenuItem.MenuItemAction.ACCOUNT).getComponent().getClassName());
        assertEquals(DeleteAccountActivity.class.getName(), open(activity, MainMenuItem.MenuItemAction.SIGN_OUT).getComponent().getClassName());
        Intent about = open(activity, MainMenuItem.MenuItemAction.ABOUT_TWINME);
        assertEquals(WebViewActivity.class.getName(), about.getComponent().getClassName());
        assertEquals("About", about.getStringExtra("org.evroren.device.android.twinme.Title"));
    }
}
