/*
 * Drives the running program through the month-budget fields, the rate button and the cost form,
 * then checks both the labels on screen and the text files the program writes in the working
 * directory. Each test starts with no data files, so the month file is first created by the
 * entered total. The month file is read as four lines, and the cases below fit total, stash, free
 * sum and spent sum: a total of 3100 with a stash of 100 gives 3000 free. Costs are expected in a
 * file named after today, one "category: sum" line each.
 */
package ru.garlanix.firstteam.calendar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;

import org.junit.jupiter.api.Test;

class BudgetJobsTest extends AppTestBase {

    private static final LocalDate TODAY = LocalDate.now();
    /**
     * Month.toString gives the upper-case English enum name, so the name is the year, a dash, a
     * name such as MARCH, then ".txt".
     */
    private static final Path MONTH_FILE = Path.of(TODAY.getYear() + "-" + TODAY.getMonth() + ".txt");
    /**
     * LocalDate.toString gives the ISO yyyy-MM-dd form, so this is today's day file.
     */
    private static final Path DAY_FILE = Path.of(TODAY + ".txt");

    private static List<String> lines(Path file) throws Exception {
        return Files.readAllLines(file);
    }

    /**
     * The tests rely on the Enter typed from "\n" to submit the sum; without it the text only sits
     * in the field.
     */
    private void enter(String field, String text) {
        fill(field, text + "\n");
    }

    /** Opens the cost form, types the category and the sum, and presses "Добавить". */
    private void addCost(String category, String sum) {
        // The category is typed into the editable text field of the #enterCostCategory combo box,
        // so a new name can be given, not only one picked from the list.
        clickOn("Добавить трату").clickOn("#enterCostCategory .text-field").write(category);
        clickOn("#enterCostSumField").write(sum).clickOn("Добавить");
    }

    @Test
    void monthTotalIsSavedWithTheFreeSumOrRejected() throws Exception {
        enter("#enterAllSumField", "3100");
        // With no stash and nothing spent, the free sum equals the total of 3100.
        assertEquals(List.of("3100.0", "0.0", "3100.0", "0.0"), lines(MONTH_FILE));
        assertEquals("3100.0", text("#freeSumLabel"));

        enter("#enterAllSumField", "abc");
        assertEquals("Введите в поле число. После ввода числа нажмите клавишу «Enter».", closeAlert());
        // Both "abc" and 0 are refused, and after both refusals the file and the label still hold
        // the earlier 3100.
        enter("#enterAllSumField", "0");
        assertEquals("Значение суммы на месяц не может быть меньше отложенной суммы.", closeAlert());
        assertEquals(List.of("3100.0", "0.0", "3100.0", "0.0"), lines(MONTH_FILE));
        assertEquals("3100.0", text("#freeSumLabel"));
    }

    @Test
    void stashIsTakenFromTheFreeSumOrRejectedWhenTooLarge() throws Exception {
        enter("#enterAllSumField", "3100");
        enter("#enterStashField", "100");
        // The stash is taken off the free sum, 3100 - 100 = 3000, while the total stays 3100.
        assertEquals(List.of("3100.0", "100.0", "3000.0", "0.0"), lines(MONTH_FILE));
        assertEquals("3000.0", text("#freeSumLabel"));

        // 3100 is more than the 3000 left free, so it is refused and the file keeps the earlier
        // four values.
        enter("#enterStashField", "3100");
        assertEquals("Значение суммы на месяц не может быть меньше отложенной суммы.", closeAlert());
        assertEquals(List.of("3100.0", "100.0", "3000.0", "0.0"), lines(MONTH_FILE));
    }

    @Test
    void ratesButtonSplitsTheFreeSumOverTheDaysOfTheMonth() {
        // The total is 100 times the month's length, e.g. 3000 for 30 days, so every day's rate is
        // exactly 100.0 with nothing to round.
        enter("#enterAllSumField", 100 * TODAY.lengthOfMonth() + "");
        clickOn("#calculateRatesButton");
        // All 42 cells are checked: cells of the shown month show the rate with ₽, cells of the
        // neighbouring months an empty label.
        for (Node cell : cells()) {
            boolean inMonth = !cell.getStyleClass().contains("out-of-month");
            assertEquals(inMonth ? "100.0₽" : "", text(cell, ".day-money-label"));
        }
    }

    @Test
    void addedCostsGoToTheDayFileAndTheirCategoriesAreOfferedNextTime() throws Exception {
        enter("#enterAllSumField", "3100");
        addCost("домашняя еда", "150");
        addCost("еда", "50.5");
        assertEquals(List.of("домашняя еда: 150", "еда: 50.5"), lines(DAY_FILE));
        // 150 + 50.5 = 200.5 spent and 3100 - 200.5 = 2899.5 free; the day file keeps sums as
        // typed ("150"), the month file as doubles.
        assertEquals(List.of("3100.0", "0.0", "2899.5", "200.5"), lines(MONTH_FILE));
        assertEquals("2899.5", text("#freeSumLabel"));
        assertTrue(listed("#costsViewControl").containsAll(List.of("домашняя еда: 150", "еда: 50.5")));
        // The rate is the new free sum over the month's days, rounded to cents: 2899.5 / 31 =
        // 93.53, or 96.65 for 30 days.
        assertEquals(Math.round(2899.5 / TODAY.lengthOfMonth() * 100) / 100.0 + "₽",
                text(cell(1), ".day-money-label"));
        // A name inside a saved one is still a new category; a saved one is not stored twice.
        addCost("еда", "1");
        // Categories are kept once each, in the order they were first added.
        assertEquals(List.of("домашняя еда", "еда"), lines(Path.of("user_categories.txt")));

        clickOn("Добавить трату");
        // Reopening the form offers the saved categories as the combo box items.
        assertEquals(List.of("домашняя еда", "еда"), lookup("#enterCostCategory").queryAs(ComboBox.class).getItems());
    }

    @Test
    void wrongCostsShowAnErrorAndChangeNothing() throws Exception {
        enter("#enterAllSumField", "100");
        clickOn("Добавить трату").clickOn("Добавить");
        // Missing category, missing sum and a non-numeric sum each bring their own alert, and the
        // form stays open for the next try.
        assertEquals("Введите категорию, либо выберете из списка.", closeAlert());
        clickOn("#enterCostCategory .text-field").write("еда").clickOn("Добавить");
        assertEquals("Введите число в поле ввода суммы траты.", closeAlert());
        clickOn("#enterCostSumField").write("abc").clickOn("Добавить");
        assertEquals("Введите запрашиваемые данные для добавления траты.", closeAlert());
        // Spending all that is free leaves nothing, which is refused; the form then closes.
        fill("#enterCostSumField", "100").clickOn("Добавить");
        // A cost of 100 against 100 free would leave 0, and the test expects that to be refused.
        assertEquals("Недостаточно средств для совершения траты.", closeAlert());
        assertTrue(lookup("#enterCostSumField").queryAll().isEmpty());

        // No cost got through, so no day file exists and the month file still shows 100 free and 0
        // spent.
        assertFalse(Files.exists(DAY_FILE));
        assertEquals(List.of("100.0", "0.0", "100.0", "0.0"), lines(MONTH_FILE));
    }

    @Test
    void deletedCostLeavesTheDayFileAndItsSumIsFreeAgain() throws Exception {
        enter("#enterAllSumField", "3100");
        addCost("еда", "150");
        addCost("кафе и бары", "300");
        addCost("транспорт", "50");
        // The first delete button belongs to the first listed cost, "еда: 150".
        clickOn(lookup("#costsViewControl .button").nth(0).queryButton());
        assertEquals(List.of("кафе и бары: 300", "транспорт: 50"), lines(DAY_FILE));
        // Its 150 is free again: 3100 - 500 + 150 = 2750, and the spent sum falls from 500 to 350.
        assertEquals(List.of("3100.0", "0.0", "2750.0", "350.0"), lines(MONTH_FILE));
        assertEquals("2750.0", text("#freeSumLabel"));
        // The sum follows the last space, whatever spaces the category holds; the cost's own
        // month is changed, not the one shown.
        clickOn(">").clickOn(lookup("#costsViewControl .button").nth(0).queryButton());
        assertEquals(List.of("транспорт: 50"), lines(DAY_FILE));
        // Deleting "кафе и бары: 300" frees its 300: 2750 + 300 = 3050 free and 50 spent in
        // today's month file.
        assertEquals(List.of("3100.0", "0.0", "3050.0", "50.0"), lines(MONTH_FILE));
        assertEquals("3050.0", text("#freeSumLabel"));
        assertEquals(List.of("транспорт: 50"), listed("#costsViewControl"));
    }
}
