/*
 * Drives the event form of the running program: opening it from the 10th of the current month,
 * saving events, checking which day cells list them, validating typed dates and times, deleting
 * with a confirmation dialog and reloading after a restart. Dates are typed as dd.MM.yyyy. The
 * list shows a timed event's range as "HH:mm - HH:mm", while the all-day case below shows dd/MM
 * dates with times.
 */
package ru.garlanix.firstteam.calendar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

class EventJobsTest extends AppTestBase {

    /**
     * Every month has a 10th, and the days used here, 10 to 14, stay inside the same month.
     */
    private static final LocalDate TENTH = LocalDate.now().withDayOfMonth(10);
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    private String eventsFile() throws Exception {
        return Files.readString(Path.of("events.json"));
    }

    /** Opens the form on the 10th and saves an event from 22:00 to 02:00 the next day. */
    private void addNightEvent() {
        clickOn(cell(10)).clickOn("Добавить событие");
        fill("#titleField", "Night shift");
        fill("#descriptionField", "overnight");
        // Ending on the 11th at 02:00 makes the event run four hours across midnight.
        fill("#endDateField", TENTH.plusDays(1).format(DATE));
        fill("#startTimeField", "22:00");
        fill("#endTimeField", "02:00");
        clickOn("Сохранить");
    }

    @Test
    void addedEventsAreSavedAndListedOnEachDayTheyCover() throws Exception {
        addNightEvent();
        assertTrue(eventsFile().contains("Night shift"));
        // The list shows the title, the description and the time range without dates.
        assertTrue(listed("#eventsViewControl").containsAll(List.of("Night shift", "overnight", "22:00 - 02:00")));
        clickOn(cell(11));
        assertTrue(listed("#eventsViewControl").contains("Night shift"));
        clickOn(cell(12));
        // The event is listed on the 11th, where it ends, but not on the 12th.
        assertFalse(listed("#eventsViewControl").contains("Night shift"));

        // The 12th is selected now, so the form starts there; the end date typed below is the
        // 13th.
        clickOn("Добавить событие");
        fill("#titleField", "Trip");
        // Ticking all-day hides the time range pane.
        clickOn("#allDayCheckbox");
        assertFalse(lookup("#timeRangePane").query().isVisible());
        fill("#endDateField", TENTH.plusDays(3).format(DATE));
        clickOn("Сохранить");
        String span = TENTH.plusDays(2).format(DateTimeFormatter.ofPattern("dd/MM")) + " 00:00 - "
                + TENTH.plusDays(4).format(DateTimeFormatter.ofPattern("dd/MM")) + " 00:00";
        // An all-day event from the 12th to the 13th is shown up to 00:00 on the 14th, so it is
        // listed on the 13th but not on the 14th.
        assertTrue(listed("#eventsViewControl").containsAll(List.of("Trip", span)));
        clickOn(cell(13));
        assertTrue(listed("#eventsViewControl").contains("Trip"));
        clickOn(cell(14));
        assertFalse(listed("#eventsViewControl").contains("Trip"));
        assertTrue(eventsFile().contains("Trip"));
    }

    @Test
    void wrongDateOrTimeShowsAnErrorAndPutsTheLastGoodValueBack() {
        clickOn(cell(10)).clickOn("Добавить событие");
        // An impossible date, a non-date text and hour 25, one per field.
        String[][] wrong = {{"#startDateField", "31.02.2024"}, {"#endDateField", "abc"}, {"#startTimeField", "25:00"}};
        for (String[] field : wrong) {
            String good = lookup(field[0]).queryAs(TextField.class).getText();
            // Clicking the title field leaves the checked field, and the alert is expected then,
            // with the field's earlier text put back.
            fill(field[0], field[1]).clickOn("#titleField");
            assertFalse(closeAlert().isEmpty());
            assertEquals(good, lookup(field[0]).queryAs(TextField.class).getText());
        }
        // After the three refusals the start date is still the 10th the form opened on.
        assertEquals(TENTH.format(DATE), lookup("#startDateField").queryAs(TextField.class).getText());
    }

    @Test
    void deletingAnEventAsksFirstAndRemovesItOnYes() throws Exception {
        addNightEvent();
        // "x" is the listed event's delete button; "Нет" keeps the event on screen and in the
        // file.
        clickOn("x").clickOn("Нет");
        assertTrue(listed("#eventsViewControl").contains("Night shift"));
        assertTrue(eventsFile().contains("Night shift"));

        clickOn("x").clickOn("Да");
        assertFalse(listed("#eventsViewControl").contains("Night shift"));
        // After "Да" the file holds an empty JSON array.
        assertEquals("[]", eventsFile());
    }

    @Test
    void savedEventsAreListedAgainAfterARestart() throws Exception {
        addNightEvent();
        // restart keeps the data files, since only beforeStart deletes them and it runs once
        // before each test.
        restart();
        clickOn(cell(11));
        assertTrue(listed("#eventsViewControl").containsAll(List.of("Night shift", "overnight")));
    }
}
