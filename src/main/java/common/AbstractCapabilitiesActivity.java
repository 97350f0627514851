package common;

import androidx.annotation.NonNull;

import java.util.Calendar;

import app.model.CallCapabilities;
import app.model.ConversationConfig;
import org.evroren.twinme.ui.TwinmeBaseActivity;
import schedule.CalendarDate;
import schedule.TimeOfDay;

/**
 * A screen that edits call capabilities: the access mode (group calls allowed), the call mode and
 * a schedule, which the subclass saves. Its CapabilitiesAdapter shows and changes them.
 */
public abstract class AbstractCapabilitiesActivity extends TwinmeBaseActivity {

    @NonNull
    protected CallCapabilities capabilities = new CallCapabilities();
    protected boolean accessMode = capabilities.isGroupCallAllowed();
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

    public void applyBackgroundColor(int color) {

        getWindow().getDecorView().setBackgroundColor(color);
    }

    /**
     * Whether the capabilities are a group's, which adds the access mode row.
     */
    public boolean isGroupCapabilities() {

        return false;
    }

    public boolean getAccessMode() {

        return accessMode;
    }

    public void setAccessMode(boolean accessMode) {

        this.accessMode = accessMode;
        capabilitiesUpdated = true;
    }

    @NonNull
    public ConversationConfig.CallMode getCallMode() {

        return callMode;
    }

    public void setCallMode(@NonNull ConversationConfig.CallMode callMode) {

        this.callMode = callMode;
        capabilitiesUpdated = true;
        if (capabilitiesAdapter != null) {
            capabilitiesAdapter.notifyDataSetChanged();
        }
    }
}
