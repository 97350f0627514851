/*
 * A span of time between two certification moments.
 */
package certification;

import androidx.annotation.NonNull;

/**
 * From start to end.
 */
public class CertificationPeriod {

    @NonNull
    public final CertificationDate start;
    @NonNull
    public final CertificationDate end;

    public CertificationPeriod(@NonNull CertificationDate start, @NonNull CertificationDate end) {

        this.start = start;
        this.end = end;
    }

    /**
     * The span is half-open: with start 1000 and end 2000 it contains 1000 and 1999, but not 2000.
     */
    public boolean contains(long time) {

        return start.time <= time && time < end.time;
    }
}
