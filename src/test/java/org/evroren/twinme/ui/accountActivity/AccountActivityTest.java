package org.evroren.twinme.ui.accountActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.RepositoryService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.model.Group;
import app.model.Profile;
import core.AvatarLoader;
import core.BaseApplication;

/**
 * The account screen lists its actions and opens the deletion; a deletion confirmed by typing OK
 * removes the stored profiles and contacts and ends on the deleted-account screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

    @Test
    public void accountRowsOpenTheirScreens() {

        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.account_activity_list_view);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        assertEquals(8, list.getAdapter().getItemCount());

        list.findViewHolderForAdapterPosition(7).itemView.performClick();
        assertEquals(DeleteAccountActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void confirmationNeedsTwoTapsAndTheWord() {

        DeleteAccountConfirmActivity activity = Robolectric.buildActivity(DeleteAccountConfirmActivity.class).setup().get();
        activity.findViewById(R.id.delete_account_confirm_activity_confirm_view).performClick();
        ((EditText) activity.findViewById(R.id.delete_account_confirm_activity_edit_text)).setText("ok");
        activity.findViewById(R.id.delete_account_confirm_activity_confirm_view).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void confirmedDeletionRemovesTheAccount() throws Exception {

        AvatarLoader context = BaseApplication.getTwinmeContext(RuntimeEnvironment.getApplication());
        CountDownLatch stored = new CountDownLatch(2);
        context.getRepositoryService().createObject(Profile.SCHEMA, RepositoryService.AccessMode.PRIVATE, profile -> profile.setName("Me"), (r, p) -> stored.countDown());
        context.getRepositoryService().createObject(Group.SCHEMA, RepositoryService.AccessMode.PRIVATE, contact -> contact.setName("Bob"), (r, c) -> stored.countDown());
        assertTrue(stored.await(5, TimeUnit.SECONDS));

        DeleteAccountActivity activity = Robolectric.buildActivity(DeleteAccountActivity.class).setup().get();
        activity.findViewById(R.id.delete_account_activity_delete_view).performClick();
        Intent confirm = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeleteAccountConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        shadowOf(activity).receiveResult(confirm, Activity.RESULT_OK, new Intent());

        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(DeletedAccountActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, count(context, Profile.SCHEMA) + count(context, Group.SCHEMA));
    }

    private static <T extends RepositoryService.RepositoryObject> int count(AvatarLoader context, RepositoryService.Schema<T> schema) throws InterruptedException {

        List<T> found = new ArrayList<>();
        CountDownLatch listed = new CountDownLatch(1);
        context.getRepositoryService().listObjects(schema, null, (r, objects) -> {
            found.addAll(objects);
            listed.countDown();
        });
        assertTrue(listed.await(5, TimeUnit.SECONDS));
        return found.size();
    }
}
