/*
 * Opens the fatal error screen with an optional ErrorId extra and a false DatabaseUpgraded flag,
 * and checks the message it shows for two named errors and for a missing id.
 */
package org.evroren.twinme.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.BaseService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A start-up error shows its message, the way the splash screen opens this screen (the error as
 * its CopyResult name), with the real application.
 */
@RunWith(RobolectricTestRunner.class)
public class FatalErrorActivityTest {

    /**
     * Builds the screen through its full lifecycle and returns the message view's text. A null id
     * leaves the ErrorId extra out entirely, rather than putting a null value.
     */
    private String shownMessage(String errorId) {

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FatalErrorActivity.class);
        if (errorId != null) {
            intent.putExtra("org.evroren.device.android.twinme.ErrorId", errorId);
        }
        intent.putExtra("org.evroren.device.android.twinme.DatabaseUpgraded", false);
        FatalErrorActivity activity = Robolectric.buildActivity(FatalErrorActivity.class, intent).setup().get();
        return ((TextView) activity.findViewById(R.id.fatal_error_activity_message)).getText().toString();
    }

    @Test
    public void showsTheStartUpErrorMessage() {

        assertTrue(RuntimeEnvironment.getApplication() instanceof TwinmeApplicationImpl);
        assertEquals("The application cannot start: A database error occurred.", shownMessage("DATABASE_ERROR"));
        assertEquals("There is not enough storage space.", shownMessage("NO_STORAGE_SPACE"));
        // With no id the screen falls back to a numeric code, the ordinal of LIBRARY_ERROR, so
        // reordering CopyResult changes the expected text.
        assertEquals("Error code " + BaseService.CopyResult.LIBRARY_ERROR.ordinal(), shownMessage(null));
    }
}
