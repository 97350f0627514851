package capabilities;

import androidx.annotation.NonNull;

import org.evroren.device.android.twinme.R;

import adapters.CapabilitiesAdapter;

/**
 * The rows of a contact's capabilities: a switch for audio calls and one for video calls
 * (capabilities 1 and 2 of the menu).
 */
public class ContactAdapter extends CapabilitiesAdapter {

    private static final int[] TITLES = {
            R.string.contact_capabilities_activity_audio,
            R.string.contact_capabilities_activity_video
    };

    public ContactAdapter(@NonNull CapabilityMenu menu) {

        super(menu, TITLES);
    }

    /**
     * The menu's values changed: every row shows them again.
     */
    public void refresh() {

        notifyDataSetChanged();
    }
}
