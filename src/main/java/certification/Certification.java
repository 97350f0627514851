package certification;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * When a relation may be used: once enabled, only during one of its periods. Written in a
 * twincode's capabilities as "enabled|start-end|start-end..." (0 or 1, then times in ms).
 */
public class Certification {

    private final boolean enabled;
    @NonNull
    private final List<CertificationPeriod> periods;

    public Certification(boolean enabled, @NonNull List<CertificationPeriod> periods) {

        this.enabled = enabled;
        this.periods = periods;
    }

    /**
     * @return the certification written in value, or null when value is not one.
     */
    @Nullable
    public static Certification parse(@NonNull String value) {

        String[] items = value.split("\\|");
        List<CertificationPeriod> periods = new ArrayList<>();
        try {
            for (int i = 1; i < items.length; i++) {
                String[] times = items[i].split("-");
                periods.add(new CertificationPeriod(new CertificationDate(Long.parseLong(times[0])), new CertificationDate(Long.parseLong(times[1]))));
            }
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException exception) {
            return null;
        }
        return new Certification("1".equals(items[0]), periods);
    }

    public boolean isEnabled() {

        return enabled;
    }

    /**
     * @return true when now falls within one of the periods.
     */
    public boolean isActive() {

        long now = System.currentTimeMillis();
        for (CertificationPeriod period : periods) {
            if (period.contains(now)) {
                return true;
            }
        }
        return false;
    }

    @NonNull
    public List<CertificationPeriod> getPeriods() {

        return Collections.unmodifiableList(periods);
    }

    /**
     * The value that parse reads back.
     */
    @Override
    @NonNull
    public String toString() {

        StringBuilder stringBuilder = new StringBuilder(enabled ? "1" : "0");
        for (CertificationPeriod period : periods) {
            stringBuilder.append('|').append(period.start.time).append('-').append(period.end.time);
        }
        return stringBuilder.toString();
    }
}
