package org.evroren.twinme.ui.premiumServicesActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The upsell screen of one feature, with the real application: the button opens the store page by
 * ACTION_VIEW under the store id of the other upsells (nothing is bought here) and the close
 * button only finishes the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumFeatureActivityTest {

    @Test
    public void storeButtonOpensTheListingAndCloseFinishes() {

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PremiumFeatureActivity.class);
        intent.putExtra("org.evroren.device.android.twinme.PremiumFeature", PremiumServiceItem.Type.GROUP_CALL.ordinal());
        PremiumFeatureActivity activity = Robolectric.buildActivity(PremiumFeatureActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.premium_service_activity_recycler_view);
        // The feature chosen by the extra is the only page.
        assertEquals(1, list.getAdapter().getItemCount());

        activity.findViewById(R.id.premium_service_activity_rate_view).performClick();
        Intent store = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + activity.getString(R.string.premium_services_upgrade_store_id), store.getDataString());

        activity.findViewById(R.id.premium_service_activity_close_view).performClick();
        assertTrue(activity.isFinishing());
    }
}
