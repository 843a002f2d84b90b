/*
 * Saves EventRecord lists through EventStorage to events.json in the working directory and reads
 * them back with a fresh instance, so the loaded records come from the file and not from memory.
 * The first test compares every field of a timed and an all-day record; the second feeds broken
 * content and expects an empty list with the content kept in events.json.bak.
 */
package ru.garlanix.firstteam.calendar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.garlanix.firstteam.calendar.events.EventRecord;

class EventStorageTest {

    @Test
    void saveThenLoadKeepsEveryField() {
        EventRecord timed = new EventRecord();
        timed.setTitle("Встреча");
        // Quotes inside the description test that the JSON text is escaped and read back intact.
        timed.setDescription("с \"кавычками\"");
        timed.setStartDate(LocalDate.of(2026, 3, 31));
        timed.setStartTime(LocalTime.of(22, 15));
        // 22:15 plus 26 h 30 min ends at 00:45 on 2 April, crossing two midnights, with 1 April
        // excepted.
        timed.setDuration(Duration.ofMinutes(26 * 60 + 30));
        timed.addException(LocalDate.of(2026, 4, 1));
        EventRecord allDay = new EventRecord();
        allDay.setAllDay(true);
        allDay.setStartDate(LocalDate.of(2026, 12, 31));
        // Two all-day days from 31 December carry the event into the next year.
        allDay.setDuration(Duration.ofDays(2));

        new EventStorage().save(List.of(timed, allDay));
        List<EventRecord> loaded = new EventStorage().load();

        assertEquals(2, loaded.size());
        for (int i = 0; i < 2; i++) {
            EventRecord saved = List.of(timed, allDay).get(i);
            EventRecord back = loaded.get(i);
            // Ids are compared too, so load must give back the saved id rather than a new one.
            assertEquals(saved.getId(), back.getId());
            assertEquals(saved.getTitle(), back.getTitle());
            assertEquals(saved.getDescription(), back.getDescription());
            assertEquals(saved.getStart(), back.getStart());
            assertEquals(saved.getDuration(), back.getDuration());
            assertEquals(saved.isAllDay(), back.isAllDay());
            assertEquals(saved.getExceptions(), back.getExceptions());
        }
    }

    @Test
    void malformedFileGivesAnEmptyList() throws Exception {
        // An empty file, text that isn't JSON, and an entry that lacks the other keys.
        for (String content : new String[] {"", "{not json", "[{\"title\":\"no other keys\"}]"}) {
            Files.writeString(Path.of("events.json"), content);
            // The content is the assertion message, so a failure names the case.
            assertTrue(new EventStorage().load().isEmpty(), content);
        }
        // The unreadable file is kept aside, so the next save doesn't overwrite its events.
        assertEquals("[{\"title\":\"no other keys\"}]", Files.readString(Path.of("events.json.bak")));
        new EventStorage().save(List.of());
        assertEquals("[{\"title\":\"no other keys\"}]", Files.readString(Path.of("events.json.bak")));
    }
}
