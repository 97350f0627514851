/*
 * Holds a 24-hour time as hour and minute, read from a Calendar's HOUR_OF_DAY and MINUTE. It
 * prints without padding, so 8:05 prints as 8:5, the form Schedule's parseTime reads back.
 */
package schedule;

import androidx.annotation.NonNull;

import java.util.Calendar;

/**
 * A time of the day: hour (0-23) and minute.
 */
public class TimeOfDay {

    public final int hour;
    public final int minute;

    public TimeOfDay(int hour, int minute) {

        this.hour = hour;
        this.minute = minute;
    }

    @NonNull
    public static TimeOfDay from(@NonNull Calendar calendar) {

        return new TimeOfDay(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    @Override
    @NonNull
    public String toString() {

        return hour + ":" + minute;
    }
}
