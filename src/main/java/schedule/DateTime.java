package schedule;

import androidx.annotation.NonNull;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * A moment of a schedule: a day and a time of that day.
 */
public class DateTime {

    @NonNull
    public final CalendarDate date;
    @NonNull
    public final TimeOfDay time;

    public DateTime(@NonNull CalendarDate date, @NonNull TimeOfDay time) {

        this.date = date;
        this.time = time;
    }

    /**
     * The moment in the given time zone, to the minute.
     */
    @NonNull
    public Calendar toCalendar(@NonNull TimeZone timeZone) {

        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.clear();
        calendar.set(date.year, date.month - 1, date.day, time.hour, time.minute);
        return calendar;
    }

    @Override
    @NonNull
    public String toString() {

        return date + " " + time;
    }
}
