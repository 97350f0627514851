package schedule;

import androidx.annotation.NonNull;

/**
 * A period of a schedule from one moment to another.
 */
public class DateTimeRange implements Schedule.Period {

    @NonNull
    public final DateTime start;
    @NonNull
    public final DateTime end;

    public DateTimeRange(@NonNull DateTime start, @NonNull DateTime end) {

        this.start = start;
        this.end = end;
    }

    @Override
    @NonNull
    public String toString() {

        return start + "/" + end;
    }
}
