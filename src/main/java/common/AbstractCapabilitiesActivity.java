package common;

import androidx.annotation.NonNull;

import java.util.Calendar;

import adapters.CapabilitiesAdapter;
import app.model.CallCapabilities;
import app.model.ConversationConfig;
import org.evroren.twinme.ui.TwinmeBaseActivity;
import schedule.CalendarDate;
import schedule.TimeOfDay;

/**
 * A screen that edits call capabilities, which the subclass saves: the call mode (capabilities 1
 * and 2 of its CapabilitiesAdapter: audio, video), the access mode (capability 3: messages) and a
 * schedule.
 */
public abstract class AbstractCapabilitiesActivity extends TwinmeBaseActivity implements CapabilitiesAdapter.CapabilityMenu {

    @NonNull
    protected CallCapabilities capabilities = new CallCapabilities();
    protected boolean accessMode = capabilities.hasMessage();
    @NonNull
    protected ConversationConfig.CallMode callMode = ConversationConfig.CallMode.CALL_VIDEO;
    /**
     * The schedule being edited: from now to one hour later.
     */
    @NonNull
    protected CalendarDate startDate;
    @NonNull
    protected TimeOfDay startHour;
    @NonNull
    protected CalendarDate endDate;
    @NonNull
    protected TimeOfDay endHour;
    protected boolean capabilitiesUpdated = false;
    protected boolean scheduleUpdated = false;
    protected CapabilitiesAdapter capabilitiesAdapter;

    public AbstractCapabilitiesActivity() {

        Calendar calendar = Calendar.getInstance();
        startDate = CalendarDate.from(calendar);
        startHour = TimeOfDay.from(calendar);
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        endDate = CalendarDate.from(calendar);
        endHour = TimeOfDay.from(calendar);
    }

    /**
     * Shows the saved capabilities, unless some were changed on the screen already.
     */
    protected void setCapabilities(@NonNull CallCapabilities capabilities) {

        if (capabilitiesUpdated || scheduleUpdated) {
            return;
        }
        this.capabilities = capabilities;
        accessMode = capabilities.hasMessage();
        callMode = !capabilities.hasAudio() ? ConversationConfig.CallMode.CALL_DISABLED
                : capabilities.hasVideo() ? ConversationConfig.CallMode.CALL_VIDEO : ConversationConfig.CallMode.CALL_AUDIO;
        if (capabilitiesAdapter != null) {
            capabilitiesAdapter.refreshRows(0, capabilitiesAdapter.getRowCount());
        }
    }

    /**
     * Whether the capabilities are a group's.
     */
    public boolean isGroupCapabilities() {

        return false;
    }

    //
    // Implement CapabilitiesAdapter.CapabilityMenu interface
    //

    @Override
    public boolean isCapabilityEnabled(int capabilityId) {

        switch (capabilityId) {
            case 1:
                return callMode != ConversationConfig.CallMode.CALL_DISABLED;

            case 2:
                return callMode == ConversationConfig.CallMode.CALL_VIDEO;

            case 3:
                return accessMode;
        }
        return false;
    }

    /**
     * Video calls take audio: switching video on turns audio on, and audio off turns video off.
     */
    @Override
    public void setCapabilityEnabled(int capabilityId, boolean value) {

        switch (capabilityId) {
            case 1:
                callMode = value ? (callMode == ConversationConfig.CallMode.CALL_VIDEO ? callMode : ConversationConfig.CallMode.CALL_AUDIO) : ConversationConfig.CallMode.CALL_DISABLED;
                break;

            case 2:
                callMode = value ? ConversationConfig.CallMode.CALL_VIDEO : (callMode == ConversationConfig.CallMode.CALL_DISABLED ? callMode : ConversationConfig.CallMode.CALL_AUDIO);
                break;

            case 3:
                accessMode = value;
                break;

            default:
                return;
        }
        capabilitiesUpdated = true;
        if (capabilitiesAdapter != null && capabilityId != 3) {
            getWindow().getDecorView().post(() -> capabilitiesAdapter.refreshRows(0, 2));
        }
    }
}
