/*
 * Hosts a MenuPhotoView in a PropagatingProfileActivity, records each observer callback as a
 * string, and taps the list's first and second rows to check the order of the callbacks.
 */
package org.evroren.twinme.ui.profiles;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.evroren.device.android.twinme.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The photo menu's first row asks for a photo, the second removes it.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuPhotoViewTest {

    @Test
    public void rowsReportTheirChoice() {

        PropagatingProfileActivity activity = Robolectric.buildActivity(PropagatingProfileActivity.class).setup().get();
        MenuPhotoView menu = new MenuPhotoView(activity, null);
        List<String> choices = new ArrayList<>();
        menu.setObserver(new MenuPhotoView.MenuPhotoObserver() {
            @Override
            public void onAddPhoto() {
                choices.add("add");
            }

            @Override
            public void onRemovePhoto() {
                choices.add("remove");
            }

            @Override
            public void onMenuHidden() {
            }
        });
        menu.setActivity(activity);
        // The explicit measure and layout create the rows' view holders;
        // findViewHolderForAdapterPosition returns null for a row that was never laid out.
        activity.setContentView(menu);
        menu.measure(0, 0);
        menu.layout(0, 0, 1000, 2000);

        RecyclerView list = menu.findViewById(R.id.menu_photo_view_list_view);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Equality proves each tap reported once and in order; onMenuHidden records nothing, so it
        // is not checked.
        assertEquals(List.of("add", "remove"), choices);
    }
}
