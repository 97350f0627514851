package schedule;

import androidx.annotation.NonNull;

/**
 * A period of a schedule that comes back every day, from one time of the day to another.
 */
public class TimeRange implements Schedule.Period {

    @NonNull
    public final TimeOfDay start;
    @NonNull
    public final TimeOfDay end;

    public TimeRange(@NonNull TimeOfDay start, @NonNull TimeOfDay end) {

        this.start = start;
        this.end = end;
    }

    @Override
    @NonNull
    public String toString() {

        return start + "-" + end;
    }
}
