/*
 * Holds a calendar day as three plain fields with a 1-based month. It converts from a Calendar and
 * prints year-month-day without zero padding, the form Schedule.parse reads back.
 */
package schedule;

import androidx.annotation.NonNull;

import java.util.Calendar;

/**
 * A day of the calendar: year, month (1-12) and day of the month.
 */
public class CalendarDate {

    public final int year;
    public final int month;
    public final int day;

    public CalendarDate(int year, int month, int day) {

        this.year = year;
        this.month = month;
        this.day = day;
    }

    @NonNull
    public static CalendarDate from(@NonNull Calendar calendar) {

        // Calendar.MONTH counts from 0, so January (0) becomes 1.
        return new CalendarDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    @NonNull
    public String toString() {

        return year + "-" + month + "-" + day;
    }
}
