/*
 * Holds whether a schedule is on, its time zone and a mix of daily and one-off periods. It answers
 * whether a moment falls within the schedule and converts the schedule to and from one line of
 * text. isOpen reads the time in the schedule's zone and checks the periods in order, stopping at
 * the first match. toString joins the periods' own text with commas after the flag and zone id,
 * and parse rebuilds each period from the separator it contains.
 */
package schedule;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/**
 * When calls are taken: periods in a time zone, and whether the schedule is on.
 */
public class Schedule {

    /**
     * A period of a schedule: a TimeRange (every day) or a DateTimeRange (once).
     */
    public interface Period {
    }

    private boolean enabled;
    @NonNull
    private final TimeZone timeZone;
    @NonNull
    private final List<Period> periods;

    public Schedule(boolean enabled, @NonNull TimeZone timeZone, @NonNull List<? extends Period> periods) {

        this.enabled = enabled;
        this.timeZone = timeZone;
        // Copied, so later changes to the caller's list do not alter the schedule.
        this.periods = new ArrayList<>(periods);
    }

    public boolean isEnabled() {

        return enabled;
    }

    public void setEnabled(boolean enabled) {

        this.enabled = enabled;
    }

    @NonNull
    public TimeZone getTimeZone() {

        return timeZone;
    }

    @NonNull
    public List<Period> getPeriods() {

        return Collections.unmodifiableList(periods);
    }

    /**
     * Whether calls are taken at the time (ms): always when the schedule is off, else within one
     * of its periods, in its time zone.
     */
    public boolean isOpen(long time) {

        if (!enabled) {
            return true;
        }
        Calendar now = Calendar.getInstance(timeZone);
        now.setTimeInMillis(time);
        // Minutes since local midnight, for the TimeRange check: 08:30 gives 510.
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        for (Period period : periods) {
            if (period instanceof DateTimeRange) {
                DateTimeRange range = (DateTimeRange) period;
                // Half-open: the start minute is inside the period, the end minute is not.
                if (!now.before(range.start.toCalendar(timeZone)) && now.before(range.end.toCalendar(timeZone))) {
                    return true;
                }
            } else if (period instanceof TimeRange) {
                TimeRange range = (TimeRange) period;
                int start = range.start.hour * 60 + range.start.minute;
                int end = range.end.hour * 60 + range.end.minute;
                // An end before the start wraps past midnight: 22:00-6:00 is 1320 to 360, so 23:30
                // (1410) and 5:00 (300) are open and 12:00 (720) is not. Equal start and end never
                // match.
                if (start <= end ? minute >= start && minute < end : minute >= start || minute < end) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The schedule as text: "1|Europe/Paris|2026-12-15 10:0/2026-12-15 11:0,8:0-18:30".
     */
    @Override
    @NonNull
    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append(enabled ? "1" : "0").append('|').append(timeZone.getID()).append('|');
        for (int i = 0; i < periods.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(periods.get(i));
        }
        return sb.toString();
    }

    /**
     * The schedule written by toString, or null when the text is not one.
     */
    @Nullable
    public static Schedule parse(@NonNull String value) {

        // The -1 limit keeps empty fields, so "1|UTC|" still has three parts and gives no periods.
        String[] parts = value.split("\\|", -1);
        if (parts.length != 3) {
            return null;
        }
        try {
            List<Period> periods = new ArrayList<>();
            for (String period : parts[2].split(",")) {
                if (period.isEmpty()) {
                    continue;
                }
                int slash = period.indexOf('/');
                // Tested before the dash, since a date range also contains dashes.
                if (slash > 0) {
                    periods.add(new DateTimeRange(parseDateTime(period.substring(0, slash)), parseDateTime(period.substring(slash + 1))));
                } else {
                    int dash = period.indexOf('-');
                    // Without a dash, indexOf gives -1 and substring throws; that and bad numbers
                    // are caught below and give null.
                    periods.add(new TimeRange(parseTime(period.substring(0, dash)), parseTime(period.substring(dash + 1))));
                }
            }
            // Only "1" turns the schedule on; an unknown zone id gives GMT.
            return new Schedule("1".equals(parts[0]), TimeZone.getTimeZone(parts[1]), periods);
        } catch (RuntimeException exception) {
            return null;
        }
    }

    @NonNull
    private static DateTime parseDateTime(@NonNull String value) {

        String[] parts = value.split(" ");
        String[] date = parts[0].split("-");
        return new DateTime(new CalendarDate(Integer.parseInt(date[0]), Integer.parseInt(date[1]), Integer.parseInt(date[2])), parseTime(parts[1]));
    }

    @NonNull
    private static TimeOfDay parseTime(@NonNull String value) {

        String[] parts = value.split(":");
        return new TimeOfDay(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
    }
}
