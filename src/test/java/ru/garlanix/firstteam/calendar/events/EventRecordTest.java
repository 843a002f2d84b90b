/*
 * Tests EventRecord's per-day view without the UI: isInRange decides whether a day is covered,
 * getDayEvents gives the occurrences seen on that day, and exceptions hide the occurrence that
 * starts on an excepted date. seenOn calls them in that order and gives null for a day out of
 * range or with no occurrence, so each test reads as a map from day to start.
 */
package ru.garlanix.firstteam.calendar.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;

import org.junit.jupiter.api.Test;

class EventRecordTest {

    /**
     * All days used stay in June 2026, so seenOn can take a plain day of the month.
     */
    private static final LocalDate START = LocalDate.of(2026, 6, 1);

    private static EventRecord event(LocalTime time, Duration duration, boolean allDay) {
        EventRecord record = new EventRecord();
        record.setAllDay(allDay);
        record.setStartDate(START);
        record.setStartTime(time);
        record.setDuration(duration);
        return record;
    }

    /** The start of the occurrence seen on that day, or null where none is seen. */
    private static LocalDateTime seenOn(EventRecord record, int dayOfMonth) {
        LocalDate day = START.withDayOfMonth(dayOfMonth);
        if (!record.isInRange(day)) {
            return null;
        }
        List<DayEvent> events = record.getDayEvents(day);
        // Only the first occurrence is read; its start is the event's start, e.g. 22:00 on the 1st
        // even when seen on the 2nd.
        return events.isEmpty() ? null : events.get(0).getStart();
    }

    @Test
    void eventIsSeenOnEveryDayItCoversAndNoOther() {
        // 22:00 for 4 hours ends on the 2nd; 23:30 for 49 hours ends at 00:30 on the 4th.
        EventRecord night = event(LocalTime.of(22, 0), Duration.ofHours(4), false);
        EventRecord longEvent = event(LocalTime.of(23, 30), Duration.ofHours(49), false);
        for (int day = 1; day <= 2; day++) {
            assertEquals(START.atTime(22, 0), seenOn(night, day));
        }
        for (int day = 1; day <= 4; day++) {
            assertEquals(START.atTime(23, 30), seenOn(longEvent, day));
        }
        assertNull(seenOn(night, 3));
        assertNull(seenOn(longEvent, 5));
        // A null day counts as out of range rather than as an error.
        assertFalse(night.isInRange(null));
    }

    @Test
    void eventEndingAtMidnightIsNotSeenOnTheNextDay() {
        EventRecord evening = event(LocalTime.of(23, 0), Duration.ofHours(1), false);
        assertTrue(evening.isInRange(START));
        // 23:00 for one hour ends exactly at 00:00, and the next day is not covered, so the end
        // itself counts as outside.
        assertFalse(evening.isInRange(START.plusDays(1)));
    }

    @Test
    void allDayEventCoversItsDaysFromMidnight() {
        // What the form gives for an all-day event from the 1st to the 2nd: two whole days.
        EventRecord trip = event(LocalTime.MIDNIGHT, Duration.ofDays(2), true);
        assertEquals(START.atStartOfDay(), seenOn(trip, 1));
        assertEquals(START.atStartOfDay(), seenOn(trip, 2));
        // The end is midnight after the last day, the start plus 48 hours.
        assertEquals(START.plusDays(2).atStartOfDay(), trip.getDayEvents(START).get(0).getEnd());
        assertNull(seenOn(trip, 3));
    }

    @Test
    void exceptedStartDateHidesTheOccurrence() {
        EventRecord night = event(LocalTime.of(22, 0), Duration.ofHours(4), false);
        night.addException(START);
        // Excepting the start date hides the same occurrence on the 2nd as well, where it is also
        // seen.
        assertNull(seenOn(night, 1));
        assertNull(seenOn(night, 2));
        night.removeException(START);
        // Removing the exception shows the occurrence again.
        assertEquals(START.atTime(22, 0), seenOn(night, 2));
    }
}
