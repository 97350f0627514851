package org.evroren.twinme.ui.exportActivity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.evroren.device.android.twinme.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.export.ExportState;
import export.ExportStatistics;

/**
 * Export opened the way the account screen opens it: the footer's action is dimmed until the scan
 * is done, then it starts the export once.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportActivityTest {

    @Test
    public void footerActionStartsTheExportAfterTheScan() {

        ExportActivity activity = Robolectric.buildActivity(ExportActivity.class).setup().get();
        View action = activity.findViewById(R.id.export_footer_item_action_view);
        assertEquals("Items to export", ((TextView) activity.findViewById(R.id.export_footer_item_label_view)).getText().toString());
        assertEquals(0.5f, action.getAlpha(), 0.0f);

        ExportStatistics statistics = new ExportStatistics();
        statistics.messageCount = 3;
        activity.onProgress(ExportState.EXPORT_WAIT, statistics);
        assertEquals(1.0f, action.getAlpha(), 0.0f);

        action.performClick();
        assertEquals(0.5f, action.getAlpha(), 0.0f);
    }
}
