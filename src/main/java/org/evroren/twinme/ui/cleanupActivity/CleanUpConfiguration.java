/*
 * Holds the clean-up choice as a mode, a period and a reference date that starts at construction
 * time; getClearDate turns these into a cutoff in milliseconds, and getTitle and getValue give the
 * labels the screen shows. The setters change the fields in place, so each call to getClearDate
 * works from the current values.
 */
package org.evroren.twinme.ui.cleanupActivity;

import android.content.Context;

import androidx.annotation.NonNull;

import org.evroren.device.android.twinme.R;

import java.util.Calendar;
import java.util.Date;

/**
 * What a clean-up removes: everything up to the reference date (ALL), or what is older than a
 * period counted back from it (VALUE).
 */
public class CleanUpConfiguration {

    /**
     * VALUE uses the period; ALL ignores it but still keeps it, so switching back to VALUE finds
     * the same period.
     */
    public enum Mode {
        VALUE,
        ALL
    }

    public enum Period {
        ONE_WEEK,
        ONE_MONTH,
        THREE_MONTHS,
        SIX_MONTHS,
        ONE_YEAR
    }

    @NonNull
    private Mode mode;
    @NonNull
    private Period period;
    @NonNull
    private Date date = new Date();

    public CleanUpConfiguration(@NonNull Mode mode, @NonNull Period period) {

        this.mode = mode;
        this.period = period;
    }

    @NonNull
    public Mode getMode() {

        return mode;
    }

    public void setMode(@NonNull Mode mode) {

        this.mode = mode;
    }

    @NonNull
    public Period getPeriod() {

        return period;
    }

    public void setPeriod(@NonNull Period period) {

        this.period = period;
    }

    @NonNull
    public Date getDate() {

        return date;
    }

    public void setDate(@NonNull Date date) {

        this.date = date;
    }

    /**
     * The time until which the content is removed: the reference date itself in ALL mode, else the
     * date less the period. For example, THREE_MONTHS from 15 December gives 15 September.
     */
    public long getClearDate() {

        if (mode == Mode.ALL) {
            return date.getTime();
        }

        // Calendar counts on the default time zone and locale; going back a month from day 31 into
        // a 30-day month gives day 30, because Calendar.add clamps the day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        switch (period) {
            case ONE_WEEK:
                // A week is seven calendar days rather than a fixed count of milliseconds, so a
                // daylight-saving change keeps the same time of day.
                calendar.add(Calendar.DAY_OF_YEAR, -7);
                break;
            case ONE_MONTH:
                calendar.add(Calendar.MONTH, -1);
                break;
            case THREE_MONTHS:
                calendar.add(Calendar.MONTH, -3);
                break;
            case SIX_MONTHS:
                calendar.add(Calendar.MONTH, -6);
                break;
            case ONE_YEAR:
                // Going back one year from a leap day gives day 28 of the same month.
                calendar.add(Calendar.YEAR, -1);
                break;
        }
        return calendar.getTimeInMillis();
    }

    @NonNull
    public String getTitle(@NonNull Context context) {

        return context.getString(R.string.clean_up_activity_expiration_title);
    }

    @NonNull
    public String getValue(@NonNull Context context) {

        // In ALL mode the value is the generic "all" label and no period is named.
        if (mode == Mode.ALL) {
            return context.getString(R.string.export_activity_all);
        }
        return getPeriodTitle(context, period);
    }

    @NonNull
    public static String getPeriodTitle(@NonNull Context context, @NonNull Period period) {

        switch (period) {
            case ONE_WEEK:
                return context.getString(R.string.clean_up_activity_one_week);
            case ONE_MONTH:
                return context.getString(R.string.clean_up_activity_one_month);
            case THREE_MONTHS:
                return context.getString(R.string.clean_up_activity_three_months);
            case SIX_MONTHS:
                return context.getString(R.string.clean_up_activity_six_months);
            // Any value not listed above, which here is only ONE_YEAR, gets the one-year title.
            default:
                return context.getString(R.string.clean_up_activity_one_year);
        }
    }
}
