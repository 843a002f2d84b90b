package ru.garlanix.firstteam.calendar;

import java.net.URL;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;

/**
 * Fills a 6-by-7 grid of 42 day cells, Monday first. It shows the tail of the previous month, the
 * displayed month and the head of the next one, plus each day's share of the free sum.
 */
public final class CalendarController implements Initializable {

    /**
     * Количество ячеек-дней в календаре.
     */
    private final int CELLS_COUNT = 42;

    /**
     * Количество дней в неделе.
     */
    private final int DAYS_IN_WEEK = 7;

    /**
     * Номер дня, на котором начинается неделя.
     */
    private final int WEEK_START = Calendar.MONDAY;

    /**
     * Наименьшее допустимое значение года.
     */
    private final int MIN_YEAR = 1900;

    /**
     * Наибольшее допустимое значение года.
     */
    private final int MAX_YEAR = 2100;

    /**
     * Названия месяцев.
     */
    private final String[] months = {
            "Январь",
            "Февраль",
            "Март",
            "Апрель",
            "Май",
            "Июнь",
            "Июль",
            "Август",
            "Сентябрь",
            "Октябрь",
            "Ноябрь",
            "Декабрь"
    };

    /**
     * Массив ячеек-дней в календаре.
     * Служит для более удобного доступа к данным дней.
     */
    private final DayPane[] daysPanes = new DayPane[CELLS_COUNT];

    /**
     * Панель, отображающая календарь-сетку на каждый день месяца.
     */
    @FXML
    private GridPane calendarPane;

    /**
     * Список доступных месяцев.
     */
    @FXML
    private ComboBox<String> monthSelector;

    /**
     * Список доступных годов.
     */
    @FXML
    private ComboBox<String> yearSelector;

    /**
     * Используемый календарь.
     */
    private Calendar calendar;

    /**
     * Выбранный день.
     */
    private LocalDate selectedDay = null;

    /**
     * Ячейка с выбранным днём.
     */
    private DayPane selectedDayPane = null;

    /**
     * Обработчик события, вызываемого при выборе дня.
     */
    private Consumer<LocalDate> onDaySelectedListener = null;

    private final CalculatorOfCost calculatorOfCost;

    public CalendarController() {
        this.calendar = Calendar.getInstance();

        // Sized for today's month here; resized on every redraw.
        this.calculatorOfCost = new CalculatorOfCost(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));

        this.selectedDay = null;
    }

    public void setCalendar(int year, int month) {
        // Month is 0-based. Day 1 keeps a later day such as the 31st from rolling into the next
        // month when the new month is shorter.
        this.calendar.set(year, month, 1);
        updateCalendar();
    }

    public Calendar getCalendar() {
        return calendar;
    }

    /**
     * Инициализация контроллера после загрузки разметки.
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Добавить названия месяцев в список.
        monthSelector.getItems().addAll(months);

        // Добавить годы в список.
        for (int i = MIN_YEAR; i < MAX_YEAR; i++) {
            // Items run from 1900 to 2099.
            yearSelector.getItems().add(i + "");
        }

        // Добавить соответствующее количество ячеек-дней в окно.
        var children = calendarPane.getChildren();
        for (int i = 0; i < CELLS_COUNT; i++) {
            DayPane dayPane = new DayPane();
            children.add(dayPane);
            // Column is the weekday and row is the week, with row 0 left free. Cell 9 goes to
            // column 2, row 2.
            GridPane.setColumnIndex(dayPane, i % DAYS_IN_WEEK);
            GridPane.setRowIndex(dayPane, i / DAYS_IN_WEEK + 1);
            daysPanes[i] = dayPane;
        }
    }

    public LocalDate getSelected() {
        return selectedDay;
    }

    /**
     * Выделяет день date
     *
     * @param date Объект LocalDate, определяющий день, который нужно выбрать
     */
    public void selectDay(LocalDate date) {

        // Drop the old highlight before updateCalendar rebuilds the selection.
        if (selectedDayPane != null) {
            selectedDayPane.setSelected(false);
        }

        // Must be set before setCalendar, because updateCalendar highlights the cell that matches
        // selectedDay.
        this.selectedDay = date;

        // LocalDate months are 1-based, Calendar months 0-based.
        setCalendar(date.getYear(), date.getMonthValue() - 1);

        for (DayPane dayPane : daysPanes) {
            // Adjacent-month cells are skipped, since their day numbers repeat those of the
            // displayed month.
            if (!dayPane.isOutOfMonth && dayPane.GetDay() == date.getDayOfMonth()) {
                this.selectedDayPane = dayPane;
                break;
            }
        }

        // The listener fires only when a cell matched the date.
        if (selectedDayPane != null) {
            selectedDayPane.setSelected(true);
            if (onDaySelectedListener != null) {
                onDaySelectedListener.accept(selectedDay);
            }
        }
    }

    /**
     * Сделать так, чтобы год находился в определённых границах.
     * В случае, если возникает переполнение со стороны начала, для этого года изменяется и месяц.
     * То же и для конца.
     */
    private void constrainYear() {
        // Clamps to January 1900 or December 2100, so stepping past either end stays on that
        // month.
        int year = calendar.get(Calendar.YEAR);

        if (year < MIN_YEAR) {
            calendar.set(Calendar.YEAR, MIN_YEAR);
            calendar.set(Calendar.MONTH, Calendar.JANUARY);
            return;
        }

        if (year > MAX_YEAR) {
            calendar.set(Calendar.YEAR, MAX_YEAR);
            calendar.set(Calendar.MONTH, Calendar.DECEMBER);
        }
    }

    /**
     * Добавить обработчик события, вызываемого при выборе дня.
     *
     * @param listener Обрабатывающий метод
     */
    public void setOnDaySelectedListener(Consumer<LocalDate> listener) {
        onDaySelectedListener = listener;
    }

    // TODO: Разделить на более мелкие методы
    /**
     * Обновляет интерфейс календаря.
     * То есть: сообщения на датах, выделенный день и пр.
     */
    public void updateCalendar() {
        // Если пользователь превысил допустимые границы,
        // автоматически сместить даты в пределы нормы.
        constrainYear();

        // Переменные для работы с данными из дат.
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);

        // Обновить выбранный месяц и год в
        // соответствующих выпадающих списках.
        monthSelector.getSelectionModel().select(month);
        yearSelector.getSelectionModel().select(year + "");

        // Сброс выделенного дня.
        if (selectedDayPane != null) {
            selectedDayPane.setSelected(false);
            // Cells are reused across months, so the old highlight must be cleared here.
            selectedDayPane = null;
        }

        // Вспомогательный календарь, главная задача которого - заполнить
        // невыделенные ячейки (на которые не пришёлся отображаемый месяц).

        // Календарь, определяющий первый день месяца.
        Calendar firstDayOfThisMonth = (Calendar) calendar.clone();
        // Clone, so stepping to adjacent months never moves the displayed calendar.
        firstDayOfThisMonth.set(Calendar.DAY_OF_MONTH, 1);

        // Посчитать количество дней в месяце и узнать день недели
        // первого дня выбранного месяца для правильного заполнения дней.
        int days = firstDayOfThisMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Calendar day-of-week: Sunday is 1, Saturday is 7.
        int firstDay = firstDayOfThisMonth.get(Calendar.DAY_OF_WEEK);

        // Определение количества дней в предыдущем месяце.
        firstDayOfThisMonth.add(Calendar.MONTH, -1);
        // From here until the current-month section, the clone points to the previous month.
        int daysOfPrevMonth = firstDayOfThisMonth.getActualMaximum(Calendar.DAY_OF_MONTH);

        // Текущая дата

        Calendar today = Calendar.getInstance();

        //Очистить сообщения об оплатах
        for (int i = 0; i < CELLS_COUNT; ++i) {

            DayPane dayPane = daysPanes[i];

            // Only current-month cells get an amount back below.
            dayPane.SetMoneyComment("");

        }

        // Индекс текущей ячейки.
        int index = 0;

        // Количество отображаемых дней предыдущего и следующего месяцев.
        int shownDaysOfPrevMonth;
        int shownDaysOfNextMonth;

        /*
         * РАБОТА С ДНЯМИ ПРЕДЫДУЩЕГО МЕСЯЦА
         */

        shownDaysOfPrevMonth = firstDay - WEEK_START;
        // Leading cells = weekday of the 1st minus Monday, wrapped into 0..6. For a month starting
        // on Sunday, 1 - 2 = -1, so there are 6 cells; for one starting on Monday, none.
        if (shownDaysOfPrevMonth < 0) {
            shownDaysOfPrevMonth += DAYS_IN_WEEK;
        }
        // At most 6 + 31 = 37 cells are used before this point, so the result is never below 5. A
        // 28-day month starting on Monday gives 14.
        shownDaysOfNextMonth = CELLS_COUNT - (shownDaysOfPrevMonth + days);

        // Leading cells show the last days of the previous month: 6 cells after a 30-day month
        // give 25 to 30.
        for (int i = 0; i < shownDaysOfPrevMonth; i++) {
            // (index + 1) % 7 + 1 turns a cell's column into a Calendar day-of-week: column 0
            // gives 2 (Monday), 5 gives 7 (Saturday), 6 gives 1 (Sunday).
            DayPane dayPane = daysPanes[index];

            // Пометить ячейку как относящуюся к другому месяцу.
            dayPane.setOutOfMonth(true);
            // A cell that showed today in another month must not keep the mark.
            dayPane.SetCurrentDay(false);

            // Сохранить дату и отобразить её в ячейке.
            dayPane.SetDate(daysOfPrevMonth - shownDaysOfPrevMonth + i + 1, firstDayOfThisMonth.get(Calendar.MONTH) + 1);

            // Отметить выходной и выделенный день.
            markDay(firstDayOfThisMonth, (index + 1) % DAYS_IN_WEEK + 1, dayPane);

            ++index;
        }

        /*
         * РАБОТА С ДНЯМИ ТЕКУЩЕГО МЕСЯЦА
         */

        calculatorOfCost.updateDailyRates(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        // Rates match the displayed month's length, so index i below stays in range. This runs on
        // every redraw, so a negative free sum brings up the error dialog each time.
        calculatorOfCost.calculateDailyRates();

        // Back from the previous month to the displayed one.
        firstDayOfThisMonth.add(Calendar.MONTH, 1);

        for (int i = 0; i < days; i++) {
            DayPane dayPane = daysPanes[index];

            // Активировать ячейку.
            dayPane.setOutOfMonth(false);
            // Cells store 1-based months.
            dayPane.SetDate(i + 1, firstDayOfThisMonth.get(Calendar.MONTH) + 1);

            // Если этот день равен сохранённому - выделить его.
            if (selectedDay != null &&
                    selectedDay.getYear() == calendar.get(Calendar.YEAR) &&
                    selectedDay.getMonthValue() == calendar.get(Calendar.MONTH) + 1 &&
                    selectedDay.getDayOfMonth() == dayPane.GetDay()) {
                // Rebuilds the selection that was cleared above.
                selectedDayPane = dayPane;
                dayPane.setSelected(true);
            }

            dayPane.SetCurrentDay(
                    dayPane.GetDay() == today.get(Calendar.DAY_OF_MONTH) &&
                            calendar.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
                            calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR)
            );

            // Выделить соответствующий день
            markDay(firstDayOfThisMonth, (index + 1) % DAYS_IN_WEEK + 1, dayPane);

            // Добавить денежную сумму на каждый день
            String money = calculatorOfCost.getDailyRates()[i] + "₽";
            // Shown as the double's text plus ₽, e.g. 33.33₽ or 0.0₽.
            dayPane.SetMoneyComment(money);

            ++index;
        }

        /*
         * РАБОТА С ДНЯМИ СЛЕДУЮЩЕГО МЕСЯЦА
         */

        firstDayOfThisMonth.add(Calendar.MONTH, 1);

        // The clone now points to the next month; trailing cells count from 1.
        for (int i = 0; i < shownDaysOfNextMonth; i++) {
            DayPane dayPane = daysPanes[index];

            // Пометить ячейку как относящуюся к другому месяцу.
            dayPane.setOutOfMonth(true);
            // A cell that showed today in another month must not keep the mark.
            dayPane.SetCurrentDay(false);
            dayPane.SetDate(i + 1, firstDayOfThisMonth.get(Calendar.MONTH) + 1);

            // Выделить соответствующий день
            markDay(firstDayOfThisMonth, (index + 1) % DAYS_IN_WEEK + 1, dayPane);

            ++index;
        }
    }

    /**
     * Обработчик нажатия на кнопку "Назад".
     */
    @FXML
    private void onPrevMonthClicked() {
        // Adding to MONTH rolls the year: January goes to December of the previous year.
        calendar.add(Calendar.MONTH, -1);
        updateCalendar();
    }

    /**
     * Обработчик нажатия на кнопку "Вперёд".
     */
    @FXML
    private void onNextMonthClicked() {
        calendar.add(Calendar.MONTH, 1);
        updateCalendar();
    }

    /**
     * Обработчик нажатия на кнопку "Сегодня".
     */
    @FXML
    private void onResetClicked() {
        // A fresh instance jumps back to today's month.
        calendar = Calendar.getInstance();
        updateCalendar();
    }

    /**
     * Обработчик нажатия Enter, когда
     * на панели выбран год.
     */
    @FXML
    private void onYearSubmitted() {
        // Получить год в виде числа.
        String yearStr = yearSelector.getSelectionModel().getSelectedItem();

        // parseUnsignedInt rejects a sign and a null item. An out-of-range year is turned into the
        // same exception, so both cases take one restore path.
        try {
            // Проверить, является ли введённый год целым числом.
            int year = Integer.parseUnsignedInt(yearStr);

            // Год вне допустимых границ считается некорректным.
            if (year < MIN_YEAR || year > MAX_YEAR) {
                throw new NumberFormatException();
            }

            // Если число введено корректно, изменить год.
            // Day 1 first, so 29 February doesn't roll into March of a common year.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.YEAR, year);
        } catch (NumberFormatException e) {
            // Если год указан некорректно, отобразить последний
            // правильно выбранный год у календаря.
            yearSelector.getSelectionModel().select(calendar.get(Calendar.YEAR));
        }

        // Runs on both paths and re-selects the calendar's year in the list.
        updateCalendar();
    }

    /**
     * Обработчик нажатия Enter, когда
     * на панели выбран месяц.
     */
    @FXML
    private void onMonthSubmitted() {
        // Index 0..11 matches Calendar's months. With nothing selected it is -1, which the lenient
        // Calendar rolls to December of the previous year.
        int month = monthSelector.getSelectionModel().getSelectedIndex();
        // Day 1 first, so a 31st kept from "Сегодня" doesn't roll a shorter month into the next.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, month);
        updateCalendar();
    }

    /**
     * Пометить день в календаре как выходной
     * и, если он выбран, как выделенный.
     */
    private void markDay(Calendar calendar, int dayOfWeek, DayPane dayPane) {
        // Определить, является ли выбранный день выходным
        // и пометить выделенный день соответствующим образом.
        dayPane.setWeekend(dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY);
        // Если день выбран - выделить его.
        if (selectedDay != null) {
            // The passed calendar is the clone set to the cell's month, so adjacent-month cells
            // holding the selected date are highlighted as well.
            dayPane.setSelected(
                    selectedDay.getYear() ==
                            calendar.get(Calendar.YEAR) &&
                            selectedDay.getMonthValue() ==
                                    calendar.get(Calendar.MONTH) + 1 &&
                            selectedDay.getDayOfMonth() == dayPane.GetDay()
            );
        }
    }

    /**
     * The year comes from the displayed calendar, one less or more for a December cell before
     * January or a January cell after December; the month and day come from the cell.
     */
    private void onDayClicked(DayPane dayPane, MouseEvent event) {
        // Сброс выделенного дня.
        if (selectedDayPane != null) {
            selectedDayPane.setSelected(false);
        }

        int year = calendar.get(Calendar.YEAR);
        int monthsAfterShown = dayPane.getMonth() - (calendar.get(Calendar.MONTH) + 1);
        if (monthsAfterShown > 1) {
            year--;
        } else if (monthsAfterShown < -1) {
            year++;
        }

        // Если клик произошёл, выделить день,
        // который подвергся нажатию.
        selectedDay = LocalDate.of(
                year,
                dayPane.getMonth(),
                dayPane.GetDay()
        );
        selectedDayPane = dayPane;
        selectedDayPane.setSelected(true);

        // Вызов обработчика события
        if (onDaySelectedListener != null) {
            onDaySelectedListener.accept(selectedDay);
        }
    }

    /**
     * One reusable cell per grid slot. Each flag guards its style class, so that class appears in
     * the list at most once.
     */
    private final class DayPane extends AnchorPane {
        // Текст, содержащийся в ячейке дня.
        private final Label dayLabel;

        // Текст, содержащий оплату на день.
        private final Label moneyLabel;

        // Текст, содержащий имя события в день.
        private final Label eventLabel;

        // Флаг, который показывает, является ли
        // день в клетке сегодняшним.
        private boolean isCurrentDay = false;

        // Флаг, показывающий, что ячейка
        // относится к другому месяцу.
        private boolean isOutOfMonth = false;

        // Флаг, сигнализирующий, что ячейка является
        // выделенной.
        private boolean isSelected = false;

        // Является ли день, содержащийся в ячейке,
        // выходным.
        private boolean isWeekend = false;

        // Число, содержащееся в дне.
        private int day = -1;

        // Номер месяца, на котором находится день.
        private int month = -1;

        /**
         * Конструктор ячейки календаря.
         */
        public DayPane() {
            // Добавление класса рассматриваемой
            // панели для применения стиля.
            getStyleClass().add("day-pane");

            // Инициализация текстовой панели дня.
            dayLabel = new Label();
            dayLabel.getStyleClass().add("day-label");

            // Добавление обработчика событий. Вызов - клик.
            addEventHandler(MouseEvent.MOUSE_CLICKED, this::onClick);

            moneyLabel = new Label();
            moneyLabel.getStyleClass().add("day-money-label");
            // Pins the amount 3 px from the bottom and 2 px from the left.
            AnchorPane.setBottomAnchor(moneyLabel, 3d);
            AnchorPane.setLeftAnchor(moneyLabel, 2d);

            // Инициализация текстовой панели имени события.
            eventLabel = new Label();
            eventLabel.getStyleClass().add("day-event-label");

            // Добавление меток в ячейку.
            getChildren().addAll(dayLabel, eventLabel, moneyLabel);
        }

        // Прогнозная сумма окрашивается синим, иначе зелёным или красным по знаку суммы.
        public void SetMoneyComment(int money, boolean isPredict) {
            if (isPredict) {
                moneyLabel.getStyleClass().removeAll("red", "green");
                moneyLabel.getStyleClass().add("blue");
            } else {
                moneyLabel.getStyleClass().removeAll("red", "green", "blue");
                var style = (money >= 0) ? "green" : "red";
                moneyLabel.getStyleClass().add(style);
            }
        }

        public void SetMoneyComment(String money) {
            moneyLabel.setText(money);
        }

        /**
         * Установить новое значение числа и месяца в ячейку.
         */
        public void SetDate(int day, int month) {
            this.day = day;
            this.month = month;
            dayLabel.setText(day + "");
        }

        /**
         * Получить число, содержащееся в ячейке.
         *
         * @return день, который содержится в ячейке.
         */
        public int GetDay() {
            return day;
        }

        public int getMonth() {
            return month;
        }

        /**
         * Установить текст события в дне.
         */
        public void SetEvent(String name) {
            eventLabel.setText(name);
        }

        /**
         * Установить значение, показывающее, является ли рассматриваемый
         * день сегодняшним текущим, для дальнейшего выделения его стилем.
         *
         * @param isCurrentDay True, если рассматриваемый день является сегодняшним
         */
        public void SetCurrentDay(boolean isCurrentDay) {
            // Style class lists allow duplicates and remove takes out one copy, so an unchanged
            // value must not add the class again.
            if (this.isCurrentDay == isCurrentDay) {
                return;
            }

            this.isCurrentDay = isCurrentDay;
            if (isCurrentDay) {
                getStyleClass().add("today");
            } else {
                getStyleClass().remove("today");
            }
        }

        public boolean isOutOfMonth() {
            return isOutOfMonth;
        }

        /**
         * Пометить день (не) относящимся к рассматриваемому месяцу.
         */
        public void setOutOfMonth(boolean value) {
            if (this.isOutOfMonth == value) {
                return;
            }

            this.isOutOfMonth = value;
            if (this.isOutOfMonth) {
                getStyleClass().add("out-of-month");
            } else {
                getStyleClass().remove("out-of-month");
            }
        }

        /**
         * Пометить день как выделенный.
         *
         * @param value True, если день выделен
         */
        public void setSelected(boolean value) {
            if (this.isSelected == value) {
                return;
            }

            this.isSelected = value;
            if (value) {
                getStyleClass().add("selected");
            } else {
                getStyleClass().remove("selected");
            }
        }

        /**
         * Пометить день как выходной.
         */
        public void setWeekend(boolean value) {
            if (this.isWeekend == value) {
                return;
            }

            this.isWeekend = value;
            if (value) {
                getStyleClass().add("weekend");
            } else {
                getStyleClass().remove("weekend");
            }
        }

        /**
         * Обработчик событий. Вызывается при клике на ячейку.
         */
        private void onClick(MouseEvent event) {
            onDayClicked(this, event);
        }
    }

    public void setAllSum(double sum) {
        // Only stores the value; nothing is shown until the calendar is redrawn.
        calculatorOfCost.setAllSum(sum);
    }

    public void setStash(double stash) {
        calculatorOfCost.setStash(stash);
    }

    public void setFreeSum(double freeSum) {
        calculatorOfCost.setFreeSum(freeSum);
    }

    public void calculateDailyRates() {
        // Rates are recomputed inside updateCalendar, so a redraw is all that is needed.
        updateCalendar();
    }
}
