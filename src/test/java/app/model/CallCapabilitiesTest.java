/*
 * Checks CallCapabilities and Schedule in three ways. A receiver's capabilities and schedule must
 * survive a write, then a fresh read through RepositoryService on the same database file. The
 * semicolon-separated string form must parse key by key and write its certification back out.
 * Schedule.isOpen must accept times only inside its periods, in its own time zone, including a
 * daily range that wraps past midnight. The repository tests read each result right after the
 * call, so they depend on the Runnable::run executor running callbacks inline.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import org.evroren.evroren.RepositoryService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import certification.Certification;
import model.CallReceiver;
import schedule.CalendarDate;
import schedule.DateTime;
import schedule.DateTimeRange;
import schedule.Schedule;
import schedule.TimeOfDay;
import schedule.TimeRange;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CallCapabilitiesTest {

    /**
     * The file lives in the application's files directory. The writing service and reload both
     * open it by path, so reload sees only what reached the database.
     */
    private final File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "repository.db");

    /**
     * Opens a second RepositoryService on the same file and returns the stored CallReceiver list.
     * The list arrives through the callback; if the callback never ran, get returns null.
     */
    private List<CallReceiver> reload() {
        RepositoryService service = new RepositoryService(SQLiteDatabase.openOrCreateDatabase(file, null), Runnable::run);
        AtomicReference<List<CallReceiver>> list = new AtomicReference<>();
        service.listObjects(CallReceiver.SCHEMA, null, (result, receivers) -> list.set(receivers));
        return list.get();
    }

    /**
     * Only video is turned off, yet audio and message are asserted on after reload, so those must
     * start on in a new CallCapabilities.
     */
    @Test
    public void aCallReceiverKeepsItsCapabilitiesAndScheduleInTheRepository() {
        RepositoryService service = new RepositoryService(SQLiteDatabase.openOrCreateDatabase(file, null), Runnable::run);
        CallCapabilities capabilities = new CallCapabilities();
        capabilities.setVideo(false);
        // The one-off range runs from 18:30 one evening to 01:00 the next day. After reload, its
        // end day must read 25 and its start minute 30.
        DateTimeRange once = new DateTimeRange(new DateTime(new CalendarDate(2026, 12, 24), new TimeOfDay(18, 30)),
                new DateTime(new CalendarDate(2026, 12, 25), new TimeOfDay(1, 0)));
        TimeRange daily = new TimeRange(new TimeOfDay(8, 0), new TimeOfDay(17, 45));
        // The schedule is built disabled and then enabled, so the stored isEnabled shows that the
        // setter's value is what gets persisted.
        Schedule schedule = new Schedule(false, TimeZone.getTimeZone("Europe/Paris"), Arrays.asList(once, daily));
        schedule.setEnabled(true);
        capabilities.setSchedule(schedule);
        // The initializer fills the receiver before it is stored. The completion callback does
        // nothing because the check goes through reload.
        service.createObject(CallReceiver.SCHEMA, RepositoryService.AccessMode.PRIVATE, receiver -> {
            receiver.setName("Desk");
            receiver.setCapabilities(capabilities);
        }, (result, receiver) -> { });

        CallReceiver receiver = reload().get(0);
        assertEquals("Desk", receiver.getName());
        CallCapabilities stored = receiver.getCapabilities();
        assertTrue(stored.hasAudio());
        assertFalse(stored.hasVideo());
        assertTrue(stored.hasMessage());
        Schedule storedSchedule = stored.getSchedule();
        assertTrue(storedSchedule.isEnabled());
        assertEquals("Europe/Paris", storedSchedule.getTimeZone().getID());
        // Periods come back in the order given and keep their concrete types, so index 0 casts to
        // DateTimeRange and index 1 to TimeRange (08:00 to 17:45).
        DateTimeRange storedOnce = (DateTimeRange) storedSchedule.getPeriods().get(0);
        assertEquals(25, storedOnce.end.date.day);
        assertEquals(30, storedOnce.start.time.minute);
        TimeRange storedDaily = (TimeRange) storedSchedule.getPeriods().get(1);
        assertEquals(17, storedDaily.end.hour);
        assertEquals(45, storedDaily.end.minute);
    }

    /**
     * "audio=1" keeps audio on, while "video=0" and "groupCall=0" turn those off. A bare "zoom"
     * with no value still counts as allowed, and the absent message key leaves message on. A
     * schedule whose only period "8:00" has no end, and one with no period at all, both give a
     * null schedule. A null string leaves video on.
     */
    @Test
    public void onlyAZeroTurnsACapabilityOffAndABadScheduleIsNone() {
        CallCapabilities capabilities = new CallCapabilities("audio=1;video=0;groupCall=0;zoom;schedule=1|UTC|8:00");
        assertTrue(capabilities.hasAudio());
        assertTrue(capabilities.isZoomAllowed());
        assertTrue(capabilities.hasMessage());
        assertFalse(capabilities.hasVideo());
        assertFalse(capabilities.isGroupCallAllowed());
        assertNull(capabilities.getSchedule());
        assertNull(new CallCapabilities("schedule=1|UTC").getSchedule());
        assertTrue(new CallCapabilities((String) null).hasVideo());
    }

    /**
     * "1|1000-2000|3000-4000" reads as an enabled certification with two periods. Because the
     * check reparses toString's output, toString must write the certification back, keeping the
     * second period as 3000 to 4000.
     */
    @Test
    public void theCertificationIsWrittenBackWithTheCapabilities() {
        CallCapabilities capabilities = new CallCapabilities("audio=1;video=0;certification=1|1000-2000|3000-4000");
        Certification certification = new CallCapabilities(capabilities.toString()).getCertification();
        assertTrue(certification.isEnabled());
        assertEquals(2, certification.getPeriods().size());
        assertEquals(3000L, certification.getPeriods().get(1).start.time);
        assertEquals(4000L, certification.getPeriods().get(1).end.time);
    }

    @Test
    public void aScheduleTakesCallsOnlyInItsPeriodsInItsTimeZone() {
        TimeZone paris = TimeZone.getTimeZone("Europe/Paris");
        DateTimeRange once = new DateTimeRange(new DateTime(new CalendarDate(2026, 12, 24), new TimeOfDay(18, 30)),
                new DateTime(new CalendarDate(2026, 12, 25), new TimeOfDay(1, 0)));
        Schedule schedule = new Schedule(true, paris, Arrays.asList(once, new TimeRange(new TimeOfDay(8, 0), new TimeOfDay(17, 45))));
        // Start of the one-off range in epoch milliseconds for the Paris zone. One hour later
        // (3600000 ms) is open; one minute earlier (60000 ms) is closed.
        long christmasEve = once.start.toCalendar(paris).getTimeInMillis();
        assertTrue(schedule.isOpen(christmasEve + 3600000L));
        assertFalse(schedule.isOpen(christmasEve - 60000L));
        // The end instant itself is closed, so a range includes its start and excludes its end.
        assertFalse(schedule.isOpen(once.end.toCalendar(paris).getTimeInMillis()));
        // 09:00 falls only in the daily range. Adding nine hours gives 18:00, which is past 17:45
        // and so closed.
        long nineInTheMorning = new DateTime(new CalendarDate(2026, 3, 2), new TimeOfDay(9, 0)).toCalendar(paris).getTimeInMillis();
        assertTrue(schedule.isOpen(nineInTheMorning));
        assertFalse(schedule.isOpen(nineInTheMorning + 9 * 3600000L));
        // Once disabled, the schedule reports open at any time, so it restricts calls only while
        // enabled.
        schedule.setEnabled(false);
        assertTrue(schedule.isOpen(nineInTheMorning + 9 * 3600000L));
    }

    @Test
    public void aNightPeriodTakesCallsOnBothSidesOfMidnight() {
        TimeZone paris = TimeZone.getTimeZone("Europe/Paris");
        // The daily range ends (06:00) before it starts (22:00), so it covers the night across
        // midnight.
        Schedule schedule = new Schedule(true, paris, Arrays.asList(new TimeRange(new TimeOfDay(22, 0), new TimeOfDay(6, 0))));
        long tenAtNight = new DateTime(new CalendarDate(2026, 3, 2), new TimeOfDay(22, 0)).toCalendar(paris).getTimeInMillis();
        // 23:00 and 05:00 (22 + 7) are open. 06:00 (22 + 8) is the excluded end, and 21:59 is
        // before the start.
        assertTrue(schedule.isOpen(tenAtNight + 3600000L));
        assertTrue(schedule.isOpen(tenAtNight + 7 * 3600000L));
        assertFalse(schedule.isOpen(tenAtNight + 8 * 3600000L));
        assertFalse(schedule.isOpen(tenAtNight - 60000L));
    }
}
