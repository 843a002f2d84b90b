/*
 * Checks the main window: the 42-cell month grid, today's selection and info, the phrase of the
 * day, month and year navigation with its end-of-month cases, typed-year checks, and the lists
 * shown for a clicked day. beforeStart writes a cost file and an event on the 10th before the
 * program starts, after the base class has deleted old files, so the program finds them on load.
 * firstColumnOfMonth and daysOfShownMonth read the layout from the "out-of-month" style class of
 * the cells.
 */
package ru.garlanix.firstteam.calendar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import ru.garlanix.firstteam.calendar.events.EventRecord;

class MainWindowTest extends AppTestBase {

    private static final LocalDate TODAY = LocalDate.now();
    private static final LocalDate TENTH = TODAY.withDayOfMonth(10);

    @Override
    void beforeStart() throws Exception {
        // The base class must delete the old files first; calling it after the writes would remove
        // the new ones.
        super.beforeStart();
        // A cost and an event on the 10th, for the day selection.
        try (FileWriter writer = new FileWriter(TENTH + ".txt")) {
            // Written in the same "category: sum" form the program writes for costs.
            writer.write("food: 150\n");
        }
        EventRecord record = new EventRecord();
        record.setTitle("Dentist");
        record.setStartDate(TENTH);
        record.setStartTime(LocalTime.of(9, 0));
        record.setDuration(Duration.ofMinutes(30));
        // Saving through EventStorage writes events.json in the form the program loads.
        new EventStorage().save(List.of(record));
    }

    private String month() {
        return lookup("#monthSelector").queryAs(ComboBox.class).getValue().toString();
    }

    private String year() {
        return lookup("#yearSelector").queryAs(ComboBox.class).getValue().toString();
    }

    /** The in-month day that stands in the first row, at Monday's column or later. */
    private int firstColumnOfMonth() {
        List<Node> cells = cells();
        // Since the grid starts on Monday, the index of the first in-month cell is the column of
        // the 1st: a month starting on Wednesday gives 2.
        for (int i = 0; i < 7; i++) {
            if (!cells.get(i).getStyleClass().contains("out-of-month")) {
                return i;
            }
        }
        return -1;
    }

    private long daysOfShownMonth() {
        return cells().stream().filter(n -> !n.getStyleClass().contains("out-of-month")).count();
    }

    @Test
    void startShowsThisMonthWithTodaySelected() {
        Stage stage = (Stage) lookup("#calendarControl").query().getScene().getWindow();
        assertEquals("Календарь", stage.getTitle());

        List<Node> cells = cells();
        assertEquals(42, cells.size());
        // DayOfWeek.getValue runs from 1 for Monday to 7 for Sunday, so subtracting 1 gives the
        // 1st's column.
        assertEquals(TODAY.withDayOfMonth(1).getDayOfWeek().getValue() - 1, firstColumnOfMonth());
        assertEquals(TODAY.lengthOfMonth(), daysOfShownMonth());

        Node today = cell(TODAY.getDayOfMonth());
        assertTrue(today.getStyleClass().containsAll(List.of("today", "selected")));
        // The info label is expected in the default locale's FULL date format.
        assertEquals(TODAY.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL)), text("#todayInfo"));
        assertEquals("0.0", text("#freeSumLabel"));
        // On the 10th the seeded cost and event are listed, so the empty-list texts are checked
        // only on other days.
        if (TODAY.getDayOfMonth() != 10) {
            assertEquals("На этот день нет запланированных событий.", text("#eventsViewControl .label"));
            assertEquals("На этот день нет запланированных трат.", text("#costsViewControl .label"));
        }
    }

    @Test
    void phraseOfTheDayIsTheLineChosenByTheDate() throws Exception {
        List<String> lines;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                getClass().getClassLoader().getResourceAsStream("phrazes.txt"), StandardCharsets.UTF_8))) {
            // Empty lines are dropped, so they are not counted in the modulo below.
            lines = reader.lines().filter(l -> !l.isEmpty()).collect(Collectors.toList());
        }
        // The mask clears the sign bit, so the remainder is a valid index; the same date string
        // always picks the same line.
        String expected = lines.get((TODAY.toString().hashCode() & 0xfffffff) % lines.size());
        assertEquals(expected, text("#phrazesView .label"));
    }

    @Test
    void buttonsAndSelectorsMoveThroughMonths() {
        // plusMonths also rolls December over into January of the next year, which the year check
        // relies on.
        LocalDate next = TODAY.plusMonths(1).withDayOfMonth(1);
        clickOn(">");
        assertEquals(next.getYear() + "", year());
        assertEquals(next.getDayOfWeek().getValue() - 1, firstColumnOfMonth());

        // Two "<" go back past the current month to the one before it.
        clickOn("<").clickOn("<");
        LocalDate prev = TODAY.minusMonths(1).withDayOfMonth(1);
        assertEquals(prev.getYear() + "", year());
        assertEquals(prev.getDayOfWeek().getValue() - 1, firstColumnOfMonth());

        clickOn("Сегодня");
        assertTrue(cell(TODAY.getDayOfMonth()).getStyleClass().contains("today"));

        clickOn("#monthSelector").clickOn("Март");
        assertEquals("Март", month());
        assertEquals(TODAY.withMonth(3).withDayOfMonth(1).getDayOfWeek().getValue() - 1, firstColumnOfMonth());
        assertEquals(31, daysOfShownMonth());

        // As after "Сегодня" on 31 January or 29 February: picking a shorter month or a year
        // without that day shows February, not March.
        Calendar calendar = lookup("#calendarControl").queryAs(CalendarControl.class).getCalendar();
        // The calendar belongs to the shown control, so it is changed through interact, on the
        // JavaFX thread.
        interact(() -> calendar.set(2027, Calendar.JANUARY, 31));
        clickOn("#monthSelector").clickOn("Февраль");
        assertEquals("Февраль", month());
        // February 2027 has 28 days, so day 31 can't be kept.
        assertEquals(28, daysOfShownMonth());
        interact(() -> calendar.set(2024, Calendar.FEBRUARY, 29));
        fill("#yearSelector .text-field", "2025\n");
        assertEquals("Февраль", month());
        // Typing 2025 while on 29 February 2024 lands on a February without that day, which has 28
        // days.
        assertEquals(28, daysOfShownMonth());
    }

    @Test
    void typedYearIsTakenOnlyWhenItIsAYearInRange() {
        String shown = year();
        // A non-number, 1850 and 2101 are expected to leave the shown year as it was, while 2030
        // below is taken.
        for (String wrong : new String[] {"abc", "1850", "2101"}) {
            fill("#yearSelector .text-field", wrong + "\n");
            assertEquals(shown, year());
        }
        fill("#yearSelector .text-field", "2030\n");
        assertEquals("2030", year());
        assertEquals(LocalDate.of(2030, TODAY.getMonthValue(), 1).getDayOfWeek().getValue() - 1, firstColumnOfMonth());
    }

    @Test
    void clickedDayIsSelectedAndItsEventsAndCostsListed() {
        // Picks the 11th, or the 12th when today is the 11th, so the clicked day is neither the
        // 10th nor today.
        LocalDate other = TENTH.plusDays(TODAY.getDayOfMonth() == 11 ? 2 : 1);
        clickOn(cell(other.getDayOfMonth()));
        assertTrue(cell(other.getDayOfMonth()).getStyleClass().contains("selected"));
        assertEquals("На этот день нет запланированных трат.", text("#costsViewControl .label"));

        clickOn(cell(10));
        assertTrue(cell(10).getStyleClass().contains("selected"));
        assertFalse(cell(other.getDayOfMonth()).getStyleClass().contains("selected"));
        assertEquals(TENTH.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL)), text("#todayInfo"));
        assertTrue(listed("#eventsViewControl").containsAll(List.of("Dentist", "09:00 - 09:30")));
        // The seeded cost line shows exactly as written to the file.
        assertEquals("food: 150", text("#costsViewControl .label"));

        // January 2027 begins with 28 to 31 December 2026, and December 2026 ends with 1 to 10
        // January 2027.
        fill("#yearSelector .text-field", "2027\n").clickOn("#monthSelector").clickOn("Январь");
        // Cell 0 is the Monday at the top left; cell 41 is the last, 6 rows times 7 columns minus
        // one.
        clickOn(cells().get(0));
        assertEquals(LocalDate.of(2026, 12, 28).format(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL)),
                text("#todayInfo"));
        clickOn("<").clickOn(cells().get(41));
        assertEquals(LocalDate.of(2027, 1, 10).format(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL)),
                text("#todayInfo"));
    }
}
