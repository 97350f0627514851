package certification;

import android.content.Context;

import androidx.annotation.NonNull;

import java.text.DateFormat;
import java.util.Date;

/**
 * A moment of a certification period: date holds its day in the default locale, so two moments
 * of the same day have equal dates.
 */
public class CertificationDate {

    public final long time;
    @NonNull
    public final String date;

    public CertificationDate(long time) {

        this.time = time;
        this.date = formatDate();
    }

    @NonNull
    public String formatDate() {

        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(time));
    }

    @NonNull
    public String formatTime(@NonNull Context context) {

        return android.text.format.DateFormat.getTimeFormat(context).format(new Date(time));
    }

    @NonNull
    public String formatDateTime(@NonNull Context context) {

        return formatDate() + " " + formatTime(context);
    }
}
